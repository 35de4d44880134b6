package com.galretia.userinterface.brand.kapsys.kapmanagerdv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.userinterface.uimain.MainEditorUI;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Eject button of the device summary refuses to eject while the main window reports a sync
 * (MainEditorUI.isSyncing): that is the case while a job of the sync executor runs, and no longer once it ended.
 * The button itself answers with a native message box, which a test cannot answer reliably.
 */
public class DeviceSummaryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Shell shell;
	private final CountDownLatch syncEnd = new CountDownLatch(1);

	@After
	public void tearDown() {
		syncEnd.countDown();
		if (shell != null) {
			shell.dispose();
		}
	}

	@Test
	public void ejectIsRefusedWhileASyncJobRunsOnly() throws Exception {
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
		Configuration.setConfig();
		shell = new Shell(Display.getDefault());
		MainEditorUI topUI = new MainEditorUI(shell, AllRepositories.getInstance(), null);
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch ended = new CountDownLatch(1);

		SystemProperties.getInstance().getSyncherSync().executeJob(new ISyncable() {
			@Override
			public void run() {
				started.countDown();
				try {
					syncEnd.await();
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				ended.countDown();
			}

			@Override
			public void cancel() {
				syncEnd.countDown();
			}

			@Override
			public boolean wasCanceled() {
				return false;
			}

			@Override
			public boolean isRunning() {
				return syncEnd.getCount() > 0;
			}

			@Override
			public ItemIdentifier getItemId() {
				return null;
			}

			@Override
			public IExecutionContext getExecCtxt() {
				return null;
			}
		});
		assertTrue(started.await(10, TimeUnit.SECONDS));
		assertTrue(topUI.isSyncing(null));

		syncEnd.countDown();
		assertTrue(ended.await(10, TimeUnit.SECONDS));
		long end = System.currentTimeMillis() + 5000;
		while (topUI.isSyncing(null) && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertFalse(topUI.isSyncing(null));
	}
}
