package com.galretia.utils;

import com.galretia.interfaces.IRunCancel;
import com.galretia.userinterface.models.AbstractProgressTask;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Pool of threads.
 */
public class ThreadPool {
	/**
	 * Max ThreadPool size default value.
	 */
	private static final int MAXTHREADPOOLSIZE = 4;
	/**
	 * Init ThreadPool size 
	 */
	private static final int INITTHREADPOOLSIZE = 4;
	/**
	 * Wait delay.
	 */
	private static final int DEFAULTWAITDELAY = 5;
	
	/**
	 * Max ThreadPool size.
	 */
	private int maxThreadPoolSize = MAXTHREADPOOLSIZE;
	/**
	 * Init ThreadPool size 
	 */
	private int initThreadPoolSize = INITTHREADPOOLSIZE;
	/**
	 * Wait delay.
	 */
	private int defaultWaitDelay = DEFAULTWAITDELAY;
	/**
	 * THreadPoolExecutor.
	 */
	private ThreadPoolExecutor tpExec = null;

	/**
	 * Default constructor.
	 */
	public ThreadPool() {
		newTPE();
	}

	/**
	 * Constructor with min and max threads.
	 * @param initSz Min size.
	 * @param maxSz Max size.
	 * @param waitTime Wait time (seconds).
	 */
	public ThreadPool(final int initSz, final int maxSz, final int waitTime) {
		// ThreadPoolExecutor rejects initSz < 0, maxSz <= 0, maxSz < initSz or waitTime < 0 with
		// IllegalArgumentException.
		maxThreadPoolSize = maxSz;
		initThreadPoolSize = initSz;
		defaultWaitDelay = waitTime;
		newTPE();
	}


	/**
	 * Create a new ThreadPool executor.
	 */
	private void newTPE() {
		// The queue is unbounded, so the pool never grows past initThreadPoolSize. The wait delay
		// is the idle time, in seconds, for threads above that size.
		tpExec = new ThreadPoolExecutor(
				initThreadPoolSize,
				maxThreadPoolSize,
				defaultWaitDelay,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Cancel all threads.
	 */
	public final void cancelAll() {
		if (tpExec != null) {
			tpExec.shutdown();
			tpExec.purge();
			// Interrupts running tasks and returns the queued tasks that never started. Every
			// queued task must implement IRunCancel for the cast below.
			List<Runnable> toBeCancelled = tpExec.shutdownNow();
			for (IRunCancel run : (List<IRunCancel>) (List<?>) toBeCancelled) {
				tpExec.remove(run);
				run.cancel();
			}
		}
		// A fresh executor replaces the shut-down one, so execute() still works after cancelAll()
		// and isShutdown() is false again.
		newTPE();
	}
	
	/**
	 * Add the task in the queue.
	 * @param rMF Runnable, Model and Future object.
	 */
	public final void execute(final AbstractProgressTask rMF) {
		tpExec.execute(rMF);
	}
	
	/**
	 * @return if the pool is shutdown.
	 */
	public final boolean isShutdown() {
		return tpExec.isShutdown();
	}

}
