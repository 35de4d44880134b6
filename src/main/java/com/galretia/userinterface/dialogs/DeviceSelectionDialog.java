/*
 * Lets the user pick a device, either from a table of favorite devices or from the inherited
 * device tree. The table is used when at least one favorite is visible and still found in the
 * device repository; otherwise the tree is used. createDialog wires the OK button and then builds
 * the widgets through createUI. Each selection event runs selectionChange, which updates
 * currentDevice and enables OK only for a leaf device or a favorite row. Confirming a tree choice
 * merges it into curFavs and rewrites the stored favorites. After the dialog closes with OK,
 * getDeviceId gives the chosen id.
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Dialog used to select a device.
 */
public final class DeviceSelectionDialog extends BaseDeviceTree {

	private final static int DIALOGMINWIDTH = 200;
	private final static int DIALOGMINHEIGHT = 200;
	private final static int DIALOGWIDTH = 300;
	private final static int DIALOGHEIGHT = 400;

	/**
	 * addFavorite stores the device id on each table row under this key; selectionChange treats a
	 * tree item with no data under it as a group node rather than a device.
	 */
	private static final String DATAKEY = "DKEY";//$NON-NLS-1$

	/** minimum number of visible elements in the system to occur a search bar. */
	private static final int MINELEMENTFORSEARCH = 8;

	private FavoriteDeviceRepository favoriteRepo;
	private AllRepositories allRepo;
	/**
	 * Working favorites keyed by device id; saveFavoriteDevices replaces the stored favorites with
	 * exactly this map's values.
	 */
	private HashMap<String, DeviceInstance> curFavs = new HashMap<String, DeviceInstance>();

	private Table favTable;
	private Button config;
	private Button addFavorite;

	private DeviceInstance currentDevice;

	/**
	 * Creates a new instance of the <code>DeviceSelectionDialog</code> class with a given <i>parent</i> shell.
	 */
	public DeviceSelectionDialog(Shell parent, AllRepositories _allRepo) {
		super(parent, _allRepo.getDeviceRepository(),
				LocaleMessageManager.getInstance().getMessage("$ui.DeviceSelection"), //$NON-NLS-1$
				"dialog.deviceselection"); //$NON-NLS-1$

		allRepo = _allRepo;
		favoriteRepo = this.allRepo.getFavoriteDeviceRepository();
	}

