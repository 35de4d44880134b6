/*
 * Shows a status label, a progress bar and a cancel-all button for the queue kept by MainProgress.
 * init builds the widgets, takes the element map from MainProgress and creates the two listeners,
 * but they receive nothing until registerListeners is called; unregisterListeners detaches them.
 * Progress events may arrive off the SWT thread, so they are posted with asyncExec to show the bar
 * and push values into it. When all jobs finish, updateUI enables the button only if jobs remain,
 * and otherwise resets and hides the bar. Queue add, remove and finished events only refresh the
 * label text.
 */
package com.galretia.userinterface.models.mainprogress;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.MainProgressAdapter;
import com.galretia.events.MainProgressEvent;
import com.galretia.events.QueueAdapter;
import com.galretia.events.QueueEvent;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.userinterface.util.Skinner;
import com.galretia.userinterface.util.UIUtil;
import com.galretia.utils.LocaleMessageManager;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

public final class MainProgressUISimple implements IMainProgressUI {

  private ProgressBar progressBar;
  
  private QueueAdapter queueAdapter;

  private MainProgressAdapter mainProgressAdapter;

  private long mainProgressValue = 0;

  private long mainProgressMaxValue = 0;
  
  protected static final String QUEUEELEMENTID = "QueueElement"; 


  private MainEditorUI topUI;

  private Composite parent;

  private Button cancelButton;

  /**
   * The empty table is replaced in init by the map from MainProgress, which the cancel handler
   * reads.
   */
  private Hashtable<ItemIdentifier, QueueElement> elements = new Hashtable<ItemIdentifier, QueueElement>();

  private Label statusLabel;

  private Composite compProgress;
  
  public void init(MainEditorUI topUI, Composite parent) {
    this.topUI = topUI;
    this.parent = parent;

    parent.setLayout(new GridLayout());

    createUI(parent);

    this.elements = MainProgress.getInstance().getElementsMap();

    createListeners();

    // Called directly because init creates SWT widgets and so already runs on the SWT thread.
    updateUI();
  }

  private void createUI(final Composite composite) {
    composite.setLayout(new GridLayout());
    
    this.statusLabel = new Label(composite, SWT.NONE);
    Skinner.getInstance().skinThis(null, this.statusLabel);
    this.statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

    compProgress = new Composite(composite, SWT.NONE);
    Skinner.getInstance().skinThis(null, compProgress);
    compProgress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    compProgress.setLayout(new GridLayout(2, false));

    progressBar = new ProgressBar(compProgress, SWT.NONE);
    Skinner.getInstance().skinThis(null, progressBar);
    progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    cancelButton = new Button(compProgress, SWT.PUSH);
    Skinner.getInstance().skinThis(null, cancelButton);
    cancelButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
    cancelButton.setText(LocaleMessageManager.getInstance().getMessage("$ui.CancelAll"));
    cancelButton.setImage(UIUtil.getIcon(topUI.getShell().getDisplay(), "16-stop-refresh.png"));
    cancelButton.addSelectionListener(new SelectionAdapter() {
      @SuppressWarnings("synthetic-access")
      public void widgetSelected(SelectionEvent e) {
        // Collects only unfinished elements at click time; finished ones are skipped so stopSync
        // is not sent for them.
        if (elements != null && elements.size() > 0) {
          Vector<QueueElement> list = new Vector<QueueElement>();
          for (QueueElement qe : elements.values()) {
            if (qe != null && (!qe.isFinished())) {
              list.add(qe);
            }
          }
          cancelElements(list);
        }
      }
    });
  }

  /**
   * Fonction utilisée par le bouton cancel
   */
  private void cancelElements(Collection<QueueElement> list) {
    // Identifiers are gathered before any stopSync call, and the unfinished test is repeated so
    // any collection passed in gets the same filter.
    Vector<ItemIdentifier> identifiers = new Vector<ItemIdentifier>();
    for (QueueElement qe : list) {
      if (qe != null && (!qe.isFinished()))
      identifiers.add(qe.getItemIdentifier());
    }
    for (ItemIdentifier identifier : identifiers) {
      topUI.stopSync(identifier);
    }
  }

  private void updateProgressBar(long progress, long progressMax) {
    if (progressBar.isDisposed()) {
      return;
    }
    // The cached values avoid redundant widget calls: after 100 of 300, an event with 150 of 300
    // changes only the selection, so just setSelection(150) runs.
    if (this.mainProgressMaxValue != progressMax || this.mainProgressValue != progress) {
      if (this.mainProgressMaxValue != progressMax) {
        this.mainProgressMaxValue = progressMax;
        progressBar.setMaximum((int) progressMax);
      }
      if (this.mainProgressValue != progress) {
        this.mainProgressValue = progress;
        progressBar.setSelection((int) progress);
      }
    }
  }

