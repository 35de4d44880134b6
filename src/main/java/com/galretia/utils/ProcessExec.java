package com.galretia.utils;

import com.galretia.interfaces.ProgressIndicator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Launch a new process and manage events while the process is executed.
 */
public abstract class ProcessExec {

	/**
	 * Wait time for thread stat test (milliseconds).
	 */
	private static final int WAITTIME = 10;

	/**
	 * Debug the process.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Read no output flag. 
	 */
	public static final int READ_OUTPUT_NONE = 1;

	/**
	 * Read standard output flag. 
	 */
	public static final int READ_OUTPUT_STANDARD = 2;

	/**
	 * Read error output flag.
	 */
	public static final int READ_OUTPUT_ERROR = 4;

	/**
	 * Keep the standard output stream open for the caller flag.
	 */
	public static final int PIPED_OUTPUT = 8;

	/**
	 * Write input to the process flag.
	 */
	public static final int WRITE_INPUT = 16;

	/**
	 * Markers to use to intercept the flux in messages.
	 */
	private String[] markers = null;

	/**
	 * Process is running flag.
	 */
	private boolean running = true;

	/**
	 * Operation bitmask.<br>
	 * See the flag constants.
	 */
	private int readInput = READ_OUTPUT_NONE;

	/**
	 * Error encountered.
	 */
	private boolean error = false;

	/**
	 * Interrupted by user.
	 */
	private boolean interrupted = false;

	/**
	 * Process object to manage.
	 */
	private Process process = null;

	/**
	 * Progress indicator to mimic.
	 */
	private ProgressIndicator progress = null;

	/**
	 * Interruption object.
	 */
	private InterruptedException interruptedException = null;

	/**
	 * Exception object.
	 */
	private Exception exception = null;

	/**
	 * Default Constructor.
	 * @param operations The operation bitmask.
	 * @param monitor An external Progress Indicator to mimic (can be null).
	 */
	public ProcessExec(final int operations, final ProgressIndicator monitor) {
		// A piped standard output is handed to started() instead of being read here, so the
		// request to read it becomes a request to read the error stream. For example,
		// READ_OUTPUT_STANDARD | PIPED_OUTPUT = 10 becomes (10 & ~2) | 4 = 12.
		readInput = operations;
		if ((readInput & READ_OUTPUT_STANDARD) == READ_OUTPUT_STANDARD) {
			if ((readInput & PIPED_OUTPUT) == PIPED_OUTPUT) {
				readInput = (readInput & ~READ_OUTPUT_STANDARD)
						| READ_OUTPUT_ERROR;
			}
		}
		// READ_OUTPUT_NONE wins over the read flags: 1 | 2 | 4 = 7 becomes 1, so no stream is
		// read.
		if ((readInput & READ_OUTPUT_NONE) == READ_OUTPUT_NONE) {
			readInput = (readInput & ~READ_OUTPUT_STANDARD)
					& ~READ_OUTPUT_ERROR;
		}
		progress = monitor;
	}

	/**
	 * Delivers the markers.
	 * @return The markers.
	 */
	public final String[] getMarkers() {
		return markers;
	}

	/**
	 * Set the markers to use when reading the output.
	 * @param mark The markers.
	 */
	public final void setMarkers(final String[] mark) {
		markers = mark;
	}


	/**
	 * Check if the process is running.
	 * @return True if the process is still running.
	 */
	public final boolean isRunning() {
		return running;
	}
	/**
	 * Set the running flag.
	 * @param isRunning If the process is running.
	 */
	public final void setRunning(final boolean isRunning) {
		running = isRunning;
	}

	/**
	 * Check if the process has encountered an error.
	 * @return True if the process has encountered an error.
	 */
	public final boolean isError() {
		return error;
	}
	/**
	 * Check if the process was interrupted by the user.
	 * @return True if the process was interrupted.
	 */
	public final boolean isInterrupted() {
		return interrupted;
	}


