/*
 * Shows a modal SWT dialog that tracks a firmware upgrade through four steps: download, integrity
 * check, extraction and copy. Each step has its own label and progress bar, and an
 * AbstractProgressTask does the actual work. open builds the shell through createDialogButtons,
 * which calls createDialog to lay out the widgets and register a progress listener, then calls
 * dialogCreated to start the task. open then runs the event loop until the shell is disposed and
 * returns the button code. The listener writes shared fields (step, value, maximum, detail text)
 * and pushes them to the widgets by running progressBarUpdateTask through Display.syncExec, with
 * throttling in update.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public final class FirmwareUpgradeProgressDialog extends Dialog {
	/**
	 * Minimum shell size, applied in createDialog.
	 */
	private static final int DIALOGMINWIDTH = 300;
	private static final int DIALOGMINHEIGHT = 250;

	/**
	 * Step numbers are compared with the phase reported by the task's execution context, and they
	 * key progressBarMap, msgMap and labelMap.
	 */
	public static final int STEPDOWNLOAD = 0;
	public static final int STEPINTEGRITY = 1;
	public static final int STEPEXTRACT = 2;
	public static final int STEPCOPY = 3;

	/**
	 * Reaching this step shows the red warning label, and an ending event on it closes the dialog.
	 */
	public static final int STEPFINAL = STEPCOPY;

	/**
	 * Starting maximum, used by dialogCreated before the task reports a real maximum.
	 */
	private static final int MAXPROGRESS = 10;

	private Shell shell;
	private Label label;
	private String text;

	private String downloadMsg;
	private String integrityMsg;
	private String extractMsg;
	private String copyMsg;
	
	private Label downloadLabel;
	private Label integrityLabel;
	private Label extractLabel;
	private Label copyLabel;
	private Label doNotDisconnectLabel;

	private ProgressBar progressBarDownload;
	private ProgressBar progressBarIntegrity;
	private ProgressBar progressBarExtract;
	private ProgressBar progressBarCopy;


	/**
	 * True between startProgressBar and stopProgressBar; while false, setProgress drops values and
	 * update always pushes to the widgets.
	 */
	private boolean progressing = false;
	private int progressValue = 0;
	private int progressMaxValue = MAXPROGRESS;
	private int currentStep = 0;

	/**
	 * 1 means percent-style display and 2 means size-style display (download byte count); the
	 * listener sets it and progressBarUpdateTask reads it.
	 */
	private int progressType = 1;

	private ProgressBar currentProgressBar;
	private String currentMsg;
	private String currentDetails;
	private Label currentDetailsLabel;

	private boolean cancelable = true;
	private boolean running = false;
	private boolean lastStepIndeterminate = false;

	private final HashMap<Integer, ProgressBar> progressBarMap =
			new HashMap<Integer, ProgressBar>();

	private final HashMap<Integer, String> msgMap = new HashMap<Integer, String>();

	private final HashMap<Integer, Label> labelMap = new HashMap<Integer, Label>();

	public static final int MARGIN = 8;
	private String title;
	private Button cancelButton, suspendButton;
	/**
	 * Starts as CANCEL, or OK when the dialog is not cancelable, so a close caused by task
	 * completion returns that value from open.
	 */
	private int buttonClicked = SWT.CANCEL;

	private boolean bPack = true;
	private int modality = SWT.APPLICATION_MODAL;
	private int windowTrim = SWT.CLOSE | SWT.TITLE | SWT.BORDER;
	private boolean noTopWindow = false;
	private boolean centered = false;
	private String skinnerId = "dialog";
	private boolean resizable = false;
	/**
	 * When false, an ending event during extraction closes the dialog without waiting for a copy
	 * step.
	 */
	private boolean endWithCopy = true;

	/**
	 * Runs on the UI thread and copies the shared fields onto the widgets. In mode 1 it enables
	 * the current bar, reveals a hidden copy row, and sets maximum and selection only while
	 * progressing. In mode 2 it sets values only after the download step and shows the bar only
	 * while progressing.
	 */
	private Runnable progressBarUpdateTask = new Runnable() {
		public void run() {

			if ((currentProgressBar != null) && !currentProgressBar.isDisposed()
					&& (progressType == 1)) {

				currentProgressBar.setEnabled(true);

				if (currentProgressBar == progressBarCopy) {

					// In indeterminate mode the copy row was excluded from the grid at creation,
					// so exclude must be cleared and the shell re-packed to make room for it.
					if (lastStepIndeterminate && !progressBarCopy.isVisible()) {
						progressBarCopy.setVisible(true);
						copyLabel.setVisible(true);
						((GridData) copyLabel.getLayoutData()).exclude = false;
						((GridData) progressBarCopy.getLayoutData()).exclude = false;                        
						shell.pack();
						
					}
				}

				if (progressing) {
					if (currentProgressBar.getMaximum() != progressMaxValue)
						currentProgressBar.setMaximum(progressMaxValue);
					currentProgressBar.setSelection(progressValue);

				}
			}
			else if ((currentProgressBar != null) && !currentProgressBar.isDisposed()
					&& (progressType == 2)) {
				currentProgressBar.setEnabled(true);
				if (currentStep != STEPDOWNLOAD) {

					if (currentProgressBar.getMaximum() != progressMaxValue)
						currentProgressBar.setMaximum(progressMaxValue);
					if (currentProgressBar.getSelection() != progressValue)
						currentProgressBar.setSelection(progressValue);
				}
				currentProgressBar.setVisible(progressing);
			}

			// Sets the text only when it changed, to avoid redundant relabelling on every push.
			if (!label.isDisposed() && (text != null) &&
					label.getText().compareTo(text) != 0) {
				label.setText(text);
			}

			if ((currentDetailsLabel != null) && !currentDetailsLabel.isDisposed() &&
					(currentDetails != null) &&
					currentDetailsLabel.getText().compareTo(currentDetails) != 0)
				currentDetailsLabel.setText(currentDetails);

			if (progressType == 2)
				currentProgressBar.setSelection(0);
		}
	};

	private AbstractProgressTask task;
	private long uiUpdateTaskTime = 0L;
	/**
	 * Compared with System.nanoTime differences, so it equals 100 ms between throttled pushes.
	 */
	private static final long UPDATEUIDELAY = 100000000L;

	/**
	 * Instantiate progress dialog box
	 * @param title Title of the dialog box
	 */
	public FirmwareUpgradeProgressDialog(Shell parent, String title, AbstractProgressTask task,
			boolean cancelable, boolean lastStepIndeterminate, boolean endWithCopy) {
		super(parent, SWT.NONE);

		this.title = title;
		this.skinnerId = "dialog.progress";
		this.text = LocaleMessageManager.getInstance().getMessage("$ui.PleaseWait");
		this.task = task;

		this.cancelable = cancelable;
		// A non-cancelable dialog reports OK when the task closes it, since no button can change
		// the result.
		if (!this.cancelable)
			this.buttonClicked = SWT.OK;

		this.lastStepIndeterminate = lastStepIndeterminate;
		this.endWithCopy = endWithCopy;
	}

	/**
	 * With noTopWindow the shell is parented to the display instead of the parent shell. The call
	 * blocks in the event loop until the shell is disposed.
	 */
	public int open() {
		if (!noTopWindow)
			shell = new Shell(getParent(), modality | windowTrim | (resizable ? SWT.RESIZE : 0));
		else
			shell = new Shell(getParent().getDisplay(), modality | windowTrim
					| (resizable ? SWT.RESIZE : 0));
		Skinner.getInstance().skinThis(skinnerId, shell);
		UIUtil.setShellIcon(shell);
		shell.setText(title);
		createDialogButtons(shell);
		// Every close goes through specificClose, which can cancel the running task or veto the
		// close by clearing doit.
		shell.addShellListener(new ShellAdapter() {
			@Override
			public void shellClosed(ShellEvent e) {
				specificClose(e);
				super.shellClosed(e);
			}
		});
		shell.pack();
		if (centered)
			shell.setLocation(UIUtil.getCenteredPosition(shell));
		shell.open();

		Display display = getParent().getDisplay();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		return buttonClicked;
	}

	/**
	 * Create buttons for this dialog box (Suspend, Cancel)
	 */
	private void createDialogButtons(Shell shell) {

		/**
		 * Dialog content panel
		 */
		Composite content = new Composite(shell, SWT.NONE);
		Skinner.getInstance().skinThis(null, content);

		/**
		 * Composite buttons
		 */
		Composite buttonBar = new Composite(shell, SWT.NONE);
		Skinner.getInstance().skinThis(null, buttonBar);
		FillLayout buttonBarLayout = new FillLayout();
		buttonBarLayout.spacing = 10;
		buttonBar.setLayout(buttonBarLayout);

		suspendButton = new Button(buttonBar, SWT.PUSH);
		Skinner.getInstance().skinThis(null, suspendButton);
		suspendButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Suspend"));
		suspendButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Stores this value as open's result. suspend only closes the shell; because
				// running is still true, specificClose then cancels the task.
				buttonClicked = 16777301;
				suspend();
			}
		});

		cancelButton = new Button(buttonBar, SWT.PUSH);
		Skinner.getInstance().skinThis(null, cancelButton);
		cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				buttonClicked = SWT.CANCEL;
				close();
			}
		});

		// attach content panel to parent
		FormLayout parentFormLayout = new FormLayout();
		parentFormLayout.marginWidth = MARGIN;
		parentFormLayout.marginHeight = MARGIN;
		shell.setLayout(parentFormLayout);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		// Content ends one margin above the button bar, and the bar is pinned to the bottom-right
		// corner.
		data.bottom = new FormAttachment(buttonBar, -MARGIN);
		content.setLayoutData(data);

		// attach button panel to parent
		FormData data2 = new FormData();
		data2.right = new FormAttachment(100, 0);
		data2.bottom = new FormAttachment(100, 0);
		buttonBar.setLayoutData(data2);

		shell.setDefaultButton(cancelButton);

		/**
		 * Now create dialog specific components
		 */
		createDialog(content);

		if (bPack)
			shell.pack();
		else
			shell.layout();

		// Called after layout so the task starts only once every widget and the progress listener
		// exist.
		dialogCreated();
	}

	/**
	 * Create dialog components
	 */
	protected void createDialog(Composite parent) {

		shell = parent.getShell();
		// Swallows Escape traversal so the key cannot close the dialog; the buttons, window trim
		// or task end must do it.
		shell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					event.doit = false;
					return;
				}
			}
		});
		shell.setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		suspendButton.setEnabled(cancelable);
		cancelButton.setEnabled(cancelable);

		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		parent.setLayout(layout);

		/**
		 * The main composite fills all dialog space
		 */
		Composite progressBar = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, progressBar);

		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		progressBar.setLayout(new GridLayout(1, false));

		// First: status label
		label = new Label(progressBar, SWT.WRAP);
		Skinner.getInstance().skinThis(null, label);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		label.setText(text);

		// Download
		downloadLabel = new Label(progressBar, SWT.WRAP);
		Skinner.getInstance().skinThis(null, downloadLabel);
		downloadLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Download is the initial step, so the current label, message and bar all start on it.
		currentDetailsLabel = downloadLabel;
		downloadMsg = "$ui.DownloadingValue";
		downloadLabel.setText(
				LocaleMessageManager.getInstance().getMessage(downloadMsg, new String[] { "0%" }));

		// Let's display progress
		progressBarDownload = new ProgressBar(progressBar, SWT.NONE);
		Skinner.getInstance().skinThis(null, progressBarDownload);
		progressBarDownload.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		currentMsg = downloadMsg;
		currentProgressBar = progressBarDownload;
		// Bars stay disabled until progressBarUpdateTask enables the one that is current.
		progressBarDownload.setEnabled(false);

		integrityLabel = new Label(progressBar, SWT.WRAP);
		Skinner.getInstance().skinThis(null, integrityLabel);
		integrityLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		integrityMsg = "$ui.VerifyingIntegrity";
		integrityLabel.setText(LocaleMessageManager.getInstance().getMessage(
				integrityMsg,
				new String[] { "0%" }));

		// Let's display progress
		progressBarIntegrity = new ProgressBar(progressBar, SWT.NONE);
		Skinner.getInstance().skinThis(null, progressBarIntegrity);
		progressBarIntegrity.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBarIntegrity.setEnabled(false);

		// Extracting
		extractLabel = new Label(progressBar, SWT.WRAP);
		Skinner.getInstance().skinThis(null, extractLabel);
		extractLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		extractMsg = "$ui.Extracting";
		extractLabel.setText(LocaleMessageManager.getInstance().getMessage(
				extractMsg,
				new String[] { "0%" }));

		// Let's display progress
		progressBarExtract = new ProgressBar(progressBar, SWT.NONE);
		Skinner.getInstance().skinThis(null, progressBarExtract);
		progressBarExtract.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBarExtract.setEnabled(false);

		// Upgrading
		copyLabel = new Label(progressBar, SWT.WRAP);
		Skinner.getInstance().skinThis(null, copyLabel);
		copyLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		int copyBarStyle = SWT.NONE;

		// The indeterminate copy bar has no percentage, so its message takes no argument.
		if (lastStepIndeterminate) {
			copyBarStyle = SWT.INDETERMINATE;
			copyMsg = "$ui.FirmwareUpgrading";
			copyLabel.setText(LocaleMessageManager.getInstance().getMessage(copyMsg));
		} else {
			copyMsg = "$ui.FirmwareUpgradeValue";
			copyLabel.setText(LocaleMessageManager.getInstance().getMessage(
					copyMsg,
					new String[] { "0%" }));
		}

		// Let's display progress
		progressBarCopy = new ProgressBar(progressBar, copyBarStyle);
		Skinner.getInstance().skinThis(null, progressBarCopy);
		progressBarCopy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBarCopy.setEnabled(false);

		// The copy row stays hidden and out of the layout until progressBarUpdateTask reveals it
		// when copy becomes the current step.
		if (lastStepIndeterminate) {
			progressBarCopy.setVisible(false);
			copyLabel.setVisible(false);
			((GridData) copyLabel.getLayoutData()).exclude = true;
			((GridData) progressBarCopy.getLayoutData()).exclude = true;
		}

		doNotDisconnectLabel = new Label(progressBar, SWT.NONE);
		Skinner.getInstance().skinThis(null, doNotDisconnectLabel);
		doNotDisconnectLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		doNotDisconnectLabel.setText(LocaleMessageManager.getInstance().getMessage(
				"$ui.DoNotDisconnect"));
		doNotDisconnectLabel.setForeground(doNotDisconnectLabel.getDisplay().getSystemColor(
				SWT.COLOR_RED));
		// Made visible by setProgress once the step reaches STEPFINAL.
		doNotDisconnectLabel.setVisible(false);

		// setProgress looks up the bar, message key and label for a phase number through these
		// maps.
		progressBarMap.put(STEPDOWNLOAD, progressBarDownload);
		progressBarMap.put(STEPINTEGRITY, progressBarIntegrity);
		progressBarMap.put(STEPEXTRACT, progressBarExtract);
		progressBarMap.put(STEPCOPY, progressBarCopy);

		msgMap.put(STEPDOWNLOAD, downloadMsg);
		msgMap.put(STEPINTEGRITY, integrityMsg);
		msgMap.put(STEPEXTRACT, extractMsg);
		msgMap.put(STEPCOPY, copyMsg);
		
		labelMap.put(STEPDOWNLOAD, downloadLabel);
		labelMap.put(STEPINTEGRITY, integrityLabel);
		labelMap.put(STEPEXTRACT, extractLabel);
		labelMap.put(STEPCOPY, copyLabel);

		// progressing is still false here, because dialogCreated runs later, so this update is
		// forced and runs the runnable immediately.
		update(false);
		shell.pack();

		// Event type bits decide the outcome: an ending or error event may close the dialog, and
		// otherwise the value, step and detail text are recomputed.
		task.addEventListener(new ProgressAdapter() {
			@Override
			public void progress(final ProgressEvent evt) {
				// progress type bits: 1 = percent, 2 = size, 4 = end, 8 = error
				boolean progressEnded = (evt.getProgressType() & 4) == 4;

				boolean progressError = (evt.getProgressType() & 8) == 8;

				// Closes on an ending event when on the final step, on any error, or when
				// extraction ends and endWithCopy is false.
				if (progressEnded &&
						((currentStep == STEPFINAL) ||
                        (progressError)
                        || ((currentStep == STEPEXTRACT) && !endWithCopy))
				) {
					stopProgressBar();
					update(true);
					running = false;
					// running is cleared first so that specificClose, triggered by close, does not
					// cancel the task; close runs on the UI thread via syncExec.
					if (!shell.isDisposed())
						shell.getDisplay().syncExec(new Runnable() {
							public void run() {
								close();
							}
						});
					return;
				}

				String details = "";
				int progressCurrentPhase = evt.getExecCtx().getCurrentPhase();
				// The maximum comes from the execution context, narrowed to int.
				progressMaxValue = (int) evt.getExecCtx().getProgressMax();

				if (!progressing)
					startProgressBar(progressMaxValue);
				// Switches the current step when the reported phase changes, then records the
				// value.
				setProgress(progressCurrentPhase, (int) evt.getProgressValue());

				String[] msgArgs = new String[1];

				// An ending event on a non-final step shows the step as complete.
				if (progressEnded)
					progressValue = 100;

				// Percent events already carry a percentage, so the maximum becomes 100 and, for
				// example, a value of 42 is shown as "42%".
				if ((evt.getProgressType() & 1) == 1) {
					progressMaxValue = 100;
					int percent = progressValue;
					msgArgs[0] = String.valueOf(percent) + "%";
					progressType = 1;
				} else if (((currentStep == STEPCOPY) ||
						(currentStep == STEPEXTRACT)) &&
						((evt.getProgressType() & 2) == 2)) {
					// Size events during extraction or copy become a ratio; for example, a value
					// of 250 with a maximum of 1000 gives 25%.
					int percent = (int) (((double) progressValue / progressMaxValue) * 100);

					msgArgs[0] = String.valueOf(percent) + "%";
					progressType = 1;
				} else if (
						(currentStep == STEPDOWNLOAD)
								&& ((evt.getProgressType() & 2) == 2)
				) {
					// Download size events show a formatted size instead of a percentage and
					// switch to mode 2.
					msgArgs[0] = LocaleMessageManager.getInstance().getShortSize(progressValue);
					progressType = 2;
				}

				// Formats the current step's message key with the argument chosen above.
				details += LocaleMessageManager.getInstance().getMessage(currentMsg, msgArgs);
				currentDetails = details;

				// With progressing true, a normal event passes true and is therefore forced; a
				// non-final ending event passes false and is throttled.
				update(!progressEnded);
			}
		});
	}

	/**
	 * Guarded because close can be reached after the shell is already disposed.
	 */
	protected void close() {
		if (!shell.isDisposed())
			shell.close();
	}

	protected void suspend() {
		close();
	}

	/**
	 * While the task runs, a cancelable dialog cancels the task and pushes a final update, and a
	 * non-cancelable one vetoes the close. Once running is false, the close proceeds untouched.
	 */
	protected void specificClose(ShellEvent e) {
		if (running) {
			if (cancelable) {
				task.cancel();
				stopProgressBar();
				update(true);
			} else {
				e.doit = false;
			}
		}
	}

	/**
	 * Only changes the flag; the buttons' enabled state is set once in createDialog, so after
	 * creation this affects specificClose alone.
	 */
	public void setAllowCancel(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public boolean isCancelable() {
		return cancelable;
	}

	private void update(boolean forceUpdate) {
		long lastUpdateTime = uiUpdateTaskTime;
		long now = System.nanoTime();

		// force is false only when progressing and forceUpdate is false. Only then is the push
		// limited to once per UPDATEUIDELAY since uiUpdateTaskTime, and a forced push resets that
		// time to 0.
		boolean force = !(progressing && !forceUpdate);

		if (((now - lastUpdateTime) > UPDATEUIDELAY) || force) {
			if (!shell.isDisposed())
				shell.getDisplay().syncExec(progressBarUpdateTask);
			if (force) {
				uiUpdateTaskTime = 0L;
			} else {
				uiUpdateTaskTime = System.nanoTime();
			}
		}

	}

	/**
	 * Resets the value to 0 so a new run starts empty.
	 */
	private void startProgressBar(int maxValue) {
		progressing = true;
		progressMaxValue = maxValue;
		progressValue = 0;
	}

	/**
	 * Switches only to a step that has a bar, differs from the current step and is not past
	 * STEPFINAL; the parameter shadows the field.
	 */
	private void setProgress(int currentStep, int progress) {
		if ((progressBarMap.get(currentStep) != null) && (this.currentStep != currentStep) &&
				(currentStep <= STEPFINAL)) {
			this.currentStep = currentStep;
			currentMsg = msgMap.get(this.currentStep);
			currentProgressBar = progressBarMap.get(this.currentStep);
			currentDetailsLabel = labelMap.get(this.currentStep);

			if (currentStep == STEPFINAL) {
				// Uses asyncExec because this runs inside the progress listener, not in a UI
				// runnable.
				doNotDisconnectLabel.getDisplay().asyncExec(new Runnable() {					
					public void run() {
						doNotDisconnectLabel.setVisible(true);
						
					}
				});
			}
		}

		// Values are recorded only while progressing, so events after stopProgressBar leave the
		// value at 0.
		if (progressing)
			progressValue = progress;
	}

	private void stopProgressBar() {
		progressing = false;
		progressValue = 0;
	}

	/**
	 * Starts with the current maximum (initially MAXPROGRESS, 10), marks the dialog running so
	 * closes are intercepted, then starts the task.
	 */
	protected void dialogCreated() {

		startProgressBar(progressMaxValue);

		running = true;
		task.start();
	}

	/**
	 * Returns null when there is no task; otherwise it asks the task for its last exception.
	 */
	public GalreTiaException getLastException() {
		if (task != null)
			return task.getLastException();
		return null;
	}

	public void setCentered(boolean centered) {
		this.centered = centered;
	}

	public void setNoTopWindow(boolean noTopWindow) {
		this.noTopWindow = noTopWindow;
	}

	public void setWindowTrim(int windowTrim) {
		this.windowTrim = windowTrim;
	}
}
