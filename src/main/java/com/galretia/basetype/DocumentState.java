package com.galretia.basetype;

import com.galretia.events.DocumentStateEvent;
import com.galretia.events.ErrorStateEvent;
import com.galretia.events.ProgressEvent;
import com.galretia.events.StateEvent;
import com.galretia.events.StateListener;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.IExecutionContext;

import java.util.HashMap;
import java.util.Vector;

/**
 * The higher level status related to all {@link FlowState} associated to the 
 * wallet.
 * 
 *
 */
public final class DocumentState
{
	
/**
 * Table of all {@link FlowState}.
 */
	private HashMap<String, FlowState> flowsState = new HashMap<String, FlowState>() ;
	/**
	 * Null listeners are ignored. Duplicates are kept, so a listener added twice receives each
	 * event twice.
	 */
	private Vector<StateListener> eventListeners = new Vector<StateListener>() ;
	
/**
 * associated {@link TransferOptions}.
 */
	private TransferOptions transferOptions = null ;
	
/**
 * associated {@link PlayList}
 */
	private PlayList playList = null ;

//	state of the document	
/**
 * Created state.
 */
	public static final int CREATED = 0 ;
	
/**
 * Adding flow.
 */
	public static final int ADDINGFLOW = 1 ;
	
/**
 * All {@link FlowState} are added.
 * <p>
 * <p>But not necessary ready ...
 */
	public static final int ALLFLOWADDED = 2 ;
	
/**
 * The higher level state.
 */
	private int state = CREATED ;
		
	private boolean forRefresh = false ;
	private boolean forSync = false ;
	private boolean syncAllWallet = false ;
	private boolean forStream = false ;

/**
 * Add a state listener.
 * 
 * @param listener to register.
 */
	public void addEventListener(StateListener listener)
	{
		if (listener != null)
			eventListeners.add(listener) ;
	}

	private void fireEvent(StateEvent evt)
	{
		evt.fire(eventListeners) ;
	}

/**
 * Add a new {@link FlowState} associated to a new flow.
 * 
 * @param flowIdentifier the flow identifier.
 */
	public void addFlow(ItemIdentifier flowIdentifier)
	{
		// Adding an existing flow keeps its FlowState and the progress already counted there.
		FlowState fs = flowsState.get(flowIdentifier.getFlowId()) ; // This could be null
		
		if ( fs == null )
		{
			flowsState.put(flowIdentifier.getFlowId(), new FlowState()) ;
		}
	}
	
/**
 * Add a flow item to the given {@link FlowState}.
 * 
 * @param flowItemIdentifier the flow item identifier.
 */
	public void addItem(ItemIdentifier flowItemIdentifier)
	{
		// Items of an unknown flow are ignored. forSync is read at add time, so setForSync must
		// come before the items are added.
		FlowState fs = flowsState.get(flowItemIdentifier.getFlowId()) ;
		if ( fs != null )
			fs.addItem(flowItemIdentifier,forSync) ;
			
	}
	
	public void flowHistoryUpdated(ItemIdentifier flowIdentifier, IExecutionContext ec)
	{
		// Event codes: 0/1/2 mark an item, flow or wallet refreshed. 10/11/12 mark transformed,
		// 20/21/22 rendered and 30/31/32 synched. 3 is refresh prepared and 4 is history updated.
		fireEvent(new DocumentStateEvent(this,flowIdentifier,4, ec));
	}
	public void progress(ItemIdentifier flowItemIdentifier, int stepNumber, long dataSize , int type, IExecutionContext ec)
	{
		ProgressEvent pe = new ProgressEvent(this,flowItemIdentifier, ec) ;
		pe.setProgressPhase(stepNumber);
		pe.setProgressValue(dataSize);
		pe.setProgressType(type);
		
		fireEvent(pe);
	}
	
	public void error(ItemIdentifier flowItemIdentifier, GalreTiaException exception, IExecutionContext ec)
	{
		ErrorStateEvent event = new ErrorStateEvent(this,flowItemIdentifier, ec) ;
		event.setException( exception ) ;
		fireEvent(event);
	}

	public void flowRefreshPrepared(ItemIdentifier flowIdentifier, IExecutionContext ec)
	{
		fireEvent(new DocumentStateEvent(this,flowIdentifier,3, ec));
	}
	
