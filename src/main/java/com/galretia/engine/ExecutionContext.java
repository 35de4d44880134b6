package com.galretia.engine;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.DocumentState;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.interfaces.IFlow;
import com.galretia.interfaces.IInputParameterExec;
import com.galretia.interfaces.IPluginInterface;
import com.galretia.interfaces.InputSetExec;
import com.galretia.security.PasswordManager;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * this class gives all informations needed by plug-ins to give results.
 */
final class ExecutionContext implements IExecutionContext {
	/** the locale linked to this execution context */
	private Locale locale;
	/** the interaction device instance linked to this execution context */
	private IDeviceInstance device;
	/** this execution context password manager */
	private PasswordManager passMan;
	/** this execution context instance name */
	private String instanceName;
	/** this execution context object results */
	private HashMap<String, DataResultUnit> results = new HashMap<String, DataResultUnit>();
	/** this execution context object inputs */
	private HashMap<String, InputSetExec> inputs = new HashMap<String, InputSetExec>();
	/** play device on execution option */
	private boolean playOnExecute;
	/** document state linked to this execution context */
	private DocumentState docState;
	/** item identifier linked to this execution context */
	private ItemIdentifier itemId;
	/** flow instance linked to this execution context */
	private IFlow flowInstance;
	/** flow exceptions registry */
	private HashMap<ItemIdentifier, Vector<GalreTiaException>> exceptions;
	/** the current flow position */
	private int flowPos = 0;
	/** the current item position */
	private int itemPos = 0;
	/** the item name */
	private String itemName;
	/** final output name for this execution context (only result used) */
	private String finalOutputName;
	/** interrupt flag - if task is stopped */
	private boolean bInterrupted = false;
	/** success/fail flag of this object (will be used to continue or not the chain) */
	private boolean success = false;
	/** current execution phase */
	private int currentPhase = 0;
	/** current item progression */
	private long progressValue = 0;
	/** current item progression max */
	private long progressMaxValue = 0;
	/** current source language */
	private String sourceLanguage = "en";
	
	/**
	 * return the result structure to be completed by plug-ins.
	 * @param l the item locale
	 * @param d the selected device
	 * @param passManager current wallet password manager
	 */
	public ExecutionContext(Locale l, IDeviceInstance d, PasswordManager passManager) {
		// The exception registry is created here. Results and inputs get fresh maps again on every
		// setInstanceName.
		locale = l;
		device = d;
		passMan = passManager;
		exceptions = new HashMap<ItemIdentifier, Vector<GalreTiaException>>();
	}

	/** the number of digit used to format item position number in log strings */
	private static final int POSNUMDIGIT = 2;

	/**
	 * set the current position.
	 * @param nFlowPos the current position
	 */
	public void setFlowPos(int nFlowPos) {
		flowPos = nFlowPos;
	}

	/**
	 * set the current item position.
	 * @param nItemPos the current item position
	 */
	public void setItemPos(int nItemPos) {
		itemPos = nItemPos;
	}

	/**
	 * return the current position.
	 * @return the current position.
	 */
	public String getPos() {
		// Both positions are left-padded to two digits: flow 3, item 12 gives "03-12". Wider
		// numbers are not cut, so 123 stays "123".
		String sFlowPos = Integer.toString(flowPos);
		while (sFlowPos.length() < POSNUMDIGIT) {
			sFlowPos = "0" + sFlowPos;
		}
		String sItemPos = Integer.toString(itemPos);
		while (sItemPos.length() < POSNUMDIGIT) {
			sItemPos = "0" + sItemPos;
		}
		return sFlowPos + "-" + sItemPos;
	}

	/**
	 * set the wallet object name linked to this execution context.
	 * @param s the wallet object name
	 */
	public void setItemName(String s) {
		itemName = s;
	}

	/**
	 * return the wallet object name linked to this execution context.
	 * @return the wallet object name linked to this execution context.
	 */
	public String getItemName() {
		return itemName;
	}

