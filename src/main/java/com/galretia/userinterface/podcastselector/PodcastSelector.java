package com.galretia.userinterface.podcastselector;

import com.galretia.exceptions.ExceptionCantLoadFlowHistory;
import com.galretia.persistentmodel.PodcastDirectory;
import com.galretia.persistentmodel.PodcastReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.dialogs.TextInputDialog;
import com.galretia.userinterface.podcastselector.dnd.PodcastReferenceTransfer;
import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.ToolTipTracker;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Browses the podcast directory ({@link PodcastDirectory}): its categories on
 * the left, the podcasts of the selected category on the right. The podcasts
 * are dragged from it with {@link PodcastReferenceTransfer}. Podcasts are
 * added to the directory by the URL of their feed or from an OPML file, and
 * removed from it.
 */
public final class PodcastSelector {

	// Category of the podcasts added outside any category, as OPMLLoader files them
	private static final String UNSORTEDCATEGORY = "Unsorted";
	private static final String CATEGORYICON = "32-unknown-gray.png";

	// OPML files
	private static final String[] OPMLFILTER = { "*.opml;*.xml", "*.*" };

	// Sizes
	private static final int CATEGORYWIDTH = 170;
	private static final int TITLEWIDTH = 320;
	private static final int DATEWIDTH = 130;
	private static final int MARGIN = 4;

	private Composite pane;
	private Table categoryTable;
	private Table podcastTable;
	private TableColumn titleColumn;
	private TableColumn dateColumn;

	// Categories shown, in the order of the category table
	private List<String> categories = new Vector<String>();

	/**
	 * Create the selector
	 * 
	 * @param parent the parent composite
	 * @param dragToWallet true if the podcasts may be dragged to the wallet
	 */
	public PodcastSelector(Composite parent, boolean dragToWallet) {
		pane = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, pane);
		pane.setLayout(new FormLayout());

