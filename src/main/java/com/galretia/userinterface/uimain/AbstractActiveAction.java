package com.galretia.userinterface.uimain;

/**
 * Allow to configure UI depending or the selected editor.
 */
public abstract class AbstractActiveAction {
    /**
     * Player and device-selector state is not stored here. These fields point at the top UI's
     * shared action objects, so every subclass reads and writes the same player and selector
     * state.
     */
    private final DeviceSelectorActiveAction devSelAction;
    private final PlayerActiveAction playerAction;
    /**
     * Each editing capability starts disabled, and each instance keeps its own flags. A subclass
     * turns on only what its editor supports, unlike player state, which is shared.
     */
    private boolean copyEnabled = false;
    private boolean pasteEnabled = false;
    private boolean renameEnabled = false;
    private boolean refreshEnabled = false;
    private boolean deleteEnabled = false;
    private boolean selectAllEnabled = false;
    private boolean searchEnabled = false;
    private boolean connected = false;
    private MainPane sourceTab;

    /**
     * Standard constructor
     */
    public AbstractActiveAction(MainPane sourceTab) {
        // The top UI's actions are captured once at construction. sourceTab and its top UI must be
        // non-null and already hold both actions, because the final fields can never be rebound.
        this.sourceTab = sourceTab;
        playerAction = this.sourceTab.getTopUI().getPlayerAction();
        devSelAction = this.sourceTab.getTopUI().getDevSelAction();
    }

    /**
     * Status of the top player action.
     */
    public final boolean isPlaying() {
        return playerAction.isPlaying();
    }

    /**
     * Status of the top player action.
     */
    public final void setPlaying(boolean playing) {
        // This writes through to the shared player action, so the change is seen by every editor
        // that reads playing state.
        playerAction.setPlaying(playing);
    }

    /**
     * Status of the top player action.
     */
    public final boolean isPaused() {
        return playerAction.isPaused();
    }

    /**
     * Status of the top player action.
     */
    public final void setPaused(boolean paused) {
        playerAction.setPaused(paused);
    }

    /**
     * Status of the top player action.
     */
    public final void setPlayEnabled(boolean here) {
        playerAction.setPlayEnabled(here);
    }

    /**
     * Status of the top player action.
     */
    public final boolean isPlayEnabled() {
        return playerAction.isPlayEnabled();
    }

    /**
     * Status of the top player action.
     */
    public final boolean isPauseEnabled() {
        return playerAction.isPauseEnabled();
    }

    /**
     * Status of the top player action.
     */
    public final boolean isStopEnabled() {
        return playerAction.isStopEnabled();
    }

    /**
     * Status of the top player action.
     */
    public final PlayerActiveAction getPlayerAction() {
        return playerAction;
    }

    /**
     * Status of the top device selector action.
     */
    public final boolean isDeviceSelectorEnabled() {
        return devSelAction.isSelectEnabled();
    }

    /**
     * Status of the top device selector action.
     */
    public final void setDeviceSelectorEnabled(boolean devSelector) {
        // This writes through to the shared selector action, so it affects every editor, not only
        // this one.
        this.devSelAction.setSelectEnabled(devSelector);
    }

    /**
     * Does the current container allow ranaming.
     */
    public final boolean isRenameEnabled() {
        return renameEnabled;
    }

    /**
     * Does the current container allow ranaming.
     */
    public final void setRenameEnabled(boolean rename) {
        this.renameEnabled = rename;
    }

    /**
     * Does the current contains allow refresh?
     */
    public final boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    /**
     * Does the current contains allow refresh?
     */
    public final void setRefreshEnabled(boolean refresh) {
        this.refreshEnabled = refresh;
    }

    /**
     * Does the current container allow delete?
     */
    public final boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    /**
     * Does the current container allow delete?
     */
    public final void setDeleteEnabled(boolean delete) {
        this.deleteEnabled = delete;
    }

    /**
     * Does the current container allow copy?
     */
    public final boolean isCopyEnabled() {
        return copyEnabled;
    }

    /**
     * Does the current container allow copy?
     */
    public final void setCopyEnabled(boolean copy) {
        this.copyEnabled = copy;
    }

    /**
     * Does the current container allow paste?
     */
    public final boolean isPasteEnabled() {
        return pasteEnabled;
    }

    /**
     * Does the current container allow paste?
     */
    public final void setPasteEnabled(boolean paste) {
        this.pasteEnabled = paste;
    }

    /**
     * Is the service connected?
     */
    public final boolean isConnected() {
        return connected;
    }

    /**
     * Is the service connected?
     */
    public final void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * @return Returns the sourceTab.
     */
    public final MainPane getSourceTab() {
        return sourceTab;
    }

    /**
     * @return Returns the searchEnabled.
     */
    public final boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * @param searchEnabled The searchEnabled to set.
     */
    public final void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    /**
     * @return Returns the selectAllEnabled.
     */
    public final boolean isSelectAllEnabled() {
        return selectAllEnabled;
    }

    /**
     * @param selectAllEnabled The selectAllEnabled to set.
     */
    public final void setSelectAllEnabled(boolean selectAllEnabled) {
        this.selectAllEnabled = selectAllEnabled;
    }
}