	/**
	 * set the flag to play ouput file on device after execution.
	 * @param playFlag the flag to play ouput file on device after execution
	 */
	public void setPlayOnExecute(boolean playFlag) {
		playOnExecute = playFlag;
	}

	/**
	 * get the flag to play ouput file on device after execution.
	 * @return the flag to play ouput file on device after execution.
	 */
	public boolean getPlayOnExecute() {
		return playOnExecute;
	}

	/**
	 * return the locale of this execution context.
	 * 
	 * @return the locale of this execution context.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * return the selected device (that will play files played by plugin).
	 * 
	 * @return the selected device (that will play files played by plugin)
	 */
	public IDeviceInstance getDevice() {
		return device;
	}

	/**
	 * set the instance name and reset object values and inputs.
	 * 
	 * @param s
	 *            the instance name
	 */
	public void setInstanceName(String s) {
		// Setting the instance name drops all results and inputs. Inputs must be registered after
		// this call, not before.
		instanceName = s;
		results = new HashMap<String, DataResultUnit>();
		inputs = new HashMap<String, InputSetExec>();
	}

	/**
	 * return the instance name.
	 * 
	 * @return the instance name.
	 */
	public String getInstanceName() {
		return instanceName;
	}

	/**
	 * return the result linked to an object.
	 * 
	 * @param objId
	 *            the object id
	 * @return the result linked to the path (null if not yet defined).
	 */
	public DataResultUnit getResult(String objId) {
		// objId here is the full key built by the setters, for example "obj1.OutputText" for
		// object "obj1" and output "Text".
		return results.get(objId);
	}

	/**
	 * set a result for an object output.
	 * 
	 * @param objId
	 *            the object owner id
	 * @param outputName
	 *            the output name
	 * @param resData
	 *            the result
	 */
	public void setOutputResult(String objId, String outputName, DataResultUnit resData) {
		// Key is objId + ".Output" + name. A second call with the same pair replaces the earlier
		// result.
		results.put(objId + ".Output" + outputName, resData);
	}

	/**
	 * set a result for an object input (services only!).
	 * 
	 * @param objId
	 *            the object owner id
	 * @param inputName
	 *            the input name
	 * @param resData
	 *            the result
	 */
	public void setInputResult(String objId, String inputName, DataResultUnit resData) {
		results.put(objId + ".Input" + inputName, resData);
	}

	/**
	 * register inputs from a given source plug-in.
	 * 
	 * @param objId the object id that links to inputs (used to interpret input values)
	 * @param inputVals the input values to register
	 */
	public void registerInputs(String objId, InputSetExec inputVals) {
		// One input set per object id. Registering again for the same id replaces the earlier set.
		inputs.put(objId, inputVals);
	}

	/**
	 * return the value for the given path (first look on existing results then inputs).
	 * @param plugin a plug-in instance (used if input was not filled for the current objected, to look to the plug-in default input value)
	 * @param objId a wallet object id
	 * @param inputName the input name
	 * @return the input for the given plug-in (inputs that links to objId should have been registered before)
	 */
	public Object getInputValue(IPluginInterface plugin, String objId, String inputName) {
		// Lookup order: an input result set with setInputResult, then the registered input set,
		// then the plugin's own default input.
		DataResultUnit r = results.get(objId + ".Input" + inputName);
		if (null != r) {
			return r.getValue();
		}

		return getInput(plugin, objId, inputName).getValue(this);
	}

	/**
	 * return the string value for the given path (first look on existing results then inputs).
	 * @param plugin a plug-in instance (used if input was not filled for the current objected, to look to the plug-in default input value)
	 * @param objId a wallet object id
	 * @param inputName the input name
	 * @return the input value coerced to string for the given plug-in (inputs that links to objId should have been registered before)
	 */
	public String getInputStringValue(IPluginInterface plugin, String objId, String inputName) {
		// Calls toString on the value, so the value found must be non-null.
		return getInputValue(plugin, objId, inputName).toString();
	}

