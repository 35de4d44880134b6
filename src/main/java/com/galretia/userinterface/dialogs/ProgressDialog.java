package com.galretia.userinterface.dialogs;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs an AbstractProgressTask from dialogCreated(), shows its progress events in a bar and
 * labels, and closes itself when an event carries the end bit (4).
 */
public final class ProgressDialog extends CloseDialog {

    // dimensions de la fenetre
    private static final int DIALOGMINWIDTH = 300;
    private static final int DIALOGMINHEIGHT = 130;

    // attributs du dialog progress
    private static final int MAXPROGRESS = 10;
    private Label label;
    private String text;
    private String details;
    private Label detailsLabel;
    private Label specialLabel;
    private Color specialColor;
    private ProgressBar progressBar;
    private boolean progressing = false;
    private int progressValue = 0;
    private int progressMaxValue = MAXPROGRESS;

    // indique if on affiche les détails
    // Le detailsmsg est de la forme xxx {0} aaaa {1} xxx
    //  où {0} représente la valeur actuelle
    //     et {1} représente le pourcentage ou le nombre maximum
    private boolean showDetails = false;
    private boolean showSpecial = false;
    private String detailsMsg;
    private String specialMsg;
    private boolean detailsIsByteSize = false;

    // indique si la fenetre est "fermable" par la croix
    private boolean cancelable = true;

    // limite la fréquence de mise à jour de la progress bar
    private boolean antiBounce = true;
    private boolean running = false;

    // shell
    private Shell shell;

    // tache a executer
    private AbstractProgressTask task;

    /**
     * Runs on the UI thread through syncExec and only copies the fields written by the progress
     * listener into widgets, skipping disposed widgets and unchanged text.
     */
    private Runnable progressBarUpdateTask = new Runnable() {
        public void run() {
            if (progressBar != null && !progressBar.isDisposed()) {
                // On regle la barre de progression
                if (progressBar.getMaximum() != progressMaxValue) {
                    // The maximum is set before the selection so a value above the old maximum is
                    // not clamped to it.
                    progressBar.setMaximum(progressMaxValue);
                }
                progressBar.setSelection(progressValue);
                // The bar is hidden whenever progressing is false, that is before the first event
                // and after a stop or cancel.
                progressBar.setVisible(progressing);
            }

            // On met a jour le label
            if (!label.isDisposed() && text != null &&
                    label.getText().compareTo(text) != 0) {
                label.setText(text);
            }

            // detailsLabel exists only if showDetails was already true when createDialog ran, so
            // the flag is tested before the label.
            if (showDetails && !detailsLabel.isDisposed() &&
                    details != null &&
                    detailsLabel.getText().compareTo(details) != 0) {
                detailsLabel.setText(details);
            }
        }
    };

    // gestion de l'anti bounce de l'affichage de la progress bar
    private long uiUpdateTaskTime = 0L;
    // pas de maj avant la fin de ce delai: 1/10eme de seconde
    private static final long UPDATEUIDELAY = 100000000L;

    public ProgressDialog(Shell shell, String title,
                          AbstractProgressTask task) {
        super(shell, title, "dialog.progress");
        this.text = LocaleMessageManager.getInstance().getMessage("$ui.PleaseWait");
        this.task = task;
        this.cancelable = true;
    }

    /**
     * With cancelable false, the close button is disabled and closing is refused while the task
     * runs.
     */
    public ProgressDialog(Shell shell, String title,
                          AbstractProgressTask task, boolean cancelable) {
        super(shell, title, "dialog.progress");
        this.text = LocaleMessageManager.getInstance().getMessage("$ui.PleaseWait");
        this.task = task;
        this.cancelable = cancelable;
    }

