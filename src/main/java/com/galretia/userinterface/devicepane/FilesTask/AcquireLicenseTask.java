package com.galretia.userinterface.devicepane.FilesTask;

import com.galretia.datadispatcher.JNINonSilentAcquisition;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.BrowserDialog;
import com.galretia.userinterface.dialogs.ProgressDialog;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ErrorHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MTPLib;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * The Class AcquireLicenseTask.
 */
public class AcquireLicenseTask extends AbstractFilesTask {

	/**
	 * This must not be null, since the constructor calls size() on it.
	 */
	private Vector<MediaReference> vMedias = null;
	
	private MainEditorUI topUI = null;

	/** The Constant ACQUISITION_STATUS_SUCCESS. */
	public static final int ACQUISITION_STATUS_SUCCESS          = 0;
	
	/** The Constant ACQUISITION_STATUS_FAILED. */
	public static final int ACQUISITION_STATUS_FAILED           = 1;
	
	/** The Constant ACQUISITION_STATUS_INDIV. */
	public static final int ACQUISITION_STATUS_INDIV            = 2;
	
	/** The Constant ACQUISITION_STATUS_DLLISSUE. */
	public static final int ACQUISITION_STATUS_DLLISSUE         = 3;
	
	/** The Constant ACQUISITION_STATUS_UNKNOWNEXCEPTION. */
	public static final int ACQUISITION_STATUS_UNKNOWNEXCEPTION = 4;

	/**
	 * Instantiates a new acquire license task.
	 * 
	 * @param topUI
	 *            the main editor UI
	 * @param vMedias
	 *            the medias to acquire a license for
	 */
	public AcquireLicenseTask(MainEditorUI topUI, Vector<MediaReference> vMedias) {
		super();
		this.topUI = topUI;
		this.vMedias = vMedias;
		// There is one progress step per media reference, not per file.
		setFilesCount(this.vMedias.size());
	}

	
	@Override
	protected final void doOperation() {
		
		/** Initialize the progress bar */
		setProgressMax(getFilesCount());
		progress(0, 0, 2);
		
		for (int i = 0; i < vMedias.size(); i++) {
			
			// Interruption is only checked between medias, so an acquisition already started runs
			// to its end.
			if (isInterrupted())
				break;
			
			final MediaReference mediaRef = vMedias.get(i);
			if (mediaRef != null) {

				progress(mediaRef.getTitle(), i, 2);
				
				// syncExec runs the block on the SWT UI thread and blocks this worker until it
				// returns. Any dialog opened inside is finished before the next media starts.
				topUI.getShell().getDisplay().syncExec(new Runnable() {
					public void run() {
						
						/** create a JNINonSilentAcquisition instance to process the acquisition */
						JNINonSilentAcquisition ns = new JNINonSilentAcquisition() {
							// This is called back during acquisition with HTML, which is shown in
							// a browser dialog.
							public void doAcquisition(String sCode) {
								BrowserDialog dl = new BrowserDialog(
										topUI.getShell(), 
										LocaleMessageManager.getInstance().getMessage("$ui.AcquireLicense"),
										null);
								dl.setHtmlCode(sCode);
								dl.setCentered(true);
								dl.open();
							}
						};
						
						/** Acquires a license for the media reference instance. */
						int ret = MTPLib.acquireLicense(mediaRef.getPath(), ns);
						
						/** in case return code is ACQUISITION_STATUS_INDIV, 
						  * it means that the license cannot be acquired to the selected DRM host because a 
						  * individualization is needed */
						if (ret == ACQUISITION_STATUS_INDIV) {
							/** trigger the individualization process */
							String result = individualization(mediaRef.getPath());
							// Only the exact string "INDIV_ERROR_NONE" counts as success. A null
							// result is mapped to "INDIV_ERROR_UNKNOWN" so that ErrorHelper gets a
							// key. A user cancel also lands here and is shown as an error.
							if (result == null || !(result.equals("INDIV_ERROR_NONE"))) {
								/** if error, display an error message */
								if (result == null)
									result = "INDIV_ERROR_UNKNOWN";
								
								String message = ErrorHelper.getMessage(result);
								MessageBox messageBox = new MessageBox(topUI.getShell(), SWT.OK | SWT.ICON_ERROR | SWT.APPLICATION_MODAL);
								messageBox.setText(LocaleMessageManager.getInstance().getMessage("$ui.IndividualizationTitle"));
								messageBox.setMessage(message);
								messageBox.open();
							} else {
								/** if OK, try to re-trigger the acquisition */
								MTPLib.acquireLicense(mediaRef.getPath(), ns);
							}
						}
					}
				});
			}
		}
		
		progress(0, 100, 5);
	}
	
	/**
	 * This runs on the UI thread, inside the syncExec above. It returns "INDIV_ERROR_CANCEL" if
	 * the user declines, otherwise whatever MTPLib.individualization returns, which may be null.
	 */
	private String individualization(final String sPath) {

		MessageBox message = new MessageBox(topUI.getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_INFORMATION | SWT.APPLICATION_MODAL);
		message.setText(LocaleMessageManager.getInstance().getMessage("$ui.IndividualizationTitle"));
		message.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.IndividualizationMessage"));
		// The one-element array lets the anonymous task hand its result back, because captured
		// locals must be effectively final.
		final String[] resultHolder = new String[1];
		if (message.open() == SWT.OK) {
			AbstractProgressTask o = new AbstractProgressTask() {
				protected void execute() {
					setProgressMax(100);
					progress(1048576, 0, 1);
					resultHolder[0] = MTPLib.individualization(this, sPath);
					progress(1048576, 100, 5);
				}
			};
			ProgressDialog pd = new ProgressDialog(
					topUI.getShell(),
					LocaleMessageManager.getInstance().getMessage("$ui.IndividualizationTitle"), o);
			pd.setWindowTrim(SWT.BORDER | SWT.TITLE | SWT.CLOSE);
			pd.setModality(SWT.APPLICATION_MODAL);
			// Cancel is disabled, so the dialog stays up until the individualization call ends.
			pd.setAllowCancel(false);
			pd.setCentered(true);
			pd.setShowDetails("", false);
			pd.open();
		} else
			resultHolder[0] = "INDIV_ERROR_CANCEL";
		return resultHolder[0];
	}
}