	/**
	 * return the input for the given path (first look on existing results then inputs).
	 * @param plugin a plug-in instance (used if input was not filled for the current objected, to look to the plug-in default input value)
	 * @param objId a wallet object id
	 * @param inputName the input name
	 * @return the input for the given plug-in (inputs that links to objId should have been registered before)
	 */
	public IInputParameterExec getInput(IPluginInterface plugin, String objId, String inputName) {
		InputSetExec p = inputs.get(objId);
		if (null != p) {
			IInputParameterExec param = p.get(inputName);
			if (null != param) {
				return param;
			}
		}
		return plugin.getInput(inputName);
	}
	
	/**
	 * return the input for the given path (first look on existing results then inputs).
	 * @param plugin a plug-in instance (used if input was not filled for the current objected, to look to the plug-in default input value)
	 * @param objId a wallet object id
	 * @return the input for the given plug-in (inputs that links to objId should have been registered before)
	 */
	public IInputParameterExec[] getInputArray(IPluginInterface plugin, String objId) {
		@SuppressWarnings("unchecked")
		InputSetExec retour = (InputSetExec) plugin.getInputs().clone();
		InputSetExec p = inputs.get(objId);
		if (null != p) {
			for (String s : p.keySet()) {
				((InputParameterExec) retour.get(s)).merge((InputParameterExec) inputs.get(objId).get(s));
			}
		}
		return retour.values().toArray(new IInputParameterExec[0]);
	}

	/**
	 * return the password manager.
	 * 
	 * @return the password manager.
	 */
	public PasswordManager getPasswordManager() {
		return passMan;
	}

	/**
	 * progress the given itemId for given phase and value.
	 * @param nItemId the item id to progress
	 * @param nCurrentPhase the current execution phase
	 * @param value the progress value
	 * @param nOption the progress option flags
	 */
	public void progressItem(ItemIdentifier nItemId, int nCurrentPhase, long value, int nOption) {
		// docState must be set before any progress call. Option bits: 4 is the history flag and 8
		// the error flag. 13 sets both, 5 sets only history, and 2 (used by progressInc) sets
		// neither.
		currentPhase = nCurrentPhase;

		// history flag set
		if (nItemId.isHistoryItem() && (4 == (nOption & 4))) {
			// error flag set
			boolean bError = (8 == (nOption & 8));
			// Only phases 256, 4096, 1048576 and 65536 notify the document state. Any other phase
			// goes straight to docState.progress.
			switch (currentPhase) {
			case 256:
				docState.itemRefreshed(nItemId, this, bError);
				break;
			case 4096:
				docState.itemTransformed(nItemId, this, bError);
				break;
			case 1048576:
				docState.itemSynched(nItemId, this, bError);
				break;
			case 65536:
				docState.itemRendered(nItemId, this, bError);
				break;
			}
		}

		// Called for every item and option, whether or not a phase callback ran above.
		docState.progress(nItemId, nCurrentPhase, value, nOption, this);
	}

	/**
	 * progress the current itemId for given phase and value.
	 * @param nCurrentPhase the current execution phase
	 * @param value the progress value
	 * @param nOption the progress option flags
	 */
	public void progress(int nCurrentPhase, long value, int nOption) {
		progressValue = value;
		progressItem(itemId, nCurrentPhase, value, nOption);
	}

	/**
	 * progress the current itemId for given sub execution part and value.
	 * @param subExec sub-execution name
	 * @param value the progress value
	 * @param nOption the progress option flags
	 */
	public void progress(String subExec, long value, int nOption) {
		// subExec is not used; the phase set by the last progress or setCurrentPhase call is
		// reused.
		progress(currentPhase, value, nOption);
	}

	/**
	 * return the current item identifier.
	 * 
	 * @return the current item identifier.
	 */
	public ItemIdentifier getItemId() {
		return itemId;
	}

