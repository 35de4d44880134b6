package com.galretia.interfaces;

/**
 * copy narrows its return type so that copying an exec parameter never loses getValue. That value
 * may come from another node, so the same parameter can give different values in different
 * contexts.
 */
public interface IInputParameterExec extends IInputParameter {

	/**
	 * The current value of an {@link IInputParameterExec} can be a
	 * nested query. It means that its value can depend to a
	 * paremeter of another node. This mecanism is used to
	 * dynamyse a query.
	 * @param context
	 * @return Object value selected depending the context
	 */
	public Object getValue(IExecutionContext context);

	/**
	 * Instanciate a copy of this instance
	 * @return a copy of current instance
	 */
	public IInputParameterExec copy();

}
