package com.galretia.userinterface.uimain;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.engine.FlowInstance;
import com.galretia.engine.Syncher;
import com.galretia.events.SyncherAdapter;
import com.galretia.events.SyncherEvent;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IMainEditorElement;
import com.galretia.interfaces.ISyncable;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.userinterface.dialogs.ConfigureDeviceDialog;
import com.galretia.userinterface.dialogs.DeviceManagerDialog;
import com.galretia.userinterface.dialogs.HelpDialog;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.events.DeviceAdapter;
import com.galretia.userinterface.events.DeviceEvent;
import com.galretia.userinterface.events.DeviceListener;
import com.galretia.userinterface.events.MainEditorEvent;
import com.galretia.userinterface.events.MainEditorListener;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.events.medialibs.MediaLibListener;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.players.IMediaPlayer;
import com.galretia.userinterface.players.MediaPlayerEvent;
import com.galretia.userinterface.players.MediaPlayerListener;
import com.galretia.userinterface.players.PlayerFactory;
import com.galretia.userinterface.util.DDTabFolder;
import com.galretia.userinterface.util.DDTabItem;
import com.galretia.userinterface.util.PositionType;
import com.galretia.userinterface.util.Skin;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.walleteditor.UndoRedoManager;
import com.galretia.userinterface.walleteditor.WalletEditorUI;
import com.galretia.userinterface.walleteditor.WalletTrayMenu;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The main window of the application: it holds the favorite pane, the main
 * tabs built from the UI repository, the status bar, the menu bar and the tray
 * icon, and joins them to the device check, the player and the synchers.
 *
 */
public final class MainEditorUI {

	// ApplicationProperties entries read by the menu bar
	private static final String SHOWTOOLBAR = "SHOWTOOLBAR";
	private static final String SHOWFLOWPANE = "SHOWFLOWPANE";

	// Tab ids used here
	private static final String DEVICETABID = "DEVICE";
	private static final String WALLETTABID = "WALLET";

	// Device check: delay before the first check and period (in ms)
	private static final long CHECKDEVICEDELAY = 1000;
	private static final long CHECKDEVICEPERIOD = 2000;

	// Bytes in a kilobyte, as LocaleMessageManager.getShorterSize counts
	private static final long KILOBYTE = 1000;

	// Documentation file prefixes, in the documentation path
	private static final String HELPFILE = "help";
	private static final String OVERVIEWFILE = "overview";
	private static final String DOCEXTENSION = ".pdf";

	// -------------------------- Members --------------------------

	// Shell
	private Shell shell;

	// Repositories
	private AllRepositories allRepo;

	// Wallet to open at start
	private String walletFile;

	// Tabs (indexed as the main tabs of the UI repository)
	private MainPane[] editors;
	private DDTabItem[] tabItems;
	private Vector<Integer> folderTabs = new Vector<Integer>();
	private int currentTab = -1;
	private DDTabFolder folder;

	// Other parts of the window
	private AbstractShortPane favoritePane;
	private MainStatusBar statusBar;
	private MainMenuBar menuBar;
	private WalletTrayMenu trayMenu;
	private SystemTrayNotification trayNotification;

	// Actions shared by the panes
	private PlayerActiveAction playerAction;
	private DeviceSelectorActiveAction devSelAction;
	private UndoRedoManager undoManager;

	// Player
	private IMediaPlayer mPlayer;

	// Device
	private String currentDevice;
	private CheckDeviceTask checkDeviceTask;
	private Timer checkDeviceTimer;

	// Listeners
	private Vector<MainEditorListener> mainEditorListeners = new Vector<MainEditorListener>();
	private Vector<MediaLibListener> mediaLibListeners = new Vector<MediaLibListener>();

	// -------------------------- Constructor --------------------------

	/**
	 * Constructor
	 *
	 * @param shell the main shell
	 * @param allRepo the repositories
	 * @param walletFile the wallet to open at start, or null
	 */
	public MainEditorUI(Shell shell, AllRepositories allRepo, String walletFile) {
		this.shell = shell;
		this.allRepo = allRepo;
		this.walletFile = walletFile;

		playerAction = new PlayerActiveAction();
		devSelAction = new DeviceSelectorActiveAction();
		undoManager = new UndoRedoManager();

		checkDeviceTask = new CheckDeviceTask(allRepo);
		currentDevice = allRepo.getFavoriteDeviceRepository().getDefaultDeviceId();

		initMediaPlayer();

		// The queue of the transfers follows the jobs of the sync and copy synchers
		TransferQueueListener queueListener = new TransferQueueListener();
		SystemProperties.getInstance().getSyncherSync().addEventListener(queueListener);
		SystemProperties.getInstance().getSyncherCopy().addEventListener(queueListener);
	}

