package com.galretia.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool executor that can be paused: while it is paused, the worker
 * threads wait before starting their next task, the running tasks go on.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {
    /** true while the executor is paused */
    private boolean isPaused = false;
    /** Lock guarding the paused state */
    private final ReentrantLock pauseLock = new ReentrantLock();
    /** Signaled when the executor is resumed */
    private final Condition unpaused = pauseLock.newCondition();

    /**
     * @see ThreadPoolExecutor#ThreadPoolExecutor(int, int, long, TimeUnit, BlockingQueue)
     */
    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    /**
     * Waits while the executor is paused, before running the task
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        pauseLock.lock();
        try {
            while (isPaused) {
                unpaused.await();
            }
        }
        catch (InterruptedException ie) {
            t.interrupt();
        }
        finally {
            pauseLock.unlock();
        }
    }

    /**
     * Pauses the executor: no new task starts until resume is called
     */
    public void pause() {
        pauseLock.lock();
        try {
            isPaused = true;
        }
        finally {
            pauseLock.unlock();
        }
    }

    /**
     * Resumes the executor: the waiting tasks start
     */
    public void resume() {
        pauseLock.lock();
        try {
            isPaused = false;
            unpaused.signalAll();
        }
        finally {
            pauseLock.unlock();
        }
    }
}
