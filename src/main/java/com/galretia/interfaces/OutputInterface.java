package com.galretia.interfaces;

/**
 * All output plugins must implements this interface.
 */
public interface OutputInterface extends IPluginInterface {
	
	/**
	 * Execute an output cycle.
	 * It is called in the execution thread, so take care of race conditions.
	 * 
	 * @param flowId Flow identifier
	 * @param execCtxt Execution context.
	 * @return Is the flow successfull ?
	 */
	public boolean generate(String flowId, IExecutionContext execCtxt);
}
