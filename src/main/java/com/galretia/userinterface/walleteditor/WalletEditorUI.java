package com.galretia.userinterface.walleteditor;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.PlayListTrack;
import com.galretia.basetype.RSSChannel;
import com.galretia.basetype.Stream;
import com.galretia.engine.DDDocument;
import com.galretia.engine.DocumentLoader;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ErrorStateAdapter;
import com.galretia.events.ErrorStateEvent;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IFlowHistory;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.FlowReference;
import com.galretia.persistentmodel.PodcastDirectory;
import com.galretia.persistentmodel.PodcastReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.models.FlowHistoryItemProperties;
import com.galretia.userinterface.models.FlowProperties;
import com.galretia.userinterface.models.FlowPropertiesHistory;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.models.WalletModel;
import com.galretia.userinterface.players.IMediaPlayer;
import com.galretia.userinterface.podcastselector.dnd.PodcastReferenceTransfer;
import com.galretia.userinterface.uimain.AbstractToolBarUI;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.uimain.MainPane;
import com.galretia.userinterface.uimain.TrackCopyTask;
import com.galretia.userinterface.util.GCUtils;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The wallet editor: it shows the flows of a wallet and their history in a
 * {@link WalletFlowTreeTable}, loads and saves the wallet files (.iwt) through
 * {@link WalletModel}, and runs the wallet through {@link DDDocument#execute}
 * to refresh the flows, to synchronize them with the target device or to play
 * an item. The wallet is synchronized again at the times of its schedules by a
 * {@link Scheduler}.
 * 
 * It needs the flow repository, which the MediaCatcherOnly configurations do
 * not load.
 */
public final class WalletEditorUI extends MainPane implements IWalletUI {

	// Wallet files
	private static final String WALLETEXTENSION = ".iwt";
	private static final String[] WALLETFILTER = { "*.iwt" };
	private static final String DEFAULTWALLET = "default" + WALLETEXTENSION;
	private static final String CLIPBOARDWALLET = "clipboard" + WALLETEXTENSION;

	// Side tab visibility setting
	private static final String WALLETSIDEVISIBLE = "WALLETSIDEVISIBLE";

	// Flow icons
	private static final int FLOWICONSIZE = 16;
	private static final int FLOWICONRENDERER = 3;

	// -------------------------- Members --------------------------

	// The wallet and its file (null for a new wallet not saved yet)
	private WalletModel walletModel;
	private String walletFile;

	// Content of the pane
	private WalletFlowTreeTable treeTable;
	private Composite paneContent;

	// Actions and menu
	private WalletActiveAction walletAction;
	private WalletMenuPart menuPart;

	// Synchronization at the wallet schedules
	private Scheduler scheduler;

	// Flow being added, edited before it joins the wallet
	private FlowProperties newFlow;
	private boolean newFlowEdited = false;

	// Icons of the flows loaded from their channel image, by flow unique id
	private HashMap<String, Image> flowIcons = new HashMap<String, Image>();

	// -------------------------- Constructor --------------------------

	/**
	 * Constructor
	 */
	public WalletEditorUI() {
	}

	/**
	 * Constructor
	 * 
	 * @param topUI the top ui
	 * @param parent the parent container of the pane
	 */
	public WalletEditorUI(MainEditorUI topUI, Composite parent) {
		super(topUI, parent);
	}

	// -------------------------- Access --------------------------

	/**
	 * The flows of a wallet need the flow repository, which is not loaded in
	 * the MediaCatcherOnly configurations.
	 * 
	 * @see com.galretia.userinterface.uimain.MainPane#isAllowed()
	 */
	@Override
	public boolean isAllowed() {
		return AllRepositories.getInstance().getFlowRepository() != null;
	}

	// ------------------------ GUI ------------------------

	@Override
	public void initObjects() {
		if (walletAction == null) {
			walletAction = new WalletActiveAction(this);
			setActiveAction(walletAction);
		}
		if (menuPart == null) {
			menuPart = new WalletMenuPart(this);
		}
	}

	@Override
	public void mainInterface(boolean showToolbar) {
		getParent().setLayout(new FormLayout());

		if (showToolbar) {
			addToolbarUI(newToolbarUI());
		}

		treeTable = new WalletFlowTreeTable();
		paneContent = treeTable.createUI(this, getParent());
		treeTable.setDropTarget(new Transfer[] { PodcastReferenceTransfer.getInstance() },
				DND.DROP_COPY | DND.DROP_DEFAULT, new PodcastDropListener());

		layoutPane();

		// The run state follows the jobs of the wallet
		SyncherAdapter syncherListener = new SyncherAdapter() {
			@Override
			public void syncherEndJob(SyncherEvent event) {
				updateRunState();
			}
		};
		SystemProperties.getInstance().getSyncherSync().addEventListener(syncherListener);
		SystemProperties.getInstance().getSyncherCopy().addEventListener(syncherListener);

		// The last wallet, or the default wallet
		String lastFile = ApplicationProperties.getInstance().getValue(ApplicationProperties.LASTDOCFILE);
		if (lastFile == null || lastFile.length() == 0) {
			lastFile = SystemProperties.getInstance().getUserConfigPath() + DEFAULTWALLET;
		}
		WalletModel model = new WalletModel();
		if (!new File(lastFile).exists() || !model.loadWallet(lastFile)) {
			model = new WalletModel();
		}
		setWallet(model, lastFile, true);

		if (ApplicationProperties.getInstance().getBooleanValue(false, ApplicationProperties.REFRESHONOPEN)) {
			refreshHistoryCurrent(true);
		}
	}

	@Override
	public AbstractToolBarUI newToolbarUI() {
		return new WalletToolBarUI(getTopUI(), this);
	}

	@Override
	public IMainMenuPart getMainMenuPart() {
		return menuPart;
	}

	@Override
	public void changeLanguage() {
		if (treeTable != null) {
			treeTable.changeLanguage();
		}
		showFlowIcons();
	}

	@Override
	public boolean canClose() {
		return askSaveChanges();
	}

	@Override
	public void close() {
		if (scheduler != null) {
			scheduler.stop();
		}
		disposeFlowIcons();
	}

	@Override
	protected void initParameters(Hashtable<String, String> parameters) {
		// The wallet editor has no parameter
	}

	@Override
	public void onTabSwitch() {
		if (treeTable != null) {
			treeTable.updateAllItems();
		}
		selectionChange();
	}

	@Override
	public Composite getPaneContent() {
		return paneContent;
	}

	@Override
	protected void fillSideTab() {
		// The wallet editor adds no item to the side tab
	}

	@Override
	public boolean isSideTabVisible() {
		return ApplicationProperties.getInstance().getBooleanValue(true, WALLETSIDEVISIBLE);
	}

	@Override
	public void setSideTabVisible(boolean sideTabVisible) {
		ApplicationProperties.getInstance().setValue(WALLETSIDEVISIBLE, String.valueOf(sideTabVisible));
	}

	// ------------------------ Wallet files ------------------------

	/**
	 * @return the wallet shown by the editor
	 */
	public WalletModel getWalletModel() {
		return walletModel;
	}

	/**
	 * @return the state of the actions of the editor
	 */
	public WalletActiveAction getWalletAction() {
		return walletAction;
	}

	/**
	 * Open a wallet file in the editor
	 * 
	 * @param fileName path of the wallet file
	 */
	public void openWallet(String fileName) {
		WalletModel model = new WalletModel();
		if (!model.loadWallet(fileName)) {
			showMessage(new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", fileName));
			return;
		}
		setWallet(model, fileName, false);
	}

	/**
	 * Show a new empty wallet, after saving the current one if needed
	 */
	public void newWallet() {
		if (!askSaveChanges()) {
			return;
		}
		setWallet(new WalletModel(), null, false);
	}

	/**
	 * Open a wallet file chosen by the user, after saving the current one if
	 * needed
	 */
	public void openAnotherWallet() {
		if (!askSaveChanges()) {
			return;
		}
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.Open"));
		dialog.setFilterExtensions(WALLETFILTER);
		String fileName = dialog.open();
		if (fileName != null) {
			openWallet(fileName);
		}
	}

	/**
	 * Save the wallet in its file, or in a file chosen by the user for a new
	 * wallet
	 */
	public void saveCurrent() {
		if (walletFile == null) {
			saveAs();
		} else {
			saveWallet(walletFile);
		}
	}

	/**
	 * Save the wallet in a file chosen by the user
	 */
	public void saveAs() {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.SaveAs"));
		dialog.setFilterExtensions(WALLETFILTER);
		dialog.setOverwrite(true);
		String fileName = dialog.open();
		if (fileName == null) {
			return;
		}
		if (!fileName.toLowerCase().endsWith(WALLETEXTENSION)) {
			fileName += WALLETEXTENSION;
		}
		if (saveWallet(fileName)) {
			walletFile = fileName;
			ApplicationProperties.getInstance().setValue(ApplicationProperties.LASTDOCFILE, walletFile);
		}
	}

	/**
	 * Save the wallet in a file
	 * 
	 * @param fileName path of the wallet file
	 * @return true if the wallet was saved
	 */
	private boolean saveWallet(String fileName) {
		if (walletModel.saveToPath(fileName)) {
			selectionChange();
			return true;
		}
		showMessage(new MessageInfo(2, "ERR-DD-XML002", "$err.ProblemSavingXML", fileName));
		return false;
	}

	/**
	 * Save the changes of the wallet as the SAVEWHENCLOSE option says
	 * 
	 * @return false if the user cancelled
	 */
	private boolean askSaveChanges() {
		if (walletModel == null || !walletModel.isChanged()) {
			return true;
		}
		int option = ApplicationProperties.getInstance().getIntValue(ApplicationProperties.SAVEWHENCLOSEOPTIONPROMPT,
				ApplicationProperties.SAVEWHENCLOSE);
		if (option == ApplicationProperties.SAVEWHENCLOSEOPTIONNEVER) {
			return true;
		}
		if (option == ApplicationProperties.SAVEWHENCLOSEOPTIONPROMPT) {
			MessageBox box = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
			box.setText(LocaleMessageManager.getInstance().getMessage("$ui.Save"));
			box.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.SaveWalletChanges",
					new String[] { walletModel.getWallet().getName() }));
			int answer = box.open();
			if (answer == SWT.CANCEL) {
				return false;
			}
			if (answer == SWT.NO) {
				return true;
			}
		}
		if (walletFile == null) {
			saveAs();
			return walletFile != null;
		}
		return saveWallet(walletFile);
	}

	/**
	 * Show a wallet in the editor
	 * 
	 * @param model the wallet
	 * @param fileName its file, or null
	 * @param onOpen true when the wallet is opened with the application
	 */
	private void setWallet(WalletModel model, String fileName, boolean onOpen) {
		walletModel = model;
		walletFile = fileName;
		if (walletFile != null) {
			ApplicationProperties.getInstance().setValue(ApplicationProperties.LASTDOCFILE, walletFile);
		}
		getTopUI().getUndoManager().reset();
		disposeFlowIcons();
		treeTable.displayWallet(walletModel);
		startScheduler(onOpen);
		selectionChange();
	}

	// ------------------------ Schedule ------------------------

	/**
	 * Synchronize the wallet at the times of its schedules. On open, a
	 * schedule missed since the last synchronization runs at once if the
	 * SCHEDULEONOPEN option is set.
	 * 
	 * @param onOpen true when the wallet is opened with the application
	 */
	private void startScheduler(boolean onOpen) {
		if (scheduler != null) {
			scheduler.stop();
		}
		scheduler = new Scheduler(walletModel.getWallet().getScheduleList());
		boolean now = onOpen && ApplicationProperties.getInstance().getBooleanValue(false, ApplicationProperties.SCHEDULEONOPEN)
				&& scheduler.isLastScheduleMissed(walletModel.getWallet().getLastSyncDate());
		scheduler.start(new ScheduleRefreshTask(scheduler, this), now);
	}

	/**
	 * Edit the schedules of the wallet
	 */
	public void scheduleWallet() {
		WalletFlowPropertiesDialog dialog = new WalletFlowPropertiesDialog(getShell(), getTopUI().getAllRepo());
		dialog.setWalletModel(walletModel.getWallet());
		dialog.setDefaultTab(WalletFlowPropertiesDialog.SCHEDULE);
		if (dialog.open() == SWT.OK) {
			walletModel.setChanged(true);
			startScheduler(false);
			treeTable.updateAllItems();
			selectionChange();
		}
	}

	// ------------------------ Flow properties ------------------------

	/**
	 * Edit the selected flow
	 * 
	 * @param defaultTab tab of {@link WalletFlowPropertiesDialog} shown first
	 * @param addMode true to run the auto run inputs of the flow
	 * @return true if the flow was changed
	 */
	public boolean editSelected(int defaultTab, boolean addMode) {
		FlowProperties flow = getSelectedFlow();
		if (flow == null) {
			return false;
		}
		WalletFlowPropertiesDialog dialog = new WalletFlowPropertiesDialog(getShell(), getTopUI().getAllRepo());
		dialog.setFlowModel(flow);
		dialog.setDefaultTab(defaultTab);
		dialog.setAddMode(addMode);
		if (dialog.open() != SWT.OK) {
			return false;
		}
		walletModel.setChanged(true);
		treeTable.updateFlowColumn(flow.getUniqueId(), true);
		selectionChange();
		return true;
	}

	/**
	 * Edit the flow being added, which is not ready yet (its inputs are not
	 * set)
	 * 
	 * @return true if the user filled it
	 */
	public boolean editNew() {
		if (newFlow == null) {
			return false;
		}
		WalletFlowPropertiesDialog dialog = new WalletFlowPropertiesDialog(getShell(), getTopUI().getAllRepo());
		dialog.setFlowModel(newFlow);
		dialog.setDefaultTab(WalletFlowPropertiesDialog.PROPERTIES);
		dialog.setAddMode(true);
		newFlowEdited = dialog.open() == SWT.OK;
		return newFlowEdited;
	}

	public void editCurrent() {
		editSelected(WalletFlowPropertiesDialog.PROPERTIES, false);
	}

	public void scheduleCurrent() {
		if (getSelectedFlow() == null) {
			scheduleWallet();
		} else {
			editSelected(WalletFlowPropertiesDialog.SCHEDULE, false);
		}
	}

	public void filterCurrent() {
		editSelected(WalletFlowPropertiesDialog.FILTERS, false);
	}

	public void editHistoryCurrent() {
		editSelected(WalletFlowPropertiesDialog.HISTORY, false);
	}

	/**
	 * @return the flow selected alone, or null
	 */
	private FlowProperties getSelectedFlow() {
		ItemIdentifier[] ids = treeTable.getSelectedItems();
		if (ids == null || ids.length != 1) {
			return null;
		}
		return walletModel.getFlow(ids[0]);
	}

	// ------------------------ Adding flows ------------------------

	/**
	 * Add a flow of the flow repository to the wallet. A flow whose inputs are
	 * not set is edited first.
	 * 
	 * @param flowId id of the flow in the flow repository
	 */
	public void addNewFlow(String flowId) {
		FlowReference flowRef = getTopUI().getAllRepo().getFlowRepository().getFlowById(flowId);
		if (flowRef == null) {
			return;
		}
		newFlow = null;
		newFlowEdited = false;
		if (flowRef.getParameter() == null || flowRef.getParameter().length() == 0) {
			// No parameter: the inputs are edited before the flow joins the wallet
			newFlow = new FlowProperties();
			try {
				newFlow.setFlowRef(getTopUI().getAllRepo(), flowRef);
			} catch (ExceptionCantLoadFlowHistory e) {
				MessageStack.getInstance().addException(e);
			}
			newFlow.setName(LocaleMessageManager.getInstance().getMessage(flowRef.getName()));
		}
		FlowProperties added = treeTable.addNewFlow(flowRef);
		if (added != null && newFlowEdited) {
			added.copyFrom(newFlow);
			added.setName(newFlow.getName());
			treeTable.updateFlowColumn(added.getUniqueId(), true);
		}
		newFlow = null;
		selectionChange();
	}

	/**
	 * Add podcasts to the wallet, each as a podcast flow reading its feed
	 * 
	 * @param podcasts the podcasts
	 */
	public void addPodcasts(PodcastReference[] podcasts) {
		FlowReference podcastFlow = getTopUI().getAllRepo().getFlowRepository().getFlowById(WalletMenuPart.PODCASTFLOWID);
		if (podcastFlow == null || podcasts == null) {
			return;
		}
		for (int i = 0; i < podcasts.length; i++) {
			FlowReference flowRef = new FlowReference(podcastFlow);
			flowRef.setParameter(podcasts[i].getRssURL());
			flowRef.setName(podcasts[i].getTitle());
			flowRef.setCategory(podcasts[i].getCategory());
			flowRef.setDate(podcasts[i].getDate());
			if (treeTable.addNewFlow(flowRef) != null) {
				PodcastDirectory.getInstance().getPodLogger().podcastAdded(podcasts[i]);
			}
		}
		selectionChange();
	}

	/**
	 * Adds the podcasts dropped on the wallet
	 */
	private final class PodcastDropListener extends DropTargetAdapter {
		@Override
		public void dragEnter(DropTargetEvent event) {
			if (PodcastReferenceTransfer.getInstance().isSupportedType(event.currentDataType)) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE;
			}
		}

		@Override
		public void drop(DropTargetEvent event) {
			if (event.data instanceof PodcastReference[]) {
				addPodcasts((PodcastReference[]) event.data);
			}
		}
	}

	// ------------------------ Flow icons ------------------------

	/**
	 * Show on each flow the image of its channel, loaded in the background the
	 * first time
	 */
	private void showFlowIcons() {
		if (treeTable == null || walletModel == null) {
			return;
		}
		Tree tree = treeTable.getTableTree();
		Iterator<FlowProperties> flows = walletModel.getFlowIterator();
		int index = 0;
		while (flows.hasNext() && index < tree.getItemCount()) {
			FlowProperties flow = flows.next();
			TreeItem item = tree.getItem(index++);
			String flowId = flow.getUniqueId();
			if (flowIcons.containsKey(flowId)) {
				Image icon = flowIcons.get(flowId);
				if (icon != null && item.getImage(0) != icon) {
					item.setImage(0, icon);
				}
				continue;
			}
			RSSChannel channel = flow.getHistory().getRssChannel();
			if (channel != null && channel.getImage() != null && channel.getImage().length() > 0) {
				// Loading: no second task for this flow
				flowIcons.put(flowId, null);
				loadFlowIcon(item, flowId, channel.getImage(), flow.getIcon16Name());
			}
		}
	}

	/**
	 * Load the icon of a flow
	 * 
	 * @param item tree item of the flow
	 * @param flowId unique id of the flow
	 * @param iconURL the image of its channel
	 * @param defaultIcon icon shown if the image cannot be loaded
	 */
	private void loadFlowIcon(TreeItem item, final String flowId, String iconURL, String defaultIcon) {
		final FlowIconLoadTask task = new FlowIconLoadTask(item, iconURL, null, defaultIcon);
		task.addEventListener(new ProgressAdapter() {
			@Override
			public void progressDone(ProgressEvent event, boolean abort) {
				if (task.getNewImage() == null || getShell().isDisposed()) {
					return;
				}
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						Image loaded = task.getNewImage();
						if (loaded.isDisposed()) {
							return;
						}
						Image icon = GCUtils.scaleImage(getShell().getDisplay(), loaded, FLOWICONSIZE, FLOWICONRENDERER);
						if (icon != loaded) {
							loaded.dispose();
						}
						if (icon == null) {
							return;
						}
						if (!flowIcons.containsKey(flowId)) {
							// The wallet changed meanwhile
							icon.dispose();
							return;
						}
						flowIcons.put(flowId, icon);
						showFlowIcons();
					}
				});
			}
		});
		item.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (task.isRunning()) {
					// Loaded again for the next item of the flow
					task.cancel();
					if (flowIcons.containsKey(flowId) && flowIcons.get(flowId) == null) {
						flowIcons.remove(flowId);
					}
				}
			}
		});
		task.start();
	}

	/**
	 * Dispose the loaded flow icons
	 */
	private void disposeFlowIcons() {
		for (Image icon : flowIcons.values()) {
			if (icon != null && !icon.isDisposed()) {
				icon.dispose();
			}
		}
		flowIcons.clear();
	}

	// ------------------------ Running the wallet ------------------------

	/**
	 * @return the device the wallet is synchronized with
	 */
	public DeviceInstance getTargetDeviceInstance() {
		return getTopUI().getCurrentDeviceInstance();
	}

	/**
	 * Run the whole wallet: the flows download and render their selected
	 * items, without copying them to the device.
	 * 
	 * @param updateNews true if the flows look for new items first
	 */
	public void refreshCurrent(boolean updateNews) {
		DeviceInstance device = getTargetDeviceInstance();
		DDDocument document = loadDocument(null, false, updateNews);
		if (device == null || document == null) {
			return;
		}
		document.setForRefresh(true);
		walletAction.setRefreshing(true);
		execute(document, device, false, updateNews);
		selectionChange();
	}

	/**
	 * Update the history of the selected flows, or of all the flows when none
	 * is selected
	 * 
	 * @param updateNews true to select the new items for the next
	 *            synchronization
	 */
	public void refreshHistoryCurrent(boolean updateNews) {
		DeviceInstance device = getTargetDeviceInstance();
		DDDocument document = loadDocument(getSelectedFlowIds(), true, updateNews);
		if (device == null || document == null) {
			return;
		}
		document.setForRefresh(true);
		walletAction.setRefreshing(true);
		execute(document, device, false, updateNews);
		selectionChange();
	}

	/**
	 * Synchronize the wallet with the target device: the flows download and
	 * render their selected items, which are then copied to the device.
	 * 
	 * @param selectionOnly true to synchronize only the selection
	 * @param updateNews true if the flows look for new items first
	 */
	public void syncCurrent(boolean selectionOnly, boolean updateNews) {
		DeviceInstance device = getTargetDeviceInstance();
		DDDocument document = loadDocument(selectionOnly ? treeTable.getSelectedItems() : null, false, updateNews);
		if (device == null || document == null) {
			return;
		}
		document.setForSync(true);
		document.setSyncAllWallet(!selectionOnly);
		walletAction.setSyncing(true);
		walletModel.getWallet().setLastSyncDate(new Date().getTime());
		walletModel.setChanged(true);
		execute(document, device, true, updateNews);
		selectionChange();
	}

	/**
	 * Stop the jobs of the wallet
	 */
	public void stopAll() {
		getTopUI().stopSync(walletModel.getWalletId());
		updateRunState();
	}

	/**
	 * @return the flows of the selection (flows of the selected items
	 *         included), or null when nothing is selected
	 */
	private ItemIdentifier[] getSelectedFlowIds() {
		ItemIdentifier[] ids = treeTable.getSelectedItems();
		if (ids == null || ids.length == 0) {
			return null;
		}
		Vector<ItemIdentifier> flowIds = new Vector<ItemIdentifier>();
		for (int i = 0; i < ids.length; i++) {
			ItemIdentifier flowId = new ItemIdentifier(ids[i].getWalletId(), ids[i].getFlowId());
			if (ids[i].getFlowId() != null && !flowIds.contains(flowId)) {
				flowIds.add(flowId);
			}
		}
		return flowIds.toArray(new ItemIdentifier[flowIds.size()]);
	}

	/**
	 * Save items of the wallet as a temporary wallet and load it as a document
	 * 
	 * @param ids the items, null for the whole wallet
	 * @param historyOnly true if the flows only update their history
	 * @param updateNews true if the flows look for new items
	 * @return the document, or null
	 */
	private DDDocument loadDocument(ItemIdentifier[] ids, boolean historyOnly, boolean updateNews) {
		if (walletModel == null || walletModel.getFlowCount() == 0) {
			return null;
		}
		int refreshMode = updateNews ? FlowPropertiesHistory.REFRESH : FlowPropertiesHistory.NOREFRESH;
		Iterator<FlowProperties> flows = walletModel.getFlowIterator();
		while (flows.hasNext()) {
			FlowProperties flow = flows.next();
			flow.getHistory().setRefreshMode(refreshMode);
			// The document reads the history of its flows from their history files
			flow.saveHistory();
		}

		String tempPath = SystemProperties.getInstance().getTempPath();
		String tempWalletPath = tempPath + new Date().getTime() + WALLETEXTENSION;
		DDDocument document = null;
		if (walletModel.saveToPath(ids, tempWalletPath, historyOnly)) {
			document = DocumentLoader.loadDocument(getTopUI().getAllRepo(), tempWalletPath);
		} else {
			MessageBox errorDialog = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.OK | SWT.ICON_ERROR);
			errorDialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
			errorDialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CantSaveTemp",
					new String[] { tempWalletPath, tempPath }));
			errorDialog.open();
		}
		new File(tempWalletPath).delete();
		return document;
	}

	/**
	 * Execute a document of the wallet, following its progress in the tree
	 * 
	 * @param document the document
	 * @param device the device
	 * @param forSync true to copy the rendered items to the device
	 * @param updateNews true to select the new items of the flows
	 */
	private void execute(DDDocument document, DeviceInstance device, boolean forSync, boolean updateNews) {
		document.addEventListener(new TreeProgressListener());
		document.addEventListener(new WalletStateListener(device, forSync, updateNews));
		document.addEventListener(new FlowErrorListener());
		document.execute(device);
	}

	/**
	 * Update the refreshing and syncing state when the jobs of the wallet end
	 */
	private void updateRunState() {
		if (getShell() == null || getShell().isDisposed()) {
			return;
		}
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (getShell().isDisposed() || walletModel == null) {
					return;
				}
				ItemIdentifier walletId = walletModel.getWalletId();
				if (!SystemProperties.getInstance().getSyncherSync().hasChildJobs(walletId)
						&& !SystemProperties.getInstance().getSyncherCopy().hasChildJobs(walletId)) {
					walletAction.setRefreshing(false);
					walletAction.setSyncing(false);
				}
				selectionChange();
			}
		});
	}

	/**
	 * Shows the progress of the items in the tree
	 */
	private final class TreeProgressListener extends ProgressAdapter {
		@Override
		public void progress(final ProgressEvent event) {
			if (getShell().isDisposed()) {
				return;
			}
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (!getShell().isDisposed() && event.getItemId() != null) {
						treeTable.setProgress(event.getItemId(), event.getProgressPhase(), event.getProgressValue(),
								event.getProgressType(), event.getExecCtx());
					}
				}
			});
		}
	}

	/**
	 * Updates the flow histories, and copies the rendered items to the device
	 * when synchronizing
	 */
	private final class WalletStateListener extends DocumentStateAdapter {
		private DeviceInstance device;
		private boolean forSync;
		private boolean updateNews;

		WalletStateListener(DeviceInstance device, boolean forSync, boolean updateNews) {
			this.device = device;
			this.forSync = forSync;
			this.updateNews = updateNews;
		}

		@Override
		public void flowHistoryUpdated(final DocumentStateEvent event) {
			final IFlowHistory history = event.getExecCtx().getFlowInstance().getHistory();
			if (getShell().isDisposed()) {
				return;
			}
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					ItemIdentifier flowId = new ItemIdentifier(event.getItemId().getWalletId(), event.getItemId().getFlowId());
					FlowProperties flow = walletModel.getFlow(flowId);
					if (getShell().isDisposed() || flow == null) {
						return;
					}
					Vector<String> selected = flow.getHistory().getSelectedItemUIDs();
					walletModel.setNewFlowHistory(flowId, history);
					if (!updateNews) {
						// The new items are not selected
						flow.getHistory().setSelectedItemUIDs(selected);
					}
					flow.setStatus(new StatusInfo(0, 256));
					treeTable.updateFlowColumn(flow.getUniqueId(), true);
					selectionChange();
				}
			});
		}

		@Override
		public void itemRendered(DocumentStateEvent event) {
			if (!forSync) {
				return;
			}
			IExecutionContext context = event.getExecCtx();
			DataResultUnit result = context.getFinalResult();
			if (result == null || !(result.getValue() instanceof Stream)) {
				return;
			}
			// Copied at once, so that the item never leaves the jobs of the wallet
			PlayListTrack track = new PlayListTrack(context.getPos(), ((Stream) result.getValue()).getMediaReference(),
					event.getItemId());
			track.setProgressIndicator(context);
			SystemProperties.getInstance().getSyncherCopy().executeJob(new TrackCopyTask(device, track));
		}
	}

	/**
	 * Shows on its flow an error that stopped the update of a flow history
	 */
	private final class FlowErrorListener extends ErrorStateAdapter {
		@Override
		public void errorOccured(final ErrorStateEvent event) {
			if (event.getItemId() == null || event.getItemId().isHistoryItem() || event.getException() == null
					|| event.getException() instanceof ExceptionInterrupt || getShell().isDisposed()) {
				return;
			}
			final MessageInfo info = event.getException().getMessageInfo();
			getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {
					FlowProperties flow = walletModel.getFlow(
							new ItemIdentifier(event.getItemId().getWalletId(), event.getItemId().getFlowId()));
					if (getShell().isDisposed() || flow == null) {
						return;
					}
					if (info != null) {
						flow.setStatus(new StatusInfo(info, 256));
					} else {
						flow.setStatus(new StatusInfo(2, 256));
					}
					treeTable.updateFlowColumn(flow.getUniqueId(), false);
				}
			});
		}
	}

	// ------------------------ Player ------------------------

	@Override
	public void playerPlay() {
		if (getTopUI().getMPlayer().getStatus() == IMediaPlayer.PLAYING) {
			playerStop();
		}
		ItemIdentifier[] ids = treeTable.getSelectedItems();
		if (ids != null && ids.length == 1 && ids[0].isHistoryItem()) {
			playItem(ids[0]);
			getTopUI().playerStarted();
		}
		selectionChange();
	}

	@Override
	public void playerPause() {
		getTopUI().getMPlayer().pause();
		getTopUI().playerPaused();
		selectionChange();
	}

	@Override
	public void playerStop() {
		getTopUI().getMPlayer().stop();
		getTopUI().playerStopped();
		SystemProperties.getInstance().getSyncherPlay().cancelChildJobs(walletModel.getWalletId());
		selectionChange();
	}

	/**
	 * Render an item of a flow for the player, then play it
	 * 
	 * @param itemId the item
	 */
	private void playItem(ItemIdentifier itemId) {
		DDDocument document = loadDocument(new ItemIdentifier[] { itemId }, false, false);
		if (document == null) {
			return;
		}
		document.setPlayOnExecute(true);
		document.addEventListener(new TreeProgressListener());
		document.addEventListener(new DocumentStateAdapter() {
			@Override
			public void itemRendered(final DocumentStateEvent event) {
				if (getShell().isDisposed()) {
					return;
				}
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						DataResultUnit result = event.getExecCtx().getFinalResult();
						if (result != null && result.getValue() instanceof Stream) {
							getTopUI().getMPlayer().play(((Stream) result.getValue()).getMediaReference());
						}
						selectionChange();
					}
				});
			}
		});
		document.addEventListener(new ErrorStateAdapter() {
			@Override
			public void errorOccured(final ErrorStateEvent event) {
				if (event.getException() instanceof ExceptionInterrupt || getShell().isDisposed()) {
					return;
				}
				getShell().getDisplay().asyncExec(new Runnable() {
					public void run() {
						getTopUI().playerStopped();
						MessageInfo info = event.getException().getMessageInfo();
						if (info != null && info.getSeverity() == 2) {
							showMessage(info);
						}
						selectionChange();
					}
				});
			}
		});
		document.executePlay(getTopUI().getFavoriteDevice(getTopUI().getMPlayer().getDeviceId()));
	}

	// ------------------------ Device ------------------------

	/**
	 * Remove the selected items from the target device
	 * 
	 * @return true if an item was removed
	 */
	public boolean removeSelectionFromTargetDevice() {
		DeviceInstance device = getTargetDeviceInstance();
		ItemIdentifier[] ids = treeTable.getSelectedItems();
		if (device == null || ids == null) {
			return false;
		}
		boolean removed = false;
		int position = 0;
		for (int i = 0; i < ids.length; i++) {
			FlowHistoryItemProperties item = walletModel.getFlowHistoryItem(ids[i]);
			if (item != null && item.getMediaReference() != null && device.hasItem(item.getMediaReference())) {
				device.remove(new PlayListTrack(String.valueOf(position++), item.getMediaReference(), ids[i]));
				removed = true;
			}
		}
		return removed;
	}

	@Override
	public void changeDevice(String device) {
		if (treeTable != null) {
			treeTable.updateAllItems();
		}
		selectionChange();
	}

	@Override
	public void changeDisk() {
		if (treeTable != null) {
			treeTable.updateAllItems();
		}
		selectionChange();
	}

	// ------------------------ Edition ------------------------

	@Override
	public void selectionChange() {
		if (treeTable == null || walletModel == null || walletAction == null) {
			return;
		}
		Vector<Integer> types = treeTable.getSelectedType();
		int flows = types.elementAt(WalletFlowTreeTable.FLOWCNT).intValue();
		int items = types.elementAt(WalletFlowTreeTable.HISTORYCNT).intValue();
		int flowCount = walletModel.getFlowCount();
		boolean hasDevice = getTargetDeviceInstance() != null;
		boolean oneFlow = flows == 1 && items == 0;
		int index = -1;
		if (oneFlow) {
			index = walletModel.indexOfFlow(treeTable.getSelectedItems()[0]);
		}

		walletAction.setSelectedItems(flows + items);
		walletAction.setEditEnabled(oneFlow);
		walletAction.setFilterEnabled(oneFlow);
		walletAction.setUpEnabled(oneFlow && index > 0);
		walletAction.setDownEnabled(oneFlow && index >= 0 && index < flowCount - 1);
		walletAction.setDeleteEnabled(flows > 0 && items == 0);
		walletAction.setCopyEnabled(flows + items > 0);
		walletAction.setPasteEnabled(!getClipboard().isEmpty());
		walletAction.setRenameEnabled(items == 1 && flows == 0 && SystemProperties.getInstance().hasFeaturePodcastCustomTags());
		walletAction.setRefreshEnabled(flowCount > 0 && hasDevice);
		walletAction.setSyncEnabled(flowCount > 0 && hasDevice);
		walletAction.setPlayEnabled(items == 1 && flows == 0);

		if (flowCount == 0) {
			treeTable.hideTree();
		} else {
			treeTable.showTree();
		}
		showFlowIcons();

		getTopUI().selectionChange(walletAction);
	}

	@Override
	public void selectAll() {
		treeTable.selectAll();
	}

	@Override
	public void search() {
		// The wallet has no search: the action stays disabled
	}

	@Override
	public void renameCurrent() {
		treeTable.renameCurrentItem();
	}

	@Override
	public void refreshCurrent() {
		refreshCurrent(true);
	}

	/**
	 * Delete the selected flows, after confirmation
	 */
	@Override
	public void deleteCurrent() {
		ItemIdentifier[] ids = treeTable.getSelectedItems();
		Vector<FlowProperties> flows = new Vector<FlowProperties>();
		for (int i = 0; ids != null && i < ids.length; i++) {
			FlowProperties flow = walletModel.getFlow(ids[i]);
			if (flow != null) {
				flows.add(flow);
			}
		}
		if (flows.isEmpty()) {
			return;
		}
		MessageBox box = new MessageBox(getShell(), SWT.APPLICATION_MODAL | SWT.YES | SWT.NO | SWT.ICON_QUESTION);
		box.setText(LocaleMessageManager.getInstance().getMessage("$ui.Delete"));
		if (SystemProperties.getInstance().isPodCatcherOnly()) {
			box.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeletePodcastsTitle"));
		} else {
			box.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.FlowDelete"));
		}
		if (box.open() == SWT.YES) {
			getTopUI().getUndoManager().execCommand(new DeleteFlowsCommand(flows));
			selectionChange();
		}
	}

	/**
	 * Move the selected flow up
	 */
	public void upCurrent() {
		moveCurrent(WalletFlowTreeTable.MOVEUP, "$ui.FlowUp");
	}

	/**
	 * Move the selected flow down
	 */
	public void downCurrent() {
		moveCurrent(WalletFlowTreeTable.MOVEDOWN, "$ui.FlowDown");
	}

	/**
	 * Move the selected flow
	 * 
	 * @param move WalletFlowTreeTable.MOVEUP or MOVEDOWN
	 * @param nameKey name of the command
	 */
	private void moveCurrent(int move, String nameKey) {
		FlowProperties flow = getSelectedFlow();
		if (flow == null) {
			return;
		}
		int index = walletModel.indexOfFlow(new ItemIdentifier(walletModel.getWalletId().getWalletId(), flow.getUniqueId()));
		if (index + move < 0 || index + move >= walletModel.getFlowCount()) {
			return;
		}
		getTopUI().getUndoManager().execCommand(new MoveFlowCommand(flow, move, nameKey));
		selectionChange();
	}

	/**
	 * Copy the selection as a wallet file, whose path goes to the clipboard
	 */
	@Override
	public void copyCurrent() {
		ItemIdentifier[] ids = treeTable.getSelectedItems();
		if (ids == null || ids.length == 0) {
			return;
		}
		String clipboardPath = SystemProperties.getInstance().getTempPath() + CLIPBOARDWALLET;
		if (walletModel.saveToPath(ids, clipboardPath, false)) {
			Vector<String> clipboard = new Vector<String>();
			clipboard.add(clipboardPath);
			setClipboard(clipboard);
		}
		selectionChange();
	}

	/**
	 * Add copies of the flows of the clipboard to the wallet
	 */
	@Override
	public void pasteClipboard() {
		Vector<FlowProperties> copies = new Vector<FlowProperties>();
		for (String path : getClipboard()) {
			WalletModel copied = new WalletModel();
			if (!copied.loadWallet(path)) {
				continue;
			}
			Iterator<FlowProperties> flows = copied.getFlowIterator();
			while (flows.hasNext()) {
				FlowProperties flow = flows.next();
				FlowProperties copy = new FlowProperties();
				copy.copyFrom(flow);
				copy.setName(LocaleMessageManager.getInstance().getMessage("$ui.copymsg", new String[] { flow.getName() }));
				copies.add(copy);
			}
		}
		if (!copies.isEmpty()) {
			getTopUI().getUndoManager().execCommand(new PasteFlowsCommand(copies));
			selectionChange();
		}
	}

	// ------------------------ Commands ------------------------

	/**
	 * Deletes flows; undone by adding them back at their places
	 */
	private final class DeleteFlowsCommand extends CommandHolder {
		private Vector<FlowProperties> flows;
		private Vector<Integer> positions = new Vector<Integer>();

		DeleteFlowsCommand(Vector<FlowProperties> flows) {
			super(WalletEditorUI.this, LocaleMessageManager.getInstance().getMessage("$ui.Delete"));
			this.flows = flows;
		}

		@Override
		boolean execute() {
			positions.clear();
			for (FlowProperties flow : flows) {
				positions.add(Integer.valueOf(walletModel.indexOfFlow(
						new ItemIdentifier(walletModel.getWalletId().getWalletId(), flow.getUniqueId()))));
				treeTable.deleteFlow(flow);
			}
			return true;
		}

		@Override
		void unexecute() {
			for (int i = flows.size() - 1; i >= 0; i--) {
				treeTable.addFlow(flows.get(i), positions.get(i).intValue());
			}
		}

		@Override
		void rexecute() {
			execute();
		}
	}

	/**
	 * Adds copies of flows at the end of the wallet; undone by deleting them
	 */
	private final class PasteFlowsCommand extends CommandHolder {
		private Vector<FlowProperties> flows;

		PasteFlowsCommand(Vector<FlowProperties> flows) {
			super(WalletEditorUI.this, LocaleMessageManager.getInstance().getMessage("$ui.Paste"));
			this.flows = flows;
		}

		@Override
		boolean execute() {
			for (FlowProperties flow : flows) {
				treeTable.addFlow(flow, -1);
			}
			return true;
		}

		@Override
		void unexecute() {
			for (FlowProperties flow : flows) {
				treeTable.deleteFlow(flow);
			}
		}

		@Override
		void rexecute() {
			execute();
		}
	}

	/**
	 * Moves a flow up or down; undone by moving it back
	 */
	private final class MoveFlowCommand extends CommandHolder {
		private FlowProperties flow;
		private int move;

		MoveFlowCommand(FlowProperties flow, int move, String nameKey) {
			super(WalletEditorUI.this, LocaleMessageManager.getInstance().getMessage(nameKey));
			this.flow = flow;
			this.move = move;
		}

		@Override
		boolean execute() {
			treeTable.moveElement(flow, move);
			return true;
		}

		@Override
		void unexecute() {
			treeTable.moveElement(flow, -move);
		}

		@Override
		void rexecute() {
			execute();
		}
	}

	// ------------------------ Helpers ------------------------

	@Override
	public String getWalletId() {
		if (walletModel == null) {
			return null;
		}
		return walletModel.getWalletId().getWalletId();
	}

	/**
	 * Show a message to the user
	 * 
	 * @param info the message
	 */
	private void showMessage(MessageInfo info) {
		MessageStack.getInstance().addMessage(info);
		new MessageInfoDialog(getShell(), info).showDialog();
	}
}
