package com.galretia.userinterface;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.interfaces.IUpdateManager;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.version.Version;

import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Default update manager of the program.
 * <p>
 * The update server holds, under the product path (see {@link #getServerProductPath()}), a file
 * <code>version.txt</code> made of one line: the version of the newest program, the name of its update
 * package (in the same folder) and the MD5 of the package, separated by spaces. A version newer than
 * {@link Version#VERSION} (the versions compare as strings) is offered to the user; when the user accepts,
 * the package is downloaded into the temporary update path of the launcher, and the program stops so
 * that the launcher installs it.
 */
public final class UpdateManager implements IUpdateManager {
	/** Name of the setting holding the base URL of the software update server */
	private static final String SERVERSETTING = "softwareUpdateServer";

	/** Name of the version file on the server */
	private static final String VERSIONFILE = "version.txt";

	/** Columns of the version file */
	private static final int INDEXVERSION = 0;
	private static final int INDEXFILE = 1;
	private static final int INDEXMD5 = 2;
	private static final int COLUMNCOUNT = 3;

	/** The newer version found on the server, null when none */
	private String newerVersion = null;

	/** The name of the update package of the newer version */
	private String packageName = null;

	/** The MD5 of the update package */
	private String packageMD5 = null;

	/** The shell of the question, parent of the message shown after the confirmation */
	private Shell parentShell = null;

	/**
	 * @return the URL of the folder of this product on the update server, ending with a separator, or null
	 *         when no update server is set
	 */
	public static String getServerProductPath() {
		String server = UIProperties.getInstance().getValue(SERVERSETTING);
		if ((server == null) || (server.length() == 0)) {
			return null;
		}
		return server + SystemProperties.getInstance().getProductID() + "/";
	}

	/**
	 * Read the version file of the server and compare its version with the version of the program.
	 * 
	 * @return true if the server has a newer version
	 * @throws ExceptionCantDownloadFile
	 *             if the version file cannot be read, with the HTTP status of the answer (0 when no server
	 *             answered)
	 */
	public boolean checkUpdate() throws ExceptionCantDownloadFile {
		newerVersion = null;
		String productPath = getServerProductPath();
		if (productPath == null) {
			return false;
		}
		byte[] content = DownloadFileFromURL.download(productPath + VERSIONFILE);
		String[] fields = new String(content).trim().split("\\s+");
		if (fields.length < COLUMNCOUNT) {
			MessageStack.getInstance().addText("UpdateManager: invalid version file " + productPath + VERSIONFILE);
			return false;
		}
		if (fields[INDEXVERSION].compareTo(Version.VERSION) > 0) {
			newerVersion = fields[INDEXVERSION];
			packageName = fields[INDEXFILE];
			packageMD5 = fields[INDEXMD5];
		}
		return newerVersion != null;
	}

	/**
	 * Offer the newer version to the user, and download it when the user accepts.
	 * 
	 * @param shell
	 *            the parent shell
	 * @return true if the user accepted and the new version was downloaded
	 */
	public boolean askUI(Shell shell) {
		parentShell = shell;
		String[] args = { SystemProperties.getInstance().getProductName(), newerVersion, Version.VERSION };
		MessageBox question = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		question.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
		question.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.NewVersionAvailable", args));
		if (question.open() != SWT.YES) {
			return false;
		}
		if (!downloadUpdate(shell)) {
			return false;
		}
		// the launcher installs the package once the program has stopped
		ApplicationProperties.getInstance().setNeedUpdate(true);
		ApplicationProperties.getInstance().askStop();
		return true;
	}

	/**
	 * Download the update package into the temporary update path, and check its MD5.
	 * 
	 * @param shell
	 *            the parent shell of the progress dialog
	 * @return true if the package was downloaded
	 */
	private boolean downloadUpdate(Shell shell) {
		final String url = getServerProductPath() + packageName;
		final String fileName = SystemProperties.getInstance().getTempUpdatePath() + packageName;
		final String md5 = packageMD5;

		AbstractProgressTask task = new AbstractProgressTask() {
			@Override
			protected void execute() {
				try {
					DownloadFileFromURL.downloadHTTP(url, fileName, 0, this, false, true, null);
					if (!md5.equalsIgnoreCase(FileHelper.md5FromFile(fileName, null))) {
						MessageStack.getInstance().addText("UpdateManager: MD5 mismatch for " + url);
						FileHelper.fileDelete(fileName);
						addException(new ExceptionCantDownloadFile());
						progress(0, 100, ProgressIndicator.DONE | ProgressIndicator.HASERROR);
						return;
					}
				} catch (ExceptionCantDownloadFile e) {
					addException(e);
					progress(0, 100, ProgressIndicator.DONE | ProgressIndicator.HASERROR);
					return;
				} catch (ExceptionInterrupt e) {
					addException(e);
					return;
				} catch (NoSuchAlgorithmException | FileNotFoundException e) {
					MessageStack.getInstance().addException(e);
					addException(new ExceptionCantDownloadFile());
					progress(0, 100, ProgressIndicator.DONE | ProgressIndicator.HASERROR);
					return;
				}
				progress(0, 100, ProgressIndicator.DONE | ProgressIndicator.PERCENT);
			}
		};
		task.setProgressMax(100);

		String[] args = { newerVersion };
		ProgressDialog dialog = new ProgressDialog(shell,
				LocaleMessageManager.getInstance().getMessage("$ui.DownloadingValue", args), task);
		dialog.setCentered(true);
		dialog.open();

		if (dialog.getLastException() == null) {
			return true;
		}
		if (dialog.getLastException() instanceof ExceptionInterrupt) {
			DownloadFileFromURL.removeUncompleteDownloadFile(url);
		} else {
			MessageBox error = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_ERROR | SWT.OK);
			error.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
			error.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.UpdateDownloadFailed"));
			error.open();
		}
		return false;
	}

	/**
	 * @return the newer version found by the last check, or null
	 */
	public String getNewerVersion() {
		return newerVersion;
	}

	/**
	 * Tell the user that the program stops to install the new version, when the product pops up on
	 * updates.
	 */
	public void showMessageAfterConfirm() {
		if (!SystemProperties.getInstance().hasFeaturePopupOnAutoUpdate()) {
			return;
		}
		String[] args = { SystemProperties.getInstance().getProductName(), newerVersion };
		MessageBox info = new MessageBox(parentShell, SWT.APPLICATION_MODAL | SWT.ICON_INFORMATION | SWT.OK);
		info.setText(LocaleMessageManager.getInstance().getMessage("$ui.UpdateNotification"));
		info.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.UpdateInstallOnClose", args));
		info.open();
	}

	/**
	 * Forget the result of the last check.
	 */
	public void unload() {
		newerVersion = null;
		packageName = null;
		packageMD5 = null;
		parentShell = null;
	}
}