		categoryTable = new Table(pane, SWT.SINGLE | SWT.V_SCROLL | SWT.FULL_SELECTION
				| Skinner.getInstance().getStyleBits(".list", pane, SWT.BORDER));
		Skinner.getInstance().skinThis(".list", categoryTable);
		categoryTable.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				fillPodcasts();
			}
		});

		podcastTable = new Table(pane, SWT.MULTI | SWT.V_SCROLL | SWT.FULL_SELECTION
				| Skinner.getInstance().getStyleBits(".list", pane, SWT.BORDER));
		Skinner.getInstance().skinThis(".list", podcastTable);
		podcastTable.setHeaderVisible(true);
		titleColumn = new TableColumn(podcastTable, SWT.LEFT);
		titleColumn.setWidth(TITLEWIDTH);
		dateColumn = new TableColumn(podcastTable, SWT.LEFT);
		dateColumn.setWidth(DATEWIDTH);
		ToolTipTracker.getInstance(pane.getShell()).activateHoverHelp(podcastTable);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 0);
		data.bottom = new FormAttachment(100, 0);
		data.width = CATEGORYWIDTH;
		categoryTable.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(categoryTable, MARGIN);
		data.right = new FormAttachment(100, 0);
		data.bottom = new FormAttachment(100, 0);
		podcastTable.setLayoutData(data);

		if (dragToWallet) {
			DragSource dragSource = new DragSource(podcastTable, DND.DROP_COPY);
			dragSource.setTransfer(new Transfer[] { PodcastReferenceTransfer.getInstance() });
			dragSource.addDragListener(new DragSourceAdapter() {
				@Override
				public void dragStart(DragSourceEvent event) {
					event.doit = getSelection().length > 0;
				}

				@Override
				public void dragSetData(DragSourceEvent event) {
					event.data = getSelection();
				}
			});
		}

		// Shows the texts and the directory
		changeLanguage();
	}

	/**
	 * @return the control of the selector
	 */
	public Composite getControl() {
		return pane;
	}

	/**
	 * @param listener listener of the selection of podcasts; a double click is
	 *            a default selection
	 */
	public void addSelectionListener(SelectionListener listener) {
		podcastTable.addSelectionListener(listener);
	}

	/**
	 * @param listener listener of the focus of the podcast list
	 */
	public void addFocusListener(FocusListener listener) {
		podcastTable.addFocusListener(listener);
	}

	/**
	 * Update the texts
	 */
	public void changeLanguage() {
		titleColumn.setText(LocaleMessageManager.getInstance().getMessage("$ui.NameHeader"));
		dateColumn.setText(LocaleMessageManager.getInstance().getMessage("$ui.DateHeader"));
		refresh();
	}

	// ------------------------ Content ------------------------

	/**
	 * Show the directory again, keeping the selected category
	 */
	public void refresh() {
		String current = getCurrentCategory();
		categories = PodcastDirectory.getInstance().getSortedNonEmptyCategories();
		categoryTable.removeAll();
		int selected = 0;
		for (int i = 0; i < categories.size(); i++) {
			TableItem item = new TableItem(categoryTable, SWT.NONE);
			item.setText(LocaleMessageManager.getInstance().getMessage(categories.get(i)));
			if (categories.get(i).equals(current)) {
				selected = i;
			}
		}
		if (!categories.isEmpty()) {
			categoryTable.setSelection(selected);
		}
		fillPodcasts();
	}

	/**
	 * @return the selected category, or null
	 */
	private String getCurrentCategory() {
		int index = categoryTable.getSelectionIndex();
		if (index < 0 || index >= categories.size()) {
			return null;
		}
		return categories.get(index);
	}

	/**
	 * Show the podcasts of the selected category which are not hidden
	 */
	private void fillPodcasts() {
		podcastTable.removeAll();
		String category = getCurrentCategory();
		if (category == null) {
			return;
		}
		Iterator<PodcastReference> podcasts = PodcastDirectory.getInstance().getSortedPodcastIteratorByCategory(category);
		while (podcasts.hasNext()) {
			PodcastReference podcast = podcasts.next();
			if (podcast.isHidden()) {
				continue;
			}
			TableItem item = new TableItem(podcastTable, SWT.NONE);
			item.setText(0, podcast.getTitle());
			item.setText(1, LocaleMessageManager.getInstance().getUserDateTimeString(podcast.getDate()));
			item.setData(podcast);
			if (podcast.getDescription() != null && podcast.getDescription().length() > 0) {
				item.setData("TIP_TEXT", podcast.getTitle() + "\n" + podcast.getDescription());
			} else {
				item.setData("TIP_TEXT", podcast.getTitle());
			}
		}
	}

	/**
	 * @return the selected podcasts
	 */
	public PodcastReference[] getSelection() {
		TableItem[] items = podcastTable.getSelection();
		PodcastReference[] podcasts = new PodcastReference[items.length];
		for (int i = 0; i < items.length; i++) {
			podcasts[i] = (PodcastReference) items[i].getData();
		}
		return podcasts;
	}

	/**
	 * Select all the podcasts shown
	 */
	public void selectAll() {
		podcastTable.selectAll();
		podcastTable.notifyListeners(SWT.Selection, null);
	}

	// ------------------------ Directory ------------------------

	/**
	 * Ask the URL of a podcast feed, then add the podcast to the directory
	 * 
	 * @param url the URL proposed
	 */
	public void openAddDialog(String url) {
		TextInputDialog dialog = new TextInputDialog(pane.getShell(),
				LocaleMessageManager.getInstance().getMessage("$ui.AddPodcastMenu"));
		dialog.setLabel(LocaleMessageManager.getInstance().getMessage("$ui.Podcast"));
		dialog.setText(url);
		dialog.setValidateURL(true);
		if (dialog.open() == SWT.OK) {
			addPodcast(dialog.getText());
		}
	}

	/**
	 * Add the podcast of a feed to the selected category, or to the unsorted
	 * podcasts. Its title and description are read from its feed.
	 * 
	 * @param url the URL of the feed
	 */
	private void addPodcast(String url) {
		PodcastDirectory directory = PodcastDirectory.getInstance();
		PodcastReference podcast = directory.getPodcastByURL(url);
		if (podcast == null) {
			podcast = new PodcastReference();
			podcast.setRssURL(url);
			podcast.setId(FileHelper.md5FromString(url));
			podcast.setTitle(url);
		}
		CursorStock.startWaitCursor(pane.getShell());
		try {
			podcast.loadRSS(null);
		} catch (ExceptionCantLoadFlowHistory e) {
			CursorStock.stopWaitCursor(pane.getShell());
			MessageInfo info = e.getMessageInfo();
			if (info != null) {
				new MessageInfoDialog(pane.getShell(), info).showDialog();
			}
			return;
		}
		CursorStock.stopWaitCursor(pane.getShell());

		String category = getCurrentCategory();
		if (category == null) {
			category = UNSORTEDCATEGORY;
		}
		if (directory.getCategoryIcon(category) == null) {
			directory.addCategory(category, CATEGORYICON);
		}
		podcast.setCategory(category);
		directory.addPodcast(category, podcast);
		directory.save();
		directory.getPodLogger().podcastAdded(podcast);
		refresh();
	}

	/**
	 * Ask for an OPML file and add its feeds to the directory
	 */
	public void promptImportOPML() {
		FileDialog dialog = new FileDialog(pane.getShell(), SWT.OPEN);
		dialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportOPMLButton"));
		dialog.setFilterExtensions(OPMLFILTER);
		String fileName = dialog.open();
		if (fileName == null) {
			return;
		}
		CursorStock.startWaitCursor(pane.getShell());
		PodcastDirectory.getInstance().importOPML(fileName);
		PodcastDirectory.getInstance().save();
		CursorStock.stopWaitCursor(pane.getShell());
		refresh();
	}

	/**
	 * Remove the selected podcasts from the selected category, after
	 * confirmation
	 */
	public void removeSelection() {
		PodcastReference[] podcasts = getSelection();
		if (podcasts.length == 0) {
			return;
		}
		MessageBox box = new MessageBox(pane.getShell(), SWT.APPLICATION_MODAL | SWT.YES | SWT.NO | SWT.ICON_QUESTION);
		box.setText(LocaleMessageManager.getInstance().getMessage("$ui.Delete"));
		box.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.DeletePodcastsTitle"));
		if (box.open() != SWT.YES) {
			return;
		}
		PodcastDirectory directory = PodcastDirectory.getInstance();
		String category = getCurrentCategory();
		for (int i = 0; i < podcasts.length; i++) {
			directory.removePodcast(category, podcasts[i]);
			directory.getPodLogger().podcastRemoved(podcasts[i]);
		}
		directory.save();
		refresh();
	}
}
