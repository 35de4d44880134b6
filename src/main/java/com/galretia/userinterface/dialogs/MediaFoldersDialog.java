/*
 * Lets the user pick media folders in a lazily filled checkbox tree whose top level lists shortcut
 * folders followed by sorted file system roots. The tree and each item keep a File[] of their
 * children as data, indexed like the child items, and the SetData handler fills items from those
 * arrays on demand. Check events edit folderList and then refreshTree re-derives the marks from
 * it; OK walks the tree into newFolderList. setFolderList must be called before the tree is shown,
 * because both tree handlers iterate folderList.
 */
package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.JNIUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public final class MediaFoldersDialog extends OKCancelDialog {

	private static final int DIALOGMINWIDTH = 300;
	private static final int DIALOGMINHEIGHT = 220;

	private static final int DIALOGWIDTH = 300;
	private static final int DIALOGHEIGHT = 420;

	/**
	 * Key set on an item once any of its children has been filled in; refreshTreeRecursive and
	 * setCheckedChildren descend only into items carrying it, so subtrees not yet created are
	 * skipped.
	 */
	private static final String VITEMFLAG = "vitemflag";

	/**
	 * Bit flags for preferedType; TYPE_ALL is zero and means every shortcut folder, otherwise each
	 * set bit adds its media shortcut to the documents and desktop shortcuts, which are always
	 * included.
	 */
	private static final int TYPE_ALL = 0x0000;

	private static final int TYPE_AUDIO = 0x0001;
	private static final int TYPE_PHOTO = 0x0002;
	private static final int TYPE_VIDEO = 0x0004;

	private Tree tree;
	/**
	 * Working selection: absolute paths of selected folders plus entries starting with "Virtual",
	 * which the tree never shows and which are carried through untouched.
	 */
	private HashSet<String> folderList;
	/**
	 * Result set; seeded with the input list and rebuilt only when OK is pressed, so after Cancel
	 * it still holds the original folders.
	 */
	private Set<String> newFolderList;
	private boolean showShortcuts = true;
	/**
	 * Shortcut folders mapped to their top-level TreeItem, null until the SetData handler creates
	 * that item.
	 */
	private HashMap<File, TreeItem> shortcutsItems;
	private int preferedType = TYPE_ALL;

	public MediaFoldersDialog(Shell parent, String title) {
		super(parent, title, "dialog.selectfolders");
		newFolderList = new HashSet<String>();
		shortcutsItems = new HashMap<File, TreeItem>();
	}

	public void setFolderList(Set<String> folderList) {
		this.folderList = new HashSet<String>(folderList);

		newFolderList.addAll(this.folderList);
	}

	public Set<String> getNewFolderList() {
		return newFolderList;
	}

	protected void createDialog(Composite parent) {
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		getOkButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The result is computed before closing, while the tree items still exist to be
				// walked.
				calcNewFolderList(null);
				setAction(SWT.OK);
				close();
			}
		});

		createUI(parent);

		setSize(DIALOGWIDTH, DIALOGHEIGHT);
	}

	private static FileFilter folderFilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			// Used with listFiles so only directories become children; plain files never appear in
			// the tree.
			return pathname.isDirectory();
		}

	};

	private void createUI(Composite parent) {
		GridLayout logicLayout = new GridLayout(1, false);
		logicLayout.marginHeight = 0;
		logicLayout.marginWidth = 0;
		parent.setLayout(logicLayout);

		createFolderTree(parent);
	}

	/**
	 * Walks from the item up to the root; each ancestor becomes checked and grayed if any direct
	 * child is checked, otherwise unchecked with gray cleared.
	 */
	private void uncheckParents(TreeItem treeItem) {
		if (treeItem.getParentItem() != null) {
			if (isCheckedChild(treeItem.getParentItem()) == true) {
				treeItem.getParentItem().setChecked(true);
				treeItem.getParentItem().setGrayed(true);
			}
			else {
				treeItem.getParentItem().setChecked(false);
				treeItem.getParentItem().setGrayed(false);
			}

			uncheckParents(treeItem.getParentItem());
		}
	}

	/**
	 * Returns the first non-virtual entry of list for which FileHelper.isParentFolder(file, entry)
	 * holds, or null; callers treat a result equal to file as the folder itself being selected and
	 * any other result as a selection inside it.
	 */
	private File getFavChildFolder(Set<String> list, File file) {
		for (String favfolder : list) {
			if (favfolder.startsWith("Virtual")) {
				continue;
			}

			File ffolder = new File(favfolder);

			if (FileHelper.isParentFolder(file, ffolder)) {
				return ffolder;
			}
		}

		return null;
	}

	private void refreshTree() {
		TreeItem[] parentItems = tree.getItems();
		// Top-level items and the tree's File[] share indices, so item i is checked against
		// froots[i].
		File[] froots = (File[]) tree.getData();

		for (int i = 0; i < parentItems.length; i++) {
			TreeItem treeItem = parentItems[i];

			checkIfNeeded(treeItem, froots[i]);

			// Refresh tree recusrive
			refreshTreeRecursive(treeItem);
		}
	}

	private void checkIfNeeded(TreeItem treeItem, File file) {
		if (file.isDirectory()) {
			// Ancestors are recomputed only when this item's checked or grayed state actually
			// changes, so a full refresh does not re-walk every parent chain.
			boolean needrefresh = false;
			File ffolder = getFavChildFolder(folderList, file);

			if (ffolder != null) {
				if (!treeItem.getChecked()) {
					needrefresh = true;
				}

				treeItem.setChecked(true);

				if (ffolder.compareTo(file) != 0) {
					if (!treeItem.getGrayed()) {
						needrefresh = true;
					}

					treeItem.setGrayed(true);
				}
			}
			else {
				if (treeItem.getChecked()) {
					needrefresh = true;
				}

				treeItem.setChecked(false);
			}

			if (needrefresh) {
				uncheckParents(treeItem);
			}
		}
	}

	private void refreshTreeRecursive(TreeItem parentItem) {
		// Only items whose children were already created are descended into; their data array
		// lines up with getItems by index.
		if (parentItem.getData(VITEMFLAG) != null) {
			// Virtual root
			TreeItem[] children = parentItem.getItems();
			File[] froots = (File[]) parentItem.getData();

			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					TreeItem treeItem = children[i];
					checkIfNeeded(treeItem, froots[i]);

					// Refresh recusrive
					refreshTreeRecursive(treeItem);
				}
			}
		}
	}

	/**
	 * Sets each created descendant to the given state; children not yet filled in take their marks
	 * from folderList when SetData later runs.
	 */
	private void setCheckedChildren(TreeItem treeItem, boolean checked) {
		if (treeItem.getData(VITEMFLAG) != null) {
			// Virtual root
			TreeItem[] children = treeItem.getItems();

			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					children[i].setChecked(checked);

					// Uncheck recusrive
					setCheckedChildren(children[i], checked);
				}
			}
		}
	}

	private boolean isCheckedChild(TreeItem treeItem) {
		if (treeItem != null) {
			TreeItem[] children = treeItem.getItems();

			for (int i = 0; i < children.length; i++) {
				if (children[i].getChecked()) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns shortcut folders first, in the order documents, music, pictures, videos, desktop,
	 * then the sorted roots; with documents and desktop present and three roots the array has 5
	 * entries, shortcuts at 0 and 1 and roots at 2 to 4.
	 */
	private File[] getRoots() {
		// get roots
		File[] procroots = FileHelper.listRoots(124);
		List<File> plist = Arrays.asList(procroots);
		// Arrays.asList is backed by procroots, so this sort also reorders procroots itself.
		Collections.sort(plist);

		File mydocs = null;
		File mymusic = null;
		File mypictures = null;
		File myvideos = null;
		File desktopfolder = null;

		if (showShortcuts) {
			if (preferedType == TYPE_ALL) {
				mydocs = JNIUtils.getMyDocumentsFolder();
				mymusic = JNIUtils.getMyMusicFolder();
				mypictures = JNIUtils.getMyPicturesFolder();
				myvideos = JNIUtils.getMyVideosFolder();
				desktopfolder = JNIUtils.getDesktopFolder();
			}
			else {
				mydocs = JNIUtils.getMyDocumentsFolder();

				// Example: preferedType TYPE_AUDIO | TYPE_VIDEO (5) adds music and videos but not
				// pictures.
				if ((preferedType & TYPE_AUDIO) == TYPE_AUDIO) {
					mymusic = JNIUtils.getMyMusicFolder();
				}

				if ((preferedType & TYPE_PHOTO) == TYPE_PHOTO) {
					mypictures = JNIUtils.getMyPicturesFolder();
				}

				if ((preferedType & TYPE_VIDEO) == TYPE_VIDEO) {
					myvideos = JNIUtils.getMyVideosFolder();
				}

				desktopfolder = JNIUtils.getDesktopFolder();
			}
		}

		// With no shortcut resolved, or showShortcuts false, only the sorted roots are returned
		// and shortcutsItems stays empty.
		if (mydocs == null && mymusic == null && mypictures == null && myvideos == null && desktopfolder == null) {
			return plist.toArray(new File[0]);
		}

		int snb = 0;

		if (mydocs != null) {
			snb++;
		}

		if (mymusic != null) {
			snb++;
		}

		if (mypictures != null) {
			snb++;
		}

		if (myvideos != null) {
			snb++;
		}

		if (desktopfolder != null) {
			snb++;
		}

		File[] froots = new File[procroots.length + snb];
		int nb = 0;

		if (mydocs != null) {
			froots[nb++] = mydocs;
		}

		if (mymusic != null) {
			froots[nb++] = mymusic;
		}

		if (mypictures != null) {
			froots[nb++] = mypictures;
		}

		if (myvideos != null) {
			froots[nb++] = myvideos;
		}

		if (desktopfolder != null) {
			froots[nb++] = desktopfolder;
		}

		for (int i = 0; i < nb; i++) {
			shortcutsItems.put(froots[i], null);
		}

		Iterator iterator = plist.iterator();
		while (iterator.hasNext()) {
			froots[nb++] = (File) iterator.next();
		}

		return froots;
	}

	private void createFolderTree(Composite composite) {
		int skinbit = Skinner.getInstance().getStyleBits(".tree", composite, SWT.BORDER);
		tree = new Tree(composite, SWT.CHECK | SWT.VIRTUAL | skinbit);
		Skinner.getInstance().skinThis(".tree", tree);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		File[] froots = getRoots();

		tree.setData(froots);
		// Fills one item when it is first shown: event.index selects its File from the parent's
		// array, or the tree's for top level, and the item gets check and gray marks from
		// folderList plus a sorted array of subfolders as its data with a matching child count.
		tree.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				CursorStock.startWaitCursor(tree.getShell());

				TreeItem treeItem = (TreeItem) event.item;
				TreeItem parentItem = treeItem.getParentItem();
				File ffolder = null;

				if (parentItem == null) {
					// Root
					File[] froots = (File[]) tree.getData();

					ffolder = froots[event.index];

					if (shortcutsItems.containsKey(ffolder)) {
						shortcutsItems.put(ffolder, treeItem);
					}

					treeItem.setText(FileHelper.getFileName(ffolder));
				}
				else {
					// Sub level
					File[] parentArray = (File[]) parentItem.getData();
					// Marks the parent as having created children, which enables the refresh and
					// recursive uncheck walks below it.
					parentItem.setData(VITEMFLAG, Boolean.valueOf(true));
					ffolder = parentArray[event.index];
					treeItem.setText(ffolder.getName());
				}

				if (ffolder.isDirectory()) {
					boolean checked = false;
					File fsubfolder = getFavChildFolder(folderList, ffolder);

					if (fsubfolder != null) {
						checked = true;
						treeItem.setChecked(true);

						if (fsubfolder.compareTo(ffolder) != 0) {
							treeItem.setGrayed(true);
						}
					}

					// listFiles yields null for an unreadable folder; such a folder, like an empty
					// one, ends up with no children.
					File[] procsubfolders = ffolder.listFiles(folderFilter);

					if (procsubfolders != null && procsubfolders.length > 0) {
						List<File> plist = Arrays.asList(procsubfolders);
						Collections.sort(plist);

						treeItem.setData(plist.toArray(new File[0]));
						treeItem.setItemCount(plist.size());
					}
					else {
						if (checked) {
							treeItem.setItemCount(1);
						}

						treeItem.setItemCount(0);
					}
				}

				CursorStock.stopWaitCursor(tree.getShell());
			}
		});

		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (event.detail == SWT.CHECK) {
					if ((event.item instanceof TreeItem) == false) {
						return;
					}

					TreeItem treeItem = (TreeItem) event.item;
					treeItem.setGrayed(false);

					// A fresh check or uncheck applies to the folder as a whole, so gray and any
					// created descendant checks are cleared first.
					setCheckedChildren(treeItem, false);

					// Uncheck parents
					uncheckParents(treeItem);

					int index = 0;
					File ffolder = null;
					File[] fliste = null;
					TreeItem parentItem = treeItem.getParentItem();

					if (parentItem == null) {
						index = tree.indexOf(treeItem);
						fliste = (File[]) tree.getData();
					}
					else {
						index = parentItem.indexOf(treeItem);
						fliste = (File[]) parentItem.getData();
					}

					ffolder = fliste[index];

					if (treeItem.getChecked()) {
						// Checking replaces the selections inside the folder and removes every
						// ancestor path: with /a and /a/b/c selected, checking /a/b leaves only
						// /a/b, so the list does not keep a folder together with one of its
						// ancestors.
						Vector<String> fchildhelp = new Vector<String>();

						for (String folder : folderList) {
							if (!folder.startsWith("Virtual") && FileHelper.isParentFolder(ffolder, new File(folder))) {
								fchildhelp.add(folder);
							}
						}

						folderList.removeAll(fchildhelp);

						String path = ffolder.getAbsolutePath();
						folderList.add(path);

						File parentFolder = ffolder.getParentFile();

						while (parentFolder != null) {
							path = parentFolder.getAbsolutePath();
							folderList.remove(path);

							parentFolder = parentFolder.getParentFile();
						}
					}
					else {
						// Unchecking removes the folder and every selection inside it as judged by
						// isParentFolder.
						Vector<String> flisthelp = new Vector<String>();

						for (String folder : folderList) {
							if (folder.startsWith("Virtual")) {
								continue;
							}

							File ffolderhelp = new File(folder);

							if (FileHelper.isParentFolder(ffolder, ffolderhelp)) {
								flisthelp.add(folder);

							}
						}

						folderList.removeAll(flisthelp);
					}

					refreshTree();
				}
			}
		});

		tree.setItemCount(froots.length);
	}

	private void calcNewFolderList(TreeItem parentItem) {
		CursorStock.startWaitCursor(getShell());

		newFolderList.clear();
		calcNewFolderListRecusrive(parentItem);

		// Copy virtual folders
		for (String folder : folderList) {
			if (folder.startsWith("Virtual")) {
				newFolderList.add(folder);
			}
		}

		CursorStock.stopWaitCursor(getShell());
	}

	private void calcNewFolderListRecusrive(TreeItem parentItem) {
		// Virtual root
		TreeItem[] children;
		File[] fliste;

		if (parentItem == null) {
			children = tree.getItems();
			fliste = (File[]) tree.getData();
		}
		else {
			children = parentItem.getItems();
			fliste = (File[]) parentItem.getData();
		}

		// A checked, non-grayed item is selected as a whole and contributes its own path; a grayed
		// one only marks selections deeper down, so recursion collects those instead, and
		// unchecked items are skipped with their subtrees.
		for (int i = 0; i < children.length; i++) {
			if (children[i].getChecked()) {
				if (children[i].getGrayed()) {
					// Rec
					calcNewFolderListRecusrive(children[i]);
				}
				else {
					// Add
					File ffolder = fliste[i];
					newFolderList.add(ffolder.getAbsolutePath());
				}
			}
		}
	}

	public boolean isShowShortcuts() {
		return showShortcuts;
	}

	public void setShowShortcuts(boolean showShortcuts) {
		this.showShortcuts = showShortcuts;
	}

	public int getPreferedType() {
		return preferedType;
	}

	public void setPreferedType(int preferedType) {
		this.preferedType = preferedType;
	}
}