    /**
     * @see com.galretia.userinterface.dialogs.CloseDialog#createDialog(org.eclipse.swt.widgets.Composite)
     */
    protected void createDialog(Composite parent) {
        shell = parent.getShell();
        shell.setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

        // set up the composite
        this.getCloseButton().setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
        // setAllowCancel must be called before this point to change the button; specificClose
        // reads the flag again on every close.
        this.getCloseButton().setEnabled(cancelable);

        // suppression de l'espacement par défaut
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        parent.setLayout(layout);

        Composite progressComp = new Composite(parent, SWT.NONE);

        Skinner.getInstance().skinThis(null, progressComp);

        progressComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        layout = new GridLayout(1, false);
        progressComp.setLayout(layout);

        label = new Label(progressComp, SWT.WRAP);
        Skinner.getInstance().skinThis(null, label);
        label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        label.setText(text);

        // The details and special labels are built only from flags set before creation. Setting
        // them later adds no widget.
        if (showDetails) {
            detailsLabel = new Label(progressComp, SWT.WRAP);
            Skinner.getInstance().skinThis(null, detailsLabel);
            detailsLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
                    false));
            detailsLabel.setText("");
        }

        // on regarde si la barre est indéterminée
        int barParam = SWT.NONE;

        // The indeterminate style is fixed when the bar is built and cannot be switched later.
        if (task.isIndeterminate()) {
            barParam |= SWT.INDETERMINATE;
        }

        progressBar = new ProgressBar(progressComp, barParam);

        Skinner.getInstance().skinThis(null, progressBar);

        progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        if (showSpecial) {
            specialLabel = new Label(progressComp, SWT.NONE);
            Skinner.getInstance().skinThis(null, specialLabel);
            specialLabel.setLayoutData(new GridData(SWT.FILL,
                    SWT.TOP, true, false));
            specialLabel.setText(specialMsg);

            if (specialColor != null) {
                specialLabel.setForeground(specialColor);
            }
        }

        this.update();

        // Packing after all children are added sizes the shell to them, within the 300x130
        // minimum.
        shell.pack();

        // add the progress listener
        task.addEventListener(new ProgressAdapter() {
            // All widget access below goes through syncExec, so this handler does not depend on
            // the thread that fires the event.
            public void progress(ProgressEvent event) {
                // bit 4 : fin de la tache
                if ((event.getProgressType() & 4) != 4) {
                    // The maximum is reread on every event, so a task may change it while it runs.
                    progressMaxValue = (int) event.getExecCtx().getProgressMax();

                    // The first event, or the first one after a cancel, starts the bar from 0.
                    if (!progressing) {
                        startProgressBar(progressMaxValue);
                    }

                    setProgress((int) event.getProgressValue());

                    if (showDetails) {
                        String detailsText = "";

                        if (event.getProgressDescription() != null) {
                            detailsText += event.getProgressDescription() + "\n";
                        }

                        // values[0] fills {0} (current) and values[1] fills {1} (maximum) of
                        // detailsMsg.
                        String[] values = new String[2];

                        // bit 2 : valeurs en octets
                        if ((((event.getProgressType() & 2)) == 2) &&
                                detailsIsByteSize) {
                            values[0] = LocaleMessageManager.getInstance()
                                    .getShortSize(progressValue);
                            values[1] = LocaleMessageManager.getInstance()
                                    .getShortSize(progressMaxValue);
                        }
                        else {
                            values[0] = String.valueOf(progressValue);
                            values[1] = String.valueOf(progressMaxValue);

                            // bit 1 : valeurs en pourcentage
                            if ((event.getProgressType() & 1) == 1) {
                                // Percent mode also resets the bar maximum to 100, so value 42
                                // shows as "42%" of "100%" and fills 42 of 100 units.
                                progressMaxValue = 100;
                                values[0] += "%";
                                values[1] = "100%";
                            }
                        }

                        // A description, when present, takes its own line above the formatted
                        // counts.
                        String message = detailsText
                                + LocaleMessageManager.getInstance().getMessage(detailsMsg, values);
                        setDetails(message);
                    }

                    update();
                }
                else {
                    stopProgressBar();
                    update();
                    // running is cleared before close() so specificClose neither cancels the task
                    // nor vetoes the close.
                    running = false;

                    // close() runs on the UI thread and is skipped when the shell is already gone.
                    if (!shell.isDisposed()) {
                        shell.getDisplay().syncExec(new Runnable() {
                            public void run() {
                                close();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Annule la tache si elle est en cours et annulable, sinon empeche la
     * fermeture.
     *
     * @param evt l'event de close
     */
    protected void specificClose(ShellEvent evt) {
        // The check applies only while the task runs. Once it has ended, the window closes
        // normally.
        if (running) {
            // si on peut cancel, on initie l'arret du cancel
            if (cancelable) {
                // The close is not vetoed here, so the window closes while the task stops on its
                // own.
                task.cancel();

                // on met "arrete" l'animation de la progress bar
                stopProgressBar();
                update();
            }
            else {
                // The close is vetoed, which keeps a non-cancelable task's window open until its
                // end event.
                evt.doit = false;
            }
        }
    }

    private void setDetails(String details) {
        this.details = details;
    }

    /**
     * Declare si la fenetre est avec fermeture possible ou non.
     *
     * @param cancelable
     */
    public void setAllowCancel(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * @return Une valeur bouléenne indiquant si on peut abandonner la tache.
     */
    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * While progressing, widgets are refreshed at most once per 0.1 s unless antiBounce is false.
     * A refresh at t, then events at t+50 ms and t+120 ms, redraws only at t+120 ms. Skipped
     * values are not replayed.
     */
    private void update() {
        long lastUpdate = uiUpdateTaskTime;
        long currentTime = System.nanoTime();
        boolean doit = (!progressing);

        if (((currentTime - lastUpdate) > UPDATEUIDELAY) || (doit) ||
                (!antiBounce)) {
            // on met a jour l'ui
            if (!this.getShell().isDisposed()) {
                shell.getDisplay().syncExec(progressBarUpdateTask);
            }

            // When not progressing, the refresh is always done and the timer is reset, so the
            // final state after a stop is always shown.
            if (doit) {
                // on declenche que a la fin
                uiUpdateTaskTime = 0L;
            }
            else {
                // on enregistre l'evenement
                uiUpdateTaskTime = System.nanoTime();
            }
        }
    }

    private void startProgressBar(int max) {
        progressing = true;
        progressMaxValue = max;
        progressValue = 0;
    }

    /**
     * Values arriving while not progressing are dropped so they cannot move a stopped bar.
     */
    private void setProgress(int progress) {
        if (progressing) {
            this.progressValue = progress;
        }
    }

    private void stopProgressBar() {
        progressing = false;
        progressValue = 0;
    }

    /**
     * Start the progress dialog.
     */
    protected void dialogCreated() {
        // Until the first event arrives, the maximum is MAXPROGRESS (10). Setting running before
        // start() makes closing go through cancel or veto.
        startProgressBar(progressMaxValue);
        running = true;
        task.start();
    }

    /**
     * @return une exception si elle s'est produite pendant la tache.
     */
    public GalreTiaException getLastException() {
        // Null when there is no task or the task recorded no exception.
        if (task != null) {
            return task.getLastException();
        }
        else {
            return null;
        }
    }

    /**
     * @return true si on doit montrer une zone de details
     */
    public boolean isShowDetails() {
        return showDetails;
    }

    /**
     * Indique si on montre une zone de details.
     *
     * @param detailsMsg
     * @param detailsIsByteSize
     */
    public void setShowDetails(String detailsMsg, boolean detailsIsByteSize) {
        // A null message turns the details area off. This must be called before createDialog.
        this.showDetails = !(detailsMsg == null);
        this.detailsIsByteSize = detailsIsByteSize;
        this.detailsMsg = detailsMsg;
    }

    /**
     * Indique si on montre une zone de message special.
     *
     * @param specialMsg
     * @param specialColor
     */
    public void setShowSpecial(String specialMsg, Color specialColor) {
        // A null message turns the special label off. The color is optional.
        this.showSpecial = !(specialMsg == null);
        this.specialMsg = specialMsg;
        this.specialColor = specialColor;
    }

    /**
     * false refreshes the widgets on every progress event.
     */
    public void setAntiBounce(boolean antiBounce) {
        this.antiBounce = antiBounce;
    }
}
