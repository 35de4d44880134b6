package com.galretia.userinterface.uimain;

import com.galretia.userinterface.events.MainEditorEvent;
import com.galretia.userinterface.events.MainEditorListener;
import com.galretia.userinterface.events.SideBarEvent;
import com.galretia.userinterface.util.PositionType;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.MessageStack;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Shell;

/**
 * Base of a document pane: the toolbar, an optional side tab with its sash, plugins, a private
 * clipboard and a focus flag are kept here, while subclasses build the content and carry out the
 * menu actions.
 */
public abstract class MainPane {

	// Margin (in pixel) for 1, 2, top right mode
	public static final int MARGINTOP = 0;
	/**
	 * All margins are zero, so the FormAttachment offsets below only choose which edge or
	 * neighbour a control is attached to.
	 */
	public static final int MARGINLEFT = 0;
	public static final int MARGINBOTTOM = 0;
	public static final int MARGINRIGHT = 0;

	// Sidetab (in pixel)
	public static final int MINIMUMSIDEWIDTH = 170;
	
	// Parameters
	private static final Object PARAMSIDEITEM = "SideItem";

	// -------------------------- Members --------------------------

	// Top UI
	private MainEditorUI topUI;

	// Parent
	private Composite parent;

	// Shell
	private Shell shell;

	// Toolbar
	private AbstractToolBarUI toolbarUI;
	/**
	 * Read through isShowToolbar by both layout modes, so it must be set before layoutPane runs.
	 */
	private boolean showToolbar = true;

	// SideTab
	private SideTab sideTab;
	/**
	 * Only created by addSideTab; while null the layout attaches the content to the parent's left
	 * edge.
	 */
	private Sash sash;
	/**
	 * Widget data key for the sash's left offset in pixels; layout casts it back to Integer, so
	 * every writer must store an Integer.
	 */
	private static final String SASHPOS = "SASHPOS";

	// Plugins
	private Vector<IUIPlugin> plugins = new Vector<IUIPlugin>();

	// Target of Selection (cpy, delete, ...)
	private boolean focus = false;
	/**
	 * Shared listener that subclasses attach to their controls; gaining focus marks this pane as
	 * the target of copy, delete and similar actions and refreshes the selection state.
	 */
	private FocusListener focusListenerHelper = new FocusAdapter() {
		public void focusGained(FocusEvent e) {
			focus = true;
			MainPane.this.selectionChange();
		}

		// Losing focus only clears the flag; selectionChange is not called.
		public void focusLost(FocusEvent e) {
			focus = false;
		}
	};

	// Parameters
	private Hashtable<String, String> parameters;
	/**
	 * Consumed by addDefaultSideTabIfNeeded and cleared there, so the item is added at most once
	 * per setParameters call.
	 */
	private String sideItemClassName = null;

	// Action
	private AbstractActiveAction activeAction;

	// Private Clipboard
	private Vector<String> clipboard = new Vector<String>();

	// -------------------------- Constructor --------------------------
	/**
	 * Constructor
	 *
	 */
	public MainPane() {
	}

	/**
	 * Constructor
	 *
	 * @param topUI the top ui
	 * @param parent the parent container of the pane
	 */
	public MainPane(MainEditorUI topUI, Composite parent) {
		// parent must be non-null because the shell is taken from it; the no-argument constructor
		// leaves both null until setParent is called.
		this.topUI = topUI;
		this.parent = parent;
		shell = this.parent.getShell();
	}

	// -------------------------- Access --------------------------
	/**
	 * @return true if the pane is allowed
	 */
	public abstract boolean isAllowed();

	// ------------------------ Accessors to private members ------------------------

	/**
	 * @return the topUI
	 */
	public final MainEditorUI getTopUI() {
		return topUI;
	}

	/**
	 * @return the parent
	 */
	public final Composite getParent() {
		return parent;
	}

	/**
	 * @param parent the parent of the document
	 */
	public final void setParent(Composite parent) {
		this.parent = parent;
		// The cached shell follows the new parent.
		shell = this.parent.getShell();
	}

	/**
	 * Set the top ui
	 *
	 */
	public final void setTopUI(MainEditorUI topUI) {
		// Each call runs loadPlugins, which appends to the plugin list without checking for an
		// existing entry.
		this.topUI = topUI;
		
		// Load plugin for this pane or subpane
		loadPlugins();
	}

