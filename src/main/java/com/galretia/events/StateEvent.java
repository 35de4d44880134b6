package com.galretia.events;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.interfaces.ProgressIndicator;

import java.util.EventObject;
import java.util.Vector;

/**
 * Each subclass dispatches itself in fire to listeners of its own interface and skips other
 * listeners in the shared list.
 */
public abstract class StateEvent extends EventObject {

	/**
	 * Serialization stamp
	 */
	private static final long serialVersionUID = 5395729045195116508L;

	/**
	 * The identifier of the item.
	 */
	private ItemIdentifier itemId;
	
	/**
	 * The execution context 
	 */
	protected ProgressIndicator execCtx;

	/**
	 * The type of event
	 */
	private int type;

	public StateEvent(Object source, ItemIdentifier itemId, int type, 
			 ProgressIndicator ctx) {
		super(source);
		this.itemId = itemId;
		this.execCtx = ctx;
		// The meaning of type depends on the subclass constants. 0 is ITEMREFRESHED, ITEMRENDERED,
		// ERROR or PROGRESS depending on the class.
		this.type = type;
	}


	public final int getType() {
		return type;
	}

	/**
	 * @return Returns the item identifier.
	 */
	public final ItemIdentifier getItemId() {
		return itemId;
	}
	
	public abstract ProgressIndicator getExecCtx();
	
	public abstract void fire(Vector<StateListener> listeners);

}
