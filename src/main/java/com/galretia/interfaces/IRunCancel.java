/*
 * Runnable job that callers can cancel and query for cancellation or running state.
 */
package com.galretia.interfaces;

public interface IRunCancel extends Runnable {

	public void cancel();
	public boolean wasCanceled();
	public boolean isRunning();
	
}