	/**
	 * A failed item fires no per-item event. After the flow and wallet checks it is passed on
	 * through the transform, render and sync stages with error set, so each later stage still
	 * counts it. The nested calls re-enter this object's lock on the same thread.
	 */
	public synchronized void itemRefreshed(ItemIdentifier flowItemIdentifier, IExecutionContext ec, boolean error)
	{
		FlowState fs = flowsState.get(flowItemIdentifier.getFlowId()) ;
		if ( fs != null )
		{
			fs.itemRefreshed(flowItemIdentifier, error) ;
			
			if ( !error )
				fireEvent(new DocumentStateEvent(this,flowItemIdentifier,0, ec));
			
			// All item of this flow are refreshed ?
			if ( fs.isAllRefreshed() )
			{
				fireEvent(new DocumentStateEvent(this,flowItemIdentifier,1, ec));
				// and now all wallet flow are refreshed?
				if ( isAllRefreshed() )
					fireEvent(new DocumentStateEvent(this,flowItemIdentifier,2, ec));
			}
			
			// Do the job of item transformed!
			if ( error )
				itemTransformed(flowItemIdentifier, ec, error) ;
		}
	}
	
	private boolean isAllRefreshed()
	{
		// Wallet-level completion is reported only after the state becomes ALLFLOWADDED. Until
		// setState is called with it, codes 2, 12, 22 and 32 never fire.
		if ( state != ALLFLOWADDED ) return false;
		for (FlowState fs:flowsState.values())
			if ( !fs.isAllRefreshed() ) return false;
		
		return true ;
	}
	
	/**
	 * Same pattern as itemRefreshed. An error is passed on to itemRendered.
	 */
	public synchronized void itemTransformed(ItemIdentifier flowItemIdentifier, IExecutionContext ec, boolean error)
	{
		FlowState fs = flowsState.get(flowItemIdentifier.getFlowId()) ;
		if ( fs != null )
		{
			fs.itemTransformed(flowItemIdentifier, error) ;
			
			if ( !error )
				fireEvent(new DocumentStateEvent(this,flowItemIdentifier,10, ec));
			
			// All item of this flow are transformed ?
			if ( fs.isAllTransformed() )
			{
				fireEvent(new DocumentStateEvent(this,flowItemIdentifier,11, ec));
				// and now all wallet flow are transformed?
				if ( isAllTransformed() )
					fireEvent(new DocumentStateEvent(this,flowItemIdentifier,12, ec));
			}
			// Do the job of item rendered!
			if ( error )
				itemRendered(flowItemIdentifier, ec, error) ;
		}
	}
	
	private boolean isAllTransformed()
	{
		if ( state != ALLFLOWADDED ) return false;
		for (FlowState fs:flowsState.values())
			if ( !fs.isAllTransformed() ) return false;
		
		return true ;
	}

	/**
	 * Same pattern as itemRefreshed. An error is passed on to itemSynched.
	 */
	public synchronized void itemRendered(ItemIdentifier flowItemIdentifier, IExecutionContext ec, boolean error)
	{
		FlowState fs = flowsState.get(flowItemIdentifier.getFlowId()) ;
		if ( fs != null )
		{
			
			fs.itemRendered(flowItemIdentifier, error) ;
			
			if ( !error )
				fireEvent(new DocumentStateEvent(this,flowItemIdentifier,20, ec));
			
			// All item of this flow are rendered ?
			if ( fs.isAllRendered() )
			{
				fireEvent(new DocumentStateEvent(this,flowItemIdentifier,21, ec));
				// and now all wallet flow are rendered?
				if ( isAllRendered() )
					fireEvent(new DocumentStateEvent(this,flowItemIdentifier,22, ec));
			}
			// Do the job of item synched!
			if ( error )
				itemSynched(flowItemIdentifier, ec, error) ;
		}
	}
	
	private boolean isAllRendered()
	{
		if ( state != ALLFLOWADDED ) return false;
		for (FlowState fs:flowsState.values())
			if ( !fs.isAllRendered() ) return false;
		
		return true ;
	}

