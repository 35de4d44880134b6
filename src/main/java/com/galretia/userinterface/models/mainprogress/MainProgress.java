/*
 * Tracks one batch of queued jobs as a single shared instance, keyed by item identifier, and turns
 * their per-item progress into one aggregate progress event. A batch runs from the first
 * addSyncJob after allJobFinished until the next allJobFinished, which clears the batch state.
 * Sync and copy completions update each element's flags, the active job count and the error and
 * cancel flags, then notify queue listeners. fireProgressEvent feeds item progress in, and
 * computeProgress sums the totals into cached values that are recomputed only when progressChanged
 * is set.
 */
package com.galretia.userinterface.models.mainprogress;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.MainProgressEvent;
import com.galretia.events.MainProgressListener;
import com.galretia.events.ProgressEvent;
import com.galretia.events.ProgressListener;
import com.galretia.events.QueueEvent;
import com.galretia.events.QueueListener;
import com.galretia.events.StateListener;
import com.galretia.interfaces.IExecutionContext;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

public final class MainProgress {

	private static MainProgress theInstance = null;

	/**
	 * Entries stay after their jobs end and are cleared only when the next batch starts.
	 */
	private Hashtable<ItemIdentifier, QueueElement> elements = new Hashtable<>();

	private Vector<StateListener> progressListeners = new Vector<>();

	private Vector<QueueListener> queueListeners = new Vector<>();

	private Vector<MainProgressListener> mainProgressListeners = new Vector<>();

	/**
	 * One event object is reused for every notification: type 0 carries progress totals, type 1
	 * signals that the batch finished.
	 */
	private final MainProgressEvent mainProgressEvent = new MainProgressEvent(this, 0, 0);

	private int activeJobs = 0;

	private long storedProgressValue = 0;

	private long storedProgressMax = 0;

	/**
	 * True when the cached totals are stale and computeProgress must walk the elements again.
	 */
	private boolean progressChanged = true;

	/**
	 * Set by the first addSyncJob of a batch and cleared by allJobFinished, so the next addSyncJob
	 * resets the map and flags.
	 */
	private boolean bInit = false;

	private boolean hasAtLeastOneError = false;

	/**
	 * Starts true and is cleared as soon as a finished item was not canceled.
	 */
	private boolean hasOnlyCanceledItems = true;

	private MainProgress() {
		super();
	}

	public static MainProgress getInstance() {
		if (theInstance == null) {
			theInstance = new MainProgress();
		}

		return theInstance;
	}

	public Hashtable<ItemIdentifier, QueueElement> getElementsMap() {
		return elements;
	}

	private Collection<QueueElement> getElements() {
		return elements.values();
	}

	/**
	 * Adding an identifier that is already present replaces the element but still increments
	 * activeJobs.
	 */
	public void addSyncJob(QueueElement elem) {

		if (!bInit) {
			bInit = true;
			hasAtLeastOneError = false;
			hasOnlyCanceledItems = true;
			elements.clear();
		}
		elements.put(elem.getItemIdentifier(), elem);
		activeJobs++;

		fireQueueEvent(new QueueEvent(elem, 0));
	}

	/**
	 * Only acts on an element already registered by addSyncJob; an unknown identifier is ignored.
	 */
	public void addCopyJob(QueueElement oelem) {
		QueueElement elem = elements.get(oelem.getItemIdentifier());
		if (elem != null)
			elem.fillProgressBeforeCopy();
	}

	public void endSyncJob(ItemIdentifier identifier, boolean success, boolean canceled) {

		QueueElement elem = elements.get(identifier);
		if (elem == null) {
			return;
		}

		elem.setCanceled(canceled);
		elem.setSuccess(success);
		// A successful sync does not finish the element, so it stays counted in activeJobs until
		// endCopyJob.
		elem.setFinished(canceled || !success);
		if (elem.isFinished()) {
			activeJobs--;

			if (!elem.isSuccess() && !elem.isCanceled())
				hasAtLeastOneError = true;

			fireQueueEvent(new QueueEvent(elem, 1));

			if (!elem.isCanceled())
				hasOnlyCanceledItems = false;
		}
	}

