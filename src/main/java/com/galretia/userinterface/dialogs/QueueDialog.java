/*
 * Shows the progress of queued jobs in a centered, non-resizable dialog that can switch between a
 * compact and a full view and can close itself when the jobs finish. createDialog builds the
 * progress area through switchMode, which disposes the previous view, gets a new progress UI for
 * the current mode from MainProgressUIFactory and registers its listeners. It also registers its
 * own listener on the MainProgress singleton. The mode and the auto-close checkbox are saved in
 * ApplicationProperties each time they change. A static counter is raised in the constructor and
 * lowered in specificClose, which also unregisters the listeners set up here.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.events.MainProgressAdapter;
import com.galretia.events.MainProgressEvent;
import com.galretia.userinterface.models.mainprogress.IMainProgressUI;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.models.mainprogress.MainProgressUIFactory;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.GroupDD;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;

public final class QueueDialog extends CloseDialog {
    // dimensions de la fenetre
    private static final int DIALOGMINWIDTH = 420;
    private static final int DIALOGMINHEIGHT = 240;
    /**
     * Extra height for the full view: the minimum size is 420x240 in compact mode and 420x400 (240
     * + 160) in full mode.
     */
    private static final int DIALOGFULLHEIGHTINC = 160;

    // nom de la propriété indiquant l'autocloseallfinished
    private static final String AUTOCLOSEALLJOBFINISHED = "AUTOCLOSEALLJOBFINISHED";

    // l'ui d'ou ce fichier est appelé
    private MainEditorUI parentUI;

    // l'interface d'affichage de la progression
    private IMainProgressUI mainProgressUI;

    // l'option d'autocloseallfinished
    private boolean autoClose = ApplicationProperties.getInstance()
            .getBooleanValue(false, AUTOCLOSEALLJOBFINISHED);

    /**
     * The starting mode is read from the same property that setFullMode writes, with the job-queue
     * feature flag passed as the fallback value.
     */
    private boolean fullMode = ApplicationProperties.getInstance()
            .getBooleanValue(SystemProperties.getInstance().
                    hasFeatureJobQueue(), "QUEUEDIALOGFULLMODE");

    // gestion du nombre d'instance de la fenetre queue
    private static int instanceCount = 0;

    /**
     * Counts dialogs that have been constructed and have not yet gone through specificClose.
     */
    public static synchronized int getInstanceCount() {
        return instanceCount;
    }

    /**
     * Constructeur utilisé
     */
    public QueueDialog(MainEditorUI parentUI) {
        super(parentUI.getShell(), LocaleMessageManager
                .getInstance().getMessage("$ui.Synchronization"), "dialog.queue");
        this.parentUI = parentUI;
        // Only the close trim is requested for the window.
        setWindowTrim(SWT.CLOSE);
        setResizable(false);
        setCentered(true);
        // This is balanced by the decrement in specificClose.
        instanceCount++;
    }

    protected void createDialog(Composite parent) {
        GridLayout layout = new GridLayout();
        parent.setLayout(layout);

        // The composite is kept in a field because the link listener and the public switchMode
        // rebuild the progress view inside it later.
        mainProgressUIComp = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, mainProgressUIComp);
        mainProgressUIComp
                .setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // This first call builds the initial view; mainProgressUI is still null at this point, so
        // nothing is unregistered.
        switchMode(mainProgressUIComp, fullMode);

        // options button
        Composite opts = new Composite(parent, SWT.NONE);
        Skinner.getInstance().skinThis(null, opts);
        GridData data = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
        opts.setLayoutData(data);
        opts.setLayout(new GridLayout());
        createOptionButtons(opts);

        // Without this feature, link stays null: switchMode then skips updating the link text, and
        // the mode can only change through the public switchMode(boolean).
        if (SystemProperties.getInstance().hasFeatureForceTransferPopup()) {
            link = new Link(parent, SWT.NONE);
            Skinner.getInstance().skinThis(".link", link);
            GridData dataLst = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
            link.setLayoutData(dataLst);
            if (fullMode) {
                link.setText(" <A><< " + LocaleMessageManager.getInstance().getMessage("$ui.Less") + "</A>");
            } else {
                link.setText(" <A>" + LocaleMessageManager.getInstance().getMessage("$ui.More") + " >></A>");
            }

            // switchMode flips fullMode through setFullMode, so the check below sees the new mode.
            // Going full adds 160 pixels of height, while going compact packs the shell back to
            // its preferred size.
            link.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    switchMode(mainProgressUIComp, !fullMode);
                    if (fullMode) {
                        getShell().setSize(getShell().getSize().x, getShell().getSize().y + DIALOGFULLHEIGHTINC);
                    } else {
                        getShell().pack();
                    }
                    getShell().layout();
                }
            });
        }

        int incheight = 0;

        if (fullMode) {
            incheight = DIALOGFULLHEIGHTINC;
        }
        // The minimum size is set once, from the mode at creation, and is not changed when the
        // mode is switched later.
        getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT + incheight);

        mainProgressListener =
                new MainProgressAdapter() {
                    public void allJobFinished(MainProgressEvent evt) {
                        // The dialog closes only when the checkbox is ticked and MainProgress
                        // reports that it holds only canceled items.
                        if (autoClose && MainProgress.getInstance().hasOnlyCanceledItems()) {
                            // asyncExec queues closeYourself on the display's UI thread instead of
                            // closing the dialog inside the listener call.
                            parentUI.getShell().getDisplay().asyncExec
                                    (new Runnable() {
                                        public void run() {
                                            closeYourself();
                                        }
                                    });
                        }
                    }
                };
        // This listener is removed again in specificClose.
        MainProgress.getInstance().addMainProgressListener(mainProgressListener);
    }

    // listener de progression enregistré par la fenetre
    private MainProgressAdapter mainProgressListener;

    // structure contenant la progresse bar
    private Composite mainProgressUIComp;
    private Link link = null;

    private void createOptionButtons(Composite parent) {
        GroupDD group = new GroupDD(parent, SWT.NONE,
                ".optionnal");
        group.setText(LocaleMessageManager.getInstance().getMessage("$ui.OptionsDialog"));
        GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        group.setLayoutData(data);

        GridLayout grdLayout = new GridLayout();
        grdLayout.marginHeight = 8;
        grdLayout.marginWidth = 8;
        group.getGroup().setLayout(grdLayout);

        final Button autoCloseBut = new Button(group.getGroup(), SWT.CHECK);
        Skinner.getInstance().skinThis(null, autoCloseBut);

        autoCloseBut.setText
                (LocaleMessageManager.getInstance().getMessage("$ui.AutoCloseAllJobFinished"));
        // The checkbox starts from the saved property value that was loaded into autoClose.
        autoCloseBut.setSelection(autoClose);
        autoCloseBut.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent evt) {
                autoClose = autoCloseBut.getSelection();
                // The choice is saved as "true" or "false" on every toggle, so it is read back the
                // next time a dialog is created.
                ApplicationProperties.getInstance().setValue(AUTOCLOSEALLJOBFINISHED, String.valueOf(autoClose));
            }
        });
    }

    /**
     * Nothing happens when the requested mode is already active. Unlike the link handler,
     * switching to compact here does not pack the shell; it only lays it out again.
     */
    public void switchMode(boolean fullModeTemp) {
        if (this.fullMode != fullModeTemp) {
            switchMode(mainProgressUIComp, fullModeTemp);
            if (fullMode) {
                getShell().setSize(getShell().getSize().x, getShell().getSize().y + DIALOGFULLHEIGHTINC);
            }
            getShell().layout();
        }
    }

    private void switchMode(Composite mainProgressUIComp, boolean fullModeTemp) {
        // The old UI's listeners are removed before its widgets are disposed, so it stops
        // receiving events.
        if (mainProgressUI != null) {
            mainProgressUI.unregisterListeners();
        }

        // The mode is updated and saved first, so the link text and the factory below both use the
        // new mode.
        setFullMode(fullModeTemp);

        // on supprime l'affichage précédent
        Control[] ct = mainProgressUIComp.getChildren();
        if (ct != null && ct.length > 0) {
            for (int i = 0; i < ct.length; i++) {
                ct[i].dispose();
            }
        }

        if (link != null) {
            if (fullMode) {
                link.setText(" <A><< " + LocaleMessageManager.getInstance().getMessage("$ui.Less") + "</A>");
            } else {
                link.setText(" <A>" + LocaleMessageManager.getInstance().getMessage("$ui.More") + " >></A>");
            }
        }

        // The steps run in a fixed order: create the UI for the mode, init it with the parent UI
        // and the emptied composite, then register its listeners.
        mainProgressUI = MainProgressUIFactory.getInstance().newMainProgressUI(fullMode);
        mainProgressUI.init(parentUI, mainProgressUIComp);
        mainProgressUI.registerListeners();
    }

    protected void dialogCreated() {
    }

    /**
     * The main listener is nulled after removal, so a second close does not try to remove it
     * again.
     */
    protected void specificClose(ShellEvent event) {
        mainProgressUI.unregisterListeners();
        if (mainProgressListener != null) {
            MainProgress.getInstance().removeMainProgressListener(mainProgressListener);
            mainProgressListener = null;
        }
        instanceCount--;
    }

    /**
     * A public way to close the dialog, and the method the auto-close runnable calls.
     */
    public void closeYourself() {
        close();
    }

    public void setFullMode(boolean fullMode) {
        this.fullMode = fullMode;
        // The property is written on every call, including the first build in createDialog.
        ApplicationProperties.getInstance().setValue("QUEUEDIALOGFULLMODE", String.valueOf(this.fullMode));
    }
}
