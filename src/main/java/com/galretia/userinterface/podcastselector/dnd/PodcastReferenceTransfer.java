/*
 * Supplies one shared drag-and-drop transfer for arrays of PodcastReference, registered under a
 * single type name. Callers use getInstance, and checkMyType accepts only PodcastReference arrays.
 */
package com.galretia.userinterface.podcastselector.dnd;

import com.galretia.persistentmodel.PodcastReference;

import org.eclipse.swt.dnd.DDObjectTransfer;

/**
 * PodcastReference Transfer
 */
public final class PodcastReferenceTransfer extends DDObjectTransfer<PodcastReference> {

	/** Self instance */
	private static PodcastReferenceTransfer theInstance = new PodcastReferenceTransfer();

	/** Private constructor */
	private PodcastReferenceTransfer() {
		setTypeNames(new String[] { "dd_podcastreference" });
	}

	/** Get the PodcastReferenceTransfer instance */
	public static PodcastReferenceTransfer getInstance() {
		return theInstance;
	}

	@Override
	protected boolean checkMyType(Object data) {
		// A single PodcastReference that is not wrapped in an array fails this test, as null does.
		if ((data == null) || !(data instanceof PodcastReference[])) {
			return false;
		}
		return true;
	}
}
