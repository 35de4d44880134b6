package com.galretia.userinterface.medialibs;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.PlayList;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.Stream;
import com.galretia.basetype.TransferOptions;
import com.galretia.datasources.MediaFile;
import com.galretia.engine.DDDocument;
import com.galretia.engine.DocumentLoader;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ErrorStateAdapter;
import com.galretia.events.ErrorStateEvent;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.persistentmodel.FlowRepository;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.events.SideBarAdapter;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.inputplugins.medialibs.MediaLib;
import com.galretia.userinterface.medialibs.mediainfo.MediaDetails;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.WalletModel;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.uimain.Dropable;
import com.galretia.userinterface.uimain.ITransferMedias;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.TrackCopyTask;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.SyncTarget;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;

/**
 * MediaLibUI is the superclass of the media library panes (audio, video, photo and audio-video).
 * It hosts a {@link MediaLib}, which shows the medias of the library, and the side tab items
 * (filter tree, playlists, media details and synchronize target). It saves medias as wallets to
 * play them or to transfer them to the target device, and it receives the files dropped on its controls.
 */
public abstract class MediaLibUI extends MainPane implements Dropable, ITransferMedias {

	/**
	 * Id of the flow that reads one local media file (data source {@link MediaFile}),
	 * looked up in the flow repository to build the wallets of the library.
	 */
	private static final String MEDIAFILEFLOWID = "mediafile";

	// The library shown by the pane
	private MediaLib mediaLib;

	// Content of the pane
	private Composite paneContent;

	// Device the medias are transferred to
	private String supportedDevice;

	// Action describing the state of the pane
	private MediaLibActiveAction mediaLibAction;

	// Drag and drop
	private MediaLibDragDropListener dragDropListener;

	// Side tab items
	private MediaDetails mediaDetails;
	private SyncTarget syncTarget;

	/**
	 * Constructor
	 */
	public MediaLibUI() {
	}

	/**
	 * Constructor
	 *
	 * @param topUI the top ui
	 * @param parent the parent container of the pane
	 */
	public MediaLibUI(MainEditorUI topUI, Composite parent) {
		super(topUI, parent);
	}

	// ------------------------ Hooks of the libraries ------------------------

	/**
	 * Add the side tab of the pane if it does not exist yet
	 */
	protected abstract void addSideTab();

	/**
	 * Listen to the media library events of the top ui
	 */
	protected abstract void initMediaLibListeners();

	/**
	 * Delete the selection of a side tab item (e.g. playlists)
	 */
	public abstract void specificallyDelete();

	/**
	 * Rename the selection of a side tab item (e.g. playlists)
	 */
	protected abstract void renameCurrentSelection();

	/**
	 * @return true if the current selection can be renamed
	 */
	protected abstract boolean canRename();

	/**
	 * @return true if the current selection is deleted by specificallyDelete
	 */
	protected abstract boolean canSpecificallyDelete();

	/**
	 * Play the selected medias
	 */
	public abstract void playItems();

	/**
	 * Play the given medias
	 *
	 * @param mediaRefs
	 */
	public abstract void playItems(Collection<MediaReference> mediaRefs);

	// ------------------------ Library and content ------------------------

	/**
	 * @return the media library shown by the pane
	 */
	public final MediaLib getMediaLib() {
		return mediaLib;
	}

	/**
	 * @param mediaLib the media library shown by the pane
	 */
	public final void setMediaLib(MediaLib mediaLib) {
		this.mediaLib = mediaLib;
	}

	/**
	 * @param device id of the device the medias are transferred to
	 */
	public final void setSupportedDevice(String device) {
		this.supportedDevice = device;
	}

	/**
	 * @param paneContent the content of the pane
	 */
	public final void setPaneContent(Composite paneContent) {
		this.paneContent = paneContent;
	}

	@Override
	public final Composite getPaneContent() {
		return paneContent;
	}

