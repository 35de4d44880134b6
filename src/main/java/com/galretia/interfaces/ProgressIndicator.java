package com.galretia.interfaces;

import com.galretia.exceptions.GalreTiaException;

/**
 * The purpose of this interface is to standardize the access
 * to progress indication for different components of the engine.
 * At this time, execution contexts, execution controllers
 * and source-output nodes are implementing this interface to
 * provide properly a standard way to check/set the progression
 * of some operations (running a file, a cycle ...).
 * 
 *
 */
public interface ProgressIndicator {

	// Constants for checking the status of the different phases
	public static final int ZEROREFRESHED = 0;
	/**
	 * Bounds of PERCENT progress: ZEROREFRESHED is nothing done, FULLYREFRESHED is complete.
	 */
	public static final int FULLYREFRESHED = 100;

	public static final int MASK_TYPE = 0x000000fc;
	public static final int SHIFT_TYPE = 3;
	// type/unit
	public static final int PERCENT = 1;   // 001 = 1-100
	/**
	 * An ABSOLUTE value is measured against getProgressMax. For example, 30 with a max of 120 is a
	 * quarter done.
	 */
	public static final int ABSOLUTE = 2;  // 010 = 0-max
	// flags (progress)
	public static final int DONE       = 1 << 2;   // 0x00000004
	public static final int HASERROR   = 1 << 3;   // 0x00000008
	public static final int SHIFT_ERROR= 4;
	public static final int STARTED    = 1 << 4;   // 0x00000010
	// phases
	public static final int DATASOURCE = 1 << 8;   // 0x00000100: phase sources, parcourir les sources
	public static final int TRANSFORM  = 1 << 12;  // 0x00001000: phase d'écriture (remplissage)
	public static final int OUTPUT     = 1 << 16;  // 0x00010000: phase de finalisation + constitution jobs
	public static final int SYNC       = 1 << 20;  // 0x00100000: synchronisation device
	/**
	 * Phases sit 4 bits apart and above the flag bits (bits 0 to 4), so a phase and its flags fit
	 * in one int. For example, SYNC | STARTED | PERCENT = 0x00100011.
	 */
	public static final int FINISHED   = 1 << 24;  // 0x01000000: everything fine and done
	
	/**
	 * Sets updated progress related to the cycle.
	 * @param phase the phase in the cycle
	 * @param value the progress value
	 * @param progress the progress property
	 */
	public void progress(int phase, long value, int progress);
	/**
	 * Sets updated progress for a file.
	 * @param filename the file or directory in the cycle
	 * @param value the progress value
	 * @param progress the progress property
	 */
	public void progress(String filename, long value, int progress);
	
	/**
	 * Increases the total progress of the current phase.
	 * @param value value of progress
	 */
	public void progressInc(int value);
	/**
	 * Increases the total progress of the current file.
	 * @param filename the file or directory in the cycle
	 * @param value value of progress
	 */
	public void progressInc(String filename, int value);

	/**
	 * Retrieves the current progression value
	 * @return the progression value
	 */
	public long getProgress();
	/**
	 * Retrieves the max value for the current progression.
	 * @return the progress max value
	 */
	public long getProgressMax();
	/**
	 * Sets the maximum amount of the value for the progress.
	 * @param progressMax the max of the progress
	 */
	public void setProgressMax(long progressMax);

	/**
	 * Adds a GalreTiaException to the execution context
	 * @param exception GalreTiaException
	 */
	public void addException(GalreTiaException exception);
	/**
	 * Returns the most recent exception passed to addException.
	 */
	public GalreTiaException getLastException();

	/**
	 * Takes one of the phase constants. progressInc adds to whichever phase is current.
	 */
	public void setCurrentPhase(int phase);
	public int getCurrentPhase();

	public boolean isInterrupted();
	public void interrupt();
}
