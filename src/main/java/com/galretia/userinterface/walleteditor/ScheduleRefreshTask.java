/*
 * Runs a timer tick that hops onto the SWT UI thread, syncs the current wallet item when the
 * scheduler is active and nothing is refreshing or syncing, and then chains a fresh task for the
 * next schedule.
 */
package com.galretia.userinterface.walleteditor;

import java.util.TimerTask;

final class ScheduleRefreshTask extends TimerTask {

	private WalletEditorUI walletEditor;

	private Scheduler scheduler;

	public ScheduleRefreshTask(Scheduler scheduler, WalletEditorUI walletEditor) {
		this.walletEditor = walletEditor;
		this.scheduler = scheduler;
	}

	@Override
	public void run() {

		if (!walletEditor.getShell().isDisposed()) {

			// The timer thread may not touch widgets, so the work is posted to the display thread.
			walletEditor.getShell().getDisplay().asyncExec(new Runnable() {
				public void run() {

					if (scheduler.isActive()
							&& !walletEditor.getWalletAction().isRefreshing()
							&& !walletEditor.getWalletAction().isSyncing()) {

						walletEditor.syncCurrent(false, true);
					}

					// A TimerTask can't be scheduled twice, so each tick creates a new one. The
					// chain stops once the scheduler is inactive.
					if (scheduler.isActive()) {
						scheduler.scheduleNext(new ScheduleRefreshTask(
								scheduler, walletEditor));
					}
				}
			});

		}
	}
}
