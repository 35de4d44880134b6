package com.galretia.userinterface.medialibs.mediainfo;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.thumbnail.ThumbnailLoadTask;
import com.galretia.userinterface.thumbnail.ThumbnailsCache;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public final class MediaDetails extends SideTabItem
{
	/**
	 * Size passed to styleThumbnail for every thumbnail shown in this panel.
	 */
	private static final int	THUMBALBUMARTSIZE	= 96;
	private Label				thumbnailArt;

	private Composite				detailsComp;
	private MediaTagsEditor			mediaTagsComp;
	private Vector<MediaReference>	selectedMedias	= null;
	private MediaReference			mediaRef		= null;
	private ThumbnailLoadTask		thumbTask;

	/**
	 * Constructor
	 */
	public MediaDetails(MainPane aMainPane, SideTab aParentTab)
	{
		super(aMainPane, aParentTab);
	}

	/**
	 * @see com.galretia.userinterface.util.SideTabItem#createUI()
	 */
	public void createUI()
	{
		// Builds nothing unless the control is a Composite.
		if (!(this.getControl() instanceof Composite)) return;

		Composite 	aAddComp 	= (Composite) this.getControl();
		GridLayout 	aGridLayout = new GridLayout(1, false);
		aGridLayout.marginWidth = 0;
		aGridLayout.marginHeight = 0;
		aAddComp.setLayout(aGridLayout);

		detailsComp = new Composite(aAddComp, SWT.NONE);
		detailsComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		Skinner.getInstance().skinThis(null, detailsComp);
		fillDetailsComp(detailsComp);
		attachFocusListeners(detailsComp);
	}

	/**
	 * Creates the thumbnail label and registers the side bar listener
	 */
	private void fillDetailsComp(Composite aComp)
	{
		GridLayout 	aGridLayout = new GridLayout(2,false);
		aGridLayout.marginWidth = 0;
		aGridLayout.marginHeight = 0;
		aGridLayout.horizontalSpacing = 0;
		aGridLayout.verticalSpacing = 0;
		aComp.setLayout(aGridLayout);

		thumbnailArt = new Label(aComp, SWT.NONE);
		Skinner.getInstance().skinThis(null, thumbnailArt);
		thumbnailArt.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING | GridData.GRAB_VERTICAL));
		thumbnailArt.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent event)
			{
				// setImage frees only the images it replaces, so the last one shown is freed here.
				if (thumbnailArt.getImage() != null)
					thumbnailArt.getImage().dispose();
			}
		});

		getSideTab().addSideBarListener(new SideBarAdapter() {
			public void sideTabShown(SideBarEvent e)
			{
				// Catches up on selections made while the tab was hidden.
				if (getExpanded())
					updateMediaDetails();
			}

			public void itemExpanded(SideBarEvent e)
			{
				// This event fires for every item of the side tab, so react only to this one.
				if (e.getItem() == MediaDetails.this)
					updateMediaDetails();
			}
		});

	}

	public void fillDetails(Vector<MediaReference> medias)
	{
		selectedMedias = medias;
		// Unlike the single-media overload, this also requires the tab to be visible. Otherwise
		// the refresh waits for sideTabShown or itemExpanded.
		if (getExpanded() && getSideTab().isVisible())
			updateMediaDetails();
	}

	public void fillDetails(MediaReference ref)
	{
		selectedMedias = new Vector<MediaReference>();
		selectedMedias.add(ref);
		if (getExpanded())
			updateMediaDetails();
	}

	/**
	 * Rebuilds the thumbnail and the tags editor for the current selection
	 */
	private void updateMediaDetails()
	{
		updateMediaThumbnail();

		// The editor is rebuilt on each update. The old one is disposed first so that only one
		// sits beside the thumbnail.
		if (mediaTagsComp != null) {
			mediaTagsComp.dispose();
		}
		if (	selectedMedias != null && 	selectedMedias.size() > 0) {
			this.mediaTagsComp = new MediaTagsEditor(detailsComp, SWT.NONE);

			this.mediaTagsComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING ));
			this.mediaTagsComp.setMedias(selectedMedias);  // causes call to mediaTagEditor.createUI()
		}
		// Needed because the children of detailsComp have changed.
		detailsComp.layout();
	}

	/**
	 * Updates the thumbnail art for the current selection
	 */
	private void updateMediaThumbnail()
	{
		Display aDisplay = this.getControl().getShell().getDisplay();

		if (selectedMedias != null && 	selectedMedias.size() == 1)
		{
			mediaRef = selectedMedias.get(0);
			setImage(getImage(mediaRef));
		}
		else if (selectedMedias != null && 	selectedMedias.size() > 1)
		{
			// Check if this is an album and if so take its album art, otherwise use the empty image
			mediaRef = selectedMedias.get(0);
			String anArtist = mediaRef.getArtist(); if (anArtist == null) anArtist = "";
			String anAlbum = mediaRef.getAlbum();   if (anAlbum == null) anAlbum = "";

			// A multi-selection shows the first media's art only when that media has a non-empty
			// artist and album and every selected media has the same album. Otherwise the empty
			// image is used.
			if (	anArtist.length() > 0 && 
					anAlbum.length() > 0 && 
					isSameAlbum(anArtist, anAlbum))
			{
				// Get the album artwork
				setImage(getImage(mediaRef));
			}
			else
			{
				// Return standard image
				Image anImg = ThumbnailsCache.getInstance().getNewEmptyImage( aDisplay , mediaRef);
				Image anImgNew = GCUtils.styleThumbnail( aDisplay, anImg, THUMBALBUMARTSIZE, true );
				setImage(anImgNew);
			}
		}
		else
		{
			// For a null or empty selection, the empty image is requested with a null reference.
			mediaRef = null;
			Image anImg = ThumbnailsCache.getInstance().getNewEmptyImage( aDisplay , mediaRef);
			Image anImgNew = GCUtils.styleThumbnail( aDisplay, anImg, THUMBALBUMARTSIZE, true );
			setImage(anImgNew);
		}
	}

	/**
	 * Tells whether all selected medias share the given album
	 */
	private boolean isSameAlbum(String anArtist, String anAlbum)
	{
		if ( selectedMedias.size() > 1 )
		{
			for (MediaReference mr : selectedMedias)
			{
				String album2 = mr.getAlbum();
				if (album2 != null)
				{
					if (album2.compareTo(anAlbum) != 0)
						return false;
				}
				else
					return false;
			}
		}
		return true;
	}

	/**
	 * Force this image into the artwork label
	 * @param aImg
	 */
	private void setImage(Image aImg)
	{
		Image oldImage = thumbnailArt.getImage();
		thumbnailArt.setImage(aImg);
		// The label owns its image: the previous one is disposed on every change. Never pass an
		// image that is also kept elsewhere. Passing the current image again leaves it alive.
		if (oldImage != null && aImg != oldImage)
		{
				oldImage.dispose();
				oldImage = null;
		}

		// Forces a reflow since image may have changed size
		thumbnailArt.getParent().layout();
	}

	/**
	 * Retrieves thumbnail from cache
	 * If not in cache, we dynamically launch the generation and store in cache for future requests
	 * @param aMediaReference
	 */
	private Image getImage(MediaReference aMediaReference)
	{
		Display aDisplay = this.getControl().getShell().getDisplay();

		// Try at first from the cache
		if (ThumbnailsCache.getInstance().hasThumbnail(aMediaReference))
		{
			Image anImg = ThumbnailsCache.getInstance().getThumbnail(aDisplay, aMediaReference);
			return GCUtils.styleThumbnail( aDisplay, anImg, THUMBALBUMARTSIZE, true );
		}
		else
		{
			// Dynamically launched thumbnail loader
			// - Create a new image thumbnail as a waiting state
			Image newImage = ThumbnailsCache.getInstance().getNewWaitingImage(aDisplay);

			// - Launch generation thread
			launchThumbnailLoadTask(aMediaReference, newImage);
			// The waiting image is shown at once. It is the same instance the task fills later,
			// and the check in the completion handler relies on that.
			return newImage;
		}
	}

	/**
	 * Launches a background task loading the thumbnail of the given media,
	 * replacing the waiting image once done
	 * @param ref
	 * @param imgToFill
	 */
	private void launchThumbnailLoadTask(MediaReference ref, final Image imgToFill)
	{
		// Only a task that is still running is cancelled, so at most one loader competes to fill
		// the label and the newest selection wins.
		if (thumbTask != null)
		{
			if (thumbTask.isAlive())
			{
				thumbTask.cancel();
				thumbTask = null;
			}
		}

		// With no reference, a running task is still cancelled, but no load starts and the waiting
		// image stays.
		if (ref == null)
			return;

		// Launch generation thread
		thumbTask = new ThumbnailLoadTask(this.getControl().getDisplay(), ref, imgToFill)
		{
			public boolean checkBeforeStart()
			{
				return true;
			}
		};

		// Event trigger for updating the artwork label with the loaded thumbnail
		thumbTask.addEventListener(new ProgressAdapter()
		{
			public void progressDone(final ProgressEvent event, boolean cancelled)
			{
				if (cancelled) return;

				// progressDone may arrive on the loader's thread, so any widget access is posted
				// to the UI thread.
				getControl().getDisplay().asyncExec(new Runnable()
				{
					public void run() {
						// The panel may be disposed between the task finishing and this runnable
						// running.
						if (thumbnailArt.isDisposed()) return;

						ThumbnailLoadTask ctx = (ThumbnailLoadTask) event.getExecCtx();
						Image imgInCell = ctx.getTempImage();
						Image img = ctx.getNewImage();
						// Only replace the label's image if it still shows the waiting image this
						// task was filling. After a newer selection the label holds another image,
						// so this late result is dropped.
						if ( (img != null) && (thumbnailArt.getImage() == imgInCell) )
						{
							Image anImgNew = GCUtils.styleThumbnail( getControl().getShell().getDisplay(), img, THUMBALBUMARTSIZE, true );
							setImage(anImgNew);
						}
					}
				});
			}
		});
		thumbTask.start();

		return;
	}


	/**
	 * @see com.galretia.userinterface.util.SideTabItem#getTitle()
	 */
	public String getTitle()
	{
		return LocaleMessageManager.getInstance().getMessage("$ui.MediaDetails");
	}

	/**
	 * @see com.galretia.userinterface.util.SideTabItem#hasFocus()
	 */
	public boolean hasFocus()
	{
		return false;
	}

	/**
	 * @see com.galretia.userinterface.util.SideTabItem#update()
	 */
	public void update()
	{
		updateMediaDetails();
	}

	/**
	 * @see com.galretia.userinterface.util.SideTabItem#getDropTarget()
	 */
	public DropTarget getDropTarget() { return null; }

	/**
	 * @see com.galretia.userinterface.util.SideTabItem#isEnabled()
	 */
	public boolean isEnabled()
	{
		if (thumbnailArt != null)
		{
			if (thumbnailArt.isDisposed() == false)
				return thumbnailArt.isEnabled();
		}

		return true;
	}

	/**
	 * @see com.galretia.userinterface.util.SideTabItem#setEnabled(boolean)
	 */
	public void setEnabled(boolean enabled)
	{
		if (thumbnailArt != null)
		{
			if (thumbnailArt.isDisposed() == false)
				thumbnailArt.setEnabled(enabled);
		}

		if (mediaTagsComp != null)
		{
			if (mediaTagsComp.isDisposed() == false)
				mediaTagsComp.setEnabled(enabled);
		}
	}


	public void changeLanguage() {}
	
}
