package com.galretia.userinterface.dialogs;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog with detailed progress.
 */
public final class DetailedProgressDialog extends CloseDialog {
	// Global parameters --------------------------------------------------------------------------
	/** Minimum width of dialog **/
	private final static int DIALOGMINWIDTH=300;
	/** Minimum height of dilaog **/
	private final static int DIALOGMINHEIGHT=130;
	
	// Members ------------------------------------------------------------------------------------
	/** Label for progress type **/
	private Label descLabel;
	/** Label for progress size **/
	private Label sizeLabel;
	/** Label for progress time **/
	private Label timeLabel;
	/** Progress bar **/
	private ProgressBar progressBar;
	/** Flag true when progress bar changes value **/
	private boolean progressing=false;
	/** The current progress bar value **/
	private int progressValue=0;
	/**  The particular time label  **/
	private String sTime;
	/**  The particular waiting message  **/
	private String sWaitingMsg;
	/** The particular size label  **/
	private String sSize;
	/** Allow cancellation **/
	private boolean cancelable=true;

	/** Flag to allow control over the flickering **/
	private boolean antiBounce=true;

	/** Running flag **/
	private boolean running = false;
	/** shell **/
	private Shell shell;

	/** the progress task **/
	private AbstractProgressTask task;

	/**
	 * Task to launch from the UI thread to updated(avoid SWT Invalid Thread Acces) the UI info.
	 */
	private Runnable progressBarUpdateTask =  new Runnable() {
			public void run() {
				if ((progressBar != null) && ! progressBar.isDisposed())
					progressBar.setSelection(progressValue);
				// Text is set only when it differs, to avoid needless redraws.
				if (!sizeLabel.isDisposed() && (sSize != null) && (sizeLabel.getText().compareTo(sSize) != 0))
					sizeLabel.setText(sSize);
				if (!timeLabel.isDisposed() && (sTime != null) && (timeLabel.getText().compareTo(sTime) != 0))
					timeLabel.setText(sTime);
			}
		};

	/** last update time **/
	private long uiUpdateTaskTime = 0;

	/** min time between UI updates **/
	private final static long UPDATEUIDELAY = 100000000l; //100ms

	// Methods ------------------------------------------------------------------------------------
	/**
	 * Constructor 1
	 */
	public DetailedProgressDialog(final Shell shell, final String title, final AbstractProgressTask task) {
		super(shell, title, "dialog.progress");
		LocaleMessageManager lm = LocaleMessageManager.getInstance();
		sWaitingMsg = lm.getMessage("$ui.PleaseWait");
		// These zero placeholders are shown until the first progress event brings real text.
		sSize = lm.getMessage("$ui.DownloadingSizeInfo", new String[] {"0", "0", "0"});
		sTime = lm.getMessage("$ui.DownloadingTimeInfo", new String[] {"0", "\u221e"});
		this.task=task;
		cancelable = true;
	}

	/**
	 * Constructor 2
	 */
	public DetailedProgressDialog(final Shell shell, final String title, final AbstractProgressTask task, final boolean cancelable) {
		// sSize and sTime stay null here. The update task skips null texts, and the time label
		// starts empty.
		super(shell, title, "dialog.progress");
		sWaitingMsg = LocaleMessageManager.getInstance().getMessage("$ui.PleaseWait");
		this.task=task;
		this.cancelable=cancelable;
	}

