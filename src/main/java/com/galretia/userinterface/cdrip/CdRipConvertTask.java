package com.galretia.userinterface.cdrip;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.DocumentState;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.basetype.Stream;
import com.galretia.dataoutputs.StreamToStream;
import com.galretia.engine.InputParameterExec;
import com.galretia.events.ProgressEvent;
import com.galretia.events.StateEvent;
import com.galretia.events.StateListener;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IFlow;
import com.galretia.interfaces.IInputParameterExec;
import com.galretia.interfaces.IPluginInterface;
import com.galretia.interfaces.ISyncable;
import com.galretia.interfaces.InputSetExec;
import com.galretia.security.PasswordManager;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * Convert CD Track Flow Execution Task.
 * 
 */
public class CdRipConvertTask implements ISyncable, IExecutionContext
{
	/**
	 * getPos left-pads the flow position with zeros to at least this many digits: 7 becomes "07",
	 * while 123 stays "123".
	 */
	private static final int POSNUMDIGIT = 2;

	private IDeviceInstance			device;
	private String					instanceName;
	/**
	 * Keys are built as component + ".Input" + name or component + ".Output" + name, so the
	 * constructor's stream is stored under "cdrip.Input1".
	 */
	private HashMap<String, DataResultUnit>	results	= new HashMap<String, DataResultUnit>();
	/**
	 * Container where to store overloaded inputs. Hierarchical : - key is the componentName - value is another container : - key is the inputName - value is the InputExec
	 */
	private HashMap<String, InputSetExec>	inputs	= new HashMap<String, InputSetExec>();
	private ItemIdentifier				itemId;
	private Vector<StateListener>			eventListeners	= new Vector<StateListener>();
	/**
	 * One list of exceptions per item. A null item id is filed under a fresh default
	 * ItemIdentifier.
	 */
	private HashMap<ItemIdentifier, Vector<GalreTiaException>>	exceptions;
	private int					flowPos			= 0;
	private String				itemName;
	private String					finalOutputName;
	private boolean					bInterrupted	= false;
	private boolean					success			= false;
	private int					currentPhase	= 0;
	private long					progressValue	= 0;
	private long					progressMaxValue	= 0;
	private String				sourceLanguage	= "en";
	private static final String		PLUGINID		= "cdrip";
	private static final String		STREAMID		= "1";

	private boolean					started			= false;
	private boolean						finished		= false;
	private boolean						canceled		= false;

	/**
	 * Constructor.
	 * 
	 * @param _itemId itemId
	 * @param currentStream current stream
	 */
	public CdRipConvertTask(ItemIdentifier _itemId, Stream currentStream)
	{
		setItemId(_itemId);

		// The flow position comes from the item's flow-history id, which CdRipper sets to the
		// 0-based track index.
		setFlowPos(_itemId.getFlowHistoryItemId());
		// The source stream is registered as a stored input, so getInputValue returns it before
		// any plugin input is consulted.
		this.setInputResult(PLUGINID, STREAMID, new DataResultUnit(currentStream));
		this.exceptions = new HashMap<ItemIdentifier, Vector<GalreTiaException>>();
	}

	// Handling Events

	/**
	 * Register a new listener to the task.
	 * 
	 * @param listener the listener to add to the event listeners.
	 */
	public final void addEventListener(StateListener listener)
	{
		// Null listeners are ignored, so fireEvent never receives one from this method.
		if (listener != null)
		{
			this.eventListeners.add(listener);
		}
	}

	/**
	 * Fire a new Task State event.
	 * 
	 * @param event the event to fire.
	 */
	protected final void fireEvent(StateEvent event)
	{
		event.fire(this.eventListeners);
	}

	/**
	 * Setting the position in the flow.
	 * 
	 * @param _flowPos the position in the flow.
	 */
	public final void setFlowPos(int _flowPos)
	{
		this.flowPos = _flowPos;
	}

	/**
	 * Setting the position in the list of items (we do not deal with item position here). Do nothing for CD Rip Task, ensure ITaskProgress compatibility.
	 * 
	 * @param _itemPos the position of the item in the list of item to transform.
	 */
	public final void setItemPos(int _itemPos)
	{
	}

