/*
 * Lets the user choose favorite devices from the device tree supplied by the base class, with an
 * icon and Add/Remove buttons in the middle and a favorites table on the right. curFavs is the
 * working set keyed by each device's DKEY, and it is kept in step with the table rows. The
 * favorites repository is written only when OK is pressed, by clearing it and adding every entry
 * in curFavs. Each tree or table event calls selectionChange afterwards, so button states and the
 * icon always match the current selections.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.basetype.DeviceFormat;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.FavoriteDeviceRepository;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The DeviceManagerDialog allow to select favorite (visible) devices.
 */
public final class DeviceManagerDialog extends BaseDeviceTree {
	// Global parameters --------------------------------------------------------------------------
	/** Minimum width of dialog **/
	private final static int DIALOGMINWIDTH=400;
	/** Minimum height of dialog **/
	private final static int DIALOGMINHEIGHT=400;
	/** Width of dialog **/
	private final static int DIALOGWIDTH=600;
	/** Height of dialog **/
	private final static int DIALOGHEIGHT=500;
	/** Below that number of element, there is no search textfield **/
	private final static int MINELEMENTFORSEARCH=8;
	
	// Members ------------------------------------------------------------------------------------
	/**  The favorite repository  **/
	private FavoriteDeviceRepository favoriteRepo;
	/**  The complete model  **/
	private AllRepositories allRepo;

	/**  The current favorites list  **/
	private HashMap<String, DeviceInstance> curFavs = new HashMap<String, DeviceInstance>();
	/**  The table of the favorites list  **/
	private Table favTable;
	/**  The icon of the HW product **/
	private Label iconDevice;
	/**  The add button **/
	private Button add;
	/**  The remove button **/
	private Button remove;
	/**  The configure button **/
	private Button config;

