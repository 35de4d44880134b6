package com.galretia.userinterface.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.models.mainprogress.MainProgress;
import com.galretia.userinterface.models.mainprogress.QueueElement;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The queue of the status bar cancels the running transfers through stopSync, and opens
 * again once closed.
 */
public class QueueDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;

	@After
	public void tearDown() {
		if (shell != null) {
			shell.dispose();
		}
		SystemProperties.getInstance().cleanUp();
		ApplicationProperties.getInstance().cleanUp();
	}

	/** A transfer that runs until it is cancelled */
	private static final class Transfer implements ISyncable {
		private final ItemIdentifier id;
		private final CountDownLatch started = new CountDownLatch(1);
		private final CountDownLatch cancelled = new CountDownLatch(1);
		private volatile boolean running = false;

		Transfer(ItemIdentifier id) {
			this.id = id;
		}

		public void run() {
			running = true;
			started.countDown();
			try {
				cancelled.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// stop
			}
			running = false;
		}

		public void cancel() {
			cancelled.countDown();
		}

		public boolean wasCanceled() {
			return cancelled.getCount() == 0;
		}

		public boolean isRunning() {
			return running;
		}

		public ItemIdentifier getItemId() {
			return id;
		}

		public IExecutionContext getExecCtxt() {
			return null;
		}
	}

	@Test
	public void cancelAllStopsTheRunningTransfer() throws Exception {
		OptionsDialogTest.configure(tmp.newFolder("home"));
		ApplicationProperties.getInstance().load(SystemProperties.getInstance().getUserHomePath() + "galretia.xml");
		ApplicationProperties.getInstance().setValue("QUEUEDIALOGFULLMODE", "true");

		final Display display = Display.getDefault();
		shell = new Shell(display);
		MainEditorUI topUI = new MainEditorUI(shell, AllRepositories.getInstance(), null);

		ItemIdentifier id = new ItemIdentifier("wallet", "flow");
		Transfer transfer = new Transfer(id);
		SystemProperties.getInstance().getSyncherSync().executeJob(transfer);
		assertTrue(transfer.started.await(10, TimeUnit.SECONDS));
		MainProgress.getInstance().addSyncJob(new QueueElement(null, id, "transfer", 0, new StatusInfo(StatusInfo.RUNNING, 0)));

		final String title = LocaleMessageManager.getInstance().getMessage("$ui.Synchronization");
		final String cancelAll = LocaleMessageManager.getInstance().getMessage("$ui.CancelAll");
		final String close = LocaleMessageManager.getInstance().getMessage("$ui.Close");
		display.asyncExec(new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					if (!dialog.isDisposed() && title.equals(dialog.getText())) {
						OptionsDialogTest.find(dialog, Button.class, cancelAll).notifyListeners(SWT.Selection, new Event());
						OptionsDialogTest.find(dialog, Button.class, close).notifyListeners(SWT.Selection, new Event());
					}
				}
			}
		});
		new QueueDialog(topUI).open();

		// closed, the queue can open again
		assertEquals(0, QueueDialog.getInstanceCount());
		assertTrue(transfer.wasCanceled());
		assertFalse(SystemProperties.getInstance().getSyncherSync().hasChildJobs(id));
	}
}