	/**
	 * Run a new process.
	 * @param cmd the command line arguments.
	 * @return  True if no error have occurred.
	 */
	public final boolean exec(final CommandLineArgs cmd) {
		StreamGobbler sgOut = null;
		StreamGobbler sgErr = null;
		ThreadGroup grp = null;
		try {
			// Returns false and sets isError() or isInterrupted() instead of throwing. The
			// callbacks error(), interrupted() and then ended() always run in the finally block.
			MessageStack.getInstance().addText(cmd.toString());
			process = cmd.exec();
			grp = new ThreadGroup(process.toString());
			// Threads created in this group, including both gobblers, are capped at the minimum
			// priority.
			grp.setMaxPriority(Thread.MIN_PRIORITY);
			OutputStream outputStream = process.getOutputStream();
			// Without WRITE_INPUT the child's standard input is closed at once, and started()
			// receives a null output stream.
			if ((readInput & WRITE_INPUT) != WRITE_INPUT) {
				try {
					outputStream.close();
				} catch (IOException ioe) {
					MessageStack.getInstance().addException(ioe);
				}
				outputStream = null;
			}

			InputStream inputStream = process.getInputStream();
			if ((readInput & READ_OUTPUT_STANDARD) == READ_OUTPUT_STANDARD) {
				sgOut = new StreamGobbler(grp, READ_OUTPUT_STANDARD,
						inputStream, outputStream);
			} else {
				// Standard output is closed only when it is neither read nor piped. A piped stream
				// stays open and is passed to started().
				if ((readInput & PIPED_OUTPUT) != PIPED_OUTPUT) {
					try {
						inputStream.close();
					} catch (IOException ioe) {
						MessageStack.getInstance().addException(ioe);
					}
					inputStream = null;
				}
			}

			InputStream errorStream = process.getErrorStream();
			if ((readInput & READ_OUTPUT_ERROR) == READ_OUTPUT_ERROR) {
				sgErr = new StreamGobbler(grp, READ_OUTPUT_ERROR, 
						errorStream, outputStream);
			} else {
				try {
					errorStream.close();
				} catch (IOException ioe) {
					MessageStack.getInstance().addException(ioe);
				}
				errorStream = null;
			}

			// No stream is read: a gobbler still polls the progress indicator
			if (sgErr == null && sgOut == null && progress != null) {
				// With no stream to read, this gobbler only polls the progress indicator, so a
				// user cancel can still end the process.
				sgOut = new StreamGobbler(grp, READ_OUTPUT_NONE,
						null, outputStream);
			}

			// Runs before the gobblers start, so the subclass gets the streams before any line is
			// read or traced.
			started(inputStream, outputStream, errorStream);

			if (sgOut != null) {
				sgOut.start();
			}
			if (sgErr != null) {
				sgErr.start();
			}
			// The result is true only for exit code 0. After the exit, the loop below waits until
			// the gobblers have drained the remaining output.
			final boolean ok = process.waitFor() == 0;		
			while (sgOut != null && sgOut.isAlive() && !sgOut.isInterrupted()
					|| sgErr != null && sgErr.isAlive() && !sgErr.isInterrupted()) {
				Thread.sleep(WAITTIME);
			}
			grp.destroy();
			return ok;
		} catch (InterruptedException ie) {
			interrupted = true;
			interruptedException = ie;
			return false;
		} catch (Exception e) {
			error = true;
			exception = e;
			return false;
		} finally {
			// Clearing this flag ends every gobbler loop at its next check.
			running = false;
			// Runs on every path, so a process left running by an exception or interrupt is
			// destroyed.
			forceTerminate();
			if (sgOut != null && sgOut.isAlive() && !sgOut.isInterrupted()) {
				sgOut.interrupt();
			}
			if (sgErr != null && sgErr.isAlive() && !sgErr.isInterrupted()) {
				sgErr.interrupt();
			}
			// grp is still null if cmd.exec() failed. If the group was already destroyed in the
			// try block, the destroy is skipped.
			if (grp != null) {
				grp.interrupt();			
				if (!grp.isDestroyed()) {
					try {
						grp.destroy();
					} catch (IllegalThreadStateException itse) {
						MessageStack.getInstance().addException(itse);
					}
				}
			}			
			if (error) {
				error(exception);
			}
			if (interrupted) {
				interrupted(interruptedException);				
			}
			ended();
		}
	}