	// Methods ------------------------------------------------------------------------------------
	/**
	 * Constructeur.
	 */
	public DeviceManagerDialog(final Shell shell, final AllRepositories allRepo) {
		super(shell, allRepo.getDeviceRepository(), LocaleMessageManager.getInstance().getMessage("$ui.DeviceManager"), "dialog.devicemanager");

		this.allRepo=allRepo;
		// Taken from the same AllRepositories as the device tree; edits stay in curFavs until OK
		// saves them here.
		this.favoriteRepo=this.allRepo.getFavoriteDeviceRepository();
	}

// ----------------------------------------------------------------------------------------------
	/**
	 * Create the middle buttons
	 */
	private void createCenterButtons(final Composite root) {
		final Composite bt=new Composite(root, SWT.NONE);
		Skinner.getInstance().skinThis(null, bt);
		bt.setLayout(new GridLayout(1,false));
		bt.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		iconDevice=new Label(bt, SWT.PUSH);
		Skinner.getInstance().skinThis(null, iconDevice);
		iconDevice.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		// Default picture; selectionChange replaces it with the device's own icon when exactly one
		// tree node is selected, or clears it otherwise.
		iconDevice.setImage(UIUtil.getIcon(iconDevice.getDisplay(), "64-device.png"));

		add=new Button(bt, SWT.PUSH|SWT.CENTER);
		Skinner.getInstance().skinThis(null, add);
		add.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		add.setText(LocaleMessageManager.getInstance().getMessage("$ui.adddevice"));
		add.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				// The table gains rows but keeps its selection, so selectionChange is called to
				// bring the button states up to date.
				addSelectionToFavorites();
				selectionChange();
			}});

		remove=new Button(bt, SWT.PUSH|SWT.CENTER);
		Skinner.getInstance().skinThis(null, remove);
		remove.setText(LocaleMessageManager.getInstance().getMessage("$ui.removedevice"));
		remove.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,true));
		remove.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				// The selected rows are disposed, leaving an empty table selection, so
				// selectionChange then disables Remove and Configure.
				removeFavoritesSelected();
				selectionChange();
			}});
	}

	/**
	 * Create UI.
	 */
	private void createUI(final Composite in) {
		// Three columns: tree, centre buttons, favorites table. The second row fills them in the
		// same order: the search field or a placeholder, an empty label, then the Configure button
		// or a placeholder, which keeps the grid aligned.
		final GridLayout gl=new GridLayout(3, false);
		gl.marginWidth=0;
		gl.marginHeight=0;
		in.setLayout(gl);

		createDeviceSelectorTree(in);
		deviceTree.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				selectionChange();
			}

			// Double-clicking a tree node adds it directly, like the Add button.
			@Override public void widgetDefaultSelected(final SelectionEvent e) {
				addSelectionToFavorites();
				selectionChange();
			}});

		createCenterButtons(in);

		favTable=createFavoritesSelector(in);
		favTable.addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				selectionChange();
			}

			// Double-clicking a favorite opens its configuration dialog.
			@Override public void widgetDefaultSelected(final SelectionEvent e) {
				configureSelectedDevice();
				selectionChange();
			}});

		// For example, 7 visible devices gives no search field, only a placeholder label, while 8
		// or more show it.
		if (allRepo.getDeviceRepository().getVisibleCount() >= MINELEMENTFORSEARCH)
			createDeviceSearch(in);
		else
			new Label(in, SWT.NONE);

		new Label(in, SWT.NONE);

		if (SystemProperties.getInstance().hasFeatureAllowDeviceConfig()) {
			config=new Button(in, SWT.PUSH);
			Skinner.getInstance().skinThis(null, config);
			config.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
			config.setText(LocaleMessageManager.getInstance().getMessage("$ui.Configure"));
			config.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(final SelectionEvent e) {
					configureSelectedDevice();
				}});
		} else {
			new Label(in, SWT.NONE);
		}

 		fillTree(false);
 		fillFavorite();
		// Runs last, once every widget and both lists exist, so Add, Remove and Configure start in
		// the state matching the empty selections.
		selectionChange();
	}

	/**
	 * Create the dialog itself
	 *
	 * @param in The parent composite
	 */
	@Override
	protected void createDialog(final Composite in) {
		getShell().setMinimumSize(DIALOGMINWIDTH,DIALOGMINHEIGHT);
		getOkButton().addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(final SelectionEvent e) {
				// Only this path saves; closing any other way discards curFavs.
				saveFavoriteDevices();
				setAction(SWT.OK);
				close();}});

		createUI(in);
		setSize(DIALOGWIDTH, DIALOGHEIGHT);
	}

	/**
	 * Configure a given device.
	 */
	private void configureSelectedDevice() {
		// Reads only the first selected row; the Configure button is enabled only when exactly one
		// row is selected. The instance passed on is the one held in curFavs.
		final String dkey = (String)favTable.getSelection()[0].getData("DKEY");
		final DeviceInstance di = curFavs.get(dkey);
		new ConfigureDeviceDialog(deviceTree.getShell(), di, allRepo).open();
	}

	/**
	 *  Event on a selection change.
	 */
	public void selectionChange() {
		final TableItem[] selFav = favTable.getSelection();
		final int len = selFav.length;
		// Remove works for any non-empty selection, but Configure needs exactly one row, e.g. 2
		// selected rows enable Remove and disable Configure.
		if (len > 0) {
			if (len > 1) {
				remove.setEnabled(true);
				if (config != null)
					config.setEnabled(false);
			} else {
				remove.setEnabled(true);
				if (config != null)
					config.setEnabled(true);
			}
		} else {
			remove.setEnabled(false);
			if (config != null)
				config.setEnabled(false);
		}

		boolean canadd = false;
		final TreeItem[] selTree = deviceTree.getSelection();
		if (selTree.length  == 1) {
			final String dkey = (String)selTree[0].getData("DKEY");
			// Returns early, leaving the Add button and layout as they were, when the single
			// selected node has no DKEY or an id the repository does not know.
			if (dkey == null)
				return;
			final DeviceFormat df = deviceRepo.getDeviceById(dkey);
			if (df == null)
				return;
			iconDevice.setImage(UIUtil.getIcon(iconDevice.getDisplay(), df.getIcon()));
		} else {
			iconDevice.setImage(null);
		}
		// True for any non-empty tree selection; nodes that are already favorites or lack a DKEY
		// are skipped later by addSelectionToFavorites.
		canadd = selTree.length > 0;

		add.setEnabled(canadd);
		// The icon may change size or become null, so the label, its parent and the shell are
		// re-laid out in that order.
		iconDevice.pack();
		iconDevice.getParent().pack();
		getShell().layout();
	}

	/**
	 *  Add the selected devices to the favorite list if necessary.
	 */
	private void addSelectionToFavorites() {
		final TreeItem[] selTree = deviceTree.getSelection();
		for (int i = 0; i < selTree.length; i++) {
			final String dkey = (String)selTree[i].getData("DKEY");
			// Skipping keys already in curFavs keeps one row per device when Add is pressed again.
			if (dkey == null || curFavs.containsKey(dkey))
				continue;
			// Must come before the put below, because addFavorite returns without adding a row
			// when the key is already in curFavs.
			addFavorite(dkey);
			// New favorites start as fresh instances carrying only the device id.
			final DeviceInstance di = new DeviceInstance(allRepo);
			di.setId(dkey);
			curFavs.put(dkey, di);
		}
	}

	/**
	 * Remove the selected devices from the favorite list.
	 */
	private void removeFavoritesSelected() {
		final TableItem[] selFav = favTable.getSelection();
		for (int i = 0; i < selFav.length; i++) {
			final String key = (String)selFav[i].getData("DKEY");
			// Removing from the map and disposing the row together keeps the map and table in
			// step.
			curFavs.remove(key);
			selFav[i].dispose();
		}
	}

	/**
	 *  Save current favorite list.
	 */
	private void saveFavoriteDevices() {
		// Clearing first makes the saved set exactly curFavs; the order follows HashMap iteration,
		// not the table order.
		favoriteRepo.clear();
		final Iterator<DeviceInstance> devices = curFavs.values().iterator();
		while (devices.hasNext())
			favoriteRepo.add(devices.next());
		favoriteRepo.save();
	}

	/**
	 * Loads and show the current favorite list
	 */
	private void fillFavorite() {
		final Iterator<DeviceInstance> devices = favoriteRepo.getFavoriteDevices();
		while (devices.hasNext()) {
			final DeviceInstance di = devices.next();
			// Favorites that are not visible never enter curFavs, so saving, which clears the
			// repository, leaves them out.
			if (!di.isVisible())
					 continue;
			addFavorite(di.getId());
			// Same ordering as in addSelectionToFavorites: the row is added while the key is still
			// absent from curFavs.
			curFavs.put(di.getId(), new DeviceInstance(di));
		}
	}

	/**
	 * Add a device to the favorites table
	 */
	private void addFavorite(final String dkey) {
		if (curFavs.containsKey(dkey))
			return;
		// An id unknown to the device repository gets no row, and nothing else is changed here.
		final DeviceFormat				df = deviceRepo.getDeviceById(dkey);
		if (df == null)
			return;
		final TableItem final_pt = new TableItem(favTable, SWT.NONE);
		final String img = df.getIcon();
		final_pt.setImage(UIUtil.getIcon(favTable.getDisplay(), img));
		final_pt.setText(0, df.getLocalizedName());
		// The key stored on each row is what configureSelectedDevice and removeFavoritesSelected
		// use to look up curFavs.
		final_pt.setData("DKEY", df.getId());
	}
}
