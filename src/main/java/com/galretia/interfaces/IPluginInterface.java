package com.galretia.interfaces;

import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * This is the base interface which must be implemented by all plugins.
 * The plugin must define what is its type (fields) and also what are
 * its input parameters and the associated checks & UI elements.
 * 
 */
public interface IPluginInterface {

	public String getName();	
	public String getId();	
	public String getAuthor();	
	public String getClassName();	
	public String getPluginName();	
	public String getPluginAuthor();	
	public String getIconName();	
	/**
	 * Each PluginType value matches one sub-interface: DataSourceInterface, TransformerInterface
	 * or OutputInterface.
	 */
	public PluginType getInterfaceType();
	
	/**
	 * Looks up an input by name, the same key used in the InputSetExec returned by getInputs.
	 */
	public IInputParameterExec getInput(String inputName);

	/**
	 * This call returns the input set (and all its details) of this {@link IPluginInterface}.
	 * @return {@link InputSetExec} the input set of the plugin
	 */
	public InputSetExec getInputs();
	
	/**
	 * Like getOutputIterator, this lets callers walk the inputs without holding the working input
	 * set.
	 */
	public Iterator<IInputParameterExec> getInputIterator();

	/**
	 * This call is only a convenience to doesn't expose the working input set.
	 * Some receipe can be used in refreshed methods in order to copy this according to the
	 * engine needs ... (a better implementation is certainly welcomed).
	 * @return {@link Iterator} to IInputParameterExec
	 */
	public Iterator<IInputParameterExec> getOutputIterator();

	/**
	 * Initializes a plugin from the disk. Each plugin is completely independant (stored in a jar file) and 
	 * needs to be null-ready (so that it can be created whithout a plugins.xml file).
	 * 
	 * Details about the initializing loading process:
	 * <ul>
	 * 	<li> ATPEngine => basis initialization
	 *	<li> Plugin.initPlugin => il doit préalablement avoir initialisé son nom / id / className d'après des infos
	 * de son jar => du coup on peut appeler ses initCheckboxes / initRadioboxes / initText / initPassword /
	 * etc à pleins d'endroits, étape n°2
	 * <li> Puis le plugin charge ses données additionnelles depuis le xml pour initialiser tous les autres trucs,
	 * étape n°3
	 * <li> puis le plugin charge ses réglages (bonnes valeurs de checkbox / radios / inputs ...), étape n°4
	 * <li> On charge l'exec context pour voir si ce qui a été ajouté par le plugin n'a pas été déconné lors du
	 * réglage des params. Si ça a déconné => message + on nettoie tout et on décale la ligne possible d'edition
	 * avant l'élément bidouillé + étape n°5
	 * </ul>
	 * 
	 * @param properties The XML element corresponding to plugin parameters.
	 * @return Was the plugin successfully initialized ?
	 */
	public boolean initPlugin(Element properties);

	/**
	 * Called by the initPlugin method after a correct inialisation. It allows plugin developers
	 * to do additionnal loads if they need to.
	 * @param properties The XML element corresponding to plugin parameters.
	 * @return Was the plugin sucessfull in loading his extra parameters ?
	 */
	public boolean specificInitPlugin(Element properties);
	
}
