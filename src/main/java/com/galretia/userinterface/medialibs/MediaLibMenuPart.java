package com.galretia.userinterface.medialibs;

import com.galretia.userinterface.uimain.AbstractActiveAction;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * MediaLibMenuPart is the superclass for menu parts matching MediaLibrary UIs. It allows the creation
 * of the common library menu, and its subclasses must finish the creation with more specific items.
 * It also allows to switch to the matching UI, and configures the items on selection change. 
 */
public abstract class MediaLibMenuPart implements IMainMenuPart {

	private MediaLibUI mediaLibUI;
	
	private MenuItem itemMediaFolders;
	private MenuItem itemAddMediaFile;
	private MenuItem itemSyncSelection;
	private MenuItem itemStopRefresh;
	
	protected MediaLibMenuPart(MediaLibUI mediaLibUI) {
		this.mediaLibUI = mediaLibUI;
	}

	/**
	 * This final method creates the menu common to the MediaLibUI classes. 
	 * Specific items are allowed with the abstract method populateSpecificMenuPart.
	 */
	@Override
	public final void populateMenuPart(Menu menubar) {
		
		// Library submenu
		MenuItem libraryMenuItem = new MenuItem(menubar, SWT.CASCADE);
		Menu library = new Menu(libraryMenuItem);
		libraryMenuItem.setText(getTabTitle());
		
		// Library > Manage Media Folders
		itemMediaFolders = new MenuItem(library, SWT.PUSH);
		itemMediaFolders.setText(LocaleMessageManager.getInstance().getMessage("$ui.ManageFolders"));
		itemMediaFolders.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				switchToMediaLibTab();
				getMediaLibUI().getMediaLib().promptFolders();
			}
		});
		
		// Library > Add Media File
		itemAddMediaFile = new MenuItem(library, SWT.PUSH);
		itemAddMediaFile.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddMediaFile"));
		itemAddMediaFile.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				switchToMediaLibTab();
				getMediaLibUI().getMediaLib().promptAddFile();
			}
		});
		
		// Library > Separator
		new MenuItem(library, SWT.SEPARATOR);
		
		// Library > Synchronize Selection to...
		itemSyncSelection = new MenuItem(library, SWT.PUSH);
		itemSyncSelection.setText(LocaleMessageManager.getInstance().getMessage("$ui.SyncSelectionMenu"));
		itemSyncSelection.setImage(UIUtil.getIcon(menubar.getDisplay(), "16-selectionsync.png"));
		itemSyncSelection.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				getMediaLibUI().transferMediasToTargetDevice(getMediaLibUI().getSelection(), null);
				switchToMediaLibTab();
			}
		});
		
		// Library > Stop All Synchronization/Rendering
		itemStopRefresh = new MenuItem(library, SWT.PUSH);
		itemStopRefresh.setText(LocaleMessageManager.getInstance().getMessage("$ui.StopRefresh"));
		itemStopRefresh.setImage(UIUtil.getIcon(menubar.getDisplay(), "16-stop-refresh.png"));
		itemStopRefresh.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				getMediaLibUI().stopAll();
				switchToMediaLibTab();
			}
		});
		
		// Populate specific items... in the last subclass
		populateSpecificMenuPart(library);
		
		libraryMenuItem.setMenu(library);
	}
	
	/**
	 * Subclasses must create here specific items of the Library > menu.
	 * @param library The menu you can add items after common items.
	 */
	protected abstract void populateSpecificMenuPart(Menu library);

	protected abstract String getTabTitle();

	protected abstract void switchToMediaLibTab();

	@Override
	public final void selectionChange(AbstractActiveAction action) {
		if (action instanceof MediaLibActiveAction) {
			if (action.getSourceTab() == mediaLibUI) {
				MediaLibActiveAction mlAction = (MediaLibActiveAction)action;
				selectionChange(mlAction);	
			}
		}
	}

	/**
	 * Configures every MenuItem, based on the ActiveAction.
	 */
	private void selectionChange(MediaLibActiveAction action) {
		if (getItemSyncSelection() != null && !getItemSyncSelection().isDisposed()) {
			getItemSyncSelection().setEnabled(action.isSyncEnabled());
		}
		if (getItemStopRefresh() != null && !getItemStopRefresh().isDisposed()) {
			getItemStopRefresh().setEnabled(action.isSyncing());
		}
		if (getItemMediaFolders() != null && !getItemMediaFolders().isDisposed()) {
			getItemMediaFolders().setEnabled(action.isConfigFoldersEnabled());
		}
		if (getItemAddMediaFile() != null && !getItemAddMediaFile().isDisposed()) {
			getItemAddMediaFile().setEnabled(action.isConfigFoldersEnabled());
		}
	}

	////////////////////////////////////////////////////////////////////////

	public final MediaLibUI getMediaLibUI() {
		return mediaLibUI;
	}

	public final void setMediaLibUI(MediaLibUI mediaLibUI) {
		this.mediaLibUI = mediaLibUI;
	}

	public final MenuItem getItemMediaFolders() {
		return itemMediaFolders;
	}

	public final MenuItem getItemSyncSelection() {
		return itemSyncSelection;
	}

	public final MenuItem getItemStopRefresh() {
		return itemStopRefresh;
	}

	public final MenuItem getItemAddMediaFile() {
		return itemAddMediaFile;
	}
}
