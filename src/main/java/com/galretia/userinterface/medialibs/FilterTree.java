/*
 * Builds a side-tab tree that groups a media library's items under top-level nodes for albums,
 * artists, genres and folders, with children created lazily through SWT's virtual SetData
 * callback. update() passes all media and root folders to buildFilterTree, which saves the
 * selection, recreates the top nodes, fills the sorted name vectors and child counts, then
 * restores the selection. The vectors vAlbum, vArtist, vGenre and vFolder are shared by the build
 * step, the SetData listener and the getCurrentXxx lookups, so a child's index under its node is
 * always its index in the matching vector. createUI must run before any method that touches the
 * tree, and selection changes made in code fire one synthetic SWT.Selection event only when the
 * album, artist, genre or folder value actually differs.
 */
package com.galretia.userinterface.medialibs;

import com.galretia.datadispatcher.JavaFile;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.medialibs.audio.AudioLibUI;
import com.galretia.userinterface.medialibs.photo.PhotoLibUI;
import com.galretia.userinterface.medialibs.video.VideoLibUI;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.SideTab;
import com.galretia.userinterface.util.SideTabItem;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.DDCLabel;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * <p>Class used to represent a list of categories corresponding
 * to a possibly disjoint set of Medias in the associated MediaLib.</p>
 * <p>This list is a tree: the top level of the tree displays the categories,
 * based on media's album, artist, genre, folder.</p>
 * <p>The list of albums, artists, genres, and folders are not updated unless
 * the internal media set is updated.</p>
 *
 */
public final class FilterTree extends SideTabItem {
	/**
	 * Height in pixels of the bottom strip. The tree's bottom attachment and the label's top
	 * attachment both use it, so the two controls meet without overlapping.
	 */
	private static final int ADDBUTTONSIZE = 18;

	/**
	 * Display names behind the lazy children: the child at index i under a node shows entry i of
	 * its vector. The empty string entry stands for the unknown row and is shown as a localized
	 * "<Unknown>" label.
	 */
	private final Vector<String> vAlbum = new Vector<String>();
	private final Vector<String> vArtist = new Vector<String>();
	private final Vector<String> vGenre = new Vector<String>();
	private final Vector<String> vFolder = new Vector<String>();

	/**
	 * Media collection from the last buildFilterTree call. It stays null until the first update,
	 * and folderContainsMedias and getMediasForSelection read it.
	 */
	private Collection<MediaReference> vMedias = null; // current media set

	/**
	 * Keys for TreeItem data. DATAKEYFOLDER holds one item's folder path, or "Virtual".
	 * DATAKEYFOLDERS holds the String[] of child paths that the SetData listener indexes by
	 * event.index.
	 */
	private static final String DATAKEYFOLDER = "folder";
	private static final String DATAKEYFOLDERS = "folders";

	private static final String ICONALBUM = "16-album.png";
	private static final String ICONARTIST = "16-artist.png";
	private static final String ICONGENRE = "16-genre.png";
	private static final String ICONFOLDER = "16-foldertree.png";

	/**
	 * Top-level nodes, disposed and recreated by initFilterTree. A node is only created when its
	 * show flag is true at that moment.
	 */
	private TreeItem albumsTreeItem;
	private TreeItem artistsTreeItem;
	private TreeItem genresTreeItem;
	private TreeItem foldersTreeItem;

	/**
	 * Rows showing the localized unknown label, recorded by the SetData listener so that
	 * changeLanguage can relabel them later.
	 */
	private TreeItem albumUnknownTreeItem;
	private TreeItem artistUnknownTreeItem;
	private TreeItem genreUnknownTreeItem;

	private Tree tree;

	private TreeItem foldersTreeDroppedItem;
	private DDCLabel manageFoldersLabel;

	/**
	 * Last values returned by the getCurrentXxx methods. notifyIfSelectionChanges compares the
	 * fresh selection against these.
	 */
	private String album = null;
	private String artist = null;
	private String genre = null;
	private String folder = null;

	/**
	 * Orders folder paths by their last component only, after dropping a trailing separator. For
	 * example "/music/jazz/" becomes "jazz" and "/data/blues" becomes "blues", so blues sorts
	 * first whatever the parent folders. The comparison is case-sensitive, and charAt(length - 1)
	 * requires non-empty strings.
	 */
	private Comparator<String> folderSortComparator = new Comparator<String>() {
		public int compare(String s1, String s2) {
			if (s1.charAt(s1.length() - 1) == File.separatorChar) {
				s1 = s1.substring(0, s1.length() - 1);
			}
			s1 = FileHelper.getFileNameFromPath(s1);
			if (s2.charAt(s2.length() - 1) == File.separatorChar) {
				s2 = s2.substring(0, s2.length() - 1);
			}
			s2 = FileHelper.getFileNameFromPath(s2);
			return s1.compareTo(s2);
		}
	};

	/**
	 * Case-insensitive order for album, artist and genre names, so "alpha" and "Beta" sort as a
	 * reader expects.
	 */
	private Comparator<String> ignoreCaseComparator = new Comparator<String>() {
		public int compare(String s1, String s2) {
			return s1.compareToIgnoreCase(s2);
		}
	};

	private Menu contextMenu;

	/**
	 * Chooses where the unknown entry goes: after the sorted names when true, at index 0 when
	 * false.
	 */
	private boolean unknownAtEnd = false;

	/**
	 * Read by initFilterTree and buildFilterTree, so a change only shows after the next rebuild.
	 * By default only folders are shown.
	 */
	private boolean showAlbums = false;
	private boolean showArtists = false;
	private boolean showGenres = false;
	private boolean showFolders = true;