	public void endCopyJob(ItemIdentifier identifier, boolean success, boolean canceled) {

		QueueElement elem = elements.get(identifier);
		if (elem == null) {
			return;
		}

		elem.setCanceled(canceled);
		elem.setSuccess(success);
		// A copy end always finishes the element, whatever its outcome.
		elem.setFinished(true);
		elem.fillFinal();
		progressChanged = true;

		// Runs after fillFinal and after progressChanged is set, so the totals include the
		// element's final values.
		fireMainProgressEvent(elem);

		activeJobs--;

		if (!elem.isSuccess() && !elem.isCanceled()){
			hasAtLeastOneError = true;
			hasOnlyCanceledItems = false;
		}

		fireQueueEvent(new QueueEvent(elem, 1));
	}

	public void allJobFinished() {
		bInit = false;
		mainProgressEvent.setType(1);
		mainProgressEvent.fire(mainProgressListeners);

		// After a batch the cache holds 0/0 and is marked current, so queries return 0/0 until
		// progress changes again.
		storedProgressMax = 0;
		storedProgressValue = 0;
		progressChanged = false;
	}

	/**
	 * Results come back through one-element arrays.
	 */
	private void computeProgress(long[] progressValue, long[] progressMax) {

		if (!progressChanged) {
			progressValue[0] = storedProgressValue;
			progressMax[0] = storedProgressMax;
			return;
		}

		progressValue[0] = 0;
		progressMax[0] = 0;

		for (QueueElement elem : getElements()) {
			// Counts pending and successful items and skips canceled or failed ones: 30/100
			// pending, 50/50 succeeded and 10/80 failed give 80/150.
			if (!elem.isCanceled() && (!elem.isFinished() || elem.isSuccess())) {
				progressValue[0] += elem.getProgress();
				progressMax[0] += elem.getProgressMax();
			}
		}

		storedProgressValue = progressValue[0];
		storedProgressMax = progressMax[0];
		progressChanged = false;
	}


	public void addMainProgressListener(MainProgressListener listener) {
		if (listener != null) {
			mainProgressListeners.add(listener);
		}
	}

	public void removeMainProgressListener(MainProgressListener listener) {
		if (listener != null) {
			mainProgressListeners.remove(listener);
		}
	}

	public long getActiveJobs() {
		return activeJobs;
	}

	public void addQueueListener(final QueueListener listener) {
		if (listener != null) {
			queueListeners.add(listener);
		}
	}

	public void removeQueueListener(final QueueListener listener) {
		if (listener != null) {
			queueListeners.remove(listener);
		}
	}

	public void fireQueueEvent(final QueueEvent ev) {
		ev.fire(queueListeners);
	}

	public void addProgressListener(ProgressListener listener) {
		if (listener != null) {
			progressListeners.add(listener);
		}
	}

	public void removeProgressListener(ProgressListener listener) {
		if (listener != null) {
			progressListeners.remove(listener);
		}
	}

	public void fireProgressEvent(ProgressEvent ev) {
		// Events of any other type are dropped and reach no listener.
		if (ev.getProgressType() == 1) {
			IExecutionContext execCtx = (IExecutionContext) ev.getExecCtx();

			QueueElement elem = elements.get(execCtx.getItemId());
			if (elem != null) {
				// The totals are computed before setProgress applies this event, and its return
				// value decides whether the next computation rebuilds the cache.
				fireMainProgressEvent(elem);
				progressChanged = elem.setProgress(ev);
			}

			ev.fire(progressListeners);
		}

	}

	@SuppressWarnings("unused")
	private void fireMainProgressEvent(QueueElement elem) {
		long[] progressValue = { 0 };
		long[] progressMax = { 0 };
		progressValue[0] = 0;
		progressMax[0] = 0;
		computeProgress(progressValue, progressMax);

		this.mainProgressEvent.setProgress(progressValue[0], progressMax[0]);
		this.mainProgressEvent.setType(0);
		this.mainProgressEvent.fire(mainProgressListeners);
	}

	public boolean hasError() {
		return hasAtLeastOneError;
	}

	public boolean hasOnlyCanceledItems() {
		return hasOnlyCanceledItems;
	}

}