	/**
	 * Create the dialog content
	 *
	 * @param in The parent Composite
	 */
	@Override
	protected void createDialog(final Composite in) {
		shell=in.getShell();
		shell.setMinimumSize(DIALOGMINWIDTH,DIALOGMINHEIGHT);
		getCloseButton().setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
		getCloseButton().setEnabled(cancelable);
		final GridLayout gl=new GridLayout(1, false);
		gl.marginHeight=0;
		gl.marginWidth=0;
		in.setLayout(gl);

		descLabel=new Label(in, SWT.WRAP);
		Skinner.getInstance().skinThis(null, descLabel);
		descLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		descLabel.setText(sWaitingMsg);

		sizeLabel=new Label(in, SWT.WRAP);
		Skinner.getInstance().skinThis(null, sizeLabel);
		sizeLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		sizeLabel.setText("");

		progressBar=new ProgressBar(in,SWT.NONE);
		Skinner.getInstance().skinThis(null, progressBar);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar.setMaximum(100);

		timeLabel=new Label(in,SWT.NONE);
		Skinner.getInstance().skinThis(null, timeLabel);
		timeLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		timeLabel.setText(sTime != null ? sTime : "");

		update();

		shell.pack();
		task.addEventListener(new ProgressAdapter() {
			@Override public void progress(final ProgressEvent e) {
				// bit 4 flags the last request of the task
				if ((e.getProgressType() & 4) == 4) {
					// Stopping before update() makes the update a transient one, so the final
					// state is pushed past the throttle before the dialog closes.
					DetailedProgressDialog.this.stopProgressBar();
					DetailedProgressDialog.this.update();
					// Clearing running before close() makes specificClose return at once, so the
					// task is neither cancelled nor kept open.
					DetailedProgressDialog.this.running = false;
					if (! shell.isDisposed()) {
						// Progress events may arrive off the UI thread, so the close is run on the
						// display thread.
						shell.getDisplay().syncExec(new Runnable() {
							public void run() {
								DetailedProgressDialog.this.close();}
						});
					}
				} else {
					// The first event after a stop restarts the bar from 0 before the new value is
					// applied.
					if (!progressing)
						DetailedProgressDialog.this.startProgressBar();
					// The bar maximum is 100, set in createDialog.
					DetailedProgressDialog.this.setProgress((int)e.getProgressValue());
					//allow description update ?
					if (e.getProgressDescription()!=null)
						sSize = e.getProgressDescription();
					//allow detail update ?
					if (e.getProgressDetail()!=null)
						sTime=e.getProgressDetail();
					DetailedProgressDialog.this.update();
				}
			}
		});
	}

	/**
	 * Handling the specific close
	 *
	 * @param e the close event
	 */
	@Override
	protected void specificClose(final ShellEvent e) {
		// Once the task has finished, the dialog closes freely.
		if (!running)
			return;
		else if (cancelable) {
			// A cancelable close cancels the task and lets the shell close. Otherwise e.doit=false
			// keeps the dialog open.
			task.cancel();
			stopProgressBar();
			update();
		}
		else
			e.doit = false;
	}

	// Getters / Setters --------------------------------------------------------------------------
	/**
	 * Set whether the progression is cancelable
	 *
	 * @param cancelable if true the progression can be stopped.
	 */
	public void setAllowCancel(final boolean cancelable) {
		this.cancelable=cancelable;
	}

	/**
	 * get cancelable flag.
	 */
	public boolean isCancelable()
	{
		return cancelable;
	}

	// Private methods ----------------------------------------------------------------------------
	/**
	 * Update the progress bar.
	 */
	private void update() {
		//anti flickering to avoid too many changes per seconds.
		//even if some file are sent too fast to the progress dialog.
		final long old = uiUpdateTaskTime;
		// Updates closer than UPDATEUIDELAY (100 ms) to the last one are dropped, not queued. At
		// 150,000,000 ns since the last update the labels refresh; at 50,000,000 ns nothing is
		// redrawn until a later call.
		final long cur = System.nanoTime();
		final boolean isTransientResult = ! progressing;
		// An update always goes through when the bar is not progressing or antiBounce is off. The
		// final start/stop state is therefore never lost to the throttle.
		if ((cur - old > UPDATEUIDELAY) || isTransientResult || !antiBounce) {
			if (! getShell().isDisposed())
				shell.getDisplay().syncExec(progressBarUpdateTask);
			// The time is recorded only after an update made while progressing, so a stop or start
			// does not delay the next progress update.
			if (isTransientResult)
				uiUpdateTaskTime = 0;
			else
				uiUpdateTaskTime = System.nanoTime();
		}
	}

	/**
	 * Start the progress bar.
	 */
	private void startProgressBar() {
		progressing = true;
		progressValue = 0;
	}

	/**
	 * Set the progress bar value.
	 *
	 * @param p the new value.
	 */
	private void setProgress(final int p) {
		// Values are ignored while the bar is stopped.
		if (! progressing)
			return;
		progressValue = p;
	}

	/**
	 * Stop the progress.
	 */
	private void stopProgressBar() {
		progressing = false;
		progressValue = 0;
	}

	@Override
	protected void dialogCreated() {
		// The bar and running are set before the task starts, so early events and close requests
		// see a running dialog.
		startProgressBar();
		running = true;
		task.start();
	}

	/**
	 * return the exception of the task.
	 *
	 * @return exception
	 */
	public GalreTiaException getLastException()
	{
		if (task != null)
			return task.getLastException();
		return null;
	}

	/**
	 * @param antiBounce the antiBounce to set
	 */
	public void setAntiBounce(final boolean antiBounce) {
		this.antiBounce = antiBounce;
	}
}
