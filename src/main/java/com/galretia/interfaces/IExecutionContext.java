package com.galretia.interfaces;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.DocumentState;
import com.galretia.basetype.ItemIdentifier;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.security.PasswordManager;

import java.util.Locale;

/**
 * Define the default behavior for an execution context 
 */
public interface IExecutionContext extends ProgressIndicator, Cloneable {
	
	/**
	 * Sets the position to identify the exec context on a flow with dynamic item
	 * 
	 * @param FlowPos the position to set
	 */
	public void setFlowPos(int FlowPos);

	/**
	 * Sets the position to identify the exec context on an item
	 * 
	 * @param ItemPos the position to set
	 */
	public void setItemPos(int ItemPos);

	/**
	 * Returns the position of the tracker used for this context
	 * in a format like <nodeFlowPos>/<nodeItemPos> 
	 * 
	 * @return result the position of the exec context String
	 */
	public String getPos();

	/**
	 * Returns whether or not the cycle will be played after execution
	 * 
	 * @return The state of PlayOnExecute property
	 */
	public boolean getPlayOnExecute();

	/**
	 * Sets the state of PlayOnExecute property
	 * 
	 * @param playOnExecute the state of PlayOnExecute property
	 */
	public void setPlayOnExecute(boolean playOnExecute);

	/**
	 * Returns the locale of the running engine.
	 * 
	 * @return The language used by the engine
	 */
	public Locale getLocale();

	/**
	 * Sets the name to identify the exec context by an instance name
	 * 
	 * @param instanceName the name to set
	 */
	public void setInstanceName(String instanceName);

	/**
	 * Returns the name which identify the exec context
	 * 
	 * @return instanceName the instance name of the exec context
	 */
	public String getInstanceName();

	/**
	 * Returns the DataResultUnit linked to outputName
	 * 
	 * @param outputName the outputName used to find the DataResultUnit
	 * @return result the DataResultUnit associated with this outputName
	 */
	public DataResultUnit getResult(String outputName);

	/**
	 * Sets the DataResultUnit associated with the identifiers
	 * 
	 * @param flowPos the flow position of this input-output
	 * @param execPos the execution position of this input-output
	 * @param dru the DataResultUnit to associote with the identifiers
	 */
	public void setOutputResult(String flowPos, String execPos, DataResultUnit dru);

	/**
	 * Sets the DataResultUnit associated with the identifiers
	 * 
	 * @param flowPos the flow position of this input-output
	 * @param execPos the execution position of this input-output
	 * @param dru the DataResultUnit to associate with the identifiers
	 */
	public void setInputResult(String flowPos, String execPos, DataResultUnit dru);

	/**
	 * Register the whole InputSet for the given plugin name
	 * 
	 * @param pluginName the pluginName to register inputs
	 * @param is the InputSet to register
	 */
	public void registerInputs(String pluginName, InputSetExec is);

	/**
	 * Return the value of the inputName
	 * Here we manage the localization of the value.
	 * 
	 * @param plug the plugin
	 * @param flowPos the flow position of the plugin in the tree
	 * @param inputName the name of the input
	 * @return Object an input value
	 */
	public Object getInputValue(IPluginInterface plug, String flowPos, String inputName);

	/**
	 * Return the string value of the inputName
	 * Here we manage the localization of the value.
	 * 
	 * @param plug
	 * @param flowPos
	 * @param inputKey
	 * @return String an input string value
	 */
	public String getInputStringValue(IPluginInterface plug, String flowPos, String inputKey);

	/**
	 * Return the InputParameter of the InputName
	 * 
	 * @param plug the plugin
	 * @param flowPos the flow position of the plugin in the tree
	 * @param inputName as key
	 * @return IInputParameterExec
	 */
	public IInputParameterExec getInput(IPluginInterface plug, String flowPos, String inputName);

	/**
	 * Return an array of input parameters from plugin.
	 * @param pi IPluginInterface
	 * @param flowPos String with all array of index.
	 * @return Array of IInputParameterExec
	 */
	public IInputParameterExec[] getInputArray(IPluginInterface pi, String flowPos);

	/**
	 * Retourne le passwordManager
	 * @return PasswordManager
	 */
	public PasswordManager getPasswordManager();

	/**
	 * Returns the ItemIdentifier of the exec context
	 * 
	 * @return itemId the ItemIdentifier of the exec context
	 */
	public ItemIdentifier getItemId();

	/**
	 * Sets the ItemIdentifier of the exec context with essential informations
	 * 
	 * @param itemId the ItemIdentifier of the exec context
	 */
	public void setItemId(ItemIdentifier itemId);

	/**
	 * Returns the DocumentState of the exec context
	 * 
	 * @return docState the DocumentState of the document layer of the engine
	 */
	public DocumentState getDocState();

	/**
	 * Sets the DocumentState property of the exec context
	 * 
	 * @param docState the DocumentState property to set
	 */
	public void setDocState(DocumentState docState);

	/**
	 * Sets the flowState for this context
	 * 
	 * @param flowState the flowState property
	 */
	public void setFlowState(int flowState);

	/**
	 * Returns la dataResultUnit correspondant à l'élément qui contient le résultat final de la cinématique
	 * @return DataResultUnit
	 */
	public DataResultUnit getFinalResult();

	/**
	 * Sets the name of the final elemnt of the cycle
	 * @param finalOutputName the final element of the cycle
	 */
	public void setFinalOutputName(String finalOutputName);

	/**
	 * Retrieve your device for this context.
	 * @return IDeviceInstance
	 */
	public IDeviceInstance getDevice();

	/**
	 * Set a flow instance in this context.
	 * @param fi IFlow
	 */
	public void setFlowInstance(IFlow fi);

	/**
	 * Get the flow instance, to be able from your
	 * device code to retrieve plugins.
	 * @return IFlow
	 */
	public IFlow getFlowInstance();

	/**
	 * Redeclared here so a context can be copied through the interface alone. It returns Object,
	 * so callers cast the copy back to IExecutionContext. How deeply results, inputs and the
	 * device are copied is left to the implementation.
	 */
	public Object clone();

	/**
	 * Returns whether this context is successfull
	 * @return boolean
	 */
	public boolean isSuccess();

	/**
	 * Sets whether this context is successfull
	 * 
	 * @param success the property 
	 */
	public void setSuccess(boolean success);

	/**
	 * Increases the total progress of the state
	 * 
	 * @param id the id of the item
	 * @param ProgressType the percent or absolute value property
	 * @param progress the progress to set
	 * @param flags the simple flags of a node
	 */
	public void progressItem(ItemIdentifier id, int ProgressType, long progress, int flags);

	/**
	 * Adds a GalreTiaException to the execution context
	 * @param id the id of the item
	 * @param exception the exception to set
	 */
	public void addException(ItemIdentifier id, GalreTiaException exception);

	/**
	 * Return the last Exception found in this context.
	 * @param id the id of the item
	 * @return GalreTiaException
	 */
	public GalreTiaException getLastException(ItemIdentifier id);

	/**
	 * Returns the path for the output history.
	 * @return the output history path
	 */
	public String getHistoryOutputPath();

	/**
	 * Returns the path for the datasource history.
	 * @return the datasource history path
	 */
	public String getHistoryDatasourcePath();

	/**
	 * Returns the source language, or null if unavailable
	 * @return the source language, or null if unavailable
	 */
	public String getSourceLanguage();

	/**
	 * Sets the source language of the context
	 * @param language the source language name
	 */
	public void setSourceLanguage(String language);

	
}