	/**
	 * Common end of the creation of the library interfaces: scans the library folders and
	 * updates the side tab and the actions.
	 */
	protected final void commonMainInterface() {
		paneContent.addFocusListener(getFocusListenerHelper());
		rescanAndUpdateList(false);
	}

	// ------------------------ GUI ------------------------

	@Override
	public void initObjects() {
		if (mediaLibAction == null) {
			mediaLibAction = new MediaLibActiveAction(this);
			setActiveAction(mediaLibAction);
		}
		if (dragDropListener == null) {
			dragDropListener = new MediaLibDragDropListener(this);
		}
	}

	@Override
	public void changeLanguage() {
		if (getSideTab() != null) {
			getSideTab().changeLanguage();
		}
		if (getToolbarUI() != null) {
			getToolbarUI().changeLanguage();
		}
		if (mediaLib != null) {
			mediaLib.changeLanguage();
		}
	}

	@Override
	public boolean canClose() {
		return true;
	}

	@Override
	public void close() {
		if (mediaLib != null) {
			mediaLib.close();
		}
	}

	@Override
	protected void initParameters(Hashtable<String, String> parameters) {
		// The libraries read their parameters in mainInterface
	}

	@Override
	public void onTabSwitch() {
		if (mediaLib != null) {
			mediaLib.refreshList();
		}
		updateSideTab();
		selectionChange();
	}

	// ------------------------ Side tab items ------------------------

	/**
	 * Add the details of the selected medias to the side tab
	 */
	protected final void addMediaDetailsToSideTab() {
		addSideTab();

		Composite detailsComposite = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", detailsComposite);

		mediaDetails = new MediaDetails(this, getSideTab());
		mediaDetails.setControl(detailsComposite);
		mediaDetails.createUI();

		getSideTab().addItem(mediaDetails, mediaDetails.getTitle(), null, -1);
	}

