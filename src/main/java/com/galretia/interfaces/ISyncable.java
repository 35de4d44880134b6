package com.galretia.interfaces;

import com.galretia.basetype.ItemIdentifier;

public interface ISyncable extends IRunCancel {

	public ItemIdentifier getItemId(); 
	public IExecutionContext getExecCtxt(); 
	
}
