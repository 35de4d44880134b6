/*
 * Contract for execution-tree nodes: run against a context with the remaining queue, and register
 * direct dependencies.
 */
package com.galretia.engine;

import java.util.LinkedList;

public interface TreeNode {
	
	public boolean execute(ExecutionContext exCtxt,LinkedList<XMLObjectWithInputs> queue);
	
	public void setTreeDirectDependencies(ExecutionTree execTree,ExecutionTreeHelper execTreeHelper);

}