	protected void createUI(Composite cp) {
		//set main grid layout
		GridLayout l = new GridLayout(1, false);
		l.marginWidth = 0;
		l.marginHeight = 0;
		cp.setLayout(l);

		//iterate among favorites to know if any of those device is displayed by the filters currently active.
		Iterator favoriteDevices = allRepo.getFavoriteDeviceRepository().getFavoriteDevices();
		// The loop stops at the first favorite that is visible and still resolves by id, since one
		// such device is enough to choose the table layout.
		boolean hasVisibleFavorite = false;
		while (favoriteDevices.hasNext()) {
			DeviceInstance current = (DeviceInstance) favoriteDevices.next();
			if (current.isVisible() && allRepo.getDeviceRepository().getDeviceById(current.getId()) != null) {
				hasVisibleFavorite = true;
				break;
			}
		}

		if (hasVisibleFavorite) {
			favTable = createFavoritesSelector(cp);
			favTable.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					selectionChange();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					selectionChange();
					//shortcut that's like selecting a favorite device and press the ok button
					setAction(SWT.OK);
					close();
				}
			});

			addFavorite = new Button(cp, SWT.PUSH);
			Skinner.getInstance().skinThis(null, addFavorite);
			addFavorite.setText(LocaleMessageManager.getInstance().getMessage("$ui.OtherDevice")); //$NON-NLS-1$
			addFavorite.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					DeviceManagerDialog dmd = new DeviceManagerDialog(getShell(), allRepo);
					if (dmd.open() == SWT.OK) {
						// The manager may have changed the favorites, so the table and curFavs are
						// rebuilt from the repository and the OK state is checked again for the
						// emptied selection.
						fillFavorite();
						selectionChange();
					}
				}
			});

		} else {
			createDeviceSelectorTree(cp);

			deviceTree.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					selectionChange();
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					selectionChange();

					// A double-click on a group node leaves OK disabled, so only a leaf device is
					// saved and confirmed this way.
					if (getOkButton().isEnabled()) {
						curFavs.put(currentDevice.getId(), currentDevice);
						saveFavoriteDevices();

						//shortcut that's like select a leaf device and press the ok button
						setAction(SWT.OK);
						close();
					}

				}
			});

			// The search field appears only with at least MINELEMENTFORSEARCH (8) visible devices;
			// with 7 it is left out.
			if (allRepo.getDeviceRepository().getVisibleCount() >= MINELEMENTFORSEARCH) {
				createDeviceSearch(cp);
			}

			if (SystemProperties.getInstance().hasFeatureAllowDeviceConfig()) {
				config = new Button(cp, SWT.PUSH);
				Skinner.getInstance().skinThis(null, config);
				config.setText(LocaleMessageManager.getInstance().getMessage("$ui.Configure")); //$NON-NLS-1$
				config.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
				config.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						configureSelectedDevice();
					}
				});
			}
		}

		// Both fills run in either layout; fillFavorite returns at once when no table was built,
		// and selectionChange then sets the initial OK state.
		fillTree(false);
		fillFavorite();

		selectionChange();
	}

	/** {@inheritDoc} */
	@Override
	protected void createDialog(Composite cp) {

		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		getOkButton().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// In tree mode the chosen device is put into curFavs under its id, replacing any
				// entry with that id, and then all favorites are persisted.
				if (deviceTree != null) {
					// Always add the chosen device to favorites
					curFavs.put(currentDevice.getId(), currentDevice);
					saveFavoriteDevices();
				}

				//set the result
				setAction(SWT.OK);
				close();
			}
		});

		createUI(cp);

		setSize(DIALOGWIDTH, DIALOGHEIGHT);
	}

	private void configureSelectedDevice() {
		ConfigureDeviceDialog cdd = new ConfigureDeviceDialog(deviceTree.getShell(), currentDevice, allRepo);
		cdd.open();
	}

	public void selectionChange() {
		boolean isLeaf = false;
		if (deviceTree != null) {
			TreeItem[] item = deviceTree.getSelection();
			if (item.length > 0) {
				String id = (String) item[0].getData(DATAKEY);
				if (id != null) {
					// A new instance holding only the id replaces currentDevice; a group node
					// leaves currentDevice as it was but keeps OK disabled.
					currentDevice = new DeviceInstance(allRepo);
					currentDevice.setId(id);
					isLeaf = true;
				}
			}

			if (config != null) {
				config.setEnabled(isLeaf);
			}
		}

		// The selected row is resolved through its displayed text with getDeviceByName, and the
		// copy kept in curFavs is then fetched by that device's id.
		if (favTable != null) {
			TableItem[] ti = favTable.getSelection();
			if (ti.length > 0) {
				String sel = ti[0].getText(0);

				DeviceFormat df = deviceRepo.getDeviceByName(sel);
				currentDevice = curFavs.get(df.getId());
				isLeaf = true;
			}
		}

		getOkButton().setEnabled(isLeaf);

	}

	private void saveFavoriteDevices() {
		// Clearing first makes the repository hold exactly the entries of curFavs before it is
		// saved.
		favoriteRepo.clear();
		Iterator<DeviceInstance> i = curFavs.values().iterator();
		while (i.hasNext()) {
			favoriteRepo.add(i.next());
		}
		favoriteRepo.save();
	}

	/** Fill the favorites list table. */
	private void fillFavorite() {
		if (favTable == null) {
			//in this case, the list was not displayed because of filters.
			return;
		}

		favTable.removeAll();
		// curFavs is emptied before refilling because addFavorite skips ids already in it; an id
		// repeated in the repository therefore gets a single row.
		curFavs.clear();

		Iterator favoriteDevices = favoriteRepo.getFavoriteDevices();
		while (favoriteDevices.hasNext()) {
			DeviceInstance curInstance = (DeviceInstance) favoriteDevices.next();
			if (curInstance.isVisible()) {
				addFavorite(curInstance.getId());
				//make a copy
				curFavs.put(curInstance.getId(), new DeviceInstance(curInstance));
			}
		}
	}

	private void addFavorite(String id) {
		if (curFavs.containsKey(id)) {
			return;
		}

		DeviceFormat df = deviceRepo.getDeviceById(id);
		// A favorite whose id no longer resolves gets no row, but fillFavorite still keeps its
		// copy in curFavs.
		if (df == null) {
			return;
		}

		TableItem ti = new TableItem(favTable, SWT.NONE);
		ti.setImage(UIUtil.getIcon(favTable.getDisplay(), df.getIcon()));
		ti.setText(0, df.getLocalizedName());
		ti.setData(DATAKEY, df.getId());
	}

	/**
	 * You can call this method only after this dialog is closed and the user utilized the OK button. <br>
	 * The value returned is the deviceId, 'null' if nothing was selected.
	 */
	public String getDeviceId() {
		// With no leaf or favorite ever selected, currentDevice stays null, so null is returned.
		if (currentDevice == null) {
			return null;
		}
		return currentDevice.getId();
	}
}
