package com.galretia.userinterface.inputplugins.medialibs;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.PlayListTrack;
import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medialibs.IPlaylistDirectory;
import com.galretia.persistentmodel.medialibs.MediaLibDirectory;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.MediaFoldersDialog;
import com.galretia.userinterface.events.medialibs.MediaLibEvent;
import com.galretia.userinterface.medialibs.FilterTree;
import com.galretia.userinterface.medialibs.MediaLibUI;
import com.galretia.userinterface.medialibs.PlaylistTree;
import com.galretia.userinterface.thumbnail.Thumbnail;
import com.galretia.userinterface.thumbnail.ThumbnailLoadTask;
import com.galretia.userinterface.thumbnail.ThumbnailsCache;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.userinterface.util.controls.SearchFilter;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.ThreadPool;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * A media library shown in a {@link MediaLibUI}: the medias of its directory, as a list or as
 * thumbnails, filtered by the filter tree, the playlist tree and the search field. While the library
 * folders are scanned it shows a {@link BackgroundScanPanel}, and a {@link NoMediaPanel} when the
 * library is empty.
 * The subclasses give the directory, the event class, the property keys and the columns of the library.
 */
public abstract class MediaLib {

	/** Folder of the medias added one by one (dropped or chosen files) */
	private static final String VIRTUALFOLDER = "Virtual";

	private static final int COLUMNWIDTH = 160;
	private static final int STATUSCOLUMNWIDTH = 24;
	private static final int THUMBSPACING = 10;

	// Property keys and settings of the library
	private final String listVisibleProperty;
	private final String showAllProperty;
	private final int foldersType;
	private final String foldersTitleKey;

	// Parent pane
	private MediaLibUI parentUI;

	// Controls
	private Composite stack;
	private StackLayout stackLayout;
	private SearchFilter searchFilter;
	private Table mediaTable;
	private ScrolledComposite thumbScroll;
	private Composite thumbComposite;
	private BackgroundScanPanel scanPanel;
	private NoMediaPanel noMediaPanel;

	// Side tab items filtering the list
	private FilterTree filterTree;
	private PlaylistTree playlistTree;

	// Shown medias
	private Vector<MediaReference> shownMedias = new Vector<MediaReference>();
	private Vector<MediaReference> thumbSelection = new Vector<MediaReference>();
	private boolean thumbnailsOutdated = true;
	private boolean showAll = false;
	private boolean showFilter = false;
	private int sortColumn = 0;
	private boolean sortUp = true;

	// Background tasks
	private MediaLibScanTask scanTask;
	private boolean scanning = false;
	private int pendingLoads = 0;
	private ThreadPool loadPool = new ThreadPool();
	private ThreadPool thumbPool = new ThreadPool();

	/**
	 * Constructor
	 *
	 * @param listVisibleProperty property key: is the list (not the thumbnails) visible
	 * @param showAllProperty property key: are the hidden medias shown
	 * @param foldersType type of medias preferred by the folders dialog
	 * @param foldersTitleKey title of the folders dialog
	 */
	protected MediaLib(String listVisibleProperty, String showAllProperty, int foldersType, String foldersTitleKey) {
		this.listVisibleProperty = listVisibleProperty;
		this.showAllProperty = showAllProperty;
		this.foldersType = foldersType;
		this.foldersTitleKey = foldersTitleKey;
	}

	// ------------------------ Library specifics ------------------------

	/**
	 * @return the directory holding the medias of the library
	 */
	public abstract MediaLibDirectory getMediaDir();

	/**
	 * @param type MediaLibEvent type
	 * @return a new event of the library
	 */
	protected abstract MediaLibEvent newMediaLibEvent(int type);

	/**
	 * @return the message keys of the column titles
	 */
	protected abstract String[] getColumnTitleKeys();

	/**
	 * @return the texts of the columns for the media
	 */
	protected abstract String[] getColumnValues(MediaReference media);

	/**
	 * @return the file extensions of the library medias
	 */
	protected abstract Vector<String> getExtensions();

	/**
	 * Compare two medias on a column, by default on the column texts
	 */
	protected int compareColumn(MediaReference media1, MediaReference media2, int column) {
		return getColumnValues(media1)[column].compareToIgnoreCase(getColumnValues(media2)[column]);
	}

