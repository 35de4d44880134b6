package com.galretia.userinterface.podcastselector;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.PodcastDirectory;
import com.galretia.userinterface.dialogs.CloseDialog;
import com.galretia.userinterface.util.Skinner;
import com.galretia.utils.LocaleMessageManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * The podcast directory in a dialog, for the interfaces without a podcasts
 * tab. The dialog does not block the main window: its podcasts are dragged to
 * the wallet. In manager mode, it also adds podcasts to the directory (by URL
 * or from an OPML file) and removes them.
 */
public final class PodcastSelectionDialog extends CloseDialog {

	private static final int DIALOGWIDTH = 640;
	private static final int DIALOGHEIGHT = 420;

	private AllRepositories allRepo;
	private boolean managerMode = false;
	private PodcastSelector podcastSelector;

	/**
	 * Constructor
	 * 
	 * @param shell the parent shell
	 * @param allRepo the repositories
	 */
	public PodcastSelectionDialog(Shell shell, AllRepositories allRepo) {
		super(shell, LocaleMessageManager.getInstance().getMessage("$ui.PodcastDir"), "dialog.podcastselection");
		this.allRepo = allRepo;
		setModality(SWT.MODELESS);
	}

	/**
	 * @param managerMode true to add podcasts to the directory and remove them
	 */
	public void setManagerMode(boolean managerMode) {
		this.managerMode = managerMode;
	}

	@Override
	protected void createDialog(Composite parent) {
		parent.setLayout(new GridLayout(1, false));

		if (managerMode) {
			Composite buttons = new Composite(parent, SWT.NONE);
			Skinner.getInstance().skinThis(null, buttons);
			buttons.setLayout(new RowLayout(SWT.HORIZONTAL));

			Button add = new Button(buttons, SWT.PUSH);
			Skinner.getInstance().skinThis(null, add);
			add.setText(LocaleMessageManager.getInstance().getMessage("$ui.AddPodcastMenu"));
			add.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					podcastSelector.openAddDialog("");
				}
			});

			Button importOPML = new Button(buttons, SWT.PUSH);
			Skinner.getInstance().skinThis(null, importOPML);
			importOPML.setText(LocaleMessageManager.getInstance().getMessage("$ui.ImportOPMLButton"));
			importOPML.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					podcastSelector.promptImportOPML();
				}
			});

			Button remove = new Button(buttons, SWT.PUSH);
			Skinner.getInstance().skinThis(null, remove);
			remove.setText(LocaleMessageManager.getInstance().getMessage("$ui.DeletePodcastsTitle"));
			remove.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					podcastSelector.removeSelection();
				}
			});
		}

		// The podcasts go to a wallet only when there are wallets, that is with the flow repository
		podcastSelector = new PodcastSelector(parent, allRepo.getFlowRepository() != null);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = DIALOGWIDTH;
		data.heightHint = DIALOGHEIGHT;
		podcastSelector.getControl().setLayoutData(data);
	}

	@Override
	protected void dialogCreated() {
		// The selector shows the directory once created
	}

	@Override
	protected void specificClose(ShellEvent e) {
		if (PodcastDirectory.getInstance().isChanged()) {
			PodcastDirectory.getInstance().save();
		}
	}
}
