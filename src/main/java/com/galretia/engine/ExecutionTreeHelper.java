package com.galretia.engine;

import java.util.HashMap;
import java.util.Stack;

/**
 * GalreTia tree builder class : help to control ExecutionTree node creation.
 * 
 * @see ExecutionTree
 */
public final class ExecutionTreeHelper {
	/** all nodes that have already been built */
	private HashMap<TreeNode, ExecutionTree> registeredTree = new HashMap<TreeNode, ExecutionTree>();
	/** all nodes that are built but needs children */
	private Stack<TreeNode> pendingObj = new Stack<TreeNode>();
	/** the flow objects */
	private HashMap<String, XMLObjectWithInputs> objects;

	/**
	 * construct the tree helper object.
	 * 
	 * @param nObjects
	 *            the objects of the flow
	 */
	public ExecutionTreeHelper(HashMap<String, XMLObjectWithInputs> nObjects) {
		 objects = nObjects;
	}

	/**
	 * Test if the node was already built, either return it or call the content object to build it.
	 * 
	 * @param obj
	 *            the object with inputs to build.
	 * @return the built ExecutionTree object.
	 */
	ExecutionTree getTreeForObject(XMLObjectWithInputs obj) {
		// The build-chain check comes first. An object that depends on itself, directly or through
		// others, gets null instead of recursing forever, so setTreeDirectDependencies must accept
		// null.
		ExecutionTree retour = registeredTree.get(obj);
		// test if we are on the build chain, otherwise, leave the loop
		if (pendingObj.contains(obj)) {
			return null;
		}
		// test if this object was already processed in another tree
		if (null != retour) {
			return retour;
		}

		// register object in build chain
		pendingObj.push(obj);
		// create the tree node
		retour = new ExecutionTree(obj);
		// create dependencies (childs)
		obj.setTreeDirectDependencies(retour, this);

		pendingObj.pop();
		// A node is registered only after its children are built, so later requests reuse the same
		// finished node.
		registeredTree.put(obj, retour);
		return retour;
	}

	/**
	 * get an object linked to an id.
	 * 
	 * @param objectId
	 *            the object id
	 * @return the object linked to the id.
	 */
	public XMLObjectWithInputs getObjectFromId(String objectId) {
		return objects.get(objectId);
	}
}
