package com.galretia.utils;

import com.galretia.interfaces.ProgressIndicator;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adapter to the abstract class.
 */
public class ProcessExecAdapter extends ProcessExec {

	/**
	 * Default constructor.
	 * @param operations Reading/writing operations.
	 * @param monitor An optional progress indicator to mimic.
	 */
	public ProcessExecAdapter(final int operations,
			final ProgressIndicator monitor) {
		// Every callback is a no-op, so a subclass overrides only the events it needs.
		super(operations, monitor);
	}

	@Override
	protected void ended() {
		//  Nothing by default.
	}

	@Override
	protected void error(Exception e) {
		//  Nothing by default.
	}

	@Override
	protected void interrupted(InterruptedException ie) {
		//  Nothing by default.
	}

	@Override
	protected void started(InputStream in, OutputStream out, InputStream err) {
		//  Nothing by default.
	}

	@Override
	protected void doMarker(String marker, String msg, int std,
			OutputStream output) {
		//  Nothing by default.
	}

	@Override
	protected void doTraceLine(String line, int std) {
		//  Nothing by default.
	}

}