	/**
	 * Getting the position in the flow.
	 * 
	 * @return the position in the flow.
	 */
	public final String getPos()
	{
		// For example, a flowPos of 3 gives "3", which the loop pads to "03".
		String pos = Integer.toString(flowPos);
		while (pos.length() < POSNUMDIGIT)
		{
			pos = "0" + pos;
		}
		return pos;
	}

	/**
	 * Set the current transformed item name.
	 * 
	 * @param _itemName the name of the transformed item.
	 */
	public final void setItemName(String _itemName)
	{
		this.itemName = _itemName;
	}

	/**
	 * Get the name of the item being transformed.
	 * 
	 * @return item name
	 */
	public final String getItemName()
	{
		return itemName;
	}

	/**
	 * we do not set play on execution under flow Dev in CD Rip Task, ensure ITaskProgress compatibility.
	 * 
	 * @param _playOnExecute value to return for clients
	 */
	public final void setPlayOnExecute(boolean _playOnExecute)
	{

	}

	/**
	 * we do not get play on execution under flow Dev in CD Rip Task, ensures ITaskProgress compatibility.
	 * 
	 * @return always false
	 */
	public final boolean getPlayOnExecute()
	{
		return false;
	}

	/**
	 * Return the current locale
	 * 
	 * @return the current locale
	 */
	public final Locale getLocale()
	{
		return LocaleMessageManager.getInstance().getLocale();
	}

	/**
	 * @return the device
	 */
	public final IDeviceInstance getDevice()
	{
		return device;
	}

	/**
	 * @param _instanceName the instanceName to set
	 */
	public final void setInstanceName(String _instanceName)
	{
		this.instanceName = _instanceName;
		// Replacing both maps discards every stored result and override, including the stream
		// input set by the constructor.
		this.results = new HashMap<String, DataResultUnit>();
		this.inputs = new HashMap<String, InputSetExec>();
	}

	/**
	 * @return the instanceName
	 */
	public final String getInstanceName()
	{
		return instanceName;
	}

	/**
	 * @param resultName
	 * @return
	 */
	public final DataResultUnit getResult(String resultName)
	{
		return results.get(resultName);
	}

	/**
	 * @param componentName
	 * @param outputName
	 * @param dataResult
	 */
	public final void setOutputResult(String componentName, String outputName, DataResultUnit dataResult)
	{
		// transform later reads "cdrip.Output1", which is the key this method produces for
		// setOutputResult("cdrip", "1", ...).
		results.put(componentName + ".Output" + outputName, dataResult);
	}

	/**
	 * @param componentName
	 * @param inputName
	 * @param dataResult
	 */
	public final void setInputResult(String componentName, String inputName, DataResultUnit dataResult)
	{
		results.put(componentName + ".Input" + inputName, dataResult);
	}
	
	/**
	 * Register a new set of inputs for a specific component.
	 */
	public final void registerInputs(String componentName, InputSetExec inputSet)
	{
		inputs.put(componentName, inputSet);
	}

	/**
	 * @param plugin
	 * @param componentName
	 * @param inputName
	 * @return
	 */
	public final Object getInputValue(IPluginInterface plugin, String componentName, String inputName)
	{
		// Lookup order is a stored result first, then a component override, then the plugin's own
		// input.
		DataResultUnit result = results.get(componentName + ".Input" + inputName);

		if (result != null)
		{
			return ((DataResultUnit) result).getValue();
		}

		return this.getInput(plugin, componentName, inputName).getValue(this);
	}

	/**
	 * @param plugin
	 * @param componentName
	 * @param inputName
	 * @return string value
	 */
	public final String getInputStringValue(IPluginInterface plugin, String componentName, String inputName)
	{
		// A null value makes this call throw NullPointerException.
		return this.getInputValue(plugin, componentName, inputName).toString();
	}

	/**
	 * @param plugin
	 * @param componentName
	 * @param inputName
	 * @return an ActiveInputParmeter
	 */
	public final IInputParameterExec getInput(IPluginInterface plugin, String componentName, String inputName)
	{
		// A component override takes precedence over the plugin's definition of the same input.
		final InputSetExec inputSet = inputs.get(componentName);

		if (inputSet != null)
		{
			final IInputParameterExec input = inputSet.get(inputName);

			if (input != null)
			{
				return input;
			}

		}
		return plugin.getInput(inputName);
	}

