package com.galretia.datadispatcher;

/**
 * The destination is a plain path string, not an IFile.
 */
public interface JNINonSilentAcquisition {
	
	/**
	 * Run the acquisition.
	 * 
	 * @param destination the place where the acquired item must be saved
	 */
	public void doAcquisition(String destination);
}
