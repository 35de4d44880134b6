package com.galretia.userinterface.uimain;

import com.galretia.basetype.TransferOptions;
import com.galretia.persistentmodel.medias.MediaReference;

import java.util.Collection;

/**
 * Adds two things to the selection-based transfers: transferring an explicit media collection with
 * options, and a sync-status query per media.
 */
public interface ITransferMedias extends ITransferItems {

    /**
     * Transfer medias to Target device
     *
     * @param pMedias
     * @param pOption options used during the transfer
     */
    public void transferMediasToTargetDevice(Collection<MediaReference> pMedias, TransferOptions pOption);

    /**
     * Media synchronization status
     *
     * @param media
     */
    public boolean isSynchronized(MediaReference media);
}