	// ------------------------ GUI ------------------------

	/**
	 * Create the main interface
	 *
	 * @param tabId the id of the tab to show first, null for the first one
	 */
	public void mainInterface(String tabId) {
		Skin skin = UIRepository.getInstance().getSkin();

		Skinner.getInstance().skinThis("main", shell);
		shell.setLayout(new FormLayout());

		// Status bar
		statusBar = new MainStatusBar(this);

		// Favorite pane
		if (SystemProperties.getInstance().hasFeatureFavPaneTab()) {
			favoritePane = newFavoritePane();
			favoritePane.initPane(shell);
		}

		// Tabs
		folder = new DDTabFolder(shell, SWT.NONE, skin.getTabStyle());
		createPanes();
		boolean withToolbar = skin.getToolbarPosition() != PositionType.PositionID.None;
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				drawPane(i, withToolbar);
			}
		}
		folder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				int index = folder.getSelectionIndex();
				if (index >= 0 && index < folderTabs.size()) {
					tabSwitched(folderTabs.get(index).intValue());
					updateDeviceTabTitle();
				}
			}
		});

		// Menu bar
		menuBar = new MainMenuBar(this);
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				menuBar.addMainMenuPart(editors[i].getMainMenuPart());
				if (editors[i] instanceof ISubTabs) {
					for (IMainMenuPart part : ((ISubTabs) editors[i]).getMenuParts()) {
						menuBar.addMainMenuPart(part);
					}
				}
			}
		}
		if (skin.getMenuBarStyle() != Skin.MENUBARSTYLENONE) {
			menuBar.createMenuBar();
		}

		// Tray
		trayMenu = new WalletTrayMenu(shell);
		trayNotification = new SystemTrayNotification(shell);

		// Layout
		arrangeLayout(ApplicationProperties.getInstance().getBooleanValue(true, SHOWTOOLBAR),
				ApplicationProperties.getInstance().getBooleanValue(true, SHOWFLOWPANE));

		// First tab
		if (tabId == null || !switchTab(tabId, null)) {
			if (folderTabs.size() > 0) {
				selectTab(folderTabs.get(0).intValue());
			}
		}
		updateDeviceTabTitle();

		// Wallet given at start
		if (walletFile != null && getWalletEditor() != null) {
			switchTab(WALLETTABID, null);
			getWalletEditor().openWallet(walletFile);
		}

		// Brand element
		IMainEditorElement element = BrandElementFactory.getMainEditorElement();
		if (element != null) {
			element.addElement(this);
		}

		// Device check
		checkDeviceTask.addEventListener(new DeviceStateListener());
		checkDeviceTimer = new Timer(true);
		checkDeviceTimer.schedule(checkDeviceTask, CHECKDEVICEDELAY, CHECKDEVICEPERIOD);

		shell.layout(true, true);
	}

	/**
	 * Create the favorite pane named by the UI repository, or an empty one
	 *
	 * @return the favorite pane
	 */
	private AbstractShortPane newFavoritePane() {
		MainTab favTab = UIRepository.getInstance().getFavPane();
		if (favTab != null && favTab.getClassName() != null && favTab.getClassName().length() > 0) {
			try {
				return (AbstractShortPane) Class.forName(favTab.getClassName()).getConstructor(MainEditorUI.class).newInstance(this);
			} catch (ClassNotFoundException e) {
				MessageStack.getInstance().addException(e);
			} catch (NoSuchMethodException e) {
				MessageStack.getInstance().addException(e);
			} catch (InstantiationException e) {
				MessageStack.getInstance().addException(e);
			} catch (IllegalAccessException e) {
				MessageStack.getInstance().addException(e);
			} catch (InvocationTargetException e) {
				MessageStack.getInstance().addException(e);
			}
		}
		return new EmptyFlowPane(this);
	}

	/**
	 * Create the pane of each main tab; a tab whose pane is not allowed keeps
	 * a null pane
	 *
	 */
	private void createPanes() {
		UIRepository repository = UIRepository.getInstance();
		editors = new MainPane[repository.mainTabsCount()];
		tabItems = new DDTabItem[repository.mainTabsCount()];

		for (int i = 0; i < editors.length; i++) {
			MainTab tab = repository.getMainTab(i);
			MainPane pane = null;
			try {
				pane = (MainPane) Class.forName(tab.getClassName()).newInstance();
			} catch (InstantiationException e) {
				MessageStack.getInstance().addException(e);
				continue;
			} catch (IllegalAccessException e) {
				MessageStack.getInstance().addException(e);
				continue;
			} catch (ClassNotFoundException e) {
				MessageStack.getInstance().addException(e);
				continue;
			}
			if (!pane.isAllowed()) {
				continue;
			}
			editors[i] = pane;
			pane.setTopUI(this);
			pane.initObjects();
			pane.setParameters(tab.getParameters());
			if (pane instanceof ISubTabs) {
				Vector<MainTab> subTabs = tab.getSubTabs();
				if (subTabs == null) {
					subTabs = new Vector<MainTab>();
				}
				((ISubTabs) pane).setSubTabs(subTabs);
			}
			pane.initDeviceChangeListeners();
		}
	}

	/**
	 * Add the tab of an allowed pane to the folder and create the pane in it
	 *
	 * @param index index of the main tab
	 * @param withToolbar true to create the tool bar of the pane
	 */
	private void drawPane(int index, boolean withToolbar) {
		MainPane pane = editors[index];
		Composite comp = new Composite(folder.getComposite(), SWT.NONE);
		Skinner.getInstance().skinThis(null, comp);

		DDTabItem item = new DDTabItem(folder, SWT.NONE, folderTabs.size(), UIRepository.getInstance().getMainTab(index), comp);
		folder.addTab(item);
		tabItems[index] = item;
		folderTabs.add(Integer.valueOf(index));

		pane.setParent(comp);
		pane.mainInterface(withToolbar);
	}

	/**
	 * Show or hide the tool bars and the favorite pane, and store the choice
	 *
	 * @param showToolbar true to show the tool bars
	 * @param showFlowPane true to show the favorite pane
	 */
	public void arrangeLayout(boolean showToolbar, boolean showFlowPane) {
		ApplicationProperties.getInstance().setValue(SHOWTOOLBAR, String.valueOf(showToolbar));
		ApplicationProperties.getInstance().setValue(SHOWFLOWPANE, String.valueOf(showFlowPane));

		boolean toolbarAllowed = UIRepository.getInstance().getSkin().getToolbarPosition() != PositionType.PositionID.None;
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				editors[i].arrangeLayout(showToolbar && toolbarAllowed);
			}
		}

		boolean showFavorite = false;
		if (favoritePane != null) {
			showFavorite = showFlowPane || !favoritePane.isHideable();
			favoritePane.getPane().setVisible(showFavorite);
		}
		layoutShell(showFavorite);
	}

	/**
	 * Attach the favorite pane, the tab folder and the status bar to the shell
	 *
	 * @param showFavorite true if the favorite pane is shown
	 */
	private void layoutShell(boolean showFavorite) {
		Control statusControl = statusBar.getPane();
		FormData statusData = new FormData();
		statusData.left = new FormAttachment(0, 0);
		statusData.right = new FormAttachment(100, 0);
		statusData.bottom = new FormAttachment(100, 0);
		statusControl.setLayoutData(statusData);

		FormData folderData = new FormData();
		folderData.left = new FormAttachment(0, 0);
		folderData.right = new FormAttachment(100, 0);
		folderData.top = new FormAttachment(0, 0);
		folderData.bottom = new FormAttachment(statusControl, 0);

		if (showFavorite) {
			Control favControl = favoritePane.getPane();
			FormData favData = new FormData();
			switch (UIRepository.getInstance().getSkin().getFavoritePosition()) {
			case Top:
				favData.top = new FormAttachment(0, 0);
				favData.left = new FormAttachment(0, 0);
				favData.right = new FormAttachment(100, 0);
				favData.height = favoritePane.getSizeLimit();
				folderData.top = new FormAttachment(favControl, 0);
				break;
			case Bottom:
				favData.bottom = new FormAttachment(statusControl, 0);
				favData.left = new FormAttachment(0, 0);
				favData.right = new FormAttachment(100, 0);
				favData.height = favoritePane.getSizeLimit();
				folderData.bottom = new FormAttachment(favControl, 0);
				break;
			case Right:
				favData.top = new FormAttachment(0, 0);
				favData.bottom = new FormAttachment(statusControl, 0);
				favData.right = new FormAttachment(100, 0);
				favData.width = favoritePane.getSizeLimit();
				folderData.right = new FormAttachment(favControl, 0);
				break;
			default:
				favData.top = new FormAttachment(0, 0);
				favData.bottom = new FormAttachment(statusControl, 0);
				favData.left = new FormAttachment(0, 0);
				favData.width = favoritePane.getSizeLimit();
				folderData.left = new FormAttachment(favControl, 0);
				break;
			}
			favControl.setLayoutData(favData);
		}
		folder.getControl().setLayoutData(folderData);

		shell.layout(true, true);
	}

	/**
	 * Apply the current skin again
	 *
	 */
	public void reSkin() {
		folder.changeTabStyle(UIRepository.getInstance().getSkin().getTabStyle());
		Skinner.getInstance().skinThis("main", shell);
		shell.layout(true, true);
	}

	/**
	 * Change the language of the whole window
	 *
	 */
	public void changeLanguage() {
		allRepo.changeLanguage();
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				editors[i].changeLanguage();
				if (editors[i].getToolbarUI() != null) {
					editors[i].getToolbarUI().changeLanguage();
				}
			}
		}
		if (favoritePane != null) {
			favoritePane.changeLanguage();
		}
		menuBar.changeLanguage();
		statusBar.changeLanguage();
		trayMenu.changeLanguage();
		changeTabLanguage();
		updateDeviceTabTitle();
		shell.layout(true, true);
	}

	/**
	 * Update the title and the icon of each tab
	 *
	 */
	public void changeTabLanguage() {
		for (int i = 0; i < tabItems.length; i++) {
			if (tabItems[i] != null) {
				tabItems[i].updateTabTitleAndIcon(false);
			}
		}
	}

	/**
	 * Show the name of the current device as the title of the device tab
	 *
	 */
	public void updateDeviceTabTitle() {
		int index = getTabIndex(DEVICETABID);
		if (index < 0 || tabItems[index] == null) {
			return;
		}
		DeviceInstance di = getCurrentDeviceInstance();
		MainTab tab = UIRepository.getInstance().getMainTab(index);
		if (di != null && tab.isTitleVisible() && folder.getTabStyle() != Skin.TABSTYLEALTERNATIVE3) {
			tabItems[index].setText(UIRepository.getInstance().getSkin().getTabDecor().replace("%1", di.getLocalizedBaseName()));
		} else {
			tabItems[index].updateTabTitleAndIcon(false);
		}
	}

	// ------------------------ Close ------------------------

	/**
	 * Close the window if every pane agrees
	 *
	 * @return false if a pane refuses to close
	 */
	public boolean close() {
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null && !editors[i].canClose()) {
				return false;
			}
		}
		closeNow();
		return true;
	}

	/**
	 * Close the window without asking the panes
	 *
	 */
	public void closeNow() {
		if (checkDeviceTimer != null) {
			checkDeviceTimer.cancel();
		}
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null) {
				editors[i].close();
			}
		}
	}

	// ------------------------ Accessors ------------------------

	/**
	 * @return the shell
	 */
	public Shell getShell() {
		return shell;
	}

	/**
	 * @return the repositories
	 */
	public AllRepositories getAllRepo() {
		return allRepo;
	}

	/**
	 * @return the menu bar
	 */
	public MainMenuBar getMenuBar() {
		return menuBar;
	}

	/**
	 * @return the favorite pane, null when the feature is off
	 */
	public AbstractShortPane getFavoritePaneUI() {
		return favoritePane;
	}

	/**
	 * @return the undo/redo manager
	 */
	public UndoRedoManager getUndoManager() {
		return undoManager;
	}

	/**
	 * @return the player action shared by the panes
	 */
	public PlayerActiveAction getPlayerAction() {
		return playerAction;
	}

	/**
	 * @return the device selector action shared by the panes
	 */
	public DeviceSelectorActiveAction getDevSelAction() {
		return devSelAction;
	}

	/**
	 * @return the device check task
	 */
	public CheckDeviceTask getCheckDeviceTask() {
		return checkDeviceTask;
	}

	// ------------------------ Tabs ------------------------

	/**
	 * @return true if more than one tab is shown
	 */
	public boolean isTabbedInterface() {
		return folderTabs.size() > 1;
	}

	/**
	 * @return the index of the current main tab
	 */
	public int getCurrentTab() {
		return currentTab;
	}

	/**
	 * @param index index of a main tab
	 * @return the pane of the tab, null if it is not allowed
	 */
	public MainPane getEditor(int index) {
		if (editors == null || index < 0 || index >= editors.length) {
			return null;
		}
		return editors[index];
	}

	/**
	 * @return the pane shown, inside its sub tabs when it has some
	 */
	public MainPane getCurrentEditor() {
		MainPane pane = getEditor(currentTab);
		if (pane instanceof ISubTabs) {
			MainPane subPane = ((ISubTabs) pane).getCurrentEditor();
			if (subPane != null) {
				return subPane;
			}
		}
		return pane;
	}

	/**
	 * @param id id of a main tab or of a sub tab
	 * @return the pane of the tab, or null
	 */
	public MainPane getEditorFromId(String id) {
		int index = getTabIndex(id);
		if (index >= 0) {
			return editors[index];
		}
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] instanceof ISubTabs) {
				MainPane pane = ((ISubTabs) editors[i]).getEditorFromId(id);
				if (pane != null) {
					return pane;
				}
			}
		}
		return null;
	}

	/**
	 * @param pane a pane of a main tab or of a sub tab
	 * @return the tab of the pane, or null
	 */
	public MainTab getMainTabForMainPane(MainPane pane) {
		UIRepository repository = UIRepository.getInstance();
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] == null) {
				continue;
			}
			MainTab tab = repository.getMainTab(i);
			if (editors[i] == pane) {
				return tab;
			}
			if (editors[i] instanceof ISubTabs && tab.getSubTabs() != null) {
				for (MainTab subTab : tab.getSubTabs()) {
					if (((ISubTabs) editors[i]).getEditorFromId(subTab.getId()) == pane) {
						return subTab;
					}
				}
			}
		}
		return null;
	}

	/**
	 * @return the wallet editor, or null when it is not allowed
	 */
	public WalletEditorUI getWalletEditor() {
		MainPane pane = getEditorFromId(WALLETTABID);
		if (pane instanceof WalletEditorUI) {
			return (WalletEditorUI) pane;
		}
		return null;
	}

	/**
	 * Show a main tab or a sub tab
	 *
	 * @param id id of the tab
	 * @param parameters parameters given to the pane, or null
	 * @return false if no allowed tab has this id
	 */
	public boolean switchTab(String id, Hashtable<String, String> parameters) {
		int index = getTabIndex(id);
		if (index >= 0 && editors[index] != null) {
			if (parameters != null) {
				editors[index].setParameters(parameters);
			}
			selectTab(index);
			return true;
		}
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] instanceof ISubTabs && ((ISubTabs) editors[i]).switchTab(id, parameters)) {
				selectTab(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * @param id id of a main tab
	 * @return the index of the main tab, or -1
	 */
	private int getTabIndex(String id) {
		UIRepository repository = UIRepository.getInstance();
		for (int i = 0; i < repository.mainTabsCount(); i++) {
			if (repository.getMainTab(i).getId().equalsIgnoreCase(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Select a main tab in the folder
	 *
	 * @param index index of the main tab
	 */
	private void selectTab(int index) {
		if (index == currentTab) {
			return;
		}
		int previous = currentTab;
		folder.setSelection(folderTabs.indexOf(Integer.valueOf(index)));
		tabSwitched(index);
		if (previous >= 0) {
			tabItems[previous].updateTabTitleAndIcon(false);
		}
		tabItems[index].updateTabTitleAndIcon(false);
		updateDeviceTabTitle();
	}

	/**
	 * A main tab has been selected
	 *
	 * @param index index of the main tab
	 */
	private void tabSwitched(int index) {
		currentTab = index;
		editors[index].onTabSwitch();

		MainEditorEvent event = new MainEditorEvent(this, MainEditorEvent.TABCHANGED);
		event.detail = index;
		event.fire(mainEditorListeners);
	}

	// ------------------------ Delegates of the menu and tool bars ------------------------

	/**
	 * Update the menu bar and the tool bar of the current tab
	 *
	 * @param action the action of the pane whose selection changed
	 */
	public void selectionChange(AbstractActiveAction action) {
		MainPane pane = getEditor(currentTab);
		if (pane == null || (action.getSourceTab() != pane && action.getSourceTab() != getCurrentEditor())) {
			return;
		}
		menuBar.selectionChange(action);
		if (pane.getToolbarUI() != null) {
			pane.getToolbarUI().selectionChange(action);
		}
	}

	/**
	 * Select all in the current pane
	 *
	 */
	public void selectAll() {
		getCurrentEditor().selectAll();
	}

	/**
	 * Search in the current pane
	 *
	 */
	public void search() {
		getCurrentEditor().search();
	}

	/**
	 * Undo the last command
	 *
	 */
	public void undo() {
		undoManager.undo();
		menuBar.updateUndoRedoState();
	}

	/**
	 * Redo the last undone command
	 *
	 */
	public void redo() {
		undoManager.redo();
		menuBar.updateUndoRedoState();
	}

	/**
	 * Show the help document, or the overview document
	 *
	 * @param overview true for the overview document
	 */
	public void launchHelp(boolean overview) {
		String prefix = overview ? OVERVIEWFILE : HELPFILE;
		String docPath = SystemProperties.getInstance().getDocumentationPath();
		String helpFile = docPath + prefix + "_" + LocaleMessageManager.getInstance().getLangCode() + DOCEXTENSION;
		if (!FileHelper.fileExist(helpFile)) {
			File[] files = FileHelper.findWildcardFile(docPath + prefix + "*" + DOCEXTENSION);
			if (files != null && files.length > 0) {
				helpFile = files[0].getAbsolutePath();
			} else {
				MessageInfo msgInfo = new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", helpFile);
				MessageStack.getInstance().addMessage(msgInfo);
				new MessageInfoDialog(shell, msgInfo).showDialog();
				return;
			}
		}
		HelpDialog dlg = new HelpDialog(shell);
		dlg.setHelpURL(helpFile);
		dlg.open();
	}

	// ------------------------ Player ------------------------

	/**
	 * @return the media player
	 */
	public IMediaPlayer getMPlayer() {
		return mPlayer;
	}

	/**
	 * Create the media player chosen by the features and the options
	 *
	 */
	public void initMediaPlayer() {
		if (mPlayer != null && mPlayer.getStatus() != IMediaPlayer.STOPPED) {
			mPlayer.stop();
		}
		mPlayer = PlayerFactory.newPlayer();
		mPlayer.setMainUI(this);
		mPlayer.addEventListener(new MediaPlayerListener() {
			public void playerStopped(MediaPlayerEvent e) {
				if (shell.isDisposed()) {
					return;
				}
				shell.getDisplay().asyncExec(new Runnable() {
					public void run() {
						MainEditorUI.this.playerStopped();
						if (getCurrentEditor() != null) {
							getCurrentEditor().selectionChange();
						}
					}
				});
			}
		});
	}

	/** Play in the current pane */
	public void play() {
		getCurrentEditor().playerPlay();
	}

	/** Pause in the current pane */
	public void pause() {
		getCurrentEditor().playerPause();
	}

	/** Stop in the current pane */
	public void stop() {
		getCurrentEditor().playerStop();
	}

	/** The player has started */
	public void playerStarted() {
		playerAction.setPlaying(true);
		playerAction.setPaused(false);
	}

	/** The player has paused */
	public void playerPaused() {
		playerAction.setPaused(true);
	}

	/** The player has stopped */
	public void playerStopped() {
		playerAction.setPlaying(false);
		playerAction.setPaused(false);
	}

	/**
	 * @param id an item, null for any
	 * @return true if the item has a play job
	 */
	public boolean isPlaying(ItemIdentifier id) {
		return SystemProperties.getInstance().getSyncherPlay().hasChildJobs(id);
	}

	// ------------------------ Sync ------------------------

	/**
	 * @return the synchers of the application
	 */
	private Syncher[] getSynchers() {
		SystemProperties properties = SystemProperties.getInstance();
		return new Syncher[] { properties.getSyncherSync(), properties.getSyncherCopy(), properties.getSyncherPlay() };
	}

	/**
	 * @param id an item, null for any
	 * @return true if a syncher has a job for the item
	 */
	public boolean isSyncing(ItemIdentifier id) {
		for (Syncher syncher : getSynchers()) {
			if (syncher.hasChildJobs(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cancel the jobs of an item in every syncher
	 *
	 * @param id an item, null for all
	 */
	public void stopSync(ItemIdentifier id) {
		for (Syncher syncher : getSynchers()) {
			syncher.cancelChildJobs(id);
		}
	}

	// ------------------------ Device ------------------------

	/**
	 * @return the id of the current device
	 */
	public String getCurrentDevice() {
		return currentDevice;
	}

	/**
	 * @return the current device, or null
	 */
	public DeviceInstance getCurrentDeviceInstance() {
		if (currentDevice == null) {
			return null;
		}
		return allRepo.getFavoriteDeviceRepository().getFavoriteDevice(currentDevice);
	}

	/**
	 * @param di a device
	 * @return true if it is the current device
	 */
	public boolean isCurrentDevice(DeviceInstance di) {
		return di != null && di.getId() != null && di.getId().equals(currentDevice);
	}

	/**
	 * @param id a device id
	 * @return the favorite device, or the favorite player device, with this id
	 */
	public DeviceInstance getFavoriteDevice(String id) {
		DeviceInstance di = allRepo.getFavoriteDeviceRepository().getFavoriteDevice(id);
		if (di == null) {
			di = allRepo.getFavoritePlayerDeviceRepository().getFavoriteDevice(id);
		}
		return di;
	}

	/**
	 * Make a favorite device the current one
	 *
	 * @param deviceId id of the device
	 * @param diskIndex disk to use on the device, null to keep its disk
	 * @return false if the change is refused
	 */
	public boolean changeDevice(String deviceId, Integer diskIndex) {
		if (!devSelAction.isSelectEnabled()) {
			return false;
		}
		DeviceInstance di = allRepo.getFavoriteDeviceRepository().getFavoriteDevice(deviceId);
		if (di == null) {
			return false;
		}
		if (!deviceId.equals(currentDevice)) {
			currentDevice = deviceId;
			new MainEditorEvent(this, MainEditorEvent.DEVICECHANGED).fire(mainEditorListeners);
			updateDeviceTabTitle();
			showDeviceState(di, di.isReadyToSynchronize());
		}
		if (diskIndex != null) {
			changeDisk(di, diskIndex.intValue());
		}
		return true;
	}

	/**
	 * Make a favorite device the current one
	 *
	 * @param di the device
	 * @return false if the change is refused
	 */
	public boolean changeDevice(DeviceInstance di) {
		return changeDevice(di.getId(), null);
	}

	/**
	 * Use another disk of a device
	 *
	 * @param di the device
	 * @param index index of the disk
	 */
	public void changeDisk(DeviceInstance di, int index) {
		if (di.setDiskIndex(index)) {
			allRepo.getFavoriteDeviceRepository().save();
			for (int i = 0; i < editors.length; i++) {
				if (editors[i] != null) {
					editors[i].changeDisk();
				}
			}
			if (isCurrentDevice(di)) {
				showDeviceState(di, di.isReadyToSynchronize());
			}
		}
	}

	/**
	 * Open the device manager
	 *
	 */
	public void manageDevices() {
		DeviceManagerDialog dlg = new DeviceManagerDialog(shell, allRepo);
		if (dlg.open() == SWT.OK) {
			favoriteDevicesChanged();
		}
	}

	/**
	 * Open the configuration of the current device
	 *
	 */
	public void configureDevice() {
		DeviceInstance di = getCurrentDeviceInstance();
		if (di == null) {
			return;
		}
		if (new ConfigureDeviceDialog(shell, di, allRepo).open() == SWT.OK) {
			allRepo.getFavoriteDeviceRepository().save();
		}
	}

	/**
	 * The favorite devices have changed: update the device selectors and
	 * keep a current device that is a favorite
	 *
	 */
	private void favoriteDevicesChanged() {
		for (int i = 0; i < editors.length; i++) {
			if (editors[i] != null && editors[i].getToolbarUI() != null) {
				editors[i].getToolbarUI().favoriteDeviceListChanged();
			}
		}
		if (getCurrentDeviceInstance() == null) {
			currentDevice = allRepo.getFavoriteDeviceRepository().getDefaultDeviceId();
			new MainEditorEvent(this, MainEditorEvent.DEVICECHANGED).fire(mainEditorListeners);
			updateDeviceTabTitle();
		}
	}

	/**
	 * Show the state and the space of a device in the tool bars
	 *
	 * @param di the device
	 * @param plugged true if the device is plugged
	 */
	private void showDeviceState(IDeviceInstance di, final boolean plugged) {
		final boolean busy = plugged && checkDeviceTask.isDeviceBusy(di);
		long total = 0;
		long occupied = 0;
		if (plugged) {
			// the device gives bytes, the device selector counts in kilobytes
			total = di.getTotalSpace() / KILOBYTE;
			occupied = total - di.getFreeSpace() / KILOBYTE;
		}
		final long totalSpace = total;
		final long occupiedSpace = occupied;
		if (shell.isDisposed()) {
			return;
		}
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				for (int i = 0; i < editors.length; i++) {
					if (editors[i] != null && editors[i].getToolbarUI() != null) {
						editors[i].getToolbarUI().showDeviceState(plugged, busy, occupiedSpace, totalSpace);
					}
				}
			}
		});
	}

	// ------------------------ Listeners ------------------------

	/**
	 * @param listener listener of the device events
	 */
	public void addDeviceEventListener(DeviceListener listener) {
		checkDeviceTask.addEventListener(listener);
	}

	/**
	 * @param listener listener of the tab and device changes
	 */
	public void addMainEditorEventListener(MainEditorListener listener) {
		if (listener != null) {
			mainEditorListeners.add(listener);
		}
	}

	/**
	 * @param listener listener of the media library events
	 */
	public void addMediaLibEventListener(MediaLibListener listener) {
		if (listener != null) {
			mediaLibListeners.add(listener);
		}
	}

	/**
	 * Send a media library event to the media library listeners
	 *
	 * @param event the event
	 */
	public void fireMediaLibEvent(MediaLibEvent event) {
		event.fire(mediaLibListeners);
	}

	/**
	 * Feeds the queue of the transfers ({@link MainProgress}) with the items of
	 * a synchronization: an item enters the queue when its synchronization
	 * starts, its copy to the device follows, each job ends with its success or
	 * its cancel, and the queue ends when both synchers are empty
	 *
	 */
	private static final class TransferQueueListener extends SyncherAdapter {

		// true from the first item of a synchronization to the end of the queue
		private boolean transferring = false;

		@Override
		public synchronized void syncherStartJob(SyncherEvent event) {
			ISyncable task = event.getTask();
			if (!isTransfer(task)) {
				return;
			}
			QueueElement element = MainProgress.getInstance().getElementsMap().get(task.getItemId());
			if (event.getSyncher() != SystemProperties.getInstance().getSyncherCopy()) {
				transferring = true;
				String title = ((FlowInstance) task.getExecCtxt().getFlowInstance()).getName();
				MainProgress.getInstance().addSyncJob(new QueueElement(null, task.getItemId(), title,
						QueueElement.TYPE_PODCAST, new StatusInfo(StatusInfo.RUNNING, ProgressIndicator.DATASOURCE)));
			} else if (element != null && !element.isFinished()) {
				element.getStatusInfo().setPhase(ProgressIndicator.SYNC);
				MainProgress.getInstance().addCopyJob(element);
			}
		}

		@Override
		public synchronized void syncherEndJob(SyncherEvent event) {
			ISyncable task = event.getTask();
			QueueElement element = isTransfer(task) ? MainProgress.getInstance().getElementsMap().get(task.getItemId()) : null;
			// An item ends once: its copy may end before its synchronization job
			if (element == null || element.isFinished()) {
				return;
			}
			boolean success = task.getExecCtxt().isSuccess() && !task.wasCanceled();
			boolean copy = event.getSyncher() == SystemProperties.getInstance().getSyncherCopy();
			if (copy || !success) {
				element.getStatusInfo().setStatus(success ? StatusInfo.OK : StatusInfo.ERROR);
			}
			if (copy) {
				MainProgress.getInstance().endCopyJob(task.getItemId(), success, task.wasCanceled());
			} else {
				MainProgress.getInstance().endSyncJob(task.getItemId(), success, task.wasCanceled());
			}
		}

		@Override
		public synchronized void syncherEmpty(SyncherEvent event) {
			SystemProperties properties = SystemProperties.getInstance();
			if (transferring && !properties.getSyncherSync().hasChildJobs(null)
					&& !properties.getSyncherCopy().hasChildJobs(null)) {
				transferring = false;
				MainProgress.getInstance().allJobFinished();
			}
		}

		/**
		 * @param task a job of a syncher
		 * @return true if the job works on an item of a synchronization
		 */
		private static boolean isTransfer(ISyncable task) {
			return task != null && task.getItemId() != null && task.getItemId().isHistoryItem()
					&& task.getExecCtxt() != null && task.getExecCtxt().getDocState().isForSync();
		}
	}

	/**
	 * Reflects the device events in the tool bars and the tray
	 *
	 */
	private final class DeviceStateListener extends DeviceAdapter {

		@Override
		public void devicePlugged(DeviceEvent event) {
			IDeviceInstance di = (IDeviceInstance) event.getSource();
			if (isCurrent(di)) {
				showDeviceState(di, true);
			}
			trayNotification.devicePlugged(di.getLocalizedBaseName(), di.getDeviceFormat().getGroup(), true);
		}

		@Override
		public void deviceUnplugged(DeviceEvent event) {
			IDeviceInstance di = (IDeviceInstance) event.getSource();
			if (isCurrent(di)) {
				showDeviceState(di, false);
			}
			trayNotification.deviceUnPlugged(di.getLocalizedBaseName(), true);
		}

		@Override
		public void deviceBusy(DeviceEvent event) {
			IDeviceInstance di = (IDeviceInstance) event.getSource();
			if (isCurrent(di)) {
				showDeviceState(di, true);
			}
		}

		@Override
		public void deviceReady(DeviceEvent event) {
			IDeviceInstance di = (IDeviceInstance) event.getSource();
			if (isCurrent(di)) {
				showDeviceState(di, true);
			}
		}

		@Override
		public void deviceRootsChanged(DeviceEvent event) {
			IDeviceInstance di = (IDeviceInstance) event.getSource();
			if (isCurrent(di)) {
				showDeviceState(di, true);
			}
		}

		/**
		 * @param di a device
		 * @return true if it is the current device
		 */
		private boolean isCurrent(IDeviceInstance di) {
			return di != null && di.getId() != null && di.getId().equals(currentDevice);
		}
	}
}