	/**
	 * @return the shell
	 */
	public final Shell getShell() {
		return shell;
	}

	// ------------------------ Document layout ------------------------

	/**
	 * Arrange the layout of the document
	 *
	 * @param showToolbar : true to show the toolbar
	 */
	public final void arrangeLayout(boolean showToolbar) {
		// Stored before layoutPane, which reads it to decide where the content and side tab
		// attach.
		this.showToolbar = showToolbar;

		// The toolbar may not exist yet; only its visibility is changed, the layout is redone
		// below.
		if (getToolbarUI() != null)
			getToolbarUI().getUIBar().setVisible(showToolbar);

		// Layout besides the tab and the content of the tab
		layoutPane();
	}

	// ------------------------ GUI ------------------------

	/**
	 * Init the pane objects
	 *
	 */
	public abstract void initObjects();

	/**
	 * Create the main interface of the pane
	 *
	 * @param showToolbar
	 *            : true to show the toolbar
	 *
	 */
	public abstract void mainInterface(boolean showToolbar);

	/**
	 * @return the menu part
	 */
	public abstract IMainMenuPart getMainMenuPart();

	/**
	 * Change the language of the pane
	 *
	 */
	public abstract void changeLanguage();

	/**
	 * May the document be closed
	 *
	 * @return true, if the document may be closed
	 */
	public abstract boolean canClose();

	/**
	 * Close the document
	 *
	 */
	public abstract void close();

	// ------------------------ Parameters ------------------------

	/**
	 * @param parameters
	 *            to set
	 */
	public final void setParameters(Hashtable<String, String> parameters) {
		this.parameters = parameters;
		// initParameters runs after the field is set, so initDefaultParameterProperty can read it;
		// parameters must be non-null because containsKey is called on it next.
		initParameters(this.parameters);
		
		// Init vars
		if (getParameters().containsKey(PARAMSIDEITEM)) {
			sideItemClassName = (String) getParameters().get(
					PARAMSIDEITEM);
		}
	}

	/**
	 * Save default parameters for a document
	 * Call this method in initParameters implementation
	 * 
	 * @param prefId
	 */
	protected final void initDefaultParameterProperty(String prefId) {
		// A document default is copied only when the application has no stored value, so an
		// existing preference always wins.
		if (parameters.containsKey(prefId)
				&& !ApplicationProperties.getInstance().hasValue(prefId)) {
			ApplicationProperties.getInstance().setValue(prefId,
					parameters.get(prefId));
		}
	}

	/**
	 * Init the parameters
	 *
	 */
	protected abstract void initParameters(Hashtable<String, String> parameters);

	// ------------------------ Pane control switch ------------------------

	/**
	 * Called when the tab is switched
	 *
	 */
	public abstract void onTabSwitch();

	// ------------------------ Content of the pane ------------------------

	/**
	 * @return the content of the pane
	 */
	public abstract Composite getPaneContent();

	// ------------------------ Delegates of the main menu or toolbar action ------------------------

	/**
	 * Selection of a document type element changes
	 *
	 */
	public abstract void selectionChange();

	/**
	 * Select all
	 *
	 */
	public abstract void selectAll();

	/**
	 * Search an item
	 *
	 */
	public abstract void search();

	/**
	 * Delete current selection
	 *
	 */
	public abstract void deleteCurrent();

	/**
	 * Rename the current selection
	 *
	 */
	public abstract void renameCurrent();

	/**
	 * Refresh the current selection
	 *
	 */
	public abstract void refreshCurrent();

	/**
	 * Copy current selection
	 *
	 */
	public abstract void copyCurrent();

	/**
	 * Paste from clipboard
	 *
	 */
	public abstract void pasteClipboard();

	/** Play */
	public abstract void playerPlay();

	/** Pause */
	public abstract void playerPause();

	/** Stop */
	public abstract void playerStop();

	/**
	 * @param device
	 *            to set
	 */
	public abstract void changeDevice(String device);

	/**
	 * Change the disk settings
	 *
	 */
	public abstract void changeDisk();

	// ------------------------ SideTab ------------------------

	/**
	 * @return true if the toolbar is shown
	 */
	public final boolean isShowToolbar() {
		return showToolbar;
	}

	/**
	 * @return the sideTab
	 */
	public final SideTab getSideTab() {
		return sideTab;
	}

	/**
	 * @param sideTab
	 *            to set
	 */
	public final void setSideTab(SideTab sideTab) {
		this.sideTab = sideTab;
	}

