/*
 * Background task that downloads an icon through CacheManager and writes a scaled PNG copy into
 * the cache. The copy's name includes the pixel size, so each size is cached once. Callers read
 * the path back with getIcon after the task ends. getIcon returns null when scaling fails.
 */
package com.galretia.userinterface.uimain;

import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.utils.CacheManager;
import com.galretia.utils.FileHelper;
import com.galretia.utils.MessageStack;

import java.io.File;

import org.eclipse.swt.widgets.Widget;

/**
 * Download an icon and store a scaled copy in the cache
 */
public final class IconLoadTask extends AbstractProgressTask {
    public static final int DEFAULTSIZE = 64;

	private String iconURL = null;
	/**
	 * Path of the scaled icon; if it is set through setIcon beforehand, the cache name is not
	 * derived, and it is reset to null when scaling fails.
	 */
	private String icon = null;
	private Widget widget;

	private int size = DEFAULTSIZE;

	/**
	 *
	 * @param widget Widget whose display is used to scale the image
	 * @param iconURL Url of the icon on the web
	 * @param size Size in pixel
	 */
	public IconLoadTask(Widget widget, String iconURL, int size) {
		this.widget = widget;
		this.iconURL  = iconURL;
		this.size = size;
	}

	@Override
	protected void execute() {
        GalreTiaException lDownloadException = null;

        // A null URL leaves the task doing nothing, with no progress or exception reported.
        if (iconURL != null) {
            try {
                // The download returns a local path, which is checked for existence before use.
                String lIconLocalPathName = CacheManager.getInstance().download(iconURL, this, false);

                if (FileHelper.fileExist(lIconLocalPathName)) {
                    File lIconFile = new File(lIconLocalPathName);

                    if (icon == null) {
                        // For size 64 and a downloaded file "a.jpg", the name is cache path +
                        // "i64_a.jpg.png".
                        icon = CacheManager.getInstance().getCachePath() + "i"+size+"_" + lIconFile.getName()+ ".png";
                    }

                    // An existing scaled file is reused without scaling it again.
                    if ((icon != null) && (!FileHelper.fileExist(icon))) {
                        // Scaling uses the widget's display, so the widget must still have one
                        // when the task runs.
                        boolean ok = GCUtils.scaleImage(widget.getDisplay(), lIconLocalPathName, icon, size, 0);

                        if (!ok) {
                            icon = null;
                        }
                    }
                }
            } catch (ExceptionCantDownloadFile e) {
                // Download failures are also logged to MessageStack; interrupts are only recorded
                // on the task.
                MessageStack.getInstance().addException(e);
                lDownloadException = e;
            } catch (ExceptionInterrupt e) {
                lDownloadException = e;
            }

            if (lDownloadException != null) {
                addException(lDownloadException);
                // Failure is reported at the current phase, while success always reports phase 16,
                // even when the downloaded file was missing and no icon was produced.
                progress(getCurrentPhase(), 100, 12);
            } else {
                progress(16, 100, 4);
            }
        }
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public Widget getWidget() {
		return widget;
	}

}