  private void createListeners() {
    this.queueAdapter = new QueueAdapter() {
      public void add(QueueEvent e) {
        updateStatusLabel();
      }

      public void remove(QueueEvent e) {
        updateStatusLabel();
      }

      public void finished(QueueEvent e) {
        updateStatusLabel();
      }
    };

    this.mainProgressAdapter = new MainProgressAdapter() {

      public void progress(final MainProgressEvent e) {
        // Checked before reaching the display, since SWT throws when a disposed widget is used.
        if (parent.isDisposed()) {
          return;
        }
        parent.getDisplay().asyncExec(new Runnable() {
          @SuppressWarnings("synthetic-access")
          public void run() {
          	// Shown first so a bar hidden by an earlier hideProgress becomes visible again before
          	// it gets its values.
          	showProgress();
          	updateProgressBar(e.getProgress(), e.getProgressMax());
          }
        });
      }
      
      public void allJobFinished(MainProgressEvent e) {
        // Tests the label but posts through the parent's display; updateUI then checks each widget
        // itself.
        if (statusLabel.isDisposed()) {
          return;
        }
        parent.getDisplay().asyncExec(new Runnable() {
          @SuppressWarnings("synthetic-access")
          public void run() {
            updateUI();
          }
        });        
      }
    };
  }
  
  /**
   * Affiche la barre de progression 
   */
	private void showProgress() {
		if (this.compProgress != null && (!this.compProgress.isDisposed())) {
			// Setting exclude as well as visibility makes GridLayout give the composite back its
			// space, and the parent's layout() applies it at once.
			this.compProgress.setVisible(true);
			((GridData) this.compProgress.getLayoutData()).exclude = false;
			this.compProgress.getParent().layout();
		}
	}
	
  /**
   * Cache la barre de progression
   */
	private void hideProgress() {
		if (this.compProgress != null && (!this.compProgress.isDisposed())) {
			// Mirror of showProgress: excluding the composite lets the parent collapse the empty
			// row.
			this.compProgress.setVisible(false);
			((GridData) this.compProgress.getLayoutData()).exclude = true;
			this.compProgress.getParent().layout();
		}
	}

  /**
   * Demande une mise à jour de tous les composants de l'UI
   * Si appelé hors du thread swt, doit être exécuté sous un "asyncExec"
   */
  private void updateUI() {    
    // Despite its name this is a flag, true when at least one job is active.
    boolean nbItems = MainProgress.getInstance().getActiveJobs() > 0;
    
    if(cancelButton != null && (!cancelButton.isDisposed())) {
      cancelButton.setEnabled(nbItems);      
    }
    // Resetting the cache to 0 and 0 means the next nonzero progress event differs and is pushed
    // to the bar.
    if (!nbItems) {
      updateProgressBar(0, 0);
      this.hideProgress();
    }
    
    updateStatusLabel();
  }
  
  private void updateStatusLabel() {
    if (statusLabel.isDisposed()) {
      return;
    }
    // The text is always set later through asyncExec, even from the SWT thread; the label is
    // checked again inside because it can be disposed before the runnable runs.
    statusLabel.getDisplay().asyncExec(new Runnable() {
      @SuppressWarnings("synthetic-access")
      public void run() {
        if (statusLabel != null && (!statusLabel.isDisposed())) {
          // The count is read when the runnable runs, not when it was queued, so the label shows
          // the latest number of jobs.
          long jobs = MainProgress.getInstance().getActiveJobs();
          if (jobs > 0) {
            statusLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.ItemsLeft", new String[] { String.valueOf(jobs) }));
          } else {
            statusLabel.setText(LocaleMessageManager.getInstance().getMessage("$ui.QueueDialogNoJob"));
          }
        }
      }
    });
  }

  public void registerListeners() {
    MainProgress.getInstance().addMainProgressListener(this.mainProgressAdapter);
    MainProgress.getInstance().addQueueListener(this.queueAdapter);
  }

  public void unregisterListeners() {
    MainProgress.getInstance().removeMainProgressListener(this.mainProgressAdapter);
    MainProgress.getInstance().removeQueueListener(this.queueAdapter);
  }

  public boolean canClose() {
    // Always false, whatever the state of the queue.
    return false;
  }
}
