package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.userinterface.models.AbstractProgressTask;

/**
 * Classe de la tâche de scan de la médiathèque
 */
public class MediaLibScanTask extends AbstractProgressTask
{
    private MediaLibDirectory mediaLibDir;

    /**
     * Constructeur par défaut
     *
     * @param dir le répertoire à scanner
     */
    public MediaLibScanTask (MediaLibDirectory dir)
    {
        mediaLibDir = dir;
    }

    /**
     * @see AbstractProgressTask#execute()
     */
    protected final void execute ()
    {
        mediaLibDir.scanAll(this);
    }
}