	/**
	 * Update the sidetab if needed
	 *
	 */
	public final void updateSideTab() {
		if (sideTab != null)
			sideTab.updateAll();
	}

	/**
	 * Show/hide the side tab
	 *
	 */
	public void toggleSideTab() {
		// Without a side tab there is nothing to toggle and no event is fired.
		if (getSideTab() == null)
			return;

		boolean show = !isSideTabVisible();

		// Store the visibility
		setSideTabVisible(show);

		// Show or hide the sidetab
		getSideTab().setVisible(show);
		sash.setVisible(show);

		// Relayout
		layoutPane();

		// 3 : side tab shown, 2 : side tab hidden
		SideBarEvent sideBarEvent = null;
		if (show)
			sideBarEvent = new SideBarEvent(this, 3);
		else
			sideBarEvent = new SideBarEvent(this, 2);
		// Fired after the relayout, so listeners see the new geometry.
		getSideTab().fireSideBarEvent(sideBarEvent);
	}

	/**
	 * Set if the side tab is visible in the preferences
	 *
	 */
	public abstract void setSideTabVisible(boolean sideTabVisible);

	/**
	 * @return true if the side tab is visible
	 */
	public abstract boolean isSideTabVisible();

	/**
	 * Add a SideTab to the document, its width will be initialWidth
	 *
	 * @param initialWidth
	 * @param style
	 *            : position of the sidetab
	 */
	protected final void addSideTab(int initialWidth, int style) {
		// SideTab
		setSideTab(new SideTab(getParent(), style,
				".sidetab"));

		// Sash
		sash = new Sash(getParent(), SWT.VERTICAL);
		Skinner.getInstance().skinThis(".sidesash", sash);
		int minimum = UIRepository.getInstance().getSkin().getMinSideTabWidth();
		int maximum = UIRepository.getInstance().getSkin().getMaxSideTabWidth();
		// Equal skin limits mean a fixed width, so dragging is turned off.
		if (maximum == minimum)
			// No resize
			sash.setEnabled(false);

		// Fix start position
		int startPosition = initialWidth;
		// Clamp the start width to the skin limits; a maximum of zero or less means no upper
		// bound. For example, with minimum 170 and maximum 300, 120 becomes 170 and 400 becomes
		// 300; with maximum 0, 400 stays 400.
		if (startPosition < minimum)
			startPosition = minimum;
		if (maximum > 0 && startPosition > maximum)
			startPosition = maximum;
		// Stored as the key layout reads; autoboxing gives the Integer that layout casts to.
		sash.setData(SASHPOS, startPosition); // Set data to sash

		// Writing e.x back limits where the sash can be dragged.
		sash.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				Rectangle oldRectangle = sash.getBounds();

				// Keep both the side tab and the content at least minimum wide
				int right = getParent().getClientArea().width
						- oldRectangle.width - minimum;
				// For example, with a client width of 800, a sash 3 wide and minimum 170, right is
				// 627: a drag to 700 stops at 627 and a drag to 100 stops at 170. If the parent is
				// narrower than twice the minimum, the minimum wins. The maximum is applied last,
				// so it overrides both.
				e.x = Math.max(Math.min(e.x, right), minimum);
				if (maximum > 0)
					e.x = Math.min(e.x, maximum);
				// Only relayout when the position really moved.
				if (e.x != oldRectangle.x) {
					// Remembered so later layoutPane calls keep the dragged width instead of
					// restoring the start width; the sash's FormData exists once layoutPane has
					// placed the visible sash.
					sash.setData(SASHPOS, new Integer(e.x)); // Store in memory
					((FormData) sash.getLayoutData()).left = new FormAttachment(
							0, e.x);
					getParent().layout(false);
				}
			}
		});

		// Init visibility
		sash.setVisible(isSideTabVisible());
		// Initial visibility follows the stored preference.
		getSideTab().setVisible(isSideTabVisible());
	}

	/**
	 * Add the top side item and the parameter side item to the side tab if
	 * they are set, then fill the side tab.
	 *
	 * @param initialWidth
	 * @param style
	 *            : position of the sidetab
	 */
	protected final void addDefaultSideTabIfNeeded(int initialWidth, int style) {
		// The side tab is created lazily, only when a top item class or a parameter item class is
		// defined; the top item is added before the parameter item.
		String className = UIRepository.getInstance().getTopSideItemClassName();

		if (className != null) {
			// Source side item
			if (sideTab == null)
				// Add side tab on the style position of the pane
				addSideTab(initialWidth, style);
			// Add side tab item
			addDefaultSideTabItem(className, true);

			// Selection
			sideTab.setTopItemVisible(true);

		}
		
		// Param side item
		if (sideItemClassName != null) {
			if (sideTab == null)
				// Add side tab on the style position of the pane
				addSideTab(initialWidth, style);

			// Add side tab item
			addDefaultSideTabItem(sideItemClassName, false);
			
			// Cleared so a later call does not add the same item again.
			sideItemClassName = null;
		}
		
		
		

		// Called even when no side tab was created, so fillSideTab implementations must accept a
		// null side tab.
		fillSideTab();
	}

	/**
	 * Fill the sidetab once at creation
	 *
	 */
	protected abstract void fillSideTab();

	/**
	 * Add Default Side Tab Item To Side Tab
	 *
	 * @param className
	 *            : class name of the side tab item to add
	 * @return the side tab item from the parameter class name
	 */
	private SideTabItem addDefaultSideTabItem(String className,
			boolean topItem) {
		// Items are created by reflection and need a public no-argument constructor; the caught
		// errors are reported on the message stack and null is returned, which callers here
		// ignore.
		try {
			SideTabItem sideTabItem = (SideTabItem) Class.forName(className)
					.newInstance();
			sideTabItem.setParameters(parameters);
			if (sideTabItem == null)
				return null;
			
			// Set sidetab item common values
			sideTabItem.setMainPaneUI(this);
			sideTabItem.setSideTab(getSideTab());
			sideTabItem.setTopItem(topItem);
			
			// Create an encapsulating composite to allow for a separate skin for each item in the sidetab
			Composite control = null;
			// The top item draws directly into the side tab's area, without a wrapper composite.
			if (topItem)
				control = getSideTab().getParentForControls(topItem);
			else {
				control = new Composite(getSideTab().getParentForControls(topItem),
					SWT.NONE);
				Skinner.getInstance().skinThis(".sideitem",
					control);
			}
			// The control must be set before createUI builds into it.
			sideTabItem.setControl(control);
			
			// Create interface
			sideTabItem.createUI();

			// Add to side tab
			getSideTab().addItem(sideTabItem, sideTabItem.getTitle(), null, -1);

			return sideTabItem;
		} catch (InstantiationException e) {
			MessageStack.getInstance().addException(e);
		} catch (IllegalAccessException e) {
			MessageStack.getInstance().addException(e);
		} catch (ClassNotFoundException e) {
			MessageStack.getInstance().addException(e);
		}
		return null;
	}

	/**
	 * Layout the pane
	 *
	 */
	protected final void layoutPane() {
		// Layout depends on the toolbar postion
		if (UIRepository.getInstance().getSkin().getToolbarPosition() == PositionType.PositionID.Topright)
			layoutPaneMode2();
		else
			layoutPaneMode1();
	}

	/**
	 * Layout the pane using mode 1
	 * 
	 */
	private void layoutPaneMode1() {
		// No content yet
		Composite contentArea = getPaneContent();
		// Mode 1 is used unless the skin puts the toolbar top right: the toolbar spans the full
		// width and the side tab and sash sit below it. The content may not exist yet; the toolbar
		// and side tab are still placed.
		if (contentArea != null) {
			FormData contentAreaFormData = new FormData();

			// With a visible side tab the content starts at the sash's right edge.
			if (sash == null || getSideTab() == null
					|| !isSideTabVisible())
				contentAreaFormData.left = new FormAttachment(0, MARGINLEFT);
			else
				contentAreaFormData.left = new FormAttachment(sash, MARGINLEFT);
			contentAreaFormData.right = new FormAttachment(100, -MARGINRIGHT);

			if (toolbarUI == null || toolbarUI.getUIBar() == null
					|| !isShowToolbar())
				contentAreaFormData.top = new FormAttachment(0, MARGINTOP);
			else
				contentAreaFormData.top = new FormAttachment(toolbarUI
						.getUIBar(), MARGINTOP);

			contentAreaFormData.bottom = new FormAttachment(100,
					-MARGINBOTTOM);

			contentArea.setLayoutData(contentAreaFormData);
		}

		// Relayout toolbar
		Composite toolbar = null;
		if (toolbarUI != null && toolbarUI.getUIBar() != null
				&& isShowToolbar()) {
			toolbar = toolbarUI.getUIBar();

			FormData toolbarFillLayoutFormData = new FormData();
			toolbarFillLayoutFormData.top = new FormAttachment(0,
					MARGINTOP);
			toolbarFillLayoutFormData.left = new FormAttachment(0, MARGINLEFT);
			toolbarFillLayoutFormData.right = new FormAttachment(100,
					-MARGINRIGHT);
			toolbar.setLayoutData(toolbarFillLayoutFormData);
		}

		// Relayout sidetab
		if (sash != null && getSideTab() != null && isSideTabVisible()) {
			// SideTab
			FormData sideTabFormData = new FormData();

			if (toolbar == null || !isShowToolbar())
				sideTabFormData.top = new FormAttachment(0, MARGINTOP);
			else
				sideTabFormData.top = new FormAttachment(toolbar, MARGINTOP);

			sideTabFormData.left = new FormAttachment(0, MARGINLEFT);
			sideTabFormData.right = new FormAttachment(sash, MARGINRIGHT);
			sideTabFormData.bottom = new FormAttachment(100, -MARGINBOTTOM);
			getSideTab().setLayoutData(sideTabFormData);

			// Sash
			FormData sashFormData = new FormData();
			// The key is always present here because a non-null sash only comes from addSideTab,
			// which stores it.
			int pos = ((Integer) sash.getData(SASHPOS)).intValue();

			sashFormData.left = new FormAttachment(0, pos);

			if (toolbar == null || !isShowToolbar())
				sashFormData.top = new FormAttachment(0, MARGINTOP);
			else
				sashFormData.top = new FormAttachment(toolbar, MARGINTOP);

			sashFormData.bottom = new FormAttachment(100, -MARGINBOTTOM);
			sash.setLayoutData(sashFormData);
		}

		// Layout parent
		getParent().layout(false);
	}

	/**
	 * Layout the pane using mode 2
	 * 
	 */
	private void layoutPaneMode2() {
		// No content yet
		Composite contentArea = getPaneContent();
		// Mode 2 is used when the toolbar is top right: the side tab and sash reach the top and
		// the toolbar starts right of the sash.
		if (contentArea != null) {
			FormData contentAreaFormData = new FormData();

			if (sash == null || getSideTab() == null
					|| !isSideTabVisible())
				contentAreaFormData.left = new FormAttachment(0, MARGINLEFT);
			else
				contentAreaFormData.left = new FormAttachment(sash, MARGINLEFT);
			contentAreaFormData.right = new FormAttachment(100, -MARGINRIGHT);

			if (toolbarUI == null || toolbarUI.getUIBar() == null
					|| !isShowToolbar())
				contentAreaFormData.top = new FormAttachment(0, MARGINTOP);
			else
				contentAreaFormData.top = new FormAttachment(toolbarUI
						.getUIBar(), MARGINTOP);

			contentAreaFormData.bottom = new FormAttachment(100,
					-MARGINBOTTOM);

			contentArea.setLayoutData(contentAreaFormData);
		}

		// Relayout toolbar
		Composite toolbar = null;
		if (toolbarUI != null && toolbarUI.getUIBar() != null
				&& isShowToolbar()) {
			toolbar = toolbarUI.getUIBar();

			FormData toolbarFillLayoutFormData = new FormData();
			toolbarFillLayoutFormData.top = new FormAttachment(0,
					MARGINTOP);

			// The toolbar begins at the sash so it does not cover the side tab.
			if (sash == null || getSideTab() == null
					|| !isSideTabVisible())
				toolbarFillLayoutFormData.left = new FormAttachment(0, MARGINLEFT);
			else
				toolbarFillLayoutFormData.left = new FormAttachment(sash, MARGINLEFT);
			
			toolbarFillLayoutFormData.right = new FormAttachment(100,
					-MARGINRIGHT);
			toolbar.setLayoutData(toolbarFillLayoutFormData);
		}

		// Relayout sidetab
		if (sash != null && getSideTab() != null && isSideTabVisible()) {
			// SideTab
			FormData sideTabFormData = new FormData();
			sideTabFormData.top = new FormAttachment(0,
					MARGINTOP);
			sideTabFormData.left = new FormAttachment(0, MARGINLEFT);
			sideTabFormData.right = new FormAttachment(sash, MARGINRIGHT);
			sideTabFormData.bottom = new FormAttachment(100, -MARGINBOTTOM);
			getSideTab().setLayoutData(sideTabFormData);

			// Sash
			FormData sashFormData = new FormData();
			int pos = ((Integer) sash.getData(SASHPOS)).intValue();

			sashFormData.left = new FormAttachment(0, pos);
			sashFormData.top = new FormAttachment(0,
					MARGINTOP);

			sashFormData.bottom = new FormAttachment(100, -MARGINBOTTOM);
			sash.setLayoutData(sashFormData);
		}

		// Layout parent
		getParent().layout(false);
	}

	/**
	 * @return the sash
	 */
	protected final Sash getSash() {
		return sash;
	}

	/**
	 * @return the position of the sash
	 */
	protected final int getShashPos() {
		// Returns 0 when no side tab was added.
		if (sash != null)
			return ((Integer) sash.getData(SASHPOS)).intValue();
		else
			return 0;
	}

	// ------------------------ Toolbar ------------------------

	/**
	 * @return the toolbarUI
	 */
	public final AbstractToolBarUI getToolbarUI() {
		return toolbarUI;
	}

	/**
	 * Create the toolbar
	 *
	 * @param ui
	 */
	public final void addToolbarUI(AbstractToolBarUI ui) {
		toolbarUI = ui;
		// Built on the pane's parent so it is a sibling of the content and the side tab in the
		// same form layout.
		toolbarUI.createToolBar(getParent());
	}

	/**
	 * @param toolbarUI
	 *            the toolbarUI to set
	 */
	public final void setToolbarUI(AbstractToolBarUI toolbarUI) {
		this.toolbarUI = toolbarUI;
	}

	/**
	 * Create the toolbar UI
	 *
	 */
	public abstract AbstractToolBarUI newToolbarUI();

	// ------------------------ Parameters ------------------------

	/**
	 * @return the parameters
	 */
	protected final Hashtable<String, String> getParameters() {
		return parameters;
	}

	// ------------------------ Plugins ------------------------

	/**
	 * @return the plugins
	 */
	public final Vector<IUIPlugin> getPlugins() {
		return plugins;
	}

	/**
	 * Load the plugins of this pane, may be overridden with code specific
	 * for your MainPane
	 */
	protected void loadPlugins() {
		// A null plugin is skipped, leaving the list unchanged.
		IUIPlugin plugin = BrandElementFactory.getUIPlugin(this);
		if (plugin != null)
			plugins.add(plugin);
	}

	// ------------------------ Clipboard ------------------------

	/**
	 * @return the clipboard
	 */
	public final Vector<String> getClipboard() {
		return clipboard;
	}

	/**
	 * @param clipboard
	 *            to set
	 */
	public final void setClipboard(Vector<String> clipboard) {
		// Replaces the reference, so two panes given the same vector share one clipboard.
		this.clipboard = clipboard;
	}

	// ------------------------ Active Action ------------------------

	/**
	 * @return the activeAction
	 */
	public final AbstractActiveAction getActiveAction() {
		return activeAction;
	}

	/**
	 * @param activeAction
	 *            to set
	 */
	public final void setActiveAction(AbstractActiveAction activeAction) {
		this.activeAction = activeAction;
	}

	// ------------------------ Helpers ------------------------

	/**
	 * @return the walletID
	 */
	public abstract String getWalletId();

	// ------------------------ Focus and Selection Issue ------------------------

	/**
	 * Returns if the MainPane control has focus
	 *
	 * @return the focus
	 */
	public final boolean isFocus() {
		return focus;
	}

	/**
	 * @return the focusListenerHelper
	 */
	public final FocusListener getFocusListenerHelper() {
		return focusListenerHelper;
	}

	// ------------------------ listeners ------------------------

	/**
	 * Update main pane controls when device change
	 *
	 */
	public final void initDeviceChangeListeners() {
		// topUI must already be set; each call registers another listener, and none is removed
		// here.
		topUI.addMainEditorEventListener(new MainEditorListener() {
			public void tabChanged(MainEditorEvent e) {
				// Nothing to do
			}

			public void deviceChanged(MainEditorEvent e) {
				changeDevice(topUI.getCurrentDevice());
				if (getToolbarUI() != null)
					getToolbarUI().setCurrentDevice(topUI.getCurrentDevice());
			}
		});
	}
}
