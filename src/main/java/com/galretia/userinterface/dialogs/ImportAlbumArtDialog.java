/*
 * Builds a dialog that imports album art from the first registered album-art web service or from a
 * local image file, writing a resized copy to destinationPath. createDialog stacks a description
 * label, a web-service group (only when the factory returns a service) and a local-browse group.
 * Both the download and browse buttons pass the chosen image path to importAlbumArt, which sets
 * success and closes the dialog when the resize yields an image. Callers set destinationPath,
 * artist and album before the dialog is built, then read isSuccess after it closes.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.extapis.albumart.AlbumArtWSFactory;
import com.galretia.extapis.albumart.IAlbumArtWS;
import com.galretia.userinterface.util.AlbumArtManager;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A Dialog that allows the import of album art from many sources:
 * <ul>
 * <li>local using the file system
 * <li>from registered + selected WebServices.
 * </ul>
 */
public final class ImportAlbumArtDialog extends CloseDialog {
	//
	// Attributes
	//

	// Dialog dimensions
	private static final Point DIALOG_SIZE_WIN = new Point(400, 300);
	private static final Point DIALOG_SIZE_MAC = new Point(400, 350);
	private static final int DIALOGMINWIDTH = 400;
	private static final int DIALOGMINHEIGHT = 300;
	/**
	 * Chosen once in the static block below from the platform, so every instance shares the same
	 * initial size.
	 */
	private static int iDIALOGWIDTH;
	private static int iDIALOGHEIGHT;

	// Various layout constant
	private static final int VSPACING = 10;

	// Size of the art
	private static final int ALBUMARTSIZE = 300;

	// Set at dialog creation
	private String destinationPath = null;
	// Has import succeeded
	private boolean success = false;
	// Artist sent from the outside client to the WS
	private String artist = "";
	// Album sent from the outside client to the WS
	private String album = "";
	// The User can still change values before running theWS
	private Text artistText = null;
	/**
	 * Both stay null when no web service is available, because only createAAWSSearchGroup creates
	 * them.
	 */
	private Text albumText = null;

	static {
		// Starts from the Windows size and overrides it on Mac: 400x300 elsewhere, 400x350 on Mac.
		iDIALOGWIDTH = DIALOG_SIZE_WIN.x;
		iDIALOGHEIGHT = DIALOG_SIZE_WIN.y;
		if (SystemProperties.isMac()) {
			iDIALOGWIDTH = DIALOG_SIZE_MAC.x;
			iDIALOGHEIGHT = DIALOG_SIZE_MAC.y;
		}
	}

	/// Constructors and behavior

