package com.galretia.interfaces;

/**
 * Flows are structures contained in readers / writers define what steps
 * should be done for data reading / writing. They can be considered as
 * a black-box for the user, a relation is processed by passing to the flow
 * an input exec context and other specific parameters. These parameters are
 * defined at construction time. The output of a flow is also an execution
 * context (possibly carrying embedded parameters being the result).
 * 
 */
public interface IFlow {

	/**
	 * When executing sources and flows we keep in memory some informations
	 * between executions. For example: which RSS elements have already been
	 * handled, which was the date of the last execution ... It will be
	 * interesting when executing at high rate (every 1 minute), it will keep
	 * fast and economic some aspects.
	 * @return IFlowHistory the current flow history
	 */
	public IFlowHistory getHistory();

	/**
	 * The flow history can be set from outside the object, so that it can be
	 * read or saved from a serialization file. If not called, a default
	 * implementation is used for the IFlowHistory instance.
	 * @param fi IFlowHistory a created object, non-null.
	 */
	public void setHistory(IFlowHistory fi);

}
