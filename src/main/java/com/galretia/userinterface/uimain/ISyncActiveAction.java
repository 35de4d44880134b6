/*
 * Paired flags for whether synchronization is enabled and whether it is running.
 */
package com.galretia.userinterface.uimain;

public interface ISyncActiveAction {

    public boolean isSyncEnabled();
    public void setSyncEnabled(boolean syncEnabled);

    public boolean isSyncing();
    public void setSyncing(boolean syncing);

}