	/**
	 * These flags decide which actions updateContextMenu adds to the popup menu.
	 */
	private boolean allowPlay = true;
	private boolean allowSync = true;

	private static final int ALBUM_INDEX = 0;
	private static final int ARTIST_INDEX = 1;
	private static final int GENRE_INDEX = 2;
	private static final int FOLDER_INDEX = 3;

	/**
	 * Selection captured by saveSelection before a rebuild and reapplied by restoreSelection,
	 * indexed by the *_INDEX constants above.
	 */
	private String[] savedSelection = new String[] { null, null, null, null };

	public FilterTree(MediaLibUI mainPaneUI, SideTab sideTab) {
		super(mainPaneUI, sideTab);
	}

	private MediaLibUI getMediaLibUI() {
		return (MediaLibUI) getMainPaneUI();
	}

	/**
	 * Returns without building anything when the control is not a Composite. Otherwise it lays out
	 * the tree above a strip ADDBUTTONSIZE pixels tall that holds the manage-folders label.
	 */
	public void createUI() {
		if (!(getControl() instanceof Composite)) {
			return;
		}
		Composite composite = (Composite) getControl();
		composite.setLayout(new FormLayout());

		// SWT.VIRTUAL makes children appear only through SetData events as they become visible, so
		// setting an item count is enough to populate a node.
		tree = new Tree(composite, SWT.VIRTUAL | SWT.FULL_SELECTION);
		Skinner.getInstance().skinThis(".tree", tree);
		// The horizontal bar is hidden; sizeColumn stretches the single column to the client width
		// instead.
		tree.getHorizontalBar().setEnabled(false);
		tree.getHorizontalBar().setVisible(false);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0);
		formData.bottom = new FormAttachment(100, -ADDBUTTONSIZE);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);
		tree.setLayoutData(formData);
		tree.setHeaderVisible(false);

		// The single column exists so that sizeColumn can pack it and widen it.
		TreeColumn treeColumn2 = new TreeColumn(tree, SWT.NONE);
		treeColumn2.setMoveable(false);
		treeColumn2.setResizable(false);

		manageFoldersLabel = new DDCLabel(composite, SWT.NONE);
		Skinner.getInstance().skinThis(".grayed", manageFoldersLabel);
		setManageFoldersLabelText();
		manageFoldersLabel.setCursor(CursorStock.getCursor(manageFoldersLabel.getDisplay(), SWT.CURSOR_HAND));
		manageFoldersLabel.setImage(UIUtil.getIcon(manageFoldersLabel.getDisplay(), "16-mediafolders.png"));
		// A click on the label opens the library's folder management prompt.
		manageFoldersLabel.addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				getMediaLibUI().getMediaLib().promptFolders();
			}
		});
		formData = new FormData();
		formData.top = new FormAttachment(100, -ADDBUTTONSIZE);
		formData.bottom = new FormAttachment(100);
		formData.right = new FormAttachment(100);
		manageFoldersLabel.setLayoutData(formData);

		addListeners();
		createDragSource(tree, DND.DROP_LINK);
	}

	private void addListeners() {
		// The listener removes itself while it sizes the column, so a resize caused by sizeColumn
		// cannot re-enter this handler. It is added back afterwards.
		tree.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				tree.removeControlListener(this);
				sizeColumn();
				tree.addControlListener(this);
			}
		});

		tree.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				// A double click toggles expansion of the row under the pointer. A click on empty
				// space finds no item and does nothing.
				TreeItem currItem = tree.getItem(new Point(e.x, e.y));
				if (currItem != null) {
					currItem.setExpanded(!currItem.getExpanded());
				}
			}
		});

		// lazy loading ...
		tree.addListener(SWT.SetData, new Listener() {
			// event.index is the child's position under its parent and indexes the matching vector
			// directly. Any other child is treated as a folder when showFolders is on, using the
			// parent's DATAKEYFOLDERS array. The "Virtual" entry gets a localized dropped-files
			// label and no disk scan. Every other folder goes through updateFolderItem, which may
			// give the item children of its own. Top-level items have no parent, so they fall
			// through untouched; initFilterTree has already set their text.
			public void handleEvent(Event event) {
				TreeItem item = (TreeItem) event.item;
				if (item.getParentItem() == albumsTreeItem) {
					// handle album case
					String albumName = vAlbum.get(event.index);
					if (albumName.equals("")) {
						albumName = "<" + LocaleMessageManager.getInstance().getMessage("$ui.Unknown") + ">";
						albumUnknownTreeItem = item;
					}
					item.setText(albumName);
					item.setImage(UIUtil.getIcon(tree.getDisplay(), ICONALBUM));
				} else if (item.getParentItem() == artistsTreeItem) {
					// handle artist case
					String artistName = (String) vArtist.get(event.index);
					if (artistName.equals("")) {
						artistName = "<" + LocaleMessageManager.getInstance().getMessage("$ui.Unknown") + ">";
						artistUnknownTreeItem = item;
					}
					item.setText(artistName);
					item.setImage(UIUtil.getIcon(tree.getDisplay(), ICONARTIST));
				} else if (item.getParentItem() == genresTreeItem) {
					// handle genre case
					String genreName = vGenre.get(event.index);
					if (genreName.equals("")) {
						genreName = "<" + LocaleMessageManager.getInstance().getMessage("$ui.Unknown") + ">";
						genreUnknownTreeItem = item;
					}
					item.setText(genreName);
					item.setImage(UIUtil.getIcon(tree.getDisplay(), ICONGENRE));
				} else if (showFolders && item.getParentItem() != null) {
					// handle folder case
					int index = event.index;
					String[] folders = (String[]) item.getParentItem().getData(DATAKEYFOLDERS);
					// The bounds check skips a request whose index lies beyond the stored folder
					// array.
					if (folders != null && index < folders.length) {
						String sFolderName = folders[index];
						if (sFolderName.equals("Virtual")) {
							item.setData(DATAKEYFOLDER, "Virtual");
							item.setText("<" + LocaleMessageManager.getInstance().getMessage("$ui.DroppedFilesFolderName")
									+ ">");
							item.setImage(UIUtil.getIcon(tree.getDisplay(), ICONFOLDER));
							foldersTreeDroppedItem = item;
						} else {
							updateFolderItem(item, sFolderName);
						}
					}
				}
			}
		});

		// The menu is emptied each time it opens and refilled only when the pointer is over an
		// item, so it never keeps entries from an earlier selection.
		contextMenu = new Menu(tree.getShell(), SWT.POP_UP);
		contextMenu.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				clearContextMenu();
				TreeItem item = tree.getItem(tree.toControl(e.display.getCursorLocation()));
				if (item != null) {
					updateContextMenu();
				}
			}
		});

		// Hides the popup when the shell loses focus.
		tree.getShell().addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				contextMenu.setVisible(false);
			}
		});

		tree.setMenu(contextMenu);

		// display focus when this control has it
		attachFocusListeners(tree);
	}

	/**
	 * Stores the path normalized by ensureLastFSEP, lists the folders on disk through JavaFile,
	 * and keeps the subfolders that contain at least one media of vMedias. Their absolute paths
	 * become this item's DATAKEYFOLDERS, and their count becomes its child count, so the tree
	 * expands one disk level at a time. If subfolders exist but none holds media, the children are
	 * cleared. If listFolders gives null or an empty array, the existing children are left as they
	 * are.
	 */
	private void updateFolderItem(TreeItem item, String sFolderName) {
		sFolderName = FileHelper.ensureLastFSEP(sFolderName);
		item.setData(DATAKEYFOLDER, sFolderName);
		JavaFile jfile = new JavaFile(sFolderName);
		if (jfile != null) {
			JavaFile[] subfolders = jfile.listFolders();
			if (subfolders != null && subfolders.length > 0) {
				Vector v = new Vector(subfolders.length);
				for (int i = 0; i < subfolders.length; i++) {
					// Each subfolder scans every media, so the cost grows with the number of
					// subfolders times the size of the media set.
					if (folderContainsMedias(subfolders[i].getAbsolutePath())) {
						v.add(subfolders[i].getAbsolutePath());
					}
				}
				if (v.size() > 0) {
					String[] asFolder = (String[]) v.toArray(new String[v.size()]);
					item.setData(DATAKEYFOLDERS, asFolder); // sub-folders
					item.setItemCount(asFolder.length);
				} else {
					item.removeAll();
					item.setItemCount(0);
				}
			}
		}
		// Drops the last character, the separator added above, and then keeps the last path
		// component. For example "/music/jazz/" becomes "/music/jazz" and then "jazz".
		sFolderName = FileHelper.getFileNameFromPath(sFolderName.substring(0, sFolderName.length() - 1));
		item.setText(sFolderName);
		item.setImage(UIUtil.getIcon(tree.getDisplay(), ICONFOLDER));
	}

	private void clearContextMenu() {
		// Disposing the items empties the menu before updateContextMenu adds new ones.
		if (contextMenu != null && !contextMenu.isDisposed()) {
			MenuItem[] aitems = contextMenu.getItems();
			for (int i = 0; i < aitems.length; i++) {
				aitems[i].dispose();
			}
		}
	}

	private void updateContextMenu() {
		// Items are added only when exactly one row is selected, that row is a child rather than a
		// top node, and play or sync is allowed. Both actions call getMediasForSelection when
		// clicked, so they act on the selection at that moment. The separator appears only when
		// both items are present.
		if ((allowPlay || allowSync) && tree.getSelectionCount() == 1 && tree.getSelection()[0].getParentItem() != null) {

			// build menu items
			if (allowPlay) {
				MenuItem playItem = new MenuItem(contextMenu, SWT.PUSH);
				playItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Play"));
				playItem.setImage(UIUtil.getIcon(getMainPaneUI().getTopUI().getShell().getDisplay(), "16-play.png"));
				playItem.setEnabled(true);
				playItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						((MediaLibUI) getMainPaneUI()).playItems(getMediasForSelection());
					}
				});
			}
			if (allowSync) {
				if (allowPlay) {
					new MenuItem(contextMenu, SWT.SEPARATOR);
				}
				MenuItem syncItem = new MenuItem(contextMenu, SWT.PUSH);
				syncItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Synchronize"));
				syncItem.setImage(UIUtil.getIcon(getMainPaneUI().getTopUI().getShell().getDisplay(), "16-sync.png"));
				syncItem.setEnabled(true);
				syncItem.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						((MediaLibUI) getMainPaneUI()).transferMediasToTargetDevice(getMediasForSelection(), null);
					}
				});
			}
		}
	}

	/**
	 * Returns true at the first media whose path FileHelper.isParentFolder places under the
	 * folder. It returns false when vMedias is null or empty.
	 */
	private boolean folderContainsMedias(String sFolderPath) {
		if (vMedias != null && vMedias.size() > 0) {
			Iterator i = vMedias.iterator();
			while (i.hasNext()) {
				MediaReference mr = (MediaReference) i.next();
				File folder = new File(sFolderPath);
				File file = new File(mr.getPath());
				if (FileHelper.isParentFolder(folder, file)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Creates the tree for this list
	 */
	public void initFilterTree() {
		// Disposing a top node also disposes its children. The vectors are cleared with them so
		// that indexes stay in step. Nodes are then recreated in the fixed order albums, artists,
		// genres, folders, with no children; buildFilterTree sets the counts later.
		if (albumsTreeItem != null && !albumsTreeItem.isDisposed()) {
			albumsTreeItem.dispose();
		}
		if (artistsTreeItem != null && !artistsTreeItem.isDisposed()) {
			artistsTreeItem.dispose();
		}
		if (genresTreeItem != null && !genresTreeItem.isDisposed()) {
			genresTreeItem.dispose();
		}
		if (foldersTreeItem != null && !foldersTreeItem.isDisposed()) {
			foldersTreeItem.dispose();
		}
		vAlbum.clear();
		vArtist.clear();
		vGenre.clear();
		vFolder.clear();

		if (showAlbums) {
			albumsTreeItem = new TreeItem(tree, SWT.NONE);
			albumsTreeItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Albums"));
			albumsTreeItem.setImage(UIUtil.getIcon(tree.getDisplay(), ICONALBUM));
		}
		if (showArtists) {
			artistsTreeItem = new TreeItem(tree, SWT.NONE);
			artistsTreeItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Artists"));
			artistsTreeItem.setImage(UIUtil.getIcon(tree.getDisplay(), ICONARTIST));
		}
		if (showGenres) {
			genresTreeItem = new TreeItem(tree, SWT.NONE);
			genresTreeItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Genres"));
			genresTreeItem.setImage(UIUtil.getIcon(tree.getDisplay(), ICONGENRE));
		}
		if (showFolders) {
			foldersTreeItem = new TreeItem(tree, SWT.NONE);
			foldersTreeItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Folders"));
			foldersTreeItem.setImage(UIUtil.getIcon(tree.getDisplay(), ICONFOLDER));
		}
		// expand first node
		if (tree.getItemCount() > 0) {
			tree.getItem(0).setExpanded(true);
		}
	}

	/**
	 * Fills the tree with the media set.
	 * 
	 * @param vMedias
	 *            set of MediaReference to list into the tree
	 * @param hsetFolder
	 *            set of folders (String)
	 */
	private void buildFilterTree(Collection<MediaReference> vMedias, Set<String> hsetFolder) {
		// saveSelection must run before eraseTree, because eraseTree disposes the items that the
		// getCurrentXxx methods read. eraseTree calls initFilterTree only when the tree already
		// holds items.
		this.vMedias = vMedias; // keep media set
		saveSelection();
		eraseTree();

		if (showAlbums || showArtists || showGenres) {
			// Collects distinct non-empty names. Empty names are left out here and are covered by
			// the single unknown entry added below. Vector.contains makes this step quadratic in
			// the number of distinct names.
			Vector vTempAlbum = new Vector();
			Vector vTempArtist = new Vector();
			Vector vTempGenre = new Vector();
			String unknownText = "";

			String albumTemp;
			String artistTemp;
			String genreTemp;
			Iterator i = vMedias.iterator();
			while (i.hasNext()) {
				MediaReference mr = (MediaReference) i.next();
				albumTemp = mr.getAlbum();
				artistTemp = mr.getArtist();
				genreTemp = mr.getGenre();

				if (showAlbums && albumTemp.length() > 0 && !vTempAlbum.contains(albumTemp)) {
					vTempAlbum.add(albumTemp);
				}
				if (showArtists && artistTemp.length() > 0 && !vTempArtist.contains(artistTemp)) {
					vTempArtist.add(artistTemp);
				}
				if (showGenres && genreTemp.length() > 0 && !vTempGenre.contains(genreTemp)) {
					vTempGenre.add(genreTemp);
				}
			}

			// albums
			if (showAlbums) {
				// Example: names "beta", "Alpha" and "" with unknownAtEnd false give vAlbum ["",
				// "Alpha", "beta"], a child count of 3 and the label "Albums (3)". The count
				// includes the unknown entry, which is added whether or not any media has an empty
				// album.
				Collections.sort(vTempAlbum, ignoreCaseComparator);
				if (!unknownAtEnd) {
					vAlbum.add(unknownText);
				}
				vAlbum.addAll(vTempAlbum);
				if (unknownAtEnd) {
					vAlbum.add(unknownText);
				}
				albumsTreeItem.setItemCount(vAlbum.size());
				albumsTreeItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Albums") + " ("
						+ vAlbum.size() + ")");
			}

			// artists
			if (showArtists) {
				Collections.sort(vTempArtist, ignoreCaseComparator);
				if (!unknownAtEnd) {
					vArtist.add(unknownText);
				}
				vArtist.addAll(vTempArtist);
				if (unknownAtEnd) {
					vArtist.add(unknownText);
				}
				artistsTreeItem.setItemCount(vArtist.size());
				artistsTreeItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Artists") + " ("
						+ vArtist.size() + ")");
			}

			// genres
			if (showGenres) {
				Collections.sort(vTempGenre, ignoreCaseComparator);
				if (!unknownAtEnd) {
					vGenre.add(unknownText);
				}
				vGenre.addAll(vTempGenre);
				if (unknownAtEnd) {
					vGenre.add(unknownText);
				}
				genresTreeItem.setItemCount(vGenre.size());
				genresTreeItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Genres") + " ("
						+ vGenre.size() + ")");
			}
		}

		// folders
		if (showFolders) {
			// Keeps the root folders whose names do not start with "Virtual", sorts them by last
			// component, then puts a single "Virtual" entry at index 0. For example {"/b/rock/",
			// "/a/jazz/", "Virtual"} gives ["Virtual", "/a/jazz/", "/b/rock/"].
			Vector vTempFolders = new Vector(hsetFolder);
			for (int j = 0; j < vTempFolders.size(); j++) { // keep root folders, skip virtual ones
				String folderTemp = (String) vTempFolders.get(j);
				if (!folderTemp.startsWith("Virtual")) {
					vFolder.add(folderTemp);
				}
			}
			vTempFolders = null;
			Collections.sort(vFolder, folderSortComparator);
			vFolder.add(0, "Virtual"); // at top rank
			if (vFolder.size() > 0) {
				// The array stored on the folders node has the same order as vFolder, so child i
				// shows asFolder[i].
				String[] asFolder = null;
				asFolder = new String[vFolder.size()];
				int count = 0;
				Iterator i = vFolder.iterator();
				while (i.hasNext()) {
					asFolder[count] = (String) i.next();
					count++;
				}
				foldersTreeItem.setData(DATAKEYFOLDERS, asFolder);
				foldersTreeItem.setItemCount(asFolder.length);
			} else {
				foldersTreeItem.removeAll();
				foldersTreeItem.setItemCount(0);
			}
		}
		// Runs after the counts are set, so the select methods can reach children by index.
		restoreSelection();
	}

	/**
	 * Selects the given album in the categories list.
	 * 
	 * @param album
	 *            the album name to be selected
	 */
	private void selectAlbum(String album) {
		// Expands the album node and looks the name up in vAlbum. The child at that index is
		// selected and scrolled into view; if the name is gone after a rebuild, the album node
		// itself is selected instead.
		if (album != null && albumsTreeItem != null && !albumsTreeItem.isDisposed()) {
			albumsTreeItem.setExpanded(true);
			int idx = vAlbum.indexOf(album);
			if (idx > -1 && idx < albumsTreeItem.getItemCount()) {
				TreeItem item = albumsTreeItem.getItem(idx);
				tree.select(item);
				tree.showItem(item);
			} else {
				tree.select(albumsTreeItem);
			}
			notifyIfSelectionChanges();
		}
	}

	private void selectArtist(String artist) {
		// Same lookup as selectAlbum, applied to artists and vArtist.
		if (artist != null && artistsTreeItem != null && !artistsTreeItem.isDisposed()) {
			artistsTreeItem.setExpanded(true);
			int idx = vArtist.indexOf(artist);
			if (idx > -1 && idx < artistsTreeItem.getItemCount()) {
				TreeItem item = artistsTreeItem.getItem(idx);
				tree.select(item);
				tree.showItem(item);
			} else {
				tree.select(artistsTreeItem);
			}
			notifyIfSelectionChanges();
		}
	}

	private void selectGenre(String genre) {
		// Same lookup as selectAlbum, applied to genres and vGenre.
		if (genre != null && genresTreeItem != null && !genresTreeItem.isDisposed()) {
			genresTreeItem.setExpanded(true);
			int idx = vGenre.indexOf(genre);
			if (idx > -1 && idx < genresTreeItem.getItemCount()) {
				TreeItem item = genresTreeItem.getItem(idx);
				tree.select(item);
				tree.showItem(item);
			} else {
				tree.select(genresTreeItem);
			}
			notifyIfSelectionChanges();
		}
	}

	private void notifyIfSelectionChanges() {
		// compare the previously known values with the current selection
		// (the getCurrentXxx methods update the stored values)
		boolean bComesFromUser = false;
		// Each getCurrentXxx overwrites its field, so the old value is read first. A change is
		// counted when exactly one of the two values is null, or when both are set and differ. For
		// example, album "Alpha" followed by a folder selection gives a null current album, so one
		// SWT.Selection event is sent to the tree's listeners. Only one event is sent even when
		// several values changed.
		String oldAlbum = album;
		String currentAlbum = getCurrentAlbum();
		bComesFromUser |= (oldAlbum != null && !oldAlbum.equals(currentAlbum))
				|| (currentAlbum != null && !currentAlbum.equals(oldAlbum));
		String oldArtist = artist;
		String currentArtist = getCurrentArtist();
		bComesFromUser |= (oldArtist != null && !oldArtist.equals(currentArtist))
				|| (currentArtist != null && !currentArtist.equals(oldArtist));
		String oldGenre = genre;
		String currentGenre = getCurrentGenre();
		bComesFromUser |= (oldGenre != null && !oldGenre.equals(currentGenre))
				|| (currentGenre != null && !currentGenre.equals(oldGenre));
		String oldFolder = folder;
		String currentFolder = getCurrentFolder();
		bComesFromUser |= (oldFolder != null && !oldFolder.equals(currentFolder))
				|| (currentFolder != null && !currentFolder.equals(oldFolder));
		if (bComesFromUser) {
			Event e = new Event();
			e.widget = tree;
			tree.notifyListeners(SWT.Selection, e);
		}
	}

	public void selectFolder(String folder) {
		// Adds a trailing separator to a real path so that a prefix test on "/music/" cannot match
		// "/music2/x/". The method then walks the root folder array. An exact match is selected. A
		// prefix match descends through the private overload, and if that finds nothing the loop
		// tries the next root. Example: "/music/jazz/bop" becomes "/music/jazz/bop/"; root
		// "/music/" is a prefix, child "/music/jazz/" is a prefix, and child "/music/jazz/bop/"
		// matches. With no match, the Folders node is selected.
		if (folder != null && foldersTreeItem != null && !foldersTreeItem.isDisposed()) {
			String folderTemp = folder;
			if (folder != "Virtual") {
				folderTemp = FileHelper.ensureLastFSEP(folder);
			}
			foldersTreeItem.setExpanded(true);
			String[] daughtersTemp = null;
			daughtersTemp = (String[]) foldersTreeItem.getData(DATAKEYFOLDERS);
			for (int i = 0; i < daughtersTemp.length; i++) {
				// getItem(i) relies on the folders node's item count equalling the length of its
				// stored array, as set by buildFilterTree.
				TreeItem treeItemTemp = foldersTreeItem.getItem(i);
				if (folderTemp == "Virtual" && daughtersTemp[i] == "Virtual") {
					tree.select(treeItemTemp);
					tree.showItem(treeItemTemp);
					return;
				}
				String sTemp = FileHelper.ensureLastFSEP(daughtersTemp[i]);
				if (folderTemp.equals(sTemp)) {
					tree.select(treeItemTemp);
					tree.showItem(treeItemTemp);
					notifyIfSelectionChanges();
					return;
				} else if (folderTemp.startsWith(sTemp)) {
					if (!selectFolder(treeItemTemp, sTemp, folderTemp)) {
						continue;
					}
					return;
				}
			}
			tree.select(foldersTreeItem);
			notifyIfSelectionChanges();
		}
	}

	private boolean selectFolder(TreeItem parent, String folderName, String folder) {
		// If the parent row has not yet gone through SetData, it has no DATAKEYFOLDER, so
		// updateFolderItem builds its child list now. The method returns false when the parent has
		// no subfolder data or no child matches, which lets the caller try the next sibling. It
		// returns true once a descendant has been selected.
		boolean bRet = false;
		if (parent.getData(DATAKEYFOLDER) == null) {
			updateFolderItem(parent, folderName);
		}
		parent.setExpanded(true);
		String[] daughtersTemp = null;
		daughtersTemp = (String[]) parent.getData(DATAKEYFOLDERS);
		if (daughtersTemp == null) {
			return bRet;
		}
		for (int i = 0; i < daughtersTemp.length; i++) {
			TreeItem treeItemTemp = parent.getItem(i);
			String sTemp = FileHelper.ensureLastFSEP(daughtersTemp[i]);
			if (folder.equals(sTemp)) {
				tree.select(treeItemTemp);
				tree.showItem(treeItemTemp);
				notifyIfSelectionChanges();
				return true;
			} else if (folder.startsWith(sTemp)) {
				if (!selectFolder(treeItemTemp, sTemp, folder)) {
					continue;
				}
				return true;
			}
		}
		return bRet;
	}

	private void restoreSelection() {
		// The tree is single-selection, and each getter requires its own kind of row, so at most
		// one saved value is non-null and at most one select call runs.
		if (showAlbums && savedSelection[ALBUM_INDEX] != null) {
			selectAlbum(savedSelection[ALBUM_INDEX]);
		}
		if (showArtists && savedSelection[ARTIST_INDEX] != null) {
			selectArtist(savedSelection[ARTIST_INDEX]);
		}
		if (showGenres && savedSelection[GENRE_INDEX] != null) {
			selectGenre(savedSelection[GENRE_INDEX]);
		}
		if (showFolders && savedSelection[FOLDER_INDEX] != null) {
			selectFolder(savedSelection[FOLDER_INDEX]);
		}
	}

	private void saveSelection() {
		// Each getter also refreshes its cached field, which keeps notifyIfSelectionChanges in
		// step with what is saved here.
		savedSelection[ALBUM_INDEX] = getCurrentAlbum();
		savedSelection[ARTIST_INDEX] = getCurrentArtist();
		savedSelection[GENRE_INDEX] = getCurrentGenre();
		savedSelection[FOLDER_INDEX] = getCurrentFolder();
	}

	/**
	 * Returns the tree associated to this list
	 * 
	 * @return the <code>Tree</code> object for this list
	 */
	public Tree getTree() {
		return tree;
	}

	/**
	 * Empties the tree associated to this list.
	 */
	private void eraseTree() {
		// Rebuilds the top nodes only when the tree exists, is not disposed and already holds
		// items.
		if (tree != null && !tree.isDisposed() && tree.getItemCount() > 0) {
			initFilterTree();
		}
	}

	public String getCurrentAlbum() {
		// Maps the selected child's index under the album node back into vAlbum and caches the
		// result in album. Selecting the unknown row returns the empty string, not null, so
		// getMediasForSelection then matches media whose album is empty. Anything else selected
		// gives null.
		TreeItem[] sel = tree.getSelection();
		int idx;
		TreeItem item;
		if (sel.length == 1) {
			item = sel[0].getParentItem();
			if (item != null && item == albumsTreeItem) {
				idx = item.indexOf(sel[0]);
				if (idx > -1 && idx < vAlbum.size()) {
					this.album = (String) vAlbum.get(idx);
					return this.album;
				}
			}
		}
		this.album = null;
		return null;
	}

	public String getCurrentArtist() {
		// Same index mapping as getCurrentAlbum, against artistsTreeItem and vArtist.
		TreeItem[] sel = tree.getSelection();
		int idx;
		TreeItem item;
		if (sel.length == 1) {
			item = sel[0].getParentItem();
			if (item != null && item == artistsTreeItem) {
				idx = item.indexOf(sel[0]);
				if (idx > -1 && idx < vArtist.size()) {
					artist = (String) vArtist.get(idx);
					return artist;
				}
			}
		}
		artist = null;
		return null;
	}

	public String getCurrentGenre() {
		// Same index mapping as getCurrentAlbum, against genresTreeItem and vGenre.
		TreeItem[] sel = tree.getSelection();
		int idx;
		TreeItem item;
		if (sel.length == 1) {
			item = sel[0].getParentItem();
			if (item != null && item == genresTreeItem) {
				idx = item.indexOf(sel[0]);
				if (idx > -1 && idx < vGenre.size()) {
					genre = (String) vGenre.get(idx);
					return genre;
				}
			}
		}
		genre = null;
		return null;
	}

	// returns the currently selected folder: this is the
	// folder name, associated to the tree item.
	public String getCurrentFolder() {
		// Any selected row at any depth that carries DATAKEYFOLDER counts, including the "Virtual"
		// row. The top Folders node has no such data and gives null.
		TreeItem[] sel = tree.getSelection();
		if (sel.length == 1 && sel[0].getData(DATAKEYFOLDER) != null) {
			folder = (String) sel[0].getData(DATAKEYFOLDER);
			return folder;
		}
		folder = null;
		return null;
	}

	private void setManageFoldersLabelText() {
		// Picks the message key by the library UI's concrete type and falls back to the generic
		// key. Two trailing spaces are added after the text.
		String txt = "$ui.ManageFolders";
		MediaLibUI mediaLibUI = getMediaLibUI();
		if (mediaLibUI instanceof AudioLibUI) {
			txt = "$ui.ManageFoldersAudio";
		} else if (mediaLibUI instanceof VideoLibUI) {
			txt = "$ui.ManageFoldersVideo";
		} else if (mediaLibUI instanceof PhotoLibUI) {
			txt = "$ui.ManageFoldersImages";
		}
		manageFoldersLabel.setText(LocaleMessageManager.getInstance().getMessage(txt) + "  ");
	}

	public void changeLanguage() {
		// Relabels the top nodes with their counts, which include the unknown entry, along with
		// the recorded unknown and dropped-files rows and the label. Rows created later get the
		// new language through SetData. The label is packed and its parent laid out again because
		// the width of the text changes.
		String txt = "<" + LocaleMessageManager.getInstance().getMessage("$ui.Unknown") + ">";
		if (albumsTreeItem != null && !albumsTreeItem.isDisposed()) {
			albumsTreeItem.setText((LocaleMessageManager.getInstance().getMessage("$ui.Albums")) + " ("
					+ vAlbum.size() + ")");
		}
		if (artistsTreeItem != null && !artistsTreeItem.isDisposed()) {
			artistsTreeItem.setText((LocaleMessageManager.getInstance().getMessage("$ui.Artists")) + " ("
					+ vArtist.size() + ")");
		}
		if (genresTreeItem != null && !genresTreeItem.isDisposed()) {
			genresTreeItem.setText((LocaleMessageManager.getInstance().getMessage("$ui.Genres")) + " (" + vGenre.size()
					+ ")");
		}
		if (foldersTreeItem != null && !foldersTreeItem.isDisposed()) {
			foldersTreeItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.Folders"));
		}
		if (albumUnknownTreeItem != null && !albumUnknownTreeItem.isDisposed()) {
			albumUnknownTreeItem.setText("" + txt);
		}
		if (artistUnknownTreeItem != null && !artistUnknownTreeItem.isDisposed()) {
			artistUnknownTreeItem.setText("" + txt);
		}
		if (genreUnknownTreeItem != null && !genreUnknownTreeItem.isDisposed()) {
			genreUnknownTreeItem.setText("" + txt);
		}
		if (foldersTreeDroppedItem != null && !foldersTreeDroppedItem.isDisposed()) {
			foldersTreeDroppedItem.setText("<"
					+ LocaleMessageManager.getInstance().getMessage("$ui.DroppedFilesFolderName") + ">");
		}
		setManageFoldersLabelText();
		manageFoldersLabel.pack();
		manageFoldersLabel.getParent().layout();
	}

	private void sizeColumn() {
		// Packs the column to its content, then widens it to the client area when narrower. Rows
		// then highlight across the full width, while long names keep their packed width.
		tree.getColumn(0).pack();
		int w = tree.getClientArea().width;
		if (tree.getColumn(0).getWidth() < w) {
			tree.getColumn(0).setWidth(w);
		}
	}

	public boolean isShowAlbums() {
		return showAlbums;
	}

	/**
	 * Like the other show setters, this takes effect only at the next initFilterTree or update.
	 */
	public void setShowAlbums(boolean showAlbums) {
		this.showAlbums = showAlbums;
	}

	public boolean isShowArtists() {
		return showArtists;
	}

	public void setShowArtists(boolean showArtists) {
		this.showArtists = showArtists;
	}

	public boolean isShowFolders() {
		return showFolders;
	}

	public void setShowFolders(boolean showFolders) {
		this.showFolders = showFolders;
	}

	public boolean isShowGenres() {
		return showGenres;
	}

	public void setShowGenres(boolean showGenres) {
		this.showGenres = showGenres;
	}

	public void deselectAll() {
		// Clearing the selection fires one selection event when something was selected before.
		if (tree != null && !tree.isDisposed()) {
			tree.deselectAll();
			notifyIfSelectionChanges();
		}
	}

	private Vector<MediaReference> getMediasForSelection() {
		// Checks album, then artist, then folder, then genre, and fills the list from at most one
		// branch. Names are matched with exact equals. The folder branch keeps media whose path
		// after FileHelper.removeLastFolder starts with the row's stored path, so media in deeper
		// subfolders are included. An empty vector means nothing matched.
		Vector<MediaReference> vRet = new Vector<MediaReference>();
		if (getCurrentAlbum() != null) {
			String album = getCurrentAlbum();
			Iterator i = vMedias.iterator();
			while (i.hasNext()) {
				MediaReference mr = (MediaReference) i.next();
				if (mr.getAlbum().equals(album)) {
					vRet.add(mr);
				}
			}
		} else if (getCurrentArtist() != null) {
			String artist = getCurrentArtist();
			Iterator i = vMedias.iterator();
			while (i.hasNext()) {
				MediaReference mr = (MediaReference) i.next();
				if (mr.getArtist().equals(artist)) {
					vRet.add(mr);
				}
			}
		} else if (getCurrentFolder() != null && tree.getSelectionCount() > 0) {
			TreeItem item = tree.getSelection()[0];
			if (item != null && !item.isDisposed()) {
				String folder = (String) item.getData(DATAKEYFOLDER);
				Iterator i = vMedias.iterator();
				while (i.hasNext()) {
					MediaReference mr = (MediaReference) i.next();
					if (FileHelper.removeLastFolder(mr.getPath()).startsWith(folder)) {
						vRet.add(mr);
					}
				}
			}
		} else if (getCurrentGenre() != null) {
			String genre = getCurrentGenre();
			Iterator i = vMedias.iterator();
			while (i.hasNext()) {
				MediaReference mr = (MediaReference) i.next();
				if (mr.getGenre().equals(genre)) {
					vRet.add(mr);
				}
			}
		}
		return vRet;
	}

	/*
	 * Drag'n drop
	 */
	private void createDragSource(Composite composite, int operations) {
		// The library UI creates the drag source; when it gives null, this tree offers no
		// dragging.
		DragSource source = getMediaLibUI().createDragSource(composite, operations);
		if (source != null) {
			source.addDragListener(new DragSourceAdapter() {
				public void dragStart(DragSourceEvent event) {
					// A drag starts only when a category child or a folder row is selected.
					// Otherwise it is refused and the library's pending drag is cancelled.
					String album = getCurrentAlbum();
					String artist = getCurrentArtist();
					String genre = getCurrentGenre();
					String folder = getCurrentFolder();
					String selected = null;
					if (album != null) {
						selected = album;
					} else if (artist != null) {
						selected = artist;
					} else if (genre != null) {
						selected = genre;
					} else if (folder != null) {
						selected = folder;
					}
					event.doit = selected != null;
					if (!event.doit) {
						getMediaLibUI().getDragDropInitListener().cancelCurrentDrag();
					}
				}

				public void dragSetData(DragSourceEvent event) {
					// Sends the paths of the media in the current selection. When none match, a
					// one-element array holding a fixed marker string is sent, so event.data is
					// never null or empty.
					String[] asMediaPath = null;
					Vector<String> v = new Vector<String>();
					Iterator i = getMediasForSelection().iterator();
					while (i.hasNext()) {
						MediaReference mcStock = (MediaReference) i.next();
						v.add(mcStock.getPath());
					}
					if (v.size() > 0) {
						asMediaPath = (String[]) v.toArray(new String[v.size()]);
					}
					if (asMediaPath == null) {
						asMediaPath = new String[] { "invalid_data" };
					}
					event.data = asMediaPath;
				}
			});
		}
	}

	public boolean isAllowPlay() {
		return allowPlay;
	}

	public void setAllowPlay(boolean allowPlay) {
		this.allowPlay = allowPlay;
	}

	public boolean isAllowSync() {
		return allowSync;
	}

	public void setAllowSync(boolean allowSync) {
		this.allowSync = allowSync;
	}

	public String getTitle() {
		// The tab title is looked up on each call, so it follows the current language.
		return LocaleMessageManager.getInstance().getMessage("$ui.Categories");
	}

	public boolean hasFocus() {
		// Reports false before the tree is created or after it is disposed.
		if (tree != null && !tree.isDisposed()) {
			return tree.isFocusControl();
		} else {
			return false;
		}
	}

	public boolean isUnknownAtEnd() {
		return unknownAtEnd;
	}

	public void setUnknownAtEnd(boolean unknownAtEnd) {
		this.unknownAtEnd = unknownAtEnd;
	}

	public void update() {
		// Refreshes from the library's media directory with every media and every root folder.
		// This is the entry point that fills the tree.
		buildFilterTree(getMediaLibUI().getMediaLib().getMediaDir().getAllMedia(), getMediaLibUI().getMediaLib()
				.getMediaDir().getFolders());
	}

	public DropTarget getDropTarget() {
		// This tab accepts no drops.
		return null;
	}

	public boolean isEnabled() {
		// Reports true before the tree exists or after it is disposed.
		if (tree != null && !tree.isDisposed()) {
			return tree.isEnabled();
		} else {
			return true;
		}
	}

	public void setEnabled(boolean enabled) {
		// The tree and the manage-folders label are enabled or disabled together, each only if it
		// exists and is not disposed.
		if (tree != null && !tree.isDisposed()) {
			tree.setEnabled(enabled);
		}
		if (manageFoldersLabel != null && !manageFoldersLabel.isDisposed()) {
			manageFoldersLabel.setEnabled(enabled);
		}
	}
}
