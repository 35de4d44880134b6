/*
 * Shows a message panel for a media library that has no documents, with a folder-manager link only
 * when the library's parent UI is a MediaLibUI. The constructor stores the library before building
 * the widgets because create() reads it. create() builds the label and optional link, then
 * noMediaSetText() fills in their texts. changeLanguage() reruns that method and lays out the
 * content area again.
 */
package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.userinterface.inputplugins.medialibs.audio.AudioLib;
import com.galretia.userinterface.inputplugins.medialibs.photo.PhotoLib;
import com.galretia.userinterface.inputplugins.medialibs.video.VideoLib;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.controls.CenteredMessagePanel;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Panneau d'informations quand aucun document n'est présent dans la medialib
 */
public final class NoMediaPanel extends CenteredMessagePanel
{
    private Label noMediaLabel;
    /**
     * Stays null when the parent UI is not a MediaLibUI, so every use must check it first.
     */
    private Link foldersManagerButton;

    private MediaLib mediaLib;

    // -----------------------------------------------------------------------------------------------

    /**
     * Constructeur par défaut
     *
     * @param parent    le parent sur le quel ce composite est greffé
     * @param style     le style du composite
     * @param mediaLib1 la medialib liée au panneau
     */
    public NoMediaPanel (Composite parent, int style, MediaLib mediaLib1)
    {
        super(parent, style, ".list");

        // Must be assigned before create(), which reads the library's parent UI and uses it in the
        // link's listener.
        this.mediaLib = mediaLib1;

        create();
    }

    // -----------------------------------------------------------------------------------------------
    // Méthodes privées
    // -----------------------------------------------------------------------------------------------

    /**
     * Crée les composants.
     */
    private void create ()
    {
        noMediaLabel = new Label(getContentComp(), SWT.NONE);
        Skinner.getInstance().skinThis(".grayedbold", noMediaLabel);
        noMediaLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.NoMediaFound"));

        // Also false when getParentUI() returns null, and then no link is created.
        if (mediaLib.getParentUI() instanceof MediaLibUI)
        {
            foldersManagerButton = new Link(getContentComp(), SWT.WRAP | SWT.CENTER);
            Skinner.getInstance().skinThis(".grayed", foldersManagerButton);
            // This text has no folder-name argument and is replaced at once by noMediaSetText() at
            // the end of create().
            foldersManagerButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.NoMediaFoundDescLink"));
            foldersManagerButton.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected (SelectionEvent evt)
                {
                    // Clicking any part of the link text asks the library to open its folder
                    // prompt.
                    mediaLib.promptFolders();
                }
            });
        }

        noMediaSetText();
    }

    /**
     * Modifie le texte du panneau sans médias
     */
    private void noMediaSetText ()
    {
        noMediaLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.NoMediaFound"));

        if (foldersManagerButton != null)
        {
            // Fallback key for a library that is none of the three subclasses tested below; for
            // example, a VideoLib gets "$ui.FoldersVideo" instead.
            String localeKey = "$ui.Folders";

            if (mediaLib instanceof AudioLib)
            {
                localeKey = "$ui.FoldersAudio";
            }
            else if (mediaLib instanceof VideoLib)
            {
                localeKey = "$ui.FoldersVideo";
            }
            else if (mediaLib instanceof PhotoLib)
            {
                localeKey = "$ui.FoldersImages";
            }

            // The localized folder word is passed as the single argument of the link message.
            foldersManagerButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.NoMediaFoundDescLink", new String[]{LocaleMessageManager.getInstance().getMessage(localeKey)}));
        }
    }

    // -----------------------------------------------------------------------------------------------
    // Méthodes publiques
    // -----------------------------------------------------------------------------------------------

    /**
     * Met à jour les textes du panneau dans la langue courante
     */
    public void changeLanguage ()
    {
        noMediaSetText();
        // Lays out again so the label and link resize to fit text whose length changed with the
        // language.
        getContentComp().layout();
    }

}
