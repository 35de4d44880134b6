package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.exceptions.ExceptionCantParseMediaFile;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.MessageStack;

/**
 * The background task that asynchronously loads the medias tags.
 */
public final class MediaLibLoadTask extends AbstractProgressTask
{
    private MediaReference mediaReference;

    /**
     * MediaLibLoadTask constructor. The task does nothing if the specified reference is null.
     *
     * @param ref that should be loaded
     */
    MediaLibLoadTask (MediaReference ref)
    {
        this.mediaReference = ref ;
    }

    protected void execute ()
    {
        if (mediaReference!=null)
        {

          // On charge les tags.
          try
          {
            mediaReference.loadTags(false);
          }
          catch (ExceptionCantParseMediaFile e)
          {
            MessageStack.getInstance().addException(e);
            this.addException(e);

            // envoie la progression malgré l'erreur
            progress(getCurrentPhase(), 100L, 12);
            return;
          }
    
          progress(16, 100L, 4);
        }
    }

    /**
     * @return the media reference.
     */
    public MediaReference getMediaReference()
    {
        return mediaReference;
    }
}
