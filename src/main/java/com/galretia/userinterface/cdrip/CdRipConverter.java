package com.galretia.userinterface.cdrip;

import com.galretia.engine.Syncher;
import com.galretia.events.SyncherListener;
import com.galretia.persistentmodel.DeviceInstance;

/**
 * Because it is necessary to launch dozens of transformation in separate threads, we use this class to do that. CD transformation doesn't need a schema
 * approach as the project file does (with iterative updating), we need only one transformation (the one we asked for), so we don't need to use the complete
 * conversion engine to run flows.
 */
public class CdRipConverter
{
	private static final int INITTHREADPOOLEXECSIZE = 0;
	private static final int CORETHREADPOOLEXECSIZE = 4;
	private static final int MAXTHREADPOOLEXECSIZE = 4;
	/**
	 * A single syncher serves every track, and each transform call queues one more job on it.
	 */
	private Syncher syncherTransform = new Syncher("SyncherTransform", 1, INITTHREADPOOLEXECSIZE, CORETHREADPOOLEXECSIZE, MAXTHREADPOOLEXECSIZE);
	private DeviceInstance cdRipDevice;
	
	/**
	 * Constructor.
	 * 
	 * @param _cdRipDevice a non persistent device we copied and configured to 
	 * run our transformation.
	 */
	public CdRipConverter(DeviceInstance _cdRipDevice)
	{
		super();
		this.cdRipDevice=_cdRipDevice;
	}
	
    /**
     * Adds a listener to the transformation part.
     * 
     * @param listener the listener to add to the event listeners.
     */
	public final void addSyncherListener(SyncherListener listener)
	{
        this.syncherTransform.addEventListener(listener);
	}

	/**
	 * Launch a new transformation task.
	 * @param ctxt the CD Rip Transformation task.
	 */
	public final void transform(CdRipConvertTask ctxt)
	{
		// The device has to be set before queuing, because the task's history output path reads
		// it.
		ctxt.setDevice(this.cdRipDevice);
		this.syncherTransform.executeJob(ctxt);
	}

	/**
	 * Kills the transformation converter.
	 */
	public final void kill()
	{
		// CdRipper.stop calls this and then polls isWorking until it returns false.
		this.syncherTransform.kill();
	}

	/**
	 * Return true whether some transformation are in progress.
	 * 
	 * @return true whether some transformation are in progress.
	 */
	public final boolean isWorking()
	{
		// Returns true while any queued or running conversion job remains.
		return this.syncherTransform.hasChildJobs(null) ;
	}

}