	/**
	 * @return the playlists of the library
	 */
	public final IPlaylistDirectory getPlaylistDir() {
		return getMediaDir();
	}

	// ------------------------ Interface ------------------------

	/**
	 * Create the controls of the library
	 *
	 * @param ui the pane of the library
	 * @param composite the content of the pane
	 */
	public final void createUI(MediaLibUI ui, Composite composite) {
		this.parentUI = ui;
		showAll = ApplicationProperties.getInstance().getBooleanValue(false, showAllProperty);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		composite.setLayout(layout);

		// Search field, hidden until a search
		searchFilter = new SearchFilter(composite, SWT.NONE);
		searchFilter.setFilterFields(getColumnTitles(), true);
		searchFilter.fillFilter();
		addSearchListeners();
		GridData filterData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		filterData.exclude = true;
		searchFilter.setLayoutData(filterData);
		searchFilter.setVisible(false);

		// The list, the thumbnails and the panels share the same place
		stack = new Composite(composite, SWT.NONE);
		Skinner.getInstance().skinThis(null, stack);
		stack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		stackLayout = new StackLayout();
		stack.setLayout(stackLayout);

		createTable();
		if (SystemProperties.getInstance().hasFeatureThumbnails()) {
			createThumbnails();
		}
		scanPanel = new BackgroundScanPanel(stack, SWT.NONE, this);
		noMediaPanel = new NoMediaPanel(stack, SWT.NONE, this);

		updatePanel();
	}

