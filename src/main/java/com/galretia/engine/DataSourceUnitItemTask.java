package com.galretia.engine;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.DataSourceInterface;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.ISyncable;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;

import java.util.LinkedList;

/**
 * datasource history refresh task.
 */
public final class DataSourceUnitItemTask implements ISyncable {
	/** the datasource plug-in used for refresh */
	private DataSourceInterface dsPlug;

	/**
	 * the object identifier used for refresh (should be defined and created in the
	 * wallet)
	 */
	private String objId;
	/** the current execution context (will have datasource results registered on it) */
	private ExecutionContext execCtxt;
	/** the datasource history item index used for refresh */
	private int index = 0;
	/** the queue of remaining XML obj to execute after datasource refresh */
	private LinkedList<XMLObjectWithInputs> queue;
	/** true if this task is started */
	private boolean started = false;
	/** true if this task is finished */
	private boolean finished = false;
	/** true if this task was canceled */
	private boolean canceled = false;

	/**
	 * task constructor.
	 * 
	 * @param dsPlug
	 *            datasource plug-in
	 * @param objId
	 *            datasource object id (should be defined in wallet)
	 * @param execCtxt
	 *            current execution context (will have datasource results registered
	 *            on it)
	 * @param index
	 *            datasource history index
	 * @param queue
	 *            remaining objects to refresh after datasource
	 */
	public DataSourceUnitItemTask(DataSourceInterface dsPlug, String objId, ExecutionContext execCtxt, int index,
			LinkedList<XMLObjectWithInputs> queue) {
		this.dsPlug = dsPlug;
		this.objId = objId;
		this.execCtxt = execCtxt;
		this.index = index;
		this.queue = queue;
	}

	/**
	 * task entry-point.
	 */
	public void run() {
		// A cancel made before the task starts is cleared here, so only a cancel during or after
		// the run stays visible through wasCanceled.
		started = true;
		canceled = false;
		// finished is set in a finally block, so isRunning turns false even when execute throws.
		try {
			execute();
		} finally {
			finished = true;
		}
	}

	/**
	 * task execution method. datasource is called for refresh and remaining objects
	 * are executed.
	 */
	private void execute() {
		// The remaining queue runs only after a successful refresh. On failure the queued objects
		// are never executed.
		if (dsPlug.refresh(objId, execCtxt, index)) {
			// Success is recorded before progress is reported. Option 5 holds the history bit (4);
			// option 13 below adds the error bit (8), as tested in ExecutionContext.progressItem.
			execCtxt.setSuccess(true);
			// refresh phase done (history flag set)
			execCtxt.progress(256, 100L, 5);
			ExecutionTree.executeQueue(execCtxt, queue);
		} else {
			execCtxt.setSuccess(false);
			// refresh phase done with error (history and error flags set)
			execCtxt.progress(256, 100L, 13);
		}
	}

	/**
	 * return true if this task is started.
	 * 
	 * @return true if this task is started.
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * return the item id linked to this task.
	 * 
	 * @return the item id linked to this task.
	 */
	public ItemIdentifier getItemId() {
		// Null-safe when no execution context was given.
		return ((null != execCtxt) ? execCtxt.getItemId() : null);
	}

	/**
	 * return true if this task is finished.
	 * 
	 * @return true if this task is finished.
	 */
	public boolean isFinished() {
		return finished;
	}

	/**
	 * ask to cancel this task.
	 */
	public void cancel() {
		canceled = true;
		// Cancel marks the context as failed, pushes the interrupt message to the MessageStack and
		// records it as an exception on the current item.
		execCtxt.setSuccess(false);

		MessageInfo mi = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", null);
		MessageStack.getInstance().addMessage(mi);
		ExceptionInterrupt ei = new ExceptionInterrupt();
		ei.setMessageInfo(mi);
		ei.fillInStackTrace();

		execCtxt.addException(ei);
		// Progress is reported with the history and error bits (13) before the interrupt flag is
		// raised. Code that polls isInterrupted then stops on its next check.
		execCtxt.progress(256, 100L, 13);
		execCtxt.interrupt();
	}

	/**
	 * return true if this task was canceled.
	 * 
	 * @return true if this task was canceled.
	 */
	public boolean wasCanceled() {
		return canceled;
	}

	/**
	 * return the current execution context.
	 * 
	 * @return the current execution context.
	 */
	public IExecutionContext getExecCtxt() {
		return execCtxt;
	}

	/**
	 * return true if this task is running.
	 * 
	 * @return true if this task is running.
	 */
	public boolean isRunning() {
		// True only between the start of run and its end, whether run returns or throws.
		return (false != started && false == finished);
	}
}