	/**
	 * @param plugin
	 * @param componentName
	 * @return list of inputs merged with current component overloaded inputs.
	 */
	public final IInputParameterExec[] getInputArray(IPluginInterface plugin, String componentName)
	{
		// create a clone (we don't want plugin's component definition changed by to runtime data)
		final InputSetExec mergedInputs = ((InputSetExec) plugin.getInputs()
				.clone());
		// iterate on executiontime inputs
		final InputSetExec inputSet = inputs.get(componentName);
		// The plugin's set is cloned first, so merging overrides into it leaves the plugin's
		// definitions untouched.
		if (inputSet != null)
		{
			for (String overriddenInputName : inputSet.keySet())
			{
				// Every overridden name must be an input the plugin defines. Otherwise get returns
				// null and the merge call throws.
				final InputParameterExec inputParamExec = (InputParameterExec) mergedInputs.get(overriddenInputName);
				inputParamExec.merge((InputParameterExec) inputs.get(componentName).get(overriddenInputName));
			}
		}

		// The array order is whatever order the merged map's values iterate in.
		return (IInputParameterExec[]) mergedInputs.values().toArray(new IInputParameterExec[0]);
	}

	/**
	 * @return the password Manager.
	 */
	public final PasswordManager getPasswordManager()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void progress(int phaseId, long countDelta, int progressType)
	{
		// The passed count replaces the stored value rather than adding to it. That is why
		// progressInc passes its running total.
		progressValue = countDelta;
		progressItem(itemId, phaseId, countDelta, progressType);
	}

	/**
	 * {@inheritDoc}
	 */
	public final void progress(String phaseId, long countDelta, int progressType)
	{
		// The string phase is not used; the event is reported under currentPhase.
		progress(currentPhase, countDelta, progressType);
	}

	/**
	 * @return the itemId
	 */
	public final ItemIdentifier getItemId()
	{
		return itemId;
	}

	/**
	 * @param _itemId the itemId to set
	 */
	public final void setItemId(ItemIdentifier _itemId)
	{
		this.itemId = _itemId;
	}

	/**
	 * @return the documentState
	 */
	public final DocumentState getDocState()
	{
		return null;
	}

	/**
	 * @param _docState the documentState to set
	 */
	public final void setDocState(DocumentState _docState)
	{
	}

	/**
	 * @param _currentState the flowState to set
	 */
	public final void setFlowState(int _currentState)
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public final DataResultUnit getFinalResult()
	{
		return this.getResult(finalOutputName);
	}

	/**
	 * Setter for _finalOutputName ie the name of the output that we'll get as the final result.
	 * 
	 * @param _finalOutputName the finalOutputName to set
	 */
	public final void setFinalOutputName(String _finalOutputName)
	{
		this.finalOutputName = _finalOutputName;
	}