	/**
	 * set the current item identifier.
	 * 
	 * @param nItemId
	 *            the current item identifier
	 */
	public void setItemId(ItemIdentifier nItemId) {
		// Needs docState set first. The flow is always registered. The item is added only when its
		// flow history item id is zero or more.
		docState.addFlow(nItemId);
		if (nItemId.getFlowHistoryItemId() >= 0) {
			docState.addItem(nItemId);
		}

		this.itemId = nItemId;
	}

	/**
	 * return the current state manager linked to this execution context.
	 * 
	 * @return the current state manager linked to this execution context.
	 */
	public DocumentState getDocState() {
		return docState;
	}

	/**
	 * set the current state manager linked to this execution context.
	 * @param nDocState the current state manager linked to this execution context
	 */
	public void setDocState(DocumentState nDocState) {
		docState = nDocState;
	}

	/**
	 * set the current state of this document for current itemId.
	 * @param state the new state
	 */
	public void setFlowState(int state) {
		docState.setFlowState(itemId, state, this);
	}

	/**
	 * @see com.galretia.interfaces.IExecutionContext#getResult
	 */
	public DataResultUnit getFinalResult() {
		// finalOutputName must hold a full result key as built by setOutputResult, or this returns
		// null.
		return getResult(finalOutputName);
	}

	/**
	 * @see com.galretia.interfaces.IExecutionContext#setFinalOutputName
	 */
	public void setFinalOutputName(String s) {
		finalOutputName = s;
	}

	/**
	 * return the current flow instance.
	 * 
	 * @return the current flow instance.
	 */
	public IFlow getFlowInstance() {
		return flowInstance;
	}

	/**
	 * set the current flow instance of this execution context.
	 * @param nFlowInstance the current flow instance of this execution context
	 */
	public void setFlowInstance(IFlow nFlowInstance) {
		flowInstance = nFlowInstance;
	}

	/**
	 * add an exception to the current item.
	 * @param e the exception to add
	 */
	public void addException(GalreTiaException e) {
		addException(itemId, e);
	}

	/**
	 * return the last exception of this item, null if none.
	 * 
	 * @return the last exception of this item or null if none
	 */
	public GalreTiaException getLastException() {
		return getLastException(itemId);
	}
	
	/**
	 * add an exception to the list of items.
	 * @param id the id of the item
	 * @param e the exception to add annotated by an item id
	 */
	public void addException(ItemIdentifier id, GalreTiaException e) {
		ItemIdentifier key = id;
		// A null id is stored under a new ItemIdentifier key. getLastException uses the same
		// substitute for null, while docState.error still receives the original null.
		if (null == id) {
			key = new ItemIdentifier();
		}
		if (false == exceptions.containsKey(key) || null == exceptions.get(key)) {
			exceptions.put(key, new Vector<GalreTiaException>());
		}
		exceptions.get(key).add(e);
		docState.error(id, e, this);
	}
	
	/**
	 * Returns the last exception added for the id. Returns null when none was added or the list is
	 * empty.
	 */
	public GalreTiaException getLastException(ItemIdentifier id) {
		if (null == id) {
			id = new ItemIdentifier();
		}
		if (true == exceptions.containsKey(id)) {
			if (exceptions.get(id).isEmpty()) {
				return null;
			}
			return exceptions.get(id).lastElement();
		}
		return null;
	}
	
	/**
	 * return true if this task was interrupted by user.
	 * 
	 * @return true if this task was interrupted by user.
	 */
	public synchronized boolean isInterrupted() {
		// Once set, the flag stays true. No method here resets it.
		if (false != bInterrupted) {
			return true;
		}
		try {
			// A very short wait lets a pending thread interrupt show up as InterruptedException.
			// That clears the thread's interrupt status, so the flag keeps the record.
			wait(0, 1);
		} catch (InterruptedException irt) {
			bInterrupted = true;
			return true;
		}
		return false;
	}

	/**
	 * interrupt this task.
	 */
	public synchronized void interrupt() {
		bInterrupted = true;
	}

