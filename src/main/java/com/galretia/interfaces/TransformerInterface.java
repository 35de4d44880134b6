package com.galretia.interfaces;

/**
 * All transformers plugins must implement this interface.
 */
public interface TransformerInterface extends IPluginInterface {

	/**
	 * Execute a transformation.
	 * It can for example transform an RSS feed to a custom ResultUnit instance.
	 * It is called in the execution thread, so take care of race conditions.
	 * 
	 * @param flowId Flow identifier
	 * @param execCtxt Execution context.
	 * @return Is the execution successfull ?
	 */
	public boolean execute(String flowId, IExecutionContext execCtxt);
}
