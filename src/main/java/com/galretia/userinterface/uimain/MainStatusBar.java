package com.galretia.userinterface.uimain;

import com.galretia.events.MainProgressAdapter;
import com.galretia.events.MainProgressEvent;
import com.galretia.userinterface.dialogs.QueueDialog;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Application main status bar
 * 
 */
public final class MainStatusBar {

	// -------------------------- Members --------------------------
	// Shell
	private Shell shell;
	
	// StatusBar
	private Composite statusBar;

	// Text
	private Label label;
	/**
	 * Holds a message key, not display text; it is translated on every label update, so
	 * changeLanguage only has to refresh.
	 */
	private String text;

	// Toolbar
	private ProgressBar mainProgressBar;
	private ToolBar queueToolBar = null;
	private ToolItem queueToolItem = null;
	/**
	 * When false, progress events are ignored and the bar is hidden.
	 */
	private boolean progressing = false;
	/**
	 * True while the queue dialog is open; the queue button is disabled so a second dialog cannot
	 * be requested.
	 */
	private boolean queuing = false;

	// Progress
	private long mainProgressValue = 0;
	private long mainProgressMaxValue = 0;

	// Parent
	private MainEditorUI parentUI;

	// Queue
	private QueueDialog queueDialog;

	// Tasks
	private Runnable mainProgressBarUpdateTask = new Runnable() {
		// Runs on the UI thread through syncExec; the long progress values are narrowed to int for
		// the widget.
		public void run() {
			if (mainProgressBar != null && !mainProgressBar.isDisposed()) {
				// The maximum is only reset when it differs.
				if (mainProgressBar.getMaximum() != mainProgressMaxValue)
					mainProgressBar.setMaximum((int) mainProgressMaxValue);
				mainProgressBar.setSelection((int) mainProgressValue);

				mainProgressBar.setVisible(progressing);
			}
		}
	};
	private Runnable labelUpdateTask = new Runnable() {
		public void run() {
			if (!label.isDisposed())
				label.setText(LocaleMessageManager.getInstance().getMessage(
						text));
		}
	};

	// -------------------------- Contructor --------------------------

	/**
	 * Constructor The ready message is put on the status bar
	 * 
	 */
	public MainStatusBar(MainEditorUI parentUI) {
		this.parentUI = parentUI;
		// Builds all widgets at once; the parent UI's shell must already exist.
		initPane(parentUI.getShell());
	}

	// ------------------------ Accessors ------------------------
	/**
	 * @return the status bar composite
	 */
	public Composite getPane() {
		return statusBar;
	}

	// ------------------------ Init ------------------------
	public void initPane(Shell shell) {
		this.shell = shell;
		int style = Skinner.getInstance().getStyleBits("statusbar",
				shell, SWT.BORDER);
		statusBar = new Composite(shell, style);
		Skinner.getInstance().skinThis("statusbar", statusBar);

		// GridLayout
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginTop = 1;
		gridLayout.marginHeight = 0;
		statusBar.setLayout(gridLayout);

		// Label
		label = new Label(statusBar, SWT.NONE);
		Skinner.getInstance().skinThis(null, label);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The label must exist before this call, because the update task dereferences it.
		setText("$ui.StatusBarReady");

		// Progress Bar
		mainProgressBar = new ProgressBar(statusBar, SWT.NONE);
		Skinner.getInstance().skinThis(null, mainProgressBar);
		updateMainProgressBar();
		MainProgress.getInstance().addMainProgressListener(
				new MainProgressAdapter() {
					public void progress(MainProgressEvent evt) {
						// Progress events may come from worker threads; setProgress hands the
						// widget update to the UI thread.
						setProgress(evt.getProgress(), evt.getProgressMax());
					}
				});

		// Queue Toolitem
		if (SystemProperties.getInstance().hasFeatureJobQueue()) {
			queueToolBar = new ToolBar(statusBar, SWT.FLAT);
			Skinner.getInstance().skinThis(null, queueToolBar);
			queueToolItem = new ToolItem(this.queueToolBar, SWT.NONE);
			queueToolItem.setImage(UIUtil.getIcon(this.shell.getDisplay(),
					"16-queue.png"));

			addQueueLabelListener();
			updateQueueLabel();
		}
	}

	/**
	 * Add a listener to queue label item
	 * 
	 */
	private void addQueueLabelListener() {
		queueToolItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!queuing)
					showQueue();
			}
		});
	}

	/**
	 * Show queue dialog
	 * 
	 */
	private void showQueue() {
		if (shell == null || shell.isDisposed()) {
			queuing = false;
			updateQueueLabel();
			return;
		}

		// A dialog is opened only when no QueueDialog instance exists; otherwise the flag is reset
		// and nothing opens.
		if (QueueDialog.getInstanceCount() == 0) {
			queuing = true;
			updateQueueLabel();

			queueDialog = new QueueDialog(parentUI);
			queueDialog.open();

			// Reset after open returns, which re-enables the queue button.
			queuing = false;
			queueDialog = null;
			updateQueueLabel();
		} else
			queuing = false;
	}

	// ------------------------ Action ------------------------
	// -------------------------- Set properties --------------------------
	/**
	 * Update the status bar label
	 * 
	 */
	private void updateLabel() {
		if (shell == null || shell.isDisposed())
			return;
		// syncExec makes the caller wait until the label shows the new text.
		shell.getDisplay().syncExec(labelUpdateTask);
	}

	/**
	 * Set the text of the status bar
	 * 
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
		updateLabel();
	}

	/**
	 * Update the main progress bar with the current progress values
	 * 
	 */
	private void updateMainProgressBar() {
		if (shell == null || shell.isDisposed())
			return;
		shell.getDisplay().syncExec(mainProgressBarUpdateTask);
	}

	/**
	 * Update queue label icon
	 * 
	 */
	private void updateQueueLabel() {
		if (queueToolItem == null || queueToolItem.isDisposed())
			return;
		// asyncExec does not wait; the button state changes on a later UI loop pass.
		queueToolItem.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (!queueToolItem.isDisposed()) {
					queueToolItem.setEnabled(!queuing);
				}
			}
		});
		return;
	}

	/**
	 * Resets the progress values and displays Progress Bar
	 * 
	 * @param maxValue
	 *            not used, the maximum is set by setProgress
	 */
	public void startProgressBar(int maxValue) {
		// Both values restart at zero; the argument is not used, and the real maximum arrives with
		// the next setProgress.
		mainProgressMaxValue = 0;
		mainProgressValue = 0;
		startProgressBar();
	}

	/**
	 * Displays Progress Bar
	 * 
	 */
	public void startProgressBar() {
		progressing = true;
		updateMainProgressBar();
		updateQueueLabel();
	}

	/**
	 * Set the value for the progress bar to value.
	 * 
	 * @param value
	 *            Current amount of work that has been completed.
	 * @param maxValue
	 *            Amount of work to be done.
	 */
	public void setProgress(long value, long maxValue) {
		// Events arriving after stopProgressBar do not change the stored values.
		if (progressing) {
			mainProgressValue = value;
			mainProgressMaxValue = maxValue;

			updateMainProgressBar();
		}
	}

	/**
	 * Stops the Progress Bar
	 * 
	 */
	public void stopProgressBar() {
		progressing = false;
		// Only the current value is reset; the maximum is kept until the next progress event.
		mainProgressValue = 0;
		updateMainProgressBar();
		updateQueueLabel();
	}

	// -------------------------- Events Management --------------------------
	/**
	 * The language has been changed
	 * 
	 */
	public void changeLanguage() {
		updateLabel();
	}

}
