package com.galretia.engine;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Galretia execution tree class : each tree node is an XMLObjectWithInputs.
 * This tree will be "compiled" in a queue of XMLObjectWithInputs.
 * 
 * @see ExecutionTreeHelper
 */
public final class ExecutionTree {
	/** the childs of this node */
	private Vector<ExecutionTree> childs = new Vector<ExecutionTree>();
	/** this tree node content */
	private XMLObjectWithInputs content;
	/** true if this node as been executed (or inserted in the queue) */
	private boolean isExecuted = false;

	/**
	 * create an XMLObjectWithInputs node tree using a XMLObjectWithInputs.
	 * 
	 * @param cont
	 *            the XMLObjectWithInputs to "execute"
	 */
	ExecutionTree(XMLObjectWithInputs cont) {
		 this.content = cont;
	}

	/**
	 * return the content of this node.
	 * 
	 * @return the content of this node.
	 */
	public Object getContent() {
		return content;
	}

	/**
	 * add a child to this node.
	 * 
	 * @param newNode
	 *            the newNode to add
	 */
	public void addChild(ExecutionTree newNode) {
		 childs.add(newNode);
	}

	/**
	 * test if this node is a leaf.
	 * 
	 * @return true if this node is a leaf.
	 */
	public boolean isLeaf() {
		 return (0 == childs.size());
	}

	/**
	 * get an iterator on these childs.
	 * 
	 * @return an iterator on these childs.
	 */
	public Iterator<ExecutionTree> getChildIterator() {
		 return childs.iterator();
	}

	/**
	 * execute this object tree and all its dependencies (by building the execution queue).
	 * 
	 * @param execCtxt
	 *            current execution context (will be enriched by all computed results)
	 * @return true if success
	 */
	public boolean execute(ExecutionContext execCtxt) {
		// The queue is built in dependency order: children before their parent, so the root object
		// comes last.
		LinkedList<XMLObjectWithInputs> execQueue = new LinkedList<XMLObjectWithInputs>();
		populateQueue(execQueue);
		return executeQueue(execCtxt, execQueue);
	}

	/**
	 * execute the given execution queue.
	 * 
	 * @param execCtxt
	 *            current execution context (will be enriched by all computed results)
	 * @param execQueue
	 *            the queue to execute
	 * @return true if success
	 */
	public static boolean executeQueue(ExecutionContext execCtxt, LinkedList<XMLObjectWithInputs> execQueue) {
		// An empty queue counts as success. This includes a second execute on the same tree,
		// because populateQueue adds only nodes not queued before.
		if (execQueue.size() <= 0) {
			return true;
		}

		boolean bOK;
		// get next object
		XMLObjectWithInputs nextObj = execQueue.poll();
		// Inputs are registered before execution so the object's input lookups in the context find
		// them.
		execCtxt.registerInputs(nextObj.getObjId(), nextObj.getInputSet());

		// exec object
		bOK = nextObj.execute(execCtxt, execQueue);
		// Only the first object is taken here. The rest of the queue goes to that object to carry
		// on. The context's success flag shows the result of this step.
		execCtxt.setSuccess(bOK);

		return bOK;
	}

	/**
	 * add the current execution node to a queue.
	 * 
	 * @param execQueue
	 *            the queue to populate
	 */
	private void populateQueue(LinkedList<XMLObjectWithInputs> execQueue) {
		// A node shared by several parents is queued only once, at its first visit. The flag is
		// never reset, so a tree can be queued only once.
		if (isExecuted) {
			return;
		}

		for (int i = 0; i < childs.size(); i++) {
			childs.get(i).populateQueue(execQueue);
		}

		isExecuted = true;
		execQueue.add(content);
	}
}