	private void addSearchListeners() {
		searchFilter.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				fillMediaList();
			}
		});
		searchFilter.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				fillMediaList();
			}
		});
	}

	private String[] getColumnTitles() {
		String[] keys = getColumnTitleKeys();
		String[] titles = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			titles[i] = LocaleMessageManager.getInstance().getMessage(keys[i]);
		}
		return titles;
	}

	private void createTable() {
		int style = Skinner.getInstance().getStyleBits(".list", stack, SWT.NONE);
		mediaTable = new Table(stack, SWT.MULTI | SWT.FULL_SELECTION | SWT.VIRTUAL | style);
		Skinner.getInstance().skinThis(".list", mediaTable);
		mediaTable.setHeaderVisible(true);

		String[] titles = getColumnTitles();
		for (int i = 0; i < titles.length; i++) {
			final int column = i;
			TableColumn tableColumn = new TableColumn(mediaTable, SWT.LEFT);
			tableColumn.setText(titles[i]);
			tableColumn.setWidth(COLUMNWIDTH);
			tableColumn.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent event) {
					sortUp = (sortColumn == column) ? !sortUp : true;
					sortColumn = column;
					mediaTable.setSortColumn(mediaTable.getColumn(column));
					mediaTable.setSortDirection(sortUp ? SWT.UP : SWT.DOWN);
					fillMediaList();
				}
			});
		}
		// Synchronization status on the target device
		TableColumn statusColumn = new TableColumn(mediaTable, SWT.CENTER);
		statusColumn.setWidth(STATUSCOLUMNWIDTH);
		statusColumn.setResizable(false);
		statusColumn.setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.OnDevice"));
		mediaTable.setSortColumn(mediaTable.getColumn(sortColumn));
		mediaTable.setSortDirection(SWT.UP);

		mediaTable.addListener(SWT.SetData, new Listener() {
			public void handleEvent(Event event) {
				TableItem item = (TableItem) event.item;
				int index = mediaTable.indexOf(item);
				if (index < 0 || index >= shownMedias.size()) {
					return;
				}
				MediaReference media = shownMedias.get(index);
				item.setText(getColumnValues(media));
				if (media.isHidden()) {
					item.setForeground(item.getDisplay().getSystemColor(SWT.COLOR_GRAY));
				}
				if (parentUI.isSynchronized(media)) {
					item.setImage(getColumnTitleKeys().length,
							UIUtil.getIcon(item.getDisplay(), UIUtil.FLOWSTATUSICON_ONDEVICE));
				}
			}
		});

		mediaTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				parentUI.selectionChange();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				parentUI.playItems();
			}
		});
		mediaTable.addFocusListener(parentUI.getFocusListenerHelper());

		createDragAndDrop(mediaTable);
	}

	private void createDragAndDrop(final Control control) {
		DragSource source = parentUI.createDragSource(control, DND.DROP_COPY | DND.DROP_LINK);
		source.addDragListener(new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				event.doit = getSelectedMedias().size() > 0;
				if (!event.doit) {
					parentUI.getDragDropInitListener().cancelCurrentDrag();
				}
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				Vector<MediaReference> selection = getSelectedMedias();
				String[] paths = new String[selection.size()];
				for (int i = 0; i < paths.length; i++) {
					paths[i] = selection.get(i).getPath();
				}
				event.data = paths;
			}
		});

		DropTarget target = parentUI.createDropTarget(control, DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT);
		target.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragEnter(DropTargetEvent event) {
				acceptDrop(event);
			}

			@Override
			public void dragOver(DropTargetEvent event) {
				acceptDrop(event);
			}
		});
	}

	private void acceptDrop(DropTargetEvent event) {
		if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
			event.feedback = DND.FEEDBACK_SCROLL;
			event.detail = (event.operations & DND.DROP_COPY) != 0 ? DND.DROP_COPY : DND.DROP_LINK;
		}
	}

	private void createThumbnails() {
		int style = Skinner.getInstance().getStyleBits(".list", stack, SWT.NONE);
		thumbScroll = new ScrolledComposite(stack, SWT.V_SCROLL | style);
		Skinner.getInstance().skinThis(".list", thumbScroll);
		thumbScroll.setExpandHorizontal(true);
		thumbScroll.setExpandVertical(true);

		thumbComposite = new Composite(thumbScroll, SWT.NONE);
		Skinner.getInstance().skinThis(null, thumbComposite);
		GridLayout layout = new GridLayout(1, true);
		layout.horizontalSpacing = THUMBSPACING;
		layout.verticalSpacing = THUMBSPACING;
		thumbComposite.setLayout(layout);
		thumbScroll.setContent(thumbComposite);

		thumbScroll.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent event) {
				layoutThumbnails();
			}
		});
		thumbComposite.addFocusListener(parentUI.getFocusListenerHelper());

		createDragAndDrop(thumbComposite);
	}

	/**
	 * Arrange the thumbnails in as many columns as the width allows
	 */
	private void layoutThumbnails() {
		int width = thumbScroll.getClientArea().width;
		((GridLayout) thumbComposite.getLayout()).numColumns = Math.max(1, width / (Thumbnail.GTHUMBWIDTH + THUMBSPACING));
		thumbScroll.setMinSize(thumbComposite.computeSize(width, SWT.DEFAULT));
		thumbComposite.layout();
	}

	/**
	 * Rebuild the thumbnails of the shown medias
	 */
	private void fillThumbnails() {
		for (Control child : thumbComposite.getChildren()) {
			child.dispose();
		}
		thumbSelection.clear();
		thumbPool.cancelAll();

		Display display = thumbComposite.getDisplay();
		for (final MediaReference media : shownMedias) {
			final Thumbnail thumbnail = new Thumbnail(thumbComposite, SWT.NONE);
			thumbnail.setData(media);
			thumbnail.setCaptionText(media.getTitle());
			thumbnail.setToolTipThumb(media.getTitle());

			Image image = null;
			if (ThumbnailsCache.getInstance().hasThumbnail(media)) {
				image = ThumbnailsCache.getInstance().getThumbnail(display, media);
			}
			if (image != null) {
				thumbnail.setImage(image);
			} else {
				Image waitingImage = ThumbnailsCache.getInstance().getNewWaitingImage(display);
				thumbnail.setImage(waitingImage);
				launchThumbnailLoadTask(thumbnail, media, waitingImage);
			}

			thumbnail.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDown(MouseEvent event) {
					selectThumbnail(thumbnail, (event.stateMask & SWT.MOD1) != 0);
				}

				@Override
				public void mouseDoubleClick(MouseEvent event) {
					parentUI.playItems();
				}
			});
		}
		thumbnailsOutdated = false;
		layoutThumbnails();
	}

	private void launchThumbnailLoadTask(final Thumbnail thumbnail, MediaReference media, Image waitingImage) {
		ThumbnailLoadTask task = new ThumbnailLoadTask(thumbnail.getDisplay(), media, waitingImage) {
			public boolean checkBeforeStart() {
				return true;
			}
		};
		task.addEventListener(new ProgressAdapter() {
			@Override
			public void progressDone(final ProgressEvent event, boolean cancelled) {
				if (cancelled || thumbnail.isDisposed()) {
					return;
				}
				thumbnail.getDisplay().asyncExec(new Runnable() {
					public void run() {
						ThumbnailLoadTask ctx = (ThumbnailLoadTask) event.getExecCtx();
						Image newImage = ctx.getNewImage();
						if (newImage == null) {
							return;
						}
						if (thumbnail.isDisposed() || thumbnail.getImage() != ctx.getTempImage()) {
							newImage.dispose();
							return;
						}
						thumbnail.setImage(newImage);
						ctx.getTempImage().dispose();
					}
				});
			}
		});
		thumbPool.execute(task);
	}

	private void selectThumbnail(Thumbnail thumbnail, boolean addToSelection) {
		MediaReference media = (MediaReference) thumbnail.getData();
		if (!addToSelection) {
			for (Control child : thumbComposite.getChildren()) {
				((Thumbnail) child).setSelected(false);
			}
			thumbSelection.clear();
		}
		if (thumbSelection.contains(media)) {
			thumbSelection.remove(media);
			thumbnail.setSelected(false);
		} else {
			thumbSelection.add(media);
			thumbnail.setSelected(true);
		}
		thumbComposite.setFocus();
		parentUI.selectionChange();
	}

	/**
	 * Show the panel matching the state of the library: scan, no media, list or thumbnails
	 */
	private void updatePanel() {
		Control top;
		if (scanning) {
			top = scanPanel;
		} else if (getMediaDir().getAllMedia().isEmpty()) {
			top = noMediaPanel;
		} else if (thumbScroll != null && !isListVisible()) {
			top = thumbScroll;
		} else {
			top = mediaTable;
		}
		if (stackLayout.topControl != top) {
			stackLayout.topControl = top;
			stack.layout();
			if (top == thumbScroll) {
				layoutThumbnails();
			}
		}
	}

	private boolean isListVisible() {
		return ApplicationProperties.getInstance().getBooleanValue(true, listVisibleProperty);
	}

	/**
	 * @return the property key telling whether the list (not the thumbnails) is visible
	 */
	public final String getListVisibleProperty() {
		return listVisibleProperty;
	}

	/**
	 * Show the list or the thumbnails
	 *
	 * @param listVisible true to show the list
	 */
	public final void showList(boolean listVisible) {
		if (!listVisible && thumbScroll != null && thumbnailsOutdated) {
			fillThumbnails();
		}
		updatePanel();
	}

	/**
	 * Update the texts in the current language
	 */
	public final void changeLanguage() {
		String[] titles = getColumnTitles();
		for (int i = 0; i < titles.length; i++) {
			mediaTable.getColumn(i).setText(titles[i]);
		}
		mediaTable.getColumn(titles.length).setToolTipText(LocaleMessageManager.getInstance().getMessage("$ui.OnDevice"));
		searchFilter.setFilterFields(titles, true);
		searchFilter.fillFilter();
		addSearchListeners();
		scanPanel.changeLanguage();
		noMediaPanel.changeLanguage();
	}

	/**
	 * Stop the background tasks and save the library
	 */
	public final void close() {
		stopScanTask();
		loadPool.cancelAll();
		thumbPool.cancelAll();
		getMediaDir().save();
	}

	// ------------------------ List of the medias ------------------------

	/**
	 * Fill the list with the medias of the library, as selected by the playlist tree, the filter tree,
	 * the hidden medias setting and the search field.
	 */
	public final void fillMediaList() {
		if (mediaTable == null || mediaTable.isDisposed()) {
			return;
		}
		Vector<MediaReference> previousSelection = getSelectedMedias();

		Collection<MediaReference> source;
		String playlist = (playlistTree != null) ? playlistTree.getCurrentPlayList() : null;
		if (playlist != null) {
			source = getPlaylistDir().getMediasByPlaylist(playlist);
		} else {
			source = getMediaDir().getAllMedia();
		}

		String album = null;
		String artist = null;
		String genre = null;
		String folder = null;
		if (filterTree != null && filterTree.getTree() != null && !filterTree.getTree().isDisposed()) {
			album = filterTree.getCurrentAlbum();
			artist = filterTree.getCurrentArtist();
			genre = filterTree.getCurrentGenre();
			folder = filterTree.getCurrentFolder();
		}
		Set<MediaReference> virtualMedias = null;
		if (VIRTUALFOLDER.equals(folder)) {
			virtualMedias = new HashSet<MediaReference>(getMediaDir().getMediasByFolder(VIRTUALFOLDER));
		}

		Vector<MediaReference> medias = new Vector<MediaReference>();
		for (MediaReference media : source) {
			if (!showAll && media.isHidden()) {
				continue;
			}
			if (album != null && !album.equals(media.getAlbum())) {
				continue;
			}
			if (artist != null && !artist.equals(media.getArtist())) {
				continue;
			}
			if (genre != null && !genre.equals(media.getGenre())) {
				continue;
			}
			if (virtualMedias != null) {
				if (!virtualMedias.contains(media)) {
					continue;
				}
			} else if (folder != null && !FileHelper.removeLastFolder(media.getPath()).startsWith(folder)) {
				continue;
			}
			if (showFilter && !searchFilter.match(getColumnValues(media))) {
				continue;
			}
			medias.add(media);
		}
		Collections.sort(medias, new Comparator<MediaReference>() {
			public int compare(MediaReference media1, MediaReference media2) {
				int result = compareColumn(media1, media2, sortColumn);
				return sortUp ? result : -result;
			}
		});
		shownMedias = medias;

		mediaTable.removeAll();
		mediaTable.setItemCount(shownMedias.size());
		Vector<Integer> indices = new Vector<Integer>();
		for (MediaReference media : previousSelection) {
			int index = shownMedias.indexOf(media);
			if (index >= 0) {
				indices.add(index);
			}
		}
		int[] selection = new int[indices.size()];
		for (int i = 0; i < selection.length; i++) {
			selection[i] = indices.get(i);
		}
		mediaTable.select(selection);

		thumbnailsOutdated = true;
		if (thumbScroll != null && !isListVisible()) {
			fillThumbnails();
		}

		updatePanel();
		parentUI.selectionChange();
	}

	/**
	 * Redraw the shown medias, e.g. after a synchronization
	 */
	public final void refreshList() {
		if (mediaTable != null && !mediaTable.isDisposed()) {
			mediaTable.clearAll();
		}
	}

	/**
	 * @return the selected medias, in the list or in the thumbnails
	 */
	public final Vector<MediaReference> getSelectedMedias() {
		Vector<MediaReference> selection = new Vector<MediaReference>();
		if (thumbScroll != null && !isListVisible()) {
			selection.addAll(thumbSelection);
		} else if (mediaTable != null && !mediaTable.isDisposed()) {
			for (int index : mediaTable.getSelectionIndices()) {
				if (index < shownMedias.size()) {
					selection.add(shownMedias.get(index));
				}
			}
		}
		return selection;
	}

	/**
	 * Select all the shown medias
	 */
	public final void selectAll() {
		if (thumbScroll != null && !isListVisible()) {
			thumbSelection.clear();
			thumbSelection.addAll(shownMedias);
			for (Control child : thumbComposite.getChildren()) {
				((Thumbnail) child).setSelected(true);
			}
		} else {
			mediaTable.selectAll();
		}
	}

	/**
	 * Show or hide the hidden medias
	 */
	public final void showAllMedia(boolean show) {
		showAll = show;
		ApplicationProperties.getInstance().setValue(showAllProperty, String.valueOf(show));
		fillMediaList();
	}

	/**
	 * Show or hide the search field
	 */
	public final void showFilter(boolean show) {
		showFilter = show;
		((GridData) searchFilter.getLayoutData()).exclude = !show;
		searchFilter.setVisible(show);
		if (!show) {
			searchFilter.resetSearch();
		}
		searchFilter.getParent().layout();
		if (show) {
			searchFilter.setFocus();
		}
		fillMediaList();
	}

	/**
	 * @return true if the search field is shown
	 */
	public final boolean isShowFilter() {
		return showFilter;
	}

	// ------------------------ Side tab items ------------------------

	public final FilterTree getFilterTree() {
		return filterTree;
	}

	public final void setFilterTree(FilterTree filterTree) {
		this.filterTree = filterTree;
	}

	public final PlaylistTree getPlaylistTree() {
		return playlistTree;
	}

	public final void setPlaylistTree(PlaylistTree playlistTree) {
		this.playlistTree = playlistTree;
	}

	/**
	 * @return the pane of the library
	 */
	public final MediaLibUI getParentUI() {
		return parentUI;
	}

	// ------------------------ Scan ------------------------

	/**
	 * @return true while the library folders are scanned
	 */
	public final boolean isScanning() {
		return scanning;
	}

	/**
	 * Scan the library folders
	 *
	 * @param blocking true to scan in the user interface thread, false to scan in background
	 */
	public final void rescan(boolean blocking) {
		if (scanning) {
			return;
		}
		scanning = true;
		scanTask = new MediaLibScanTask(getMediaDir());
		final Display display = stack.getDisplay();
		scanTask.addEventListener(new ProgressAdapter() {
			@Override
			public void progress(final ProgressEvent event) {
				if (display.isDisposed()) {
					return;
				}
				display.asyncExec(new Runnable() {
					public void run() {
						if (!scanPanel.isDisposed()) {
							scanPanel.scanProgress(event);
						}
					}
				});
			}
		});
		scanPanel.scanStarted();
		updatePanel();

		if (blocking) {
			BusyIndicator.showWhile(display, scanTask);
			scanEnded();
		} else {
			final MediaLibScanTask task = scanTask;
			task.start();
			Thread scanWatcher = new Thread() {
				@Override
				public void run() {
					try {
						task.join();
					} catch (InterruptedException e) {
						MessageStack.getInstance().addException(e);
					}
					if (display.isDisposed()) {
						return;
					}
					display.asyncExec(new Runnable() {
						public void run() {
							if (!stack.isDisposed()) {
								scanEnded();
							}
						}
					});
				}
			};
			scanWatcher.setDaemon(true);
			scanWatcher.start();
		}
	}

	/**
	 * The scan is over: save the library, show its medias and load their tags
	 */
	private void scanEnded() {
		scanning = false;
		scanPanel.scanEnded();
		getMediaDir().save();
		fillMediaList();
		parentUI.updateSideTab();
		loadTags();
		parentUI.getTopUI().fireMediaLibEvent(newMediaLibEvent(MediaLibEvent.MEDIALIBSCANNED));
	}

	/**
	 * Stop the scan of the library folders
	 */
	public final void stopScanTask() {
		if (scanning && scanTask != null && scanTask.isAlive()) {
			scanTask.cancel();
		}
	}

	/**
	 * Load in background the tags of the medias that have none
	 */
	private void loadTags() {
		final Display display = stack.getDisplay();
		for (final MediaReference media : getMediaDir().getAllMedia()) {
			if (media.hasTagsLoaded()) {
				continue;
			}
			pendingLoads++;
			MediaLibLoadTask task = new MediaLibLoadTask(media);
			task.addEventListener(new ProgressAdapter() {
				@Override
				public void progressDone(ProgressEvent event, boolean abort) {
					if (display.isDisposed()) {
						return;
					}
					display.asyncExec(new Runnable() {
						public void run() {
							mediaLoaded(media);
						}
					});
				}
			});
			loadPool.execute(task);
		}
	}

	private void mediaLoaded(MediaReference media) {
		if (mediaTable.isDisposed()) {
			return;
		}
		int index = shownMedias.indexOf(media);
		if (index >= 0) {
			mediaTable.clear(index);
		}
		pendingLoads--;
		if (pendingLoads == 0) {
			// All tags are known: keep them and sort and filter on them
			getMediaDir().save();
			fillMediaList();
			parentUI.updateSideTab();
		}
	}

	// ------------------------ Folders and files ------------------------

	/**
	 * Let the user choose the folders of the library, then scan them
	 */
	public final void promptFolders() {
		MediaFoldersDialog dialog = new MediaFoldersDialog(parentUI.getShell(),
				LocaleMessageManager.getInstance().getMessage(foldersTitleKey));
		dialog.setFolderList(getMediaDir().getFolders());
		dialog.setPreferedType(foldersType);
		if (dialog.open() != SWT.OK) {
			return;
		}
		Set<String> newFolders = dialog.getNewFolderList();
		for (String folder : new Vector<String>(getMediaDir().getFolders())) {
			if (!newFolders.contains(folder)) {
				getMediaDir().removeFolder(folder);
			}
		}
		for (String folder : newFolders) {
			if (!getMediaDir().getFolders().contains(folder)) {
				getMediaDir().addFolder(folder, true);
			}
		}
		getMediaDir().save();
		parentUI.rescanAndUpdateList(false);
	}

	/**
	 * Let the user choose media files to add to the library
	 */
	public final void promptAddFile() {
		Vector<String> extensions = getExtensions();
		String[] filterExtensions = new String[extensions.size() + 2];
		String[] filterNames = new String[extensions.size() + 2];
		String all = "";
		int index = 1;
		for (String extension : extensions) {
			filterExtensions[index] = "*." + extension;
			filterNames[index] = "(*." + extension + ")";
			if (index > 1) {
				all += ";";
			}
			all += "*." + extension;
			index++;
		}
		filterExtensions[0] = all;
		filterNames[0] = LocaleMessageManager.getInstance().getMessage("$ui.MediaFiles") + " (" + all + ")";
		filterExtensions[index] = LocaleMessageManager.getInstance().getMessage("$ui.AllFilesSymbol");
		filterNames[index] = LocaleMessageManager.getInstance().getMessage("$ui.AllFiles");

		FileDialog fileDialog = new FileDialog(parentUI.getShell(), SWT.OPEN | SWT.MULTI);
		fileDialog.setFilterNames(filterNames);
		fileDialog.setFilterExtensions(filterExtensions);
		if (fileDialog.open() == null) {
			return;
		}
		String[] names = fileDialog.getFileNames();
		String[] paths = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			paths[i] = fileDialog.getFilterPath() + File.separatorChar + names[i];
		}
		addFiles(paths, true, false);
	}

	/**
	 * Add files to the library: the media files go into the "Virtual" folder of the library.
	 *
	 * @param paths the files or folders to add
	 * @param mediaOnly true to keep only the files that are medias of the library
	 * @param folderCreation true to add the folders as library folders, false to add the files they hold
	 * @return the medias of the added files (the library medias, and the other files unless mediaOnly)
	 */
	public final Vector<MediaReference> addFiles(String[] paths, boolean mediaOnly, boolean folderCreation) {
		Vector<MediaReference> medias = new Vector<MediaReference>();
		boolean folderAdded = false;
		for (String path : paths) {
			File file = new File(path);
			if (file.isDirectory()) {
				if (folderCreation) {
					folderAdded |= getMediaDir().addFolder(file.getAbsolutePath(), true);
				} else {
					addFolderFiles(file, mediaOnly, medias);
				}
			} else if (file.isFile()) {
				addFile(file, mediaOnly, medias);
			}
		}
		getMediaDir().save();
		if (folderAdded) {
			parentUI.rescanAndUpdateList(false);
		} else {
			fillMediaList();
			parentUI.updateSideTab();
			loadTags();
		}
		return medias;
	}

	private void addFolderFiles(File folder, boolean mediaOnly, Vector<MediaReference> medias) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				addFolderFiles(file, mediaOnly, medias);
			} else {
				addFile(file, mediaOnly, medias);
			}
		}
	}

	private void addFile(File file, boolean mediaOnly, Vector<MediaReference> medias) {
		String path = file.getAbsolutePath();
		MediaReference media = getMediaDir().getMediaFromPath(path);
		if (media == null) {
			media = getMediaDir().getMediaRefFactory().newMediaReference(path);
			if (media.getType() == MediaReference.TYPE_UNKNOWN) {
				// Not a media of this library: never added to it
				if (!mediaOnly) {
					medias.add(media);
				}
				return;
			}
			getMediaDir().addMedia(VIRTUALFOLDER, media);
		}
		medias.add(media);
	}

	// ------------------------ Target device ------------------------

	/**
	 * Remove the selected medias from the target device
	 *
	 * @return true if medias were removed
	 */
	public final boolean removeSelectionFromTargetDevice() {
		DeviceInstance device = parentUI.getTargetDeviceInstance();
		if (device == null) {
			return false;
		}
		boolean removed = false;
		int position = 0;
		for (MediaReference media : getSelectedMedias()) {
			if (device.hasItem(media)) {
				ItemIdentifier itemIdentifier = new ItemIdentifier(parentUI.getWalletId(), media.getId(), 0);
				device.remove(new PlayListTrack(String.valueOf(position++), media, itemIdentifier));
				removed = true;
			}
		}
		if (removed) {
			refreshList();
			parentUI.updateSideTab();
			parentUI.selectionChange();
		}
		return removed;
	}
}