	/**
	 * Force process termination.
	 */
	public final void forceTerminate() {
		// exitValue() throws IllegalThreadStateException while the process is still running, so
		// destroy() is only called on a live process.
		if (process != null) {
			try {
				process.exitValue();
			} catch (IllegalThreadStateException itse) {
				process.destroy();
			}
		}
	}

	/**
	 * Started.
	 * @param in In stream.
	 * @param out Out stream.
	 * @param err Error stream.
	 */
	protected abstract void started(InputStream in, OutputStream out,
			InputStream err);

	/**
	 * Marker flow detected.<br>
	 * Do something meaningful for a GUI...
	 * @param marker The detected marker.
	 * @param msg The full message line.
	 * @param std The output type (one of the READ_OUTPUT flags).
	 * @param output The output stream.
	 */
	protected abstract void doMarker(final String marker, final String msg,
			final int std, OutputStream output);

	/**
	 * Trace a line from the flux.
	 * @param line The line of catched dialog.
	 * @param std The output type (one of the READ_OUTPUT flags).
	 */
	protected abstract void doTraceLine(final String line, final int std);

	/**
	 * Interrupted by the user.<br>
	 * Do something meaningful here (display an information message).
	 * @param ie Process interrupted exception.
	 */
	protected abstract void interrupted(final InterruptedException ie);

	/**
	 * An error has occurs.<br>
	 * Do something meaningful here (display an error message or pile it up).
	 * @param e The exception.
	 */
	protected abstract void error(final Exception e);

	/**
	 * Process ended.<br>
	 * Do something meaningful here (clear windows...).
	 */
	protected abstract void ended();

	/**
	 * Stream reader.
	 */
	class StreamGobbler extends Thread {
		/**
		 * Flux.
		 */
		private InputStream is = null;
		/**
		 * Output Stream.
		 */
		private OutputStream os = null;
		/**
		 * Output type.
		 */
		private int outType = READ_OUTPUT_NONE;
		/**
		 * Constructor.
		 * @param grp The thread group.
		 * @param type Output type.
		 * @param flux Flux.
		 * @param output The output stream.
		 */
		StreamGobbler(final ThreadGroup grp, final int type,
				final InputStream flux, final OutputStream output) {
			// The thread name is built from the stream's toString(). The polling-only gobbler has
			// no stream and is named "Thread-null".
			super(grp, "Thread-" + (flux == null ? "null" : flux.toString()));
			is = flux;
			os = output;
			outType = type;
		}
		public void run() {
			InputStreamReader isr = null;
			BufferedReader br = null;
			try {
				if (is != null) 
				{
					// Process output is decoded as Cp850, not the platform default charset.
					isr = new InputStreamReader(new BufferedInputStream(is),Charset.forName("Cp850"));
					br = new BufferedReader(isr);
				}
				String line = null;
				// Runs until end of stream, a user cancel, or until exec() clears the running
				// flag.
				while (running) {
					if (br != null) {
						line = br.readLine();
						if (line != null) {
							doTraceLine(line, outType);
							// A line is matched against every marker, so a line holding several
							// markers calls doMarker once for each.
							if (markers != null) {
								for (int i = 0; i < markers.length; ++i) {
									if (line.indexOf(markers[i]) >= 0) {
										doMarker(markers[i], line, outType, os);
									}
								}
							}
						} else {
							break;
						}
					}
					// A cancel on the progress indicator destroys the process and marks the run as
					// interrupted.
					if (progress != null) {
						if (progress.isInterrupted()) {
							forceTerminate();
							interrupted = true;
							break;
						}
					} else {
						// Gives up the processor on each pass when there is no indicator to poll.
						Thread.yield();
						sleep(0L,1);
					}
				}
			} catch (IOException ioe) {
				MessageStack.getInstance().addException(ioe);
			} catch (InterruptedException ie) {
				forceTerminate();
				interrupted = true;
				interruptedException = ie;
			} finally {
				if (isr != null) {
					try {							
						isr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
