package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.events.ProgressEvent;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.controls.CenteredMessagePanel;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Panneau d'informations sur la progression du scan de tous les répertoires de la medialib.
 * Contient notamment un bouton pour arrêter la tâche de scan.
 */
public final class BackgroundScanPanel extends CenteredMessagePanel
{
    private Label backgroundScanLabel;
    private Label backgroundScanProgressLabel;
    private Button backgroundScanCancelLink;
    private ProgressBar backgroundScanProgressBar;

    private MediaLib mediaLib;

    // -----------------------------------------------------------------------------------------------
    // Constructeurs
    // -----------------------------------------------------------------------------------------------

    /**
     * Constructeur par défaut
     *
     * @param parent    le parent sur le quel ce composite est greffé
     * @param style     le style du composite
     * @param mediaLib1  la medialib à laquelle est associé le panneau
     */
    public BackgroundScanPanel (Composite parent, int style, MediaLib mediaLib1)
    {
        super(parent, style, ".list");

        this.mediaLib = mediaLib1;

        create();
    }

    // -----------------------------------------------------------------------------------------------
    // Méthodes privées
    // -----------------------------------------------------------------------------------------------

    /**
     * Crée les contrôles internes du panneau de scan
     */
    private void create ()
    {
        backgroundScanLabel = new Label(getContentComp(), SWT.NONE);
        Skinner.getInstance().skinThis(".grayedbold", backgroundScanLabel);
        backgroundScanLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.ScanningFolders"));

        backgroundScanProgressLabel = new Label(getContentComp(), SWT.CENTER);
        Skinner.getInstance().skinThis(".grayed", backgroundScanProgressLabel);
        backgroundScanProgressLabel.setText("");

        backgroundScanProgressBar = new ProgressBar(getContentComp(), SWT.HORIZONTAL);
        Skinner.getInstance().skinThis(".grayed", backgroundScanProgressBar);

        backgroundScanCancelLink = new Button(getContentComp(), SWT.PUSH);
        Skinner.getInstance().skinThis(".grayed", backgroundScanCancelLink);
        backgroundScanCancelLink.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));
        backgroundScanCancelLink.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected (SelectionEvent evt)
            {
                // arrête la tâche de scan de fond
                mediaLib.stopScanTask();
            }
        });
    }

    // -----------------------------------------------------------------------------------------------
    // Méthodes publiques
    // -----------------------------------------------------------------------------------------------

    /**
     * Met à jour les textes du panneau dans la langue courante
     */
    public void changeLanguage ()
    {
        backgroundScanLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.ScanningFolders"));
        backgroundScanCancelLink.setText(LocaleMessageManager.getInstance().getMessage("$ui.Cancel"));

        getContentComp();
    }

    /**
     * Définit le message du panneau à utiliser si le scan a été démarré
     */
    public void scanStarted ()
    {
        backgroundScanLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.ScanningFolders"));
        backgroundScanProgressBar.setSelection(0);
        backgroundScanProgressBar.setMaximum(100);
    }

    /**
     * Définit le progrès du scan
     *
     * @param event le ProgressEvent du scan
     */
    public void scanProgress (ProgressEvent event)
    {
        backgroundScanProgressLabel.setText(event.getProgressDescription());
        backgroundScanProgressBar.setSelection((int)event.getProgressValue());

        getContentComp().layout();
        layout();
    }

    /**
     * Appelé à la fin du scan ; rien à faire
     */
    public void scanEnded ()
    {
    }

}
