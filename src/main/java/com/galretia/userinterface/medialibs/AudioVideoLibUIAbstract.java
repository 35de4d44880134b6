package com.galretia.userinterface.medialibs;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.Stream;
import com.galretia.engine.DDDocument;
import com.galretia.engine.DocumentLoader;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ErrorStateAdapter;
import com.galretia.events.ErrorStateEvent;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.players.MP3Player;
import com.galretia.userinterface.uimain.IMainMenuPart;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;

/**
 * AudioVideoLibUIAbstract is the superclass for media library UIs that can play their media elements.
 */
public abstract class AudioVideoLibUIAbstract extends MediaLibUI {
		
	public AudioVideoLibUIAbstract() {
	}

	public AudioVideoLibUIAbstract(MainEditorUI topUI, Composite parent) {
		super(topUI, parent);
		initObjects();
	}
	
	@Override
	public abstract IMainMenuPart getMainMenuPart();

	/**
	 * Subclasses must return whether they have the permission to show.
	 */
	@Override
	public abstract boolean isAllowed();

	@Override
	public final void playerPlay() {
		if (getTopUI().getMPlayer() instanceof MP3Player) {
			if (getTopUI().getMPlayer().getStatus() == 0 || getTopUI().getMPlayer().getStatus() == 2) {
				playerStop();
			}
			if (getTopUI().getMPlayer().getStatus() == 1 && getSelection().size() == 1) {
				playItems();
			} 
			getTopUI().playerStarted();
		} else {
			playItems();
			getTopUI().playerStarted();
		}
		selectionChange();
	}
	
	@Override
	public final void playerPause() {
		// pauses the player
		getTopUI().getMPlayer().pause();
		getTopUI().playerPaused();
		selectionChange();
	}

	@Override
	public final void playerStop() {
		// stops the player
		getTopUI().getMPlayer().stop();
		getTopUI().playerStopped();
		SystemProperties.getInstance().getSyncherPlay().kill();
		selectionChange();
	}
	    
	/*
	 * Only play selected items
	 */
	@Override
	public final void playItems() {
		playItems(getSelection());
	}

	@Override
	public final void playItems(Collection<MediaReference> mediaRefs) {		
		String tempPath = SystemProperties.getInstance().getTempPath();

	    // Save selected medias as a audio wallet
		Date date = new Date();
		String tempWalletPath = tempPath + date.getTime() + ".iwt";

		if (saveAsWallet(tempWalletPath, mediaRefs)) {
			// Load the audio wallet
			DDDocument document = DocumentLoader.loadDocument(getTopUI().getAllRepo(),tempWalletPath);
			document.setPlayOnExecute(true);
			setProgressListener(document);
			setPlayListeners(document);
			document.executePlay(getTopUI().getFavoriteDevice(getTopUI().getMPlayer().getDeviceId()));
		} else {
			MessageBox errorDialog = new MessageBox(getShell(), SWT.APPLICATION_MODAL|SWT.OK|SWT.ICON_ERROR);
			errorDialog.setText(LocaleMessageManager.getInstance().getMessage("$ui.Error"));
			String strWallet = tempWalletPath;
			String strTemp = tempPath;				
			errorDialog.setMessage(LocaleMessageManager.getInstance().getMessage("$ui.CantSaveTemp", new String [] {strWallet, strTemp}));
			errorDialog.open();
		}
		
		// delete temp wallet
		new File(tempWalletPath).delete();
	}
	
	protected final void setPlayListeners(DDDocument document) {
		document.addEventListener(new DocumentStateAdapter() {
			@Override
			public void itemRendered(final DocumentStateEvent e) {
				if(getShell().isDisposed()) return;
		    	getShell().getDisplay().syncExec(new Runnable() {
					@Override
					public void run() {
						if (e.getExecCtx().isSuccess()) {
							DataResultUnit finalResult = e.getExecCtx().getFinalResult();
							if (finalResult != null) {
					    		Stream res = (Stream) finalResult.getValue();
					    		getTopUI().getMPlayer().play(res.getMediaReference());
							}
						}
				    	selectionChange();
					}
		    	});
			}
		});
		
		document.addEventListener(new ErrorStateAdapter() {
			@Override
			public void errorOccured(final ErrorStateEvent e) {
				if (e.getException() instanceof ExceptionInterrupt) {
					MessageStack.getInstance().addText("User interrupt");
				} else {
					if(getShell().isDisposed()) return;
					getShell().getDisplay().syncExec(new Runnable() {
						@Override
						public void run() {
							getTopUI().playerStopped();
							MessageInfo infos = e.getException().getMessageInfo();
							if (infos != null && infos.getSeverity() == 2)
								new MessageInfoDialog(getShell(), infos).showDialog();
						}
					});
				}						
			}
		});
	}
}
