package com.galretia.engine;

import com.galretia.basetype.XMLLoadableObject;
import com.galretia.interfaces.IInputParameterExec;
import com.galretia.interfaces.InputSetExec;
import com.galretia.utils.OutputType;
import com.galretia.utils.XMLHelper;

import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class stocks an XML object. It can load it from an XML body. It also store a certain
 * number of inputs as described in the xml body, and associate them to this object. The inputs
 * can be modified so the object behaves differently. 
 *  
 */
public abstract class XMLObjectWithInputs extends XMLLoadableObject implements TreeNode {

	private static final String AUTHORATTRIBUTE = "author";

	private static final String LASTEDITATTRIBUTE = "lastedit";

	private static final String IDATTRIBUTE = "id";

	private static final String NAMEATTRIBUTE = "name";

	private static final String TYPEATTRIBUTE = "type";

	private static final String PLUGINNAMEATTRIBUTE = "pluginName";

	private static final String PLUGINIDATTRIBUTE = "pluginId";

	private static final String INPUT = "Input";

	/**
	 * The current collection of input
	 */
	private InputSetExec inputSet = new InputSetExec();

	/**
	 * The identifier of the item.
	 */
	private String id;

	/**
	 * The name of the item. Mainly used in UI
	 */
	private String name;

	/**
	 * The output type of the item.
	 */
	private	OutputType type; 

	/**
	 *  The name of plugin that has created this item
	 */
	private String pluginName;

	/**
	 *  The identifier of the plugin that has created this item
	 */
	private String pluginId;

	/**
	 * The name of the author who has created this item
	 */
	private String author;

	/**
	 * The last time this item has been modified
	 */
	private Date lastedit;

	/**
	 * Identifier supplied by the concrete class. It is separate from getId, which is read from the
	 * element's id attribute.
	 */
	public abstract String getObjId();


	/**
	 * 
	 * @return the current set of input 
	 */
	public final InputSetExec getInputSet() {
		return inputSet;
	}

	/**
	 * Get the input registered under the given id
	 * @return the input associated with this id, or null
	 */
	public final IInputParameterExec getInput(String id) {
		return (IInputParameterExec) inputSet.get(id);
	}

	/**
	 * Register an input under the given id.
	 * @param inputSet the input to be set
	 * @return the input previously registered under this id
	 */
	protected final IInputParameterExec setInput(String id, IInputParameterExec inputSet) {
		return (IInputParameterExec) this.inputSet.put(id, inputSet);
	}

	/**
	 * Load the part of the element specific to the concrete class
	 * @param currElement the element being loaded
	 * @return true if the process if OK, false otherwise
	 */
	protected abstract boolean specificLoad(Element currElement);

	@Override
	public final boolean load(Element dataPackElement) {
		// Attributes are read first and specificLoad runs last, so a concrete class can rely on
		// these fields being set. DOM getAttribute returns an empty string for an absent
		// attribute, not null.
		name = dataPackElement.getAttribute(NAMEATTRIBUTE);
		id = dataPackElement.getAttribute(IDATTRIBUTE);
		type = XMLHelper.getOutputTypeAttribute(dataPackElement, TYPEATTRIBUTE);
		pluginName = dataPackElement.getAttribute(PLUGINNAMEATTRIBUTE);
		pluginId = dataPackElement.getAttribute(PLUGINIDATTRIBUTE);
		lastedit = XMLHelper.getDateAttribute(dataPackElement, LASTEDITATTRIBUTE);
		author = dataPackElement.getAttribute(AUTHORATTRIBUTE);
		// Inputs are put into the existing set, which is never cleared here. Loading a second
		// element therefore adds to the inputs already held.
		if (!loadInputs(dataPackElement, inputSet))
			return false;
		return specificLoad(dataPackElement);
	}

	/**
	 * The input where this object are based from
	 * @param currElement The element from where the inputs are built from
	 * @param curInputSet The set of input
	 */
	public final boolean loadInputs(Element currElement, InputSetExec curInputSet) {
		// getChildNodes gives only direct children, so Input elements nested deeper are not read
		// here.
		NodeList inputNodeList = currElement.getChildNodes();
		for (int i=0; i<inputNodeList.getLength(); i++) {
			Node currInputNode = inputNodeList.item(i);
			if (currInputNode.getNodeType() == Node.ELEMENT_NODE)
				if (currInputNode.getNodeName().equals(INPUT)) {
					Element currInputElt = (Element) currInputNode;
					InputParameterExec input = new InputParameterExec();
					// An input that fails to load is skipped, and the method still returns true.
					// Two inputs with the same id are put under the same key in document order.
					if (input.load(currInputElt)) {
						curInputSet.put(input.getId(), input);
					}
				}
		}
		return true;
	}

	/**
	 * The access to the interface that iterates input (keys)
	 * @return an iterator over the input ids
	 */
	public final Iterator<String> getInputsKeyIterator() {
		return this.inputSet.keySet().iterator();
	}

	/**
	 * build the execution tree, which the asked item as the root
	 * @param helper
	 * @return the execution tree of this item
	 */
	public final ExecutionTree getExecutionTree(ExecutionTreeHelper helper) {
		return helper.getTreeForObject(this);
	}

	/**
	 * Add the specific dependencies of this item in the tree
	 */
	public final void setTreeDirectDependencies(ExecutionTree tree, ExecutionTreeHelper helper) {
		// Each dependency id of each input is resolved through the helper, and ids it cannot
		// resolve are skipped. addChild is called once per reference, so a dependency named by two
		// inputs is passed twice.
		for (Iterator itInput = (Iterator) inputSet.values().iterator(); itInput.hasNext(); ) {
			// Every value in the set must be an InputParameterExec, the class loadInputs creates,
			// for this cast to hold.
			InputParameterExec curInput = (InputParameterExec) itInput.next();
			for (Iterator curDependencyIter = curInput.getDependencies(); 
			curDependencyIter.hasNext(); ) {
				String idDependency = (String) curDependencyIter.next();
				XMLObjectWithInputs currDependencyObj = 
					helper.getObjectFromId(idDependency);
				if (currDependencyObj != null) {
					tree.addChild(helper.getTreeForObject(currDependencyObj));
				}
			}
		}
	}

	/**
	 * @return Returns the id.
	 */
	public final String getId() {
		return id;
	}
	/**
	 * @return Returns the name.
	 */
	public final String getName() {
		return name;
	}
	/**
	 * @return Returns the pluginId.
	 */
	public final String getPluginId() {
		return pluginId;
	}
	/**
	 * @return Returns the pluginName.
	 */
	public final String getPluginName() {
		return pluginName;
	}
	/**
	 * @return Returns the type.
	 */
	public final OutputType getType() {
		return type;
	}
	/**
	 * @return Returns the author.
	 */
	public final String getAuthor() {
		return author;
	}
	/**
	 * @return Returns the lastedit.
	 */
	public final Date getLastEdit() {
		return lastedit;
	}
}
