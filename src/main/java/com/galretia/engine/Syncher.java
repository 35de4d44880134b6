/*
 * Runs ISyncable jobs on a pausable thread pool and keeps its own Vector of queued and running
 * jobs, so jobs can be found, skipped as duplicates and cancelled by ItemIdentifier. executeJob
 * records a job, hands it to the executor and fires event code 2. The executor's beforeExecute
 * hook fires code 0, and afterExecute removes the job, shrinks the core pool and fires code 1.
 * Code 3 fires whenever the job list becomes empty. kill shuts the executor down, cancels queued
 * jobs and builds a fresh executor and list.
 */
package com.galretia.engine;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.SyncherEvent;
import com.galretia.events.SyncherListener;
import com.galretia.interfaces.ISyncable;
import com.galretia.utils.PausableThreadPoolExecutor;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class Syncher {

	static final private int DEBUG=0;
	
	/**
	 * With 0 as the baseline, threads exist only while work is pending: executeJob raises the core
	 * size to corePoolSize and optimize drops it back here.
	 */
	static final private int INITTHREADPOOLEXECSIZE=0;
	static final private int CORETHREADPOOLEXECSIZE = 4;
	static final private int MAXTHREADPOOLEXECSIZE = 4;
	static final private int DEFAULTWAITDELAY=10;
	
	private PausableThreadPoolExecutor tpExec;
	private Vector<ISyncable> tasks;
	
	public static final int TYPE_FIXEDPOOL = 0;
	public static final int TYPE_UNBOUNDPOOL = 1;
	
	private int initPoolSize = INITTHREADPOOLEXECSIZE;
	private int corePoolSize = CORETHREADPOOLEXECSIZE;
	private int maxPoolSize = MAXTHREADPOOLEXECSIZE;
	
	private int poolType = TYPE_UNBOUNDPOOL;
	

	private String name=null;

	private Vector<SyncherListener> eventListeners=new Vector<SyncherListener>();
	

	private void initThreadPoolExec(){		
		if(poolType == TYPE_FIXEDPOOL) {
			// A SynchronousQueue holds nothing, so once maxPoolSize threads are busy, execute
			// throws RejectedExecutionException and executeJob cancels the job.
			tpExec = new PausableThreadPoolExecutor(initPoolSize,maxPoolSize,DEFAULTWAITDELAY,TimeUnit.SECONDS,new SynchronousQueue<Runnable>()) {
				@Override
				protected void beforeExecute(Thread t,Runnable r) {
					super.beforeExecute(t,r);
					fireEvent(new SyncherEvent(Syncher.this,(ISyncable)r, 0));
				}
				@Override
				protected void afterExecute(Runnable r,Throwable t) {
					super.afterExecute(r,t);
					// The cast holds because executeJob passes the job itself to execute rather
					// than a wrapped task.
					tasks.remove(r);
					optimize();
					fireEvent(new SyncherEvent(Syncher.this,(ISyncable)r, 1));
					notifyEmpty();
				}
			} ;
		} else {
			// A LinkedBlockingQueue never fills, so the pool never grows past its core size; this
			// is why executeJob raises the core size before submitting.
			tpExec = new PausableThreadPoolExecutor(initPoolSize,maxPoolSize,DEFAULTWAITDELAY,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>()) {
				@Override
				protected void beforeExecute(Thread t,Runnable r) {										
					super.beforeExecute(t,r);
					fireEvent(new SyncherEvent(Syncher.this,(ISyncable)r, 0));
				}
				@Override
				protected void afterExecute(Runnable r,Throwable t) {
					super.afterExecute(r,t);
					tasks.remove(r);
					optimize();
					fireEvent(new SyncherEvent(Syncher.this,(ISyncable)r, 1));
					notifyEmpty();
				}
			};
		}
		// A new list replaces the old one, so after kill the list starts empty.
		tasks=new Vector<ISyncable>();		
	}
	
	public Syncher(String name){
		super();
		initThreadPoolExec();		
		this.name=name;
	}
	
	public Syncher(String name,int poolType,int initPoolSize,int corePoolSize,int maxPoolSize){
		super();		
		this.poolType=poolType;
		this.initPoolSize = initPoolSize;
		this.corePoolSize = corePoolSize;
		this.maxPoolSize = maxPoolSize;
		initThreadPoolExec();		
		this.name=name;
	}

	final public void addEventListener(SyncherListener listener) {
		if (listener!=null)
			eventListeners.add(listener);	
	}
	
	private void fireEvent(SyncherEvent event) {
		event.fire(eventListeners);	
	}
	
	final public void executeJob(ISyncable job){
		ItemIdentifier identifier=job.getItemId();
		// A job whose non-null id is already listed is dropped silently. Jobs with a null id are
		// never deduplicated.
		if (identifier!=null && hasJob(identifier))
			return;
		if (tpExec.getCorePoolSize()<corePoolSize) {
			tpExec.setCorePoolSize(corePoolSize);
		}
		try {
			// The job is listed before execute because afterExecute may run on another thread at
			// once and must find it to remove. On rejection, cancelTask takes it out again.
			tasks.add(job);
			tpExec.execute(job);
			fireEvent(new SyncherEvent(this,job,2));
		} catch (RejectedExecutionException e) {
			cancelTask(job);
		}
	}
	
	final public boolean cancelJob(ItemIdentifier identifier){
		ISyncable task = getTask(identifier);
		if (task != null) {
			cancelTask(task);
			return true;
		} else
			return false;
	}
	
	final public boolean cancelChildJobs(ItemIdentifier identifier){
		Vector<ISyncable> task=getChildTasks(identifier);
		if (task.size()>0) {			
			cancelTasks(task);
			return true;
		} else
			return false;
	}

	final public void kill(){
		// shutdownNow returns only jobs that never started, and each of them is cancelled here so
		// listeners get code 1.
		List<Runnable> queue = tpExec.shutdownNow();
		Iterator iter = queue.iterator();
		while (iter.hasNext()) {
			cancelTask((ISyncable) iter.next());
		}
		notifyEmpty();
		initThreadPoolExec();		
	}

	private void cancelTask(ISyncable task){
		tpExec.remove(task);		
		tasks.remove(task);
		task.cancel();
		// A job that is still running gets its code 1 event from afterExecute instead, so it is
		// not reported twice.
		if (!task.isRunning()){
			fireEvent(new SyncherEvent(this,task , 1));
			notifyEmpty();
		}
	}

	private void cancelTasks(Vector<ISyncable> tasks1){
		// getChildTasks(null) returns the live list. cancelTask removes entries from that list, so
		// iterating it directly would fail, and a copy is iterated instead.
		if (tasks1==tasks)
			tasks1=new Vector<ISyncable>(tasks1);
		Iterator it=tasks1.iterator();
		while (it.hasNext()){						
			cancelTask((ISyncable)it.next());
		}
	}

	final public void pause(){
		tpExec.pause();
	}

	final public void resume(){
		tpExec.resume();		
	}
	
	final public boolean isFull() {
		// With maxPoolSize 4, the pool counts as full at 3 active threads. An unbounded pool never
		// reports full.
		if (tpExec != null && poolType == TYPE_FIXEDPOOL && tpExec.getActiveCount() >= (maxPoolSize - 1))
			return true;
		return false;
	}

	private boolean optimize(){
		// Once nothing is queued, the core size falls back to initPoolSize, so idle threads can
		// end after DEFAULTWAITDELAY seconds. The result tells whether jobs remain.
		if (tpExec.getQueue().size()==0 && tpExec.getCorePoolSize()>initPoolSize){
			tpExec.setCorePoolSize(initPoolSize);			
		}
		return tasks.size()>0;
	}	
	
		
	private void notifyEmpty() {
		if (tasks.size()==0)
			fireEvent(new SyncherEvent(this,null, 3));
	}

	final public boolean hasJob(ItemIdentifier identifier) {
		return getTask(identifier)!=null;		
	}
	
	final public boolean hasChildJobs(ItemIdentifier identifier) {
		return getChildTasks(identifier).size()>0;
	}

	private ISyncable getTask(ItemIdentifier ident){
		synchronized(tasks){
			for (ISyncable t : tasks ) {
				if (t.getItemId()!=null && t.getItemId().compareTo(ident)==0) {
					return t;
				}
			}			
		}
		return null;
	}
	

	final public Vector<ISyncable> getChildTasks(ItemIdentifier ident) {
		// A null identifier yields the live task list itself, not a copy.
		if (ident == null) {
			return tasks;
		} else {
			Vector<ISyncable> res = new Vector<ISyncable>();
			synchronized (tasks) {
				for (ISyncable t : tasks) {
					ItemIdentifier taskIdt = t.getItemId();
					if (taskIdt != null) {
						// A wallet identifier matches every job in that wallet, and a flow
						// identifier matches jobs with the same wallet and flow. A history item
						// matches only an equal id and stops at the first hit.
						if (ident.isWallet() && taskIdt.getWalletId().compareTo(ident.getWalletId()) == 0) {
							res.add(t);
						} else if (ident.isFlow() && taskIdt.getWalletId().compareTo(ident.getWalletId()) == 0
								&& taskIdt.getFlowId().compareTo(ident.getFlowId()) == 0) {
							res.add(t);
						} else if (ident.isHistoryItem() && taskIdt.compareTo(ident) == 0) {
							res.add(t);
							break;
						}
					}
				}
			}
			return res;
		}
	}
	
	final public String getName() {
		return name;
	}
}
