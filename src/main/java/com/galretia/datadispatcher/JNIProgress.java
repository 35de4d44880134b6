package com.galretia.datadispatcher;

/**
 * Implemented in Java and invoked from native code. Native calls find these methods by name and
 * parameter types, so renaming a method or changing its parameters breaks the native side.
 * progress(int, int) and progress(int, int, int) differ only by arity.
 */
public interface JNIProgress {
	
	/**
	 * Method called by native code to increase its progression. The user should be notified
	 * on this progression.
	 * 
	 * @param step index of the current step being process
	 * @param total number of steps to reach
	 */
	public void progress(int step, int total);
	
	/**
	 * Change the currently evaluated file name that is being copied.
	 * 
	 * @param currentFileName the pathname of current file
	 * @param percent currently processed percentage within the current file
	 */
	public void progress(String currentFileName, int percent);
	
	/**
	 * Byte based progression.
	 * 
	 * @param bytes total number of bytes currently processed
	 * @param bytesCurrentFile number of bytes processed in the current file
	 * @param total total number of bytes to process
	 * @param totalCurrentFile total number of bytes of the current file
	 * @param percent overall whole progress in the whole operation
	 */
	public void progress(long bytes, long bytesCurrentFile, long total, long totalCurrentFile, int percent);
	
	/**
	 * Progression with a percentage and a step count
	 * 
	 * @param percent current percentage
	 * @param step index of the current step being process
	 * @param total number of steps to reach
	 */
	public void progress(int percent, int step, int total);
	
	/**
	 * Method called by native code to check a possible interrupt in the current ongoing task
	 * 
	 * @return true if it must be interrupted
	 */
	public boolean isInterrupted();
}