	/**
	 * Creates an album art import dialog.
	 *
	 * @param shell - the shell as a parent of the dialog.
	 */
	public ImportAlbumArtDialog(final Shell shell) {
		super(shell, LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArt"), "dialog.importalbumart");
	}

	@Override
	protected void createDialog(final Composite dialogContent) {
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		// Main layout
		dialogContent.setLayout(new GridLayout(1, false));

		Label desc = new Label(dialogContent, SWT.WRAP);
		Skinner.getInstance().skinThis(".label", desc);
		desc.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtDesc"));

		// Search in WS
		IAlbumArtWS ws = AlbumArtWSFactory.getFirstAlbumArtWS();
		// With no service, the search group and its text fields are never created and only the
		// local-browse group appears.
		if (ws != null) {
			createAAWSSearchGroup(dialogContent, ws);
		}
		// And create the browse-local group
		createLocalBrowseGroup(dialogContent);

		setSize(iDIALOGWIDTH, iDIALOGHEIGHT);
		getShell().pack();
	}

	private void createAAWSSearchGroup(final Composite dialogContent, final IAlbumArtWS ws) {
		final GroupDD wsgroup = new GroupDD(dialogContent,  SWT.NONE, null);
		wsgroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		wsgroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtFromAAWSGroup"));

		// Two columns: the link spans both, the artist/album fields take the first and grab the
		// spare width, and the download button sits at the end of the second.
		GridLayout glgroup = new GridLayout(2, false);
		glgroup.marginHeight = 8;
		glgroup.marginWidth = 8;
		glgroup.verticalSpacing = VSPACING;
		wsgroup.setLayout(glgroup);

		// Show the link of the AAWS
		Link wslink = new Link(wsgroup.getGroup(), SWT.WRAP);
		Skinner.getInstance().skinThis(".label", wslink);
		wslink.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		wslink.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtAAWSDesc", new String[]{ws.getName()}));

		// The search URL is built from whatever the user has typed at click time, not from the
		// artist and album values originally passed in; the title argument is always null.
		wslink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				String ar = null;
				String al = null;
				String ti = null;

				// Guarded because the fields may still be null or may already be disposed when the
				// link fires.
				if (artistText != null && !artistText.isDisposed()) {
					ar = artistText.getText();
				}
				if (albumText != null && !albumText.isDisposed()) {
					al = albumText.getText();
				}

				// Launchin the search WS with this params
				String url = ws.getSearchURL(ar, al, ti);
				// A browser launch failure is reported in a message dialog and the import dialog
				// stays open.
				try {
					UIUtil.openBrowser(url);
				}
				catch (ExceptionCantOpenBrowser e1) {
					new MessageInfoDialog(getShell(), e1.getMessageInfo()).showDialog();
				}
			}
		});

		// Fields: Artist, Album
		Composite text = new Composite(wsgroup.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, text);
		text.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout glform = new GridLayout(2, false);
		glform.marginHeight = 0;
		glform.marginWidth = 0;
		glform.horizontalSpacing = 8;
		text.setLayout(glform);

		Label l1 = new Label(text, SWT.NONE);
		Skinner.getInstance().skinThis(null, l1);
		l1.setText(LocaleMessageManager.getInstance().getMessage("$ui.ArtistHeader"));
		artistText = new Text(text, SWT.BORDER);
		Skinner.getInstance().skinThis(null, artistText);
		artistText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The fields are filled once at creation, so setArtist and setAlbum must be called before
		// the dialog is built for their values to appear.
		artistText.setText(artist);

		Label l2 = new Label(text, SWT.NONE);
		Skinner.getInstance().skinThis(null, l2);
		l2.setText(LocaleMessageManager.getInstance().getMessage("$ui.AlbumHeader"));
		albumText = new Text(text, SWT.BORDER);
		Skinner.getInstance().skinThis(null, albumText);
		albumText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		albumText.setText(album);

		// Buttons: Download
		Composite butcmp =  new Composite(wsgroup.getGroup(), SWT.NONE);
		Skinner.getInstance().skinThis(null, butcmp);
		butcmp.setLayout(new GridLayout(1, false));
		butcmp.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));

		final Button downloadButton = new Button(butcmp, SWT.PUSH);
		Skinner.getInstance().skinThis(null, downloadButton);
		downloadButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtFromAAWS"));
		downloadButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// The download call blocks the UI thread, so the wait cursor is shown for its
				// whole duration and cleared before any error box appears.
				CursorStock.startWaitCursor(getShell());

				// Download the art from the web service
				String art = AlbumArtManager.getInstance().downloadMusicImageFromWS(null,
						artistText.getText(), albumText.getText(), null, AlbumArtManager.ALBUMARTSIZE.LARGE, null);

				CursorStock.stopWaitCursor(getShell());

				// On failure the dialog stays open and an error box naming the service is shown,
				// so the user can edit the fields and retry.
				if (importAlbumArt(art)) {
					success = true;
					// We're done
					close();
				} else {
					success = false;
					MessageBox dialog = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
					dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArt"));
					dialog.setMessage(LocaleMessageManager.getInstance().getMessage("$err.ImportArtError", new String[]{ws.getName()}));
					dialog.open();
				}
			}
		});

	}

	private void createLocalBrowseGroup(final Composite dialogContent) {
		final GroupDD localgroup = new GroupDD(dialogContent,  SWT.NONE, null);
		localgroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		localgroup.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtFromLocalGroup"));

		GridLayout glgroup = new GridLayout(2, false);
		glgroup.marginHeight = 8;
		glgroup.marginWidth = 8;
		glgroup.verticalSpacing = VSPACING;
		localgroup.setLayout(glgroup);

		Label label = new Label(localgroup.getGroup(), SWT.WRAP);
		Skinner.getInstance().skinThis(".label", label);
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		label.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtFromLocalDesc"));

		final Button browseButton = new Button(localgroup.getGroup(), SWT.PUSH);
		Skinner.getInstance().skinThis(null, browseButton);
		browseButton.setLayoutData(new GridData(SWT.END, SWT.TOP, false, false));
		browseButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportAlbumArtFromLocal"));
		browseButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				// Got the selected file
				String art = AlbumArtManager.getInstance().promptImportImageFile(getShell());
				// Unlike the download path, a rejected path here shows no error; success is simply
				// reset and the dialog stays open.
				if (importAlbumArt(art)) {
					success = true;
					// We're done
					close();
				} else {
					success = false;
				}
			}
		});
	}

	@Override
	protected void dialogCreated() {
	}

	/**
	 * No-op.
	 *
	 * @param e
	 *            the event that triggers the closing of the dialog.
	 */
	@Override
	protected void specificClose(final ShellEvent e) {
	}

	/**
	 *
	 * Resize and export the file to the destination.
	 *
	 * @param artpath the path of the image to import
	 * @return true if succeeded
	 */
	private boolean importAlbumArt(final String artpath) {
		// All three must hold: a path was obtained, a destination was set, and the source file
		// exists; otherwise the import fails without resizing.
		if ((artpath != null) && (destinationPath != null) && FileHelper.fileExist(artpath)) {
			// resizeAlbumArt writes the resized art to destinationPath at a size of 300; the
			// returned Image only signals success.
			Image image = AlbumArtManager.getInstance().resizeAlbumArt(getShell().getDisplay(), artpath, destinationPath, ALBUMARTSIZE);
			if (image != null) {
				// Disposed right away because the Image holds native resources and is not
				// displayed here.
				image.dispose();
				return true;
			}
		}
		return false;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	/**
	 * Must be set before any import, since a null destination makes importAlbumArt return false
	 * every time.
	 */
	public void setDestinationPath(final String destinationPath) {
		this.destinationPath = destinationPath;
	}

	/**
	 * False until an import succeeds; each later attempt overwrites it, so it reflects the last
	 * attempt.
	 */
	public boolean isSuccess() {
		return success;
	}
	// Parameters passed to the Dialog by outside client
	public String getAlbum() {
		return album;
	}

	/**
	 * Read only when the search group is built, so later calls do not update an open dialog.
	 */
	public void setAlbum(final String mAlbum) {
		album = mAlbum;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(final String mArtist) {
		artist = mArtist;
	}
}
