/*
 * Copies one playlist track to a device and lets registered listeners decide what happens when the
 * file already exists or the copy fails. The run method loops while the device reports it is ready
 * to synchronize, so a failed copy can be retried. The running flag, set by run and cleared in its
 * finally block, tells cancel whether to record the interruption itself. The track's progress
 * indicator also serves as the execution context that carries transfer options, the playlist and
 * the success state.
 */
package com.galretia.userinterface.uimain;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.TransferOptions;
import com.galretia.events.TrackCopyEvent;
import com.galretia.events.TrackCopyEventListener;
import com.galretia.exceptions.ExceptionCantSyncFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

/**
 * 
 * Task to copy tracks into device.
 * 
 */
public final class TrackCopyTask implements ISyncable {

    /**
     * When null, run skips its loop and returns without copying.
     */
    private IDeviceInstance device;

    private PlayListTrack track;

    private boolean canceled = false;

    /**
     * Read by cancel: only when no copy is in progress does cancel add the interrupt message and
     * exception.
     */
    private boolean running = false;

    private Vector<TrackCopyEventListener> eventListeners;

    /**
     * Constructor
     * 
     * @param device
     * @param track
     */
    public TrackCopyTask(IDeviceInstance device, PlayListTrack track) {
        this.eventListeners = new Vector<TrackCopyEventListener>();
        this.device = device;
        this.track = track;
    }

    public void addTrackCopyEventListener(TrackCopyEventListener listener) {
        this.eventListeners.add(listener);
    }

    @Override
    public IExecutionContext getExecCtxt() {
        return (IExecutionContext) this.track.getProgressIndicator();
    }

    @Override
    public ItemIdentifier getItemId() {
        // Prefers the track's own identifier, then the execution context's, else null.
        if (this.track.getIId() != null)
            return this.track.getIId();
        if (this.track.getProgressIndicator() != null && (this.track.getProgressIndicator() instanceof IExecutionContext)) {
            return ((IExecutionContext) this.track.getProgressIndicator()).getItemId();
        }
        return null;
    }

    public PlayListTrack getPlaylistTrack() {
        return this.track;
    }

    @Override
    public void cancel() {
        this.canceled = true;
        this.track.getProgressIndicator().interrupt();
        // While running, the interrupted progress indicator is what stops the transfer, so nothing
        // more is recorded here.
        if (!this.isRunning()) {
            MessageInfo mi = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", null);
            MessageStack.getInstance().addMessage(mi);
            ExceptionInterrupt exception = new ExceptionInterrupt();
            exception.setMessageInfo(mi);
            exception.fillInStackTrace();
            this.track.getProgressIndicator().addException(exception);
            this.track.getProgressIndicator().progress(1048576, 100L, 13);
        }
    }

    public boolean wasCanceled() {
        return this.canceled;
    }

    @Override
    public void run() {
        // A cancel made before run starts is cleared here.
        this.canceled = false;
        try {
            this.running = true;
            // When the overwrite prompt feature is off, this starts as true, so existing files are
            // overwritten without firing an event.
            boolean promptedAlready = !SystemProperties.getInstance().hasFeaturePromptForOverwrite();
            // Each pass tries one copy; only a sync error whose listeners answer neither 0 nor 2
            // leads to another pass.
            while (this.device != null && this.device.isReadyToSynchronize()) {
                MediaReference media = this.track.getMediaReference();
                String sFileName = device.getFileNameOnDevice(media);
                // Check transfer options destination folder
                if (this.track.getProgressIndicator() instanceof IExecutionContext) {
                    IExecutionContext execCtx = (IExecutionContext) this.track.getProgressIndicator();
                    if (execCtx != null && execCtx.getDocState() != null) {
                        TransferOptions options = execCtx.getDocState().getTransferOptions();
                        if (options != null) {
                            String destFldr = options.getDestinationFolder();
                            if (destFldr != null) {
                                destFldr = FileHelper.ensureLastFSEP(destFldr);
                                // Adds a trailing separator first, so a folder "Music" and file
                                // "a.mp3" give "Music" + separator + "a.mp3".
                                this.track.setPathOnDevice(destFldr + sFileName);
                            }
                        }
                    }
                }
                // Check if file is already in device
                if (!promptedAlready && device.fileExist(this.track)) {
                    TrackCopyEvent tce = new TrackCopyEvent(this, 2);
                    tce.setFileName(sFileName);
                    tce.fire(this.eventListeners);
                    // running is cleared before cancel so that cancel records the user interrupt
                    // message and exception.
                    if (tce.todo == 2) {
                        this.running = false;
                        this.cancel();
                        return;
                    } else if (tce.todo == 0) {
                        return;
                    }
                    // The overwrite question is asked at most once per run, even across retries.
                    promptedAlready = true;
                }
                // Copy the file in the device, retrying while listeners ask for it
                try {
                    this.device.transfer(this.track);
                    if (this.track.getProgressIndicator() != null && (this.track.getProgressIndicator() instanceof IExecutionContext)) {
                        IExecutionContext execCtx = (IExecutionContext) this.track.getProgressIndicator();
                        // The track is added to the playlist and the playlist file rewritten only
                        // when the last exception is not an interruption.
                        if (execCtx.getDocState() != null && (execCtx.getLastException() == null || !(execCtx.getLastException() instanceof ExceptionInterrupt))) {
                            PlayList playlist = execCtx.getDocState().getPlayList();
                            if (playlist != null) {
                                playlist.addTrack(this.track);
                                this.device.writePlayListFile(playlist);
                            }
                        }
                    }
                    return;
                } catch (ExceptionCantSyncFile syncError) {
                    TrackCopyEvent tce = new TrackCopyEvent(this, syncError);
                    tce.setFileName(sFileName);
                    tce.fire(this.eventListeners);
                    // For 0 or 2 the context is marked failed; any other answer falls through and
                    // the loop retries the copy.
                    if (tce.todo == 2 || tce.todo == 0) {
                        if (this.track.getProgressIndicator() != null && (this.track.getProgressIndicator() instanceof IExecutionContext)) {
                            IExecutionContext execCtx = (IExecutionContext) this.track.getProgressIndicator();
                            execCtx.setSuccess(false);
                        }
                        return;
                    }
                }
            }
        } finally {
            // Cleared on every exit path, including exceptions other than ExceptionCantSyncFile,
            // so later cancel calls see the task as stopped.
            this.running = false;
        }
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    @Override
    public IDeviceInstance getDevice() {
        return this.device;
    }
}
