package com.galretia.interfaces;

import com.galretia.basetype.ItemIdentifier;

public interface ISyncable extends IRunCancel {

	public ItemIdentifier getItemId(); 
	public IExecutionContext getExecCtxt(); 
	
	/**
	 * The device the job works for: the device of its execution context,
	 * unless the job knows its device itself.
	 * 
	 * @return the device, or null when the job has no execution context
	 */
	public default IDeviceInstance getDevice() {
		IExecutionContext execCtxt = getExecCtxt();
		// A job without an execution context yields null here instead of throwing. Jobs that know
		// their device override this method.
		return execCtxt == null ? null : execCtxt.getDevice();
	}
	
}
