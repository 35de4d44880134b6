/*
 * Base for plugins described by an XML element. initPlugin reads the identifying attributes,
 * builds the input and output parameter sets from direct child Input and Output elements, assigns
 * group names to inputs from InputGroup children, and then calls the subclass hook. Inputs must be
 * loaded before groups, because a group only tags inputs that already exist. Every public method
 * is final, so subclasses extend only through specificInitPlugin.
 */
package com.galretia.engine;

import com.galretia.interfaces.IInputParameterExec;
import com.galretia.interfaces.IPluginInterface;
import com.galretia.interfaces.InputSetExec;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class PluginBase implements IPluginInterface {

	private final static String	NAMEATTRIBUTE			= "name";
	private final static String	ICONATTRIBUTE			= "icon";
	private final static String	AUTHORATTRIBUTE			= "author";
	private final static String	CLASSATTRIBUTE			= "class";
	private final static String	IDATTRIBUTE				= "id";
	private final static String	ENDATTRIBUTE			= "end";
	private final static String	STARTATTRIBUTE			= "start";
	private final static String	INPUT					= "Input";
	private final static String	OUTPUT					= "Output";
	private final static String	INPUTGROUP				= "InputGroup";
	
	private String	adapterId;
	private String	adapterName;
	private String	adapterAuthor;
	private String	adapterClassName;
	private String	adapterIcon;	
	private InputSetExec outputs=new InputSetExec();
	private InputSetExec inputs=new InputSetExec();


	public final String getName() {
		return adapterName;
	}

	public final String getId() {
		return adapterId;
	}

	public final String getAuthor() {
		return adapterAuthor;
	}

	
	public final String getClassName() {
		return adapterClassName;
	}

	public final String getIconName() {
		return adapterIcon;
	}

	public final boolean initPlugin(Element elem) {
		// A missing attribute gives an empty string, as in the DOM standard.
		adapterName = elem.getAttribute(NAMEATTRIBUTE);
		adapterId=elem.getAttribute(IDATTRIBUTE);
		adapterAuthor = elem.getAttribute(AUTHORATTRIBUTE);
		adapterClassName = elem.getAttribute(CLASSATTRIBUTE);
		adapterIcon = elem.getAttribute(ICONATTRIBUTE);
		
		loadInputs(elem);
		loadOutputs(elem);
		loadInputGroups(elem);
		specificInitPlugin(elem);	
		
		return true;
	}
	
	public final boolean loadInputGroups(Element elem) {
		NodeList nl = elem.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node group = nl.item(i);
			// Only direct children are scanned, so an InputGroup nested deeper is ignored.
			if (group.getNodeType() == Node.ELEMENT_NODE && group.getNodeName().equals(INPUTGROUP)){
				Element gr = (Element)group;
				String start = gr.getAttribute(STARTATTRIBUTE);
				String end = gr.getAttribute(ENDATTRIBUTE);
				String name = gr.getAttribute(NAMEATTRIBUTE);
				Iterator keyIt=inputs.keySet().iterator();
				while (keyIt.hasNext()) {
					String key = (String)keyIt.next();
					// The range is an inclusive String comparison, so it is lexicographic. With
					// start "in1" and end "in3", "in10" falls inside. An input matched by several
					// groups keeps the name of the last one in document order.
					if (key.compareTo(start)>=0 && key.compareTo(end)<=0){
						// The cast holds because loadInOut fills both sets with
						// InputParameterExec.
						InputParameterExec ipe = (InputParameterExec)inputs.get(key);
						ipe.setGroupName(name);
					}
				}
			}
		}
		return true;
	}
	
	public final boolean loadInputs(Element elem) {
		return loadInOut(elem,inputs,INPUT);
	}

	public final boolean loadOutputs(Element elem) {
		return loadInOut(elem,outputs,OUTPUT);
	}

	public final boolean loadInOut(Element elem, InputSetExec p,String type) {
		NodeList nl = elem.getChildNodes();		
		for (int i = 0; i < nl.getLength(); i++) {			
			Node input = nl.item(i);			
			// Unlike FlowInstance.loadFilter, this matches only direct children. A parameter whose
			// load returns false is left out.
			if (input.getNodeType() == Node.ELEMENT_NODE && input.getNodeName().equals(type)){
				Element in = (Element)input;
				InputParameterExec l = new InputParameterExec();
				if (l.load(in)){
					p.put(l.getId(), l);
				}
			}
		}
		return true;
	}

	public final IInputParameterExec getInput(String inputId) {
		return (IInputParameterExec)inputs.get(inputId);
	}
	
	public final int getInputCount() {
		return inputs.size();
	}

	
	public final Iterator<IInputParameterExec> getInputIterator() {
		return inputs.values().iterator();
	}
	
	public final Iterator<IInputParameterExec> getOutputIterator() {
		return outputs.values().iterator();
	}


	


	/**
	 * Returns the live set, so changes made through it change this plugin.
	 */
	public final InputSetExec getInputs() {
		return inputs;
	}
}
