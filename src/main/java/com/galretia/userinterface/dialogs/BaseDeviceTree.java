/*
 * Shows the devices of a DeviceRepository in an SWT tree, grouped by manufacturer and then by
 * group, with an optional filter on the localized device name. fillTree builds or reuses a cached
 * manufacturer → group → device id map, then walks it with addGroup and addElement. These create
 * each node first and dispose any manufacturer or group node that ends up with no device under it.
 * Subclasses call createDeviceSelectorTree before fillTree, since fillTree does nothing while
 * deviceTree is null, and may add createDeviceSearch so the tree refills as the user types.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.basetype.DeviceFormat;
import com.galretia.persistentmodel.DeviceRepository;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public abstract class BaseDeviceTree extends OKCancelDialog {
	/**
	 * Key under which each device TreeItem keeps its device id, so a selected node can be mapped
	 * back with getDeviceById.
	 */
	protected final static String DATAKEY = "DKEY";

	protected DeviceRepository deviceRepo;

	/**
	 * Manufacturer name > ( Group > ( device ids ) )
	 */
	private TreeMap<String, TreeMap<String, Vector<String>>> deviceByManufacturerAndGroup;
	
	protected Text searchField;
	protected Tree deviceTree;
	
	public BaseDeviceTree(Shell parent, DeviceRepository repo, String title) {
		super(parent, title);
		this.deviceRepo = repo;
	}
	
	public BaseDeviceTree(Shell parent, DeviceRepository repo, String title, String skinnerID) {
		super(parent, title, skinnerID);
		
		this.deviceRepo = repo;
	}
	
	/**
	 * Fills the map only on the first call and reuses it afterwards, so devices added to the
	 * repository later are not picked up; missing and hidden devices are skipped, and the TreeMaps
	 * keep manufacturers and groups sorted by name, which sets the order of the tree.
	 */
	private void buildManufacturerMap() {
		
		
		if (this.deviceByManufacturerAndGroup != null)
			return;
		
		this.deviceByManufacturerAndGroup = new TreeMap<String, TreeMap<String,Vector<String>>>();
		
		Iterator<String> iterator = (Iterator<String>) deviceRepo.getKeyIterator();
		while(iterator.hasNext()) {
			String name = iterator.next();
			DeviceFormat device = deviceRepo.getDeviceByName(name);
			
			if (device == null || device.isHidden()) {
				continue;
			}
			
			String manufacturerKey = device.getManufacturer();
			
			TreeMap<String, Vector<String>> deviceByGroup = (TreeMap<String, Vector<String>>) this.deviceByManufacturerAndGroup.get(manufacturerKey);

			if (deviceByGroup == null) {
				deviceByGroup = new TreeMap<String, Vector<String>>();
				
				this.deviceByManufacturerAndGroup.put(manufacturerKey, deviceByGroup);
			}
			
			Vector<String> devices = deviceByGroup.get(device.getGroup());
			
			if (devices == null) {
				devices = new Vector<String>();
				deviceByGroup.put(device.getGroup(), devices);
			}
			
			// The id is stored rather than the iteration key, because addElement looks each device
			// up again with getDeviceById.
			devices.add(device.getId());
		}
		
	}
	
	/**
	 * Adds one node per device id under a Tree or TreeItem and returns how many it added, so
	 * callers can dispose an empty parent. A device is skipped if it is now missing or hidden, or,
	 * with withSearch on and a search field present, if its lower-cased localized name does not
	 * contain the lower-cased search text; for example, the filter "Pro" keeps "XPro 200" and
	 * drops "Basic".
	 */
	private int addElement(Vector<String> vector, Widget treeOrItem, boolean withSearch) {
		int nbadded=0;
		
		for (Iterator<String> it = vector.iterator(); it.hasNext();) {
			String name = it.next();
			
			DeviceFormat tempdev=deviceRepo.getDeviceById(name);
			if (tempdev == null || tempdev.isHidden()) {
				continue;
			}
			
			String localizename=tempdev.getLocalizedName();
			
			boolean validname = true;
			
			if (withSearch && this.searchField != null) {
				
				String filter = this.searchField.getText().toLowerCase();
				
				String devname = localizename.toLowerCase();
				
				if (devname.contains(filter)) {
					validname = true; 
				}else {
					validname = false;
				}
			}
				
			if (validname) {
				Object tree=null;
				// Any other widget type ends the loop and returns the count reached so far.
				if (treeOrItem instanceof TreeItem)
					tree = new TreeItem((TreeItem) treeOrItem, SWT.NONE);
				else if (treeOrItem instanceof Tree)
					tree = new TreeItem((Tree) treeOrItem, SWT.NONE);
				else
					return nbadded;

				((TreeItem) tree).setText(0, tempdev.getLocalizedName());

				((TreeItem) tree).setData(DATAKEY, tempdev.getId());
				
				nbadded++;
			}
		}
		
		return nbadded;
	}
	
	/** Return the number of added elements */
	private int addGroup(TreeMap<String, Vector<String>> group, TreeItem parent, boolean withSearch) {
		
		// Named groups become child nodes; devices of a null or empty group name go straight under
		// the manufacturer node. The summed count lets fillTree drop a manufacturer whose groups
		// all came out empty.
		int nblocal = 0;
		
		Iterator<String> iterator = group.keySet().iterator();
		
		while(iterator.hasNext()) {
			String name = iterator.next();
			
			int nbadded = 0;
			
			if (name != null && name.length() != 0) {
				TreeItem groupTree = new TreeItem(parent, SWT.NONE);
				groupTree.setText(0, name);
				nbadded = addElement(group.get(name), groupTree, withSearch);
				if (nbadded == 0)
					groupTree.dispose();
			} else {
				nbadded = addElement(group.get(name), parent, withSearch);
			}
			
			nblocal+=nbadded;
		}
		
		return nblocal;
	}
	
	/**
	 * Same walk as the TreeItem overload but rooted at the tree, used when there is a single
	 * manufacturer so that groups become top-level nodes.
	 */
	private int addGroup(TreeMap<String, Vector<String>> group, Tree deviceTree, boolean withSearch) {
		
		int nblocal = 0;
		
		Iterator<String> iterator = group.keySet().iterator();
		
		while(iterator.hasNext()) {
			String name = iterator.next();
			
			int nbadded = 0;
			
			if (name != null && name.length() != 0) {
				TreeItem groupTree = new TreeItem(deviceTree, SWT.NONE);
				groupTree.setText(0, name);
				nbadded = addElement(group.get(name), groupTree, withSearch);
				if (nbadded == 0)
					groupTree.dispose();
			} else {
				nbadded = addElement(group.get(name), deviceTree, withSearch);
			}
			
			nblocal += nbadded;
		}
		
		return nblocal;
	}
	
	
	protected final void fillTree(boolean withSearch) {
		
		if (this.deviceTree == null) {
			return;
		}

		this.deviceTree.removeAll();

		buildManufacturerMap();
		
		Iterator<String> iterator = deviceByManufacturerAndGroup.keySet().iterator();
		
		while(iterator.hasNext()) {
			String name = iterator.next();
			
			// With two or more manufacturers each gets its own top-level node; with only one, such
			// as just "Acme", that level is left out and its groups sit at the root.
			if (deviceByManufacturerAndGroup.size() > 1) {
				TreeItem parent = new TreeItem(deviceTree, SWT.NONE);
				parent.setText(0, name);
				
				int nbadded = addGroup(deviceByManufacturerAndGroup.get(name), parent, withSearch);
			
				if (nbadded == 0)
					parent.dispose();
			} else {			
				addGroup(deviceByManufacturerAndGroup.get(name), this.deviceTree, withSearch);
			}
			
		}
	}
	
	
	/**
	 * Builds a label over the tree in a margin-free one-column grid that fills the parent, and
	 * assigns deviceTree; the tree allows multiple selection and takes its border bits from the
	 * skinner's ".tree" entry.
	 */
	protected final void createDeviceSelectorTree(Composite parent) {
		Composite c;
		c= new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, c);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl=new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		c.setLayout(gl);
		
		Label l=new Label(c, SWT.NONE);
		Skinner.getInstance().skinThis(null, l);
		
		l.setText(LocaleMessageManager.getInstance().getMessage("$ui.devicelist"));
		int bits = Skinner.getInstance().getStyleBits(".tree", c, SWT.BORDER);
		this.deviceTree = new Tree(c, SWT.MULTI | bits | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		
		Skinner.getInstance().skinThis(".tree", deviceTree);
		
		deviceTree.setHeaderVisible(false);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		deviceTree.setLayoutData(layoutData);
		
	}
	
	/**
	 * Same label-over-widget column, but with a multi-select Table styled by ".list"; the table is
	 * returned rather than stored, so the caller fills it.
	 */
	protected final Table createFavoritesSelector(Composite parent) {
		Composite c= new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, c);
		c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl=new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		c.setLayout(gl);

		Label l=new Label(c, SWT.NONE);
		Skinner.getInstance().skinThis(null, l);
		
		l.setText(LocaleMessageManager.getInstance().getMessage("$ui.favoritedevices"));
		int bits = Skinner.getInstance().getStyleBits(".list", c, SWT.BORDER);
		Table favoritesSelector = new Table(c, bits | SWT.FULL_SELECTION | SWT.MULTI);
		
		Skinner.getInstance().skinThis(".list", favoritesSelector);
		
		favoritesSelector.setHeaderVisible(false);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		favoritesSelector.setLayoutData(layoutData);
		
		return favoritesSelector;
	}
	
	/**
	 * Builds a two-column row holding an icon label and the text field that addElement reads when
	 * filtering.
	 */
	protected final void createDeviceSearch(Composite parent) {
		Composite subComposite = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		subComposite.setLayoutData(layoutData);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		subComposite.setLayout(gl);
		Skinner.getInstance().skinThis(null, subComposite);
		
		DDCLabel searchLabel = new DDCLabel(subComposite,SWT.NONE);
		searchLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		Skinner.getInstance().skinThis(".label", searchLabel);
		searchLabel.setImage(UIUtil.getIcon(searchLabel.getDisplay(), "16-search.png"));
		searchLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.SearchFieldLabel"));
		
		searchField = new Text(subComposite, SWT.BORDER);
		searchField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		Skinner.getInstance().skinThis(".field", searchField);
		// Each key release rebuilds the whole tree with filtering on, so the result follows the
		// typed text with no separate apply step.
		searchField.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				fillTree(true);
			}
			
		});
	}
	
}
