package com.galretia.userinterface.dialogs;

import com.galretia.userinterface.util.CursorStock;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.FileHelper;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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

/**
 * Folder picker dialog.
 *
 * It displays the folder directory tree.
 */
public final class FolderPickerDialog extends OKCancelDialog {
	/**
	 * The shell can't be resized below 300x220. The dialog opens at 370x420.
	 */
	private static final int DIALOGMINWIDTH = 300;
	private static final int DIALOGMINHEIGHT = 220;
	private static final int DIALOGWIDTH = 370;
	private static final int DIALOGHEIGHT = 420;

	private Tree tree;
	private String dataDir;
	/**
	 * Stays null until the user clicks a tree item. It is also set by a click and then Cancel,
	 * since nothing clears it.
	 */
	private String selectedFolder;

	// Accepts visible folders, skipping .app bundles on Mac
	private static FileFilter folderFilter = new FileFilter() {
		// Accepts only directories that are not hidden. On Mac, folders whose name ends in ".app"
		// are also rejected.
		public boolean accept(final File file) {
			return (file.isDirectory() && (!file.isHidden()) &&
				(!(SystemProperties.isMac() && file.getName().endsWith(".app"))));
		}
	};

	/**
	 * Create the dialog.
	 *
	 * @param shell the parent shell.
	 * @param title the dialog box title.
	 */
	public FolderPickerDialog(final Shell shell, final String title) {
		super(shell, title, "dialog.selectfolders");
	}

	/**
	 * Sets the folder where to start creating the tree.
	 *
	 * @param folder the path of the folder.
	 */
	public void setDataDir(final String folder) {
		this.dataDir = folder;
	}

	/**
	 * Returns the selected folder.
	 *
	 * @return selected folder.
	 *
	 */
	public String getSelectedFolder() {
		return selectedFolder;
	}

	@Override
	protected void createDialog(final Composite composite) {
		// Set minimum size for the shell
		getShell().setMinimumSize(DIALOGMINWIDTH, DIALOGMINHEIGHT);

		// Then the dialog content
		// close it on OK
		getOkButton().addSelectionListener(new SelectionAdapter() {
			// The action is recorded before close(), so it is already set once the dialog is gone.
			public void widgetSelected(final SelectionEvent arg0) {
				// OK has been clicked
				setAction(SWT.OK);
				close();
			}
		});

		createUI(composite);
		// Set dialog size
		setSize(DIALOGWIDTH, DIALOGHEIGHT);
	}

	/**
	 * Create the UI components and layouts.
	 *
	 * @param composite the composite the UI will be drawn in.
	 */
	private void createUI(final Composite composite) {
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		composite.setLayout(gl);
		createFolderTree(composite);
	}

	/**
	 * Create the tree UI components and handle its events.
	 *
	 * @param composite the composite the Tree will be drawn in.
	 */
	private void createFolderTree(final Composite composite) {
		int iExtraStyle = Skinner.getInstance().getStyleBits(".tree", composite, SWT.BORDER);
		// SWT.VIRTUAL makes items empty until SWT.SetData asks for them. The listener below fills
		// each one on demand.
		tree = new Tree(composite, iExtraStyle | SWT.VIRTUAL | 0x10);
		Skinner.getInstance().skinThis(".tree", tree);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// With no data dir, or a path that doesn't exist, the tree stays empty and no listener is
		// added. getSelectedFolder() then returns null.
		if (dataDir == null) {
			return;
		}
		File root = new File(dataDir);
		if (root.exists() == false) {
			return;
		}
		// Set the root path
		tree.setData(new File[]{root});
		// With only one top level item
		tree.setItemCount(1);
		// When a virtual item needs its data, fill it and list its sub folders
		tree.addListener(SWT.SetData, new Listener() {
			// Each item's unnamed data holds its sorted child folders, and its children pick their
			// entry by e.index. The "PATH" key holds the absolute path read on selection.
			public void handleEvent(final Event e) {
				CursorStock.startWaitCursor(tree.getShell());
				TreeItem item = (TreeItem) e.item;
				TreeItem parentItem = item.getParentItem();
				File liste = null;
				if (parentItem == null) {
					// Level root element
					File[] fileroot = (File[]) tree.getData();
					File element = fileroot[e.index];
					// Only the top item uses FileHelper.getFileName. Children show File.getName().
					item.setText(FileHelper.getFileName(element));
					item.setData("PATH", element.getAbsolutePath());
					liste = element;
				} else {
					// Level sub-element
					File[] files = (File[]) parentItem.getData();
					File element = files[e.index];
					item.setText(element.getName());
					item.setData("PATH", element.getAbsolutePath());
					liste = element;
				}
				if (liste.isDirectory()) {
					File[] subfiles = liste.listFiles(folderFilter);
					// listFiles returns null on an I/O error. That case and an empty result both
					// leave the item as a leaf.
					if (subfiles != null && subfiles.length > 0) {
						List<File> fLst = Arrays.asList(subfiles);
						// Arrays.asList is backed by subfiles, so this sorts that array in place
						// by pathname.
						Collections.sort(fLst);
						item.setData(fLst.toArray(new File[0]));
						item.setData("PATH", liste.getAbsolutePath());
						item.setItemCount(fLst.size());
						// Expand the root item
						if (parentItem == null) {
							item.setExpanded(true);
						}
					}
				}
				CursorStock.stopWaitCursor(tree.getShell());
			}
		});
		// Expand root item
		tree.getItem(0).setExpanded(true);

		// When an item is clicked, remember its folder path
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent arg0) {
				// Only the first selected item counts. Each click replaces the previous path.
				selectedFolder = (String) tree.getSelection()[0].getData("PATH");
			}
		});
	}
}