	/**
	 * @return the flowInstance
	 */
	public final IFlow getFlowInstance()
	{
		return null;
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public final void setFlowInstance(IFlow _flowInstance)
	{
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public final void addException(GalreTiaException exception)
	{
		addException(itemId, exception);
	}

	/**
	 * Last occurred execution context errorInfo.
	 * 
	 * @return the last errorInfo
	 */
	public final GalreTiaException getLastException()
	{
		return getLastException(itemId);
	}

	/**
	 * @param _itemId the itemId we want to manage errors for
	 * @param exception the execution context exception to add
	 */
	public final void addException(ItemIdentifier _itemId, GalreTiaException exception)
	{
		// getLastException maps a null id the same way, so reads and writes use matching keys.
		if (_itemId == null)
		{
			_itemId = new ItemIdentifier();
		}

		// The list is created on the first exception for that item, and also when the key maps to
		// null.
		if (!this.exceptions.containsKey(_itemId) || this.exceptions.get(_itemId) == null)
		{
			this.exceptions.put(_itemId, new Vector<GalreTiaException>());
		}

		(this.exceptions.get(_itemId)).add(exception);
	}

	/**
	 * Last occurred execution context errorInfo.
	 * 
	 * @param _itemId the itemid for which we want to retrieve the error
	 * @return the last errorInfo
	 */
	public final GalreTiaException getLastException(ItemIdentifier _itemId)
	{
		if (_itemId == null)
		{
			_itemId = new ItemIdentifier();
		}

		// An unknown item, or an item with an empty list, yields null.
		if (this.exceptions.containsKey(_itemId))
		{
			if ((this.exceptions.get(_itemId)).isEmpty())
			{
				return null;
			}
			return ((Vector<GalreTiaException>) this.exceptions.get(_itemId)).lastElement();
		}
		else
		{
			return null;
		}
	}

	// /////////////////////////////////////////////////////////////////////
	// internal methods

	/**
	 * Check if some thread interruption was requested.
	 * 
	 * @return true whether task has been interrupted.
	 */
	public final synchronized boolean isInterrupted()
	{
		// The flag latches: once set, it stays set, and later calls return immediately.
		if (bInterrupted)
		{
			return true;
		}
		try
		{
			// wait needs this object's monitor, hence the synchronized method. If the thread's
			// interrupt status is set, wait throws and clears it, and the catch records it in
			// bInterrupted.
			wait(0, 1);
		}
		catch (InterruptedException ie)
		{
			bInterrupted = true;

			return true;
		}
		return false;
	}

	/**
	 * Requests the interruption of the task.
	 */
	public final synchronized void interrupt()
	{
		// Only the flag is set; the running thread is not interrupted.
		bInterrupted = true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object clone()
	{
		CdRipConvertTask clone = null;
		try
		{
			// The copy is shallow. inputs, eventListeners and exceptions stay shared with the
			// original.
			clone = (CdRipConvertTask) super.clone();
		}
		catch (CloneNotSupportedException cnse)
		{
			MessageStack.getInstance().addException(cnse);
		}

		// copy the results HashMap
		clone.results = (HashMap<String, DataResultUnit>) results.clone();
		return clone;
	}

	/**
	 * Returns true whether task has been successful.
	 * 
	 * @return true whether task has been successful.
	 */
	public final boolean isSuccess()
	{
		return success;
	}

	/**
	 * Reports whether the task has been successful or not.
	 * 
	 * @param _success true to set the state to "task successfully"
	 */
	public final void setSuccess(boolean _success)
	{
		this.success = _success;
	}

	/**
	 * current phase.
	 * 
	 * @return the phase.
	 */
	public final int getCurrentPhase()
	{
		return currentPhase;
	}

	/**
	 * current phase.
	 * 
	 * @param currentPhase The phase.
	 */
	public final void setCurrentPhase(int currentPhase)
	{
		this.currentPhase = currentPhase;
	}

	/**
	 * Increment Progress.
	 * 
	 * @param inc the number of incrementation
	 */
	public final void progressInc(int inc)
	{
		// Counts accumulate: starting from 0, calls with 5 and then 3 report 5 and then 8.
		progressValue += inc;
		progress(currentPhase, progressValue, 2);
	}

	/**
	 * Progress increment method.
	 * 
	 * @param phase phase to progress
	 * @param inc number of increment.
	 */
	public final void progressInc(String phase, int inc)
	{
		// The phase argument ends up in progress(String, ...), which ignores it in favour of
		// currentPhase.
		progressValue += inc;
		progress(phase, progressValue, 2);
	}

	/**
	 * Sets the maximum value for the progress indicator.
	 * 
	 * @param max The maximum progress value.
	 */
	public final void setProgressMax(long max)
	{
		progressMaxValue = max;
	}

	/**
	 * Returns the the progress value.
	 * 
	 * @return value progress value
	 */
	public final long getProgress()
	{
		return progressValue;
	}

	/**
	 * Returns the the max value.
	 * 
	 * @return value
	 */
	public final long getProgressMax()
	{
		return progressMaxValue;
	}

	/**
	 * Acquisition.
	 * 
	 * @return String acquisition folder path.
	 */
	public final String getHistoryDatasourcePath()
	{
		// The result looks like <tempPath>history/<walletId>/datasource/<flowId>/, with the
		// platform's separator character.
		final String path = SystemProperties.getInstance().getTempPath()
							+ "history"
							+ File.separatorChar
							+ this.getItemId().getWalletId()
							+ File.separatorChar;
		return path + "datasource" + File.separatorChar + this.getItemId().getFlowId() + File.separatorChar;
	}

	/**
	 * Return history output folder path for this task.
	 * 
	 * @return String return history output folder path for this task.
	 */
	public final String getHistoryOutputPath()
	{
		final String path = SystemProperties.getInstance().getTempPath()
							+ "history"
							+ File.separatorChar
							+ this.getItemId().getWalletId()
							+ File.separatorChar;
		// This needs a device to have been set, because getDevice is dereferenced here.
		// CdRipConverter.transform sets it before queuing the task.
		return path + "output" + File.separatorChar
					+ this.getItemId().getFlowId() + File.separatorChar
					+ this.getDevice().getId() + File.separatorChar;
	}

	/**
	 * @return the sourceLanguage
	 */
	public final String getSourceLanguage()
	{
		return sourceLanguage;
	}

	/**
	 * @param _sourceLanguage the sourceLanguage to set
	 */
	public final void setSourceLanguage(String _sourceLanguage)
	{
		this.sourceLanguage = _sourceLanguage;
	}

	/**
	 * Cancels the transformation.
	 * 
	 * {@inheritDoc}
	 */
	public final void cancel()
	{
		// The flag is set and the error recorded before the progress event fires, so listeners see
		// an unsuccessful task with its exception. The interrupt flag is raised last.
		canceled = true;
		setSuccess(false);
		final MessageInfo mi = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", null);
		MessageStack.getInstance().addMessage(mi);
		final ExceptionInterrupt exception = new ExceptionInterrupt();
		exception.setMessageInfo(mi);
		exception.fillInStackTrace();
		addException(exception);
		progress(256, 100, 13);
		interrupt();
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean wasCanceled()
	{
		return canceled;
	}

	/**
	 * For thread interface.
	 */
	public final void run()
	{
		started = true;
		// run clears canceled, so a cancel issued before run starts does not show in wasCanceled
		// afterwards.
		canceled = false;
		try
		{
			setSuccess(this.transform());
		}
		finally
		{
			// This is set in finally so that isRunning drops to false even when transform throws.
			finished = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final boolean isRunning()
	{
		// isRunning is false both before run and after it ends. execute never touches these flags.
		return started && !finished;
	}
	
	/**
	 * Return this as execution context.
	 * 
	 * @return the execution context
	 */
	public final IExecutionContext getExecCtxt()
	{
		return this;
	}
	
	/**
	 * Prepare and execute the transformation.
	 * 
	 * @return true whether no error occurred.
	 */
	private boolean transform()
	{
		// The converter drives this task's progress through this execution context.
		final StreamToStream converter = new StreamToStream();
		// execution task progress delegated to converter
		if (converter.generate(PLUGINID, this))
		{
			final String finalResultId = PLUGINID + ".Output1";

			// Setting the name only on success means getFinalResult finds "cdrip.Output1" only
			// after a successful conversion.
			setFinalOutputName(finalResultId);
			progress(65536, 100, 4);
			return true;
		}
		// A final event is sent on failure too, with a different progress type from the success
		// path.
		progress(65536, 100, 12);
		return false;
	}

	/**
	 * @param _device the device to set
	 */
	public final void setDevice(IDeviceInstance _device)
	{
		this.device = _device;
	}

	/**
	 * Called by the syncher thread.
	 */
	protected final void execute()
	{
		// The syncher path skips the started and finished flags used by run.
		setSuccess(transform());
	}

	/**
	 * 
	 * {@inheritDoc}
	 */
	public final void progressItem(ItemIdentifier _itemId, int _phaseId, long _countDelta, int _progressType)
	{
		// The phase is stored before the event is built, so the event carries the phase that was
		// just passed.
		setCurrentPhase(_phaseId);
		final ProgressEvent event = new ProgressEvent(this, _itemId, this);
		event.setProgressPhase(this.getCurrentPhase());
		event.setProgressValue(_countDelta);
		event.setProgressType(_progressType);
		fireEvent(event);
	}

}