	/**
	 * clone this object.
	 * 
	 * @return the clone object.
	 */
	public Object clone() {
		ExecutionContext exe = null;
		try {
			// The clone gets its own shallow copy of the results map, so results added to it do
			// not reach this context. The inputs, exceptions and other references stay shared.
			exe = (ExecutionContext) super.clone();
		} catch (java.lang.CloneNotSupportedException cnse) {
			MessageStack.getInstance().addException(cnse);
		}
		exe.results = (HashMap<String, DataResultUnit>) results.clone();
		return exe;
	}

	/**
	 * get object success.
	 * @return object success.
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * set the success flag.
	 * @param nSuccess true if this object execution was done with success, false otherwise
	 */
	public void setSuccess(boolean nSuccess) {
		success = nSuccess;
	}

	/**
	 * return the current execution phase.
	 * @return the current execution phase.
	 */
	public int getCurrentPhase() {
		return currentPhase;
	}

	/**
	 * set the current execution phase.
	 * @param phase the current execution phase
	 */
	public void setCurrentPhase(int phase) {
		currentPhase = phase;
	}

	/**
	 * increment progress value.
	 * 
	 * @param increment
	 *            the increment value
	 */
	public void progressInc(int increment) {
		progressValue += increment;
		// Progress accumulates from the last value set: after progress(p, 10, o), progressInc(5)
		// reports 15 with option 2.
		progress(currentPhase, progressValue, 2);
	}

	/**
	 * increment progress value.
	 * 
	 * @param subExec
	 *            the subexecution phase
	 * @param increment
	 *            the increment value
	 */
	public void progressInc(String subExec, int increment) {
		progressValue += increment;
		progress(subExec, progressValue, 2);
	}

	/**
	 * set the progression max value.
	 * 
	 * @param nMax
	 *            the max value
	 */
	public void setProgressMax(long nMax) {
		progressMaxValue = nMax;
	}

	/**
	 * return the progression value.
	 * 
	 * @return the progression value.
	 */
	public long getProgress() {
		return progressValue;
	}

	/**
	 * return the progression max value.
	 * 
	 * @return the progression max value.
	 */
	public long getProgressMax() {
		return progressMaxValue;
	}

	/**
	 * return the full folder access for datasource history data path.
	 * @return the full folder access for datasource history data path.
	 */
	public String getHistoryDatasourcePath() {
		String retourPath;
		// Requires the flow instance and item id to be set. The keep flag picks the base folder:
		// the history path + wallet id, or the temp path + "history" + wallet id. Then
		// "datasource" and the flow id are appended, with a trailing separator.
		if (true == getFlowInstance().getHistory().isKeepSourceHistory()) {
			retourPath = SystemProperties.getInstance().getHistoryPath() + getItemId().getWalletId()
					+ File.separatorChar;
		} else {
			retourPath = SystemProperties.getInstance().getTempPath() + "history" + File.separatorChar
					+ getItemId().getWalletId() + File.separatorChar;
		}
		return retourPath + "datasource" + File.separatorChar + getItemId().getFlowId() + File.separatorChar;
	}

	/**
	 * return the full folder access for output history data path.
	 * @return the full folder access for output history data path.
	 */
	public String getHistoryOutputPath() {
		String retourPath;
		// Same layout as the datasource path, with "output" and the keep-output flag instead.
		if (true == getFlowInstance().getHistory().isKeepOutputHistory()) {
			retourPath = SystemProperties.getInstance().getHistoryPath() + getItemId().getWalletId()
					+ File.separatorChar;
		} else {
			retourPath = SystemProperties.getInstance().getTempPath() + "history" + File.separatorChar
					+ getItemId().getWalletId() + File.separatorChar;
		}

		return retourPath + "output" + File.separatorChar + getItemId().getFlowId()
				+ File.separatorChar;
	}

	/**
	 * return the current source message language.
	 * @return the current source message language.
	 */
	public String getSourceLanguage() {
		return sourceLanguage;
	}

	/**
	 * set the current source message language.
	 * @param s the current source message language
	 */
	public void setSourceLanguage(String s) {
		sourceLanguage = s;
	}
}