	/**
	 * The last stage, so an error is not passed further.
	 */
	public synchronized void itemSynched(ItemIdentifier flowItemIdentifier, IExecutionContext ec, boolean error)
	{
		FlowState fs = flowsState.get(flowItemIdentifier.getFlowId()) ;
		if ( fs != null )
		{
			fs.itemSynched(flowItemIdentifier, error) ;
			
			if ( !error )
				fireEvent(new DocumentStateEvent(this,flowItemIdentifier,30, ec));
			
			// All item of this flow are synched ?
			if ( fs.isAllSynched() )
			{
				fireEvent(new DocumentStateEvent(this,flowItemIdentifier,31, ec));
				// and now all wallet flow are synched?
				if ( isAllSynched() )
					fireEvent(new DocumentStateEvent(this,flowItemIdentifier,32, ec));
			}
		}
	}
	
	private boolean isAllSynched()
	{
		if ( state != ALLFLOWADDED ) return false;
		for (FlowState fs:flowsState.values())
			if ( !fs.isAllSynched() ) return false;
		
		return true ;
	}
	
/**
 * Get the document state.
 * 
 * @return the state of this document.
 */
	public int getState()
	{
		return state;
	}

	public void setState(int s, IExecutionContext ec)
	{
		state = s;
	}
	
	public void setFlowState(ItemIdentifier item, int status, IExecutionContext ec)
	{
		// A status for an unknown flow is ignored.
		FlowState fs = flowsState.get(item.getFlowId()) ;
		if ( fs != null )
			fs.setState(status);
	}
	
/**
 * Get the associated {@link PlayList}.
 * <p>
 * 
 * @return associated {@link PlayList} object.
 */
	public PlayList getPlayList()
	{
		return playList;
	}

	private void setPlayList(PlayList pl)
	{
		playList = pl;
	}
	
/**
 * Check if a flow is in error.
 * <p>
 * 
 * @return <i>true</i> if at least one flow is in error, <i>false</i> otherwise.
 */
	public boolean hasError()
	{
		// True as soon as any single flow reports an error.
		for ( FlowState fs:flowsState.values() )
			if ( fs.hasError() ) return true;
    	return false;
	}

/**
 * Get the number of flow into the wallet.
 * <p>
 * 
 * @return number of flows inside this document state.
 */
	public int getFlowCount()
	{
		return flowsState.size();
	}

/**
 * Check if this document is only for refresh process.
 * <p>Used by device to adjust generation process.
 * 
 * @return <i>true</i> if it is for refresh for <i>false</i> otherwise.
 */
	public boolean isForRefresh()
	{
		return forRefresh;
	}

/**
 * Set if the document is only for refresh process.
 * <p>Used by device to adjust generation process.
 * 
 * @param forRefresh the process to set, for refresh or not.
 */
	public void setForRefresh(boolean forRefresh)
	{
		this.forRefresh = forRefresh;
	}

/**
 * Check if this document is for synchronization process.
 * <p>
 * 
 * @return <i>true</i> if it is for synchronization, <i>false</i> otherwise.
 */
	public boolean isForSync()
	{
		return forSync;
	}

/**
 * Set if the document is only for synchronization.
 * <p>
 * 
 * @param forSync set it for synchronization or not.
 */
	public void setForSync(boolean forSync)
	{
		this.forSync = forSync;
	}

	public boolean isForStream()
	{
		return forStream;
	}

	public void setForStream(boolean forStream)
	{
		this.forStream = forStream;
	}

/**
 * Check if all wallet item are requested for synchronization.
 * 
 * @return <i>true</i> if all wallet items are required <i>false</i> otherwise.
 */
	public boolean isSyncAllWallet()
	{
		return syncAllWallet;
	}

/**
 * Set this document to be associated to a synchronization process
 * of all wallet items.
 * 
 * @param sr push to true or false the synchronization of all items.
 */
	public void setSyncAllWallet(boolean sr)
	{
		syncAllWallet = sr;
	}

	public TransferOptions getTransferOptions()
	{
		return transferOptions;
	}

/**
 * Set the {@link TransferOptions} to use.
 * <p>
 * 
 * @param to {@link TransferOptions} to set.
 */
	public void setTransferOptions( TransferOptions to )
	{
		transferOptions = to ;
		// A playlist is created only when the options carry a playlist name. Otherwise, and for
		// null options, the previous playlist is kept.
		if ( transferOptions != null )
		{
			String plName = to.getPlaylistName() ;
			if (plName != null)
			    setPlayList(new PlayList(plName)) ;
		}
	}
}