	/**
	 * Add the playlists of the library to the side tab
	 */
	protected final void addPlaylistTreeToSideTab() {
		addSideTab();

		Composite playlistComposite = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", playlistComposite);

		PlaylistTree playlistTree = new PlaylistTree(this, getSideTab());
		playlistTree.setControl(playlistComposite);
		playlistTree.createUI();
		playlistTree.initPlaylistTree();
		playlistTree.getList().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				getMediaLib().fillMediaList();
			}
		});

		getSideTab().addItem(playlistTree, playlistTree.getTitle(), null, -1);

		getSideTab().addSideBarListener(new SideBarAdapter() {
			@Override
			public void itemReceiveFocus(SideBarEvent event) {
				if (event.getItem() == getMediaLib().getPlaylistTree() && getMediaLib().getFilterTree() != null) {
					getMediaLib().getFilterTree().deselectAll();
				}
			}
		});

		getMediaLib().setPlaylistTree(playlistTree);
	}

	/**
	 * Add the synchronize target (on which medias are dropped to transfer them) to the side tab
	 */
	protected final void addSyncTargetToSideTab() {
		addSideTab();

		Composite targetComposite = new Composite(getSideTab().getParentForControls(false), SWT.NONE);
		Skinner.getInstance().skinThis(".sideitem", targetComposite);

		syncTarget = new SyncTarget(this, getSideTab());
		syncTarget.setControl(targetComposite);
		syncTarget.createUI();

		getSideTab().addItem(syncTarget, syncTarget.getTitle(), null, -1);
	}

	// ------------------------ List and scanning ------------------------

	/**
	 * Scan the library folders, then update the side tab and the list
	 *
	 * @param blocking true to scan in the user interface thread
	 */
	public final void rescanAndUpdateList(boolean blocking) {
		rescanList(blocking);
		if (!mediaLib.isScanning()) {
			updateSideTab();
			mediaLib.fillMediaList();
		}
	}

	/**
	 * Scan the library folders
	 *
	 * @param blocking true to scan in the user interface thread, false to scan in background
	 */
	public final void rescanList(boolean blocking) {
		mediaLib.rescan(blocking);
		selectionChange();
	}

	/**
	 * Switch between the list and the thumbnails of the medias
	 */
	public final void toggleList() {
		boolean listVisible = !ApplicationProperties.getInstance().getBooleanValue(true,
				mediaLib.getListVisibleProperty());
		ApplicationProperties.getInstance().setValue(mediaLib.getListVisibleProperty(), String.valueOf(listVisible));
		mediaLib.showList(listVisible);
		selectionChange();
	}

	/**
	 * @return the selected medias
	 */
	public final Vector<MediaReference> getSelection() {
		if (mediaLib == null) {
			return new Vector<MediaReference>();
		}
		return mediaLib.getSelectedMedias();
	}

	// ------------------------ Delegates of the main menu or toolbar action ------------------------

	@Override
	public void selectionChange() {
		if (mediaLib == null) {
			return;
		}
		Vector<MediaReference> selection = getSelection();
		DeviceInstance target = getTargetDeviceInstance();
		boolean scanning = mediaLib.isScanning();

		mediaLibAction.setSelectedItems(selection.size());
		mediaLibAction.setSyncing(getTopUI().isSyncing(null));
		mediaLibAction.setSyncEnabled(selection.size() > 0 && target != null);
		mediaLibAction.setPlayEnabled(selection.size() > 0);
		mediaLibAction.setDeleteEnabled(canSpecificallyDelete() || hasMediaOnDevice(selection, target));
		mediaLibAction.setRenameEnabled(canRename());
		mediaLibAction.setCopyEnabled(selection.size() > 0);
		mediaLibAction.setPasteEnabled(getClipboard().size() > 0);
		mediaLibAction.setRefreshEnabled(!scanning);
		mediaLibAction.setConfigFoldersEnabled(!scanning);

		if (mediaDetails != null) {
			mediaDetails.fillDetails(selection);
		}

		getTopUI().selectionChange(mediaLibAction);
	}

	/**
	 * @return true if one of the medias is on the device
	 */
	private boolean hasMediaOnDevice(Collection<MediaReference> medias, DeviceInstance device) {
		if (device == null) {
			return false;
		}
		for (MediaReference media : medias) {
			if (device.hasItem(media)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void selectAll() {
		mediaLib.selectAll();
		selectionChange();
	}

	@Override
	public void search() {
		mediaLib.showFilter(true);
	}

	@Override
	public void deleteCurrent() {
		if (canSpecificallyDelete()) {
			specificallyDelete();
		} else {
			removeSelectionFromTargetDevice();
		}
		selectionChange();
	}

	@Override
	public void renameCurrent() {
		if (canRename()) {
			renameCurrentSelection();
		}
	}

	@Override
	public void refreshCurrent() {
		rescanList(false);
	}

	@Override
	public void copyCurrent() {
		Vector<String> paths = new Vector<String>();
		for (MediaReference media : getSelection()) {
			paths.add(media.getPath());
		}
		setClipboard(paths);
		selectionChange();
	}

	@Override
	public void pasteClipboard() {
		mediaLib.addFiles(getClipboard().toArray(new String[getClipboard().size()]), true, false);
		selectionChange();
	}

	@Override
	public void changeDevice(String device) {
		setSupportedDevice(device);
		if (mediaLib != null) {
			mediaLib.refreshList();
			updateSideTab();
			selectionChange();
		}
	}

	@Override
	public void changeDisk() {
		if (mediaLib != null) {
			mediaLib.refreshList();
			selectionChange();
		}
	}

	// ------------------------ Transfer ------------------------

	@Override
	public String getTargetDevice() {
		return supportedDevice;
	}

	@Override
	public DeviceInstance getTargetDeviceInstance() {
		if (supportedDevice == null) {
			return null;
		}
		return getTopUI().getFavoriteDevice(supportedDevice);
	}

	/**
	 * The medias of a library are files of this computer: there is no source device.
	 */
	@Override
	public DeviceInstance getSourceDeviceInstance() {
		return null;
	}

	@Override
	public boolean isSynchronized(MediaReference media) {
		DeviceInstance target = getTargetDeviceInstance();
		return target != null && target.hasItem(media);
	}

	@Override
	public void transferSelectionToTargetDevice() {
		transferMediasToTargetDevice(getSelection(), null);
	}

	@Override
	public boolean removeSelectionFromTargetDevice() {
		return mediaLib.removeSelectionFromTargetDevice();
	}

	@Override
	public void transferMediasToTargetDevice(Collection<MediaReference> medias, TransferOptions options) {
		DeviceInstance target = getTargetDeviceInstance();
		if (target == null || medias == null || medias.isEmpty()) {
			return;
		}

		String tempPath = SystemProperties.getInstance().getTempPath();
		String tempWalletPath = tempPath + new Date().getTime() + ".iwt";

		if (saveAsWallet(tempWalletPath, medias)) {
			DDDocument document = DocumentLoader.loadDocument(getTopUI().getAllRepo(), tempWalletPath);
			if (document != null) {
				document.setForSync(true);
				document.getDocState().setTransferOptions(options);
				setProgressListener(document);
				document.execute(target);
			}
		} else {
			MessageBox errorDialog = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
			errorDialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
			errorDialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CantSaveTemp",
					new String[] { tempWalletPath, tempPath }));
			errorDialog.open();
		}

		new File(tempWalletPath).delete();
		selectionChange();
	}

	/**
	 * Save the medias as a wallet: one flow reading each media file.
	 *
	 * @param walletPath path of the wallet file (.iwt)
	 * @param medias medias of the wallet
	 * @return true if the wallet was saved
	 */
	public final boolean saveAsWallet(String walletPath, Collection<MediaReference> medias) {
		FlowRepository flowRepository = getTopUI().getAllRepo().getFlowRepository();
		if (flowRepository == null || medias == null || medias.isEmpty()) {
			return false;
		}
		FlowReference mediaFlow = flowRepository.getFlowById(MEDIAFILEFLOWID);
		if (mediaFlow == null) {
			return false;
		}

		WalletModel wallet = new WalletModel();
		for (MediaReference media : medias) {
			try {
				// A flow whose input is not a feed is not ready, so not added: its input is set, then it is added
				FlowProperties flow = wallet.addNewFlow(mediaFlow);
				flow.getInputs().get(0).setTextValue(media.getPath());
				flow.setName(media.getTitle());
				wallet.addFlow(flow);
			} catch (ExceptionCantLoadFlowHistory e) {
				MessageStack.getInstance().addException(e);
				return false;
			}
		}
		return wallet.saveToPath(walletPath);
	}

	/**
	 * Follow the progress of a document executed for the library: the progress goes to the
	 * main progress, the medias rendered for a synchronization are copied to the device, and
	 * the list and the actions are updated when medias are synchronized.
	 *
	 * @param document
	 */
	public final void setProgressListener(DDDocument document) {
		document.addEventListener(new ProgressAdapter() {
			@Override
			public void progress(final ProgressEvent event) {
				if (getShell() == null || getShell().isDisposed()) {
					return;
				}
				// The queue of the transfers shows the progress in the user interface thread
				event.setProgressDescription(event.getProgressValue() + "%");
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						MainProgress.getInstance().fireProgressEvent(event);
					}
				});
			}
		});
		document.addEventListener(new DocumentStateAdapter() {
			@Override
			public void itemRendered(DocumentStateEvent event) {
				IExecutionContext context = event.getExecCtx();
				DataResultUnit result = context.getFinalResult();
				if (!context.getDocState().isForSync() || result == null || !(result.getValue() instanceof Stream)) {
					return;
				}
				PlayListTrack track = new PlayListTrack(context.getPos(), ((Stream) result.getValue()).getMediaReference(),
						event.getItemId());
				track.setProgressIndicator(context);
				SystemProperties.getInstance().getSyncherCopy().executeJob(new TrackCopyTask(context.getDevice(), track));
			}

			@Override
			public void itemSynched(DocumentStateEvent event) {
				updateAfterTransfer();
			}

			@Override
			public void walletSynched(DocumentStateEvent event) {
				updateAfterTransfer();
			}
		});
		document.addEventListener(new ErrorStateAdapter() {
			@Override
			public void errorOccured(ErrorStateEvent event) {
				updateAfterTransfer();
			}
		});
	}

	/**
	 * Update the synchronization status of the list and the actions, from any thread
	 */
	private void updateAfterTransfer() {
		if (getShell() == null || getShell().isDisposed()) {
			return;
		}
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (getShell().isDisposed()) {
					return;
				}
				mediaLib.refreshList();
				updateSideTab();
				selectionChange();
			}
		});
	}

	/**
	 * Stop the scan of the library and the synchronizations
	 */
	public final void stopAll() {
		mediaLib.stopScanTask();
		SystemProperties.getInstance().getSyncherSync().kill();
		SystemProperties.getInstance().getSyncherCopy().kill();
		selectionChange();
	}

	/**
	 * Remove a playlist from the target device
	 *
	 * @param playList the playlist, with the tracks to remove from the device
	 */
	public final void removePlaylistFromCurrentDevice(PlayList playList) {
		DeviceInstance target = getTargetDeviceInstance();
		if (target == null) {
			return;
		}
		target.removePlayList(playList);
		target.removePlayListFile(playList.getName());
		mediaLib.refreshList();
		selectionChange();
	}

	// ------------------------ Drag and drop ------------------------

	/**
	 * Files dropped on the controls of the pane are added to the library. Files dropped on
	 * a playlist are also put into it, and files dropped on the synchronize target are also
	 * transferred to the target device.
	 */
	public void dropFiles(DropTargetEvent event, boolean mediaOnly, boolean folderCreation) {
		if (!(event.data instanceof String[])) {
			return;
		}
		String[] paths = (String[]) event.data;

		boolean onSyncTarget = syncTarget != null && event.widget == syncTarget.getDropTarget();
		PlaylistTree playlistTree = mediaLib.getPlaylistTree();
		String playlist = null;
		if (playlistTree != null && event.widget == playlistTree.getDropTarget()) {
			playlist = playlistTree.getPlaylistName(event.x, event.y);
		}
		if (!onSyncTarget && playlist == null && dragDropListener.getDragSourceControl() != null) {
			// Medias dragged inside the library are already in it
			return;
		}

		Vector<MediaReference> medias = mediaLib.addFiles(paths, mediaOnly, folderCreation);
		if (playlist != null) {
			for (MediaReference media : medias) {
				mediaLib.getMediaDir().addToPlaylist(playlist, media.getPath());
			}
			mediaLib.getPlaylistDir().save();
			playlistTree.updatePlaylistName(playlist);
		}
		if (onSyncTarget) {
			transferMediasToTargetDevice(medias, null);
		}
		selectionChange();
	}

	public DropTarget createDropTarget(Control control, int operation) {
		DropTarget dropTarget = new DropTarget(control, operation);
		dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		dropTarget.addDropListener(dragDropListener);
		return dropTarget;
	}

	public DragSource createDragSource(Control control, int operation) {
		DragSource dragSource = new DragSource(control, operation);
		dragSource.setTransfer(new Transfer[] { FileTransfer.getInstance() });
		dragSource.addDragListener(dragDropListener);
		return dragSource;
	}

	/**
	 * @return the listener that started the current drag, shared by the controls of the pane
	 */
	public final MediaLibDragDropListener getDragDropInitListener() {
		return dragDropListener;
	}
}
