package com.galretia.userinterface.dialogs;

import com.galretia.interfaces.IInputParameter;

/*
 * It should provide the possibility to send events
 */
public interface IParameterUI {
	/** returns the displayed title. */
	String getText();

	/** sets the displayed title. */
	void setText(String text);

	/** link the UI component with the parameter node. */
	void setParameter(final IInputParameter parameter);

	/** sets the associated UI component enabled/disabled. */
	void setEnabled(boolean enabled);

	/** returns the associated juniper Parameter. */
	IInputParameter getParameter();

	/** adds a flow input listener to the component. */
	void addFlowInputListener(final UIFlowInputListener l);

	/** returns true if the event should be send as soon as possible to the flow in order to render the chart as fast
	 * as possible. */
	boolean isAutoRun();

	/** sends an event to the run button (triggers the flow without relying on the value of the auto-run check
	 * box). */
	void autoRun();

	/** sends a notification to the UIFlowInput (relies on the auto-run check box value). */
	void sendEvent();

	/** Returns the title of the parameter to be displayed. */
	String getDefaultTitle();

}
