package com.galretia.userinterface.walleteditor;

import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.CacheManager;
import com.galretia.utils.CacheResource;
import com.galretia.utils.FileHelper;
import com.galretia.utils.HTTPUtils;
import com.galretia.utils.MessageStack;

import java.util.Date;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Widget;

/**
 * Task that loads a flow icon (downloading it if needed) and creates the
 * image, falling back to a default icon when loading fails.
 */
public class FlowIconLoadTask extends AbstractProgressTask {

	// Icon expiry delay : 1 hour
	private static final long ICONVALIDITYDELAY = 60 * 60 * 1000;

	private String iconURL;
	private String localImageFile;
	private String defaultImageFile;
	private Widget widget;
	private Image newImage;

	public FlowIconLoadTask(Widget widget, String iconURL,
			String localImageFile, String defaultImageFile) {
		this.widget = widget;
		this.iconURL = iconURL;
		this.localImageFile = localImageFile;
		this.defaultImageFile = defaultImageFile;
	}

	@Override
	protected void execute() {
		// Progress ends at 100 either way; only the last argument tells success from failure.
		if (loadIcon()) {
			// Loading successful
			progress(getCurrentPhase(), 100, 4);
		} else {
			// Loading failed
			progress(getCurrentPhase(), 100, 12);
		}
	}

	public final Image getNewImage() {
		return newImage;
	}

	private boolean loadIcon() {
		boolean failed = false;

		// Downloads only when no local file was given or it does not exist yet.
		if (localImageFile == null || !FileHelper.fileExist(localImageFile)) {

			if (HTTPUtils.isValidURL(iconURL)) {
				// Icon is online
				try {
					// Download the icon
					downloadIcon();
				} catch (GalreTiaException e) {
					MessageStack.getInstance().addText(
							"IconLoadTask icon not found at " + iconURL
									+ " (defaulting) to " + defaultImageFile);

					// Force to load the default image file
					localImageFile = null;
					// Clearing the local path makes the default icon below load instead.
					failed = true;
				}
			} else {
				// Icon locally anyway, use it without download
				localImageFile = iconURL;
			}
		}

		// Images need a live widget's display; on a disposed widget newImage stays null and only
		// the download result counts.
		if (widget != null && !widget.isDisposed()) {

			// Icon file exist
			if (localImageFile != null && FileHelper.fileExist(localImageFile)) {
				try {
					// Display the icon
					newImage = new Image(widget.getDisplay(), localImageFile);
				} catch (SWTException e) {
					failed = true;
					newImage = null;
					MessageStack.getInstance().addText(
							"Impossible to load flow icon : " + localImageFile
									+ "\n(" + e.getMessage() + ")");
				}

			}

			// Also reached when the icon file is simply missing; that case does not count as a
			// failure if the default loads.
			if (newImage == null && defaultImageFile != null) {
				// Icon file doesn't exist.
				// Load the default icon
				// We have to check display because we clone an existing image
				try {
					newImage = UIUtil.getCloneIcon(widget.getDisplay(),
							defaultImageFile);
				} catch (SWTException e) {
					failed = true;
					newImage = null;
					MessageStack.getInstance().addText(
							"Impossible to load flow icon : "
									+ defaultImageFile + "\n(" + e.getMessage()
									+ ")");
				}
			}
		}

		return !failed;
	}

	/**
	 * Synchronized because it reads and rewrites localImageFile.
	 */
	private synchronized void downloadIcon() throws ExceptionCantDownloadFile,
			ExceptionInterrupt {
		// Check in cache if the icon exists

		CacheResource cacheResource = CacheManager.getInstance()
				.getCacheResource(iconURL);

		if (cacheResource != null) {
			long time = new Date().getTime();

			// A cached icon last accessed within the hour is reused; one accessed 30 minutes ago
			// is not downloaded again.
			if (cacheResource.getLastAccessDate() >= time - ICONVALIDITYDELAY) {
				// Icon is not yet expired.
				// So downloading is useless
				localImageFile = cacheResource.getLocalFileName();

				return;
			}
		}

		// Icon will be download now
		if (localImageFile == null) {
			// Without a target path the cache manager picks the file name, which is then kept as
			// the local file.
			localImageFile = CacheManager.getInstance().download(iconURL, this,
					false);
		} else {
			CacheManager.getInstance().download(iconURL, localImageFile, this,
					false);
		}
	}

	public final Widget getWidget() {
		return widget;
	}
}
