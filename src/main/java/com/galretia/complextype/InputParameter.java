/*
 * Holds one parameter definition read from an XML element and written back as a Parameter element.
 * load reads the attributes, keeps a copy of all of them, sets the default value, then reads
 * nested Name, Choice and Value elements. The value is held twice: as raw text in unparsedValue
 * and as an object in value. parseValueField sets value and, when it returns false, the caller
 * falls back to XMLHelper's typed conversion. copy duplicates the state into a new instance or a
 * subclass instance, and initHashMap fills a static path map that every instance shares.
 */
package com.galretia.complextype;

import com.galretia.basetype.ChoiceItem;
import com.galretia.basetype.XMLLoadableObject;
import com.galretia.interfaces.IInputParameter;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InputParameter extends XMLLoadableObject implements IInputParameter
{
	private static final String IDATTRIBUTE 				= "id";
	private static final String DATAATTRIBUTE 				= "data";
	private static final String TYPEATTRIBUTE 				= "type";
	private static final String UITYPEATTRIBUTE 			= "uitype";
	private static final String VALUEATTRIBUTE 				= "value";
	private static final String EDITATTRIBUTE 				= "edit";
	private static final String HIDEATTRIBUTE 				= "hide";
	private static final String NAMEATTRIBUTE 				= "name";
	private static final String INAMEATTRIBUTE 				= "iname";
	private static final String ENABLEDATTRIBUTE 			= "enabled";
	private static final String RADIOENABLEATTRIBUTE 		= "radioenable";
	private static final String MSGATTRIBUTE				= "msg";
	private static final String LINKTOATTRIBUTE 			= "linkto";			
	private static final String NAME 						= "Name";
	private static final String VALUE 						= "Value";
	private static final String CHOICE 						= "Choice";
	private static final String LOCALEATTRIBUTE				= "locale";
	private static final String TEXTATTRIBUTE				= "text";
	private static final String MANDATORYATTRIBUTE  		= "mandatory";
	private static final String GROUPNAMEATTRIBUTE 			= "groupname";
	private static final String LENGTHATTRIBUTE 			= "length";
	private static final String ALLOWEDCARACTERSATTRIBUTE 	= "allowedChar";
	
	// definition
		 private String id;
		 private String data;
		 private String name;
		 private String iname;
		 private boolean enabled;
		 private String groupName;
		 /**
		  * Defaults to 0 unless load sets it; save leaves the type attribute out only when it is
		  * -1.
		  */
		 private int type = 0;
		 /**
		  * Used when nothing has been loaded; load also restores this value when the uitype
		  * attribute is empty.
		  */
		 private String uiType = "textfield";
		 private String linkedId;
		 private String radioEnableId;
		 private boolean edit = true;
		 private boolean hide = false;
		// value
		 private String unparsedValue;
		 /**
		  * Set by parseValueField, or by the typed fallback in setValue and setTextValue; save
		  * writes the value attribute only while this is non-null.
		  */
		 private Object value;
		// options
		 private Vector<ChoiceItem> choices = new Vector<ChoiceItem>();
		 private String paramSrc = null;
		 private boolean mandatory = false;
		 private int length = 0;
		 private String allowedChars = "";
		// locale values
		 private HashMap<Locale, String> valueForLocale = new HashMap<Locale, String>();
		 private HashMap<Locale, String> nameForLocale = new HashMap<Locale, String>();
		 /**
		  * Raw text of every attribute on the loaded element, including those also stored in
		  * dedicated fields.
		  */
		 private HashMap<String, String> attribs = new HashMap<String, String>();
		 /**
		  * Static, so one map is shared by all instances; each initHashMap call rewrites the same
		  * five keys.
		  */
		 private static HashMap<String, String> outputPath = new HashMap<String, String>();

	public InputParameter copy()
	{
		return copy(new InputParameter());
	}

	/**
	 * Scalars and the value object are assigned directly, so both instances share value. The
	 * Vector and HashMaps are cloned shallowly, giving new containers that hold the same
	 * ChoiceItem and String elements. Subclasses pass their own instance so the base fields get
	 * copied.
	 */
	protected final InputParameter copy(InputParameter inputDef)
	{
		inputDef.id	= id; 
		inputDef.data	= data; 
		inputDef.name	= name; 
		inputDef.iname	= iname; 
		inputDef.enabled	= enabled; 
		inputDef.groupName = groupName;
		inputDef.type	= type; 
		inputDef.uiType	= uiType; 
		inputDef.linkedId	= linkedId; 
		inputDef.radioEnableId	= radioEnableId;
		inputDef.edit   = edit;
		inputDef.hide = hide;
		inputDef.unparsedValue = unparsedValue;
		inputDef.value	= value; 
		inputDef.paramSrc	= paramSrc;
		inputDef.choices    = (Vector<ChoiceItem>)choices.clone(); 
		inputDef.valueForLocale	= (HashMap<Locale, String>)valueForLocale.clone(); 
		inputDef.nameForLocale	= (HashMap<Locale, String>)nameForLocale.clone(); 
		inputDef.attribs	= (HashMap<String, String>)attribs.clone();
		inputDef.mandatory = mandatory;
		inputDef.length = length;
		inputDef.allowedChars = allowedChars;

		return inputDef;
	}
	
	public final void setParamSrc(String src)
	{
		paramSrc = src;
	}
	
	public final String getParamSrc()
	{
		return paramSrc;
	}
	
    public final boolean isEditable(){return edit;}
    
	/**
	 * @implSpec  Set the editable status of the entrybox
	 */
    public final void setEditable(boolean editable){edit = editable;}
    
    public final boolean isHide(){return hide;}
    
	/**
	 * @implSpec  Set if the entrybox has to be hidden.
	 */
    public final void setHide(boolean superHide){hide = superHide;}
    
	public final int getType()	{return type;}
	public final void setType(int newType){type = newType;}
	public final boolean getMandatory(){return mandatory;}
	public final void setMandatory(boolean mand){mandatory = mand;}
	
	/**
	 * Treats unparsedValue as a message key. A non-null, non-empty lookup result replaces
	 * unparsedValue for good, so later calls look up the translated text instead of the key. value
	 * is not updated.
	 */
	public final String getDefaultValue()
	{
		String loadedValue = LocaleMessageManager.getInstance ().getMessage(unparsedValue);
		if (loadedValue != null) {
			if (!loadedValue.equals(""))
				unparsedValue = loadedValue;
		}
		return unparsedValue;
	}
	
	/**
	 * If parseValueField returns false, value is converted from the text using the current type.
	 * type should therefore be set first.
	 */
	public final void setTextValue(String v)
	{
		unparsedValue = v;
		if (!parseValueField(unparsedValue))
			value = XMLHelper.getTypedAttribute(unparsedValue, type);
	}
	
	public final Vector<ChoiceItem> getFieldChoices()
	{
		return choices;
	}
	
	/**
	 * @implSpec - Returns the value of the choice at the given index.
	 */
	public final String getChoiceValueSelected(final int index)
	{
		final ChoiceItem temp = choices.get(index);
		return temp.getValue();
	}

	/**
	 * Compares each choice's value with unparsedValue and returns the first match. It returns 0
	 * both when the list is empty and when nothing matches, so the first choice acts as the
	 * default.
	 */
	public final int getChoiceIndexSelected()
	{
		for (int i=0; i< choices.size(); ++i)
		{
			ChoiceItem temp = choices.get(i);
			if (temp.getValue().equals(unparsedValue))
				return i;
		}
		return 0;
	}

	public final void setValue(String v)
	{
		unparsedValue = v;
		if (!parseValueField(unparsedValue))
			value = XMLHelper.getTypedAttribute(unparsedValue, type);
	}
	
	public final String getId()
	{
		return id;
	}
	
	public final String getData()
	{
		return data;
	}
	
	public final String getName()
	{
		return name;
	}

	@Deprecated
	public final String getIName()
	{
		return iname;
	}

	
	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setEnabled(boolean status)
	{
		enabled = status;
	}
	
	public final String getLinkedId()
	{
		return linkedId;
	}

	public final String getRadioEnableId()
	{
		return radioEnableId;
	}
	
	/**
	 * Locale-specific names from Name elements win. Otherwise name is resolved as a message key,
	 * and null is returned only when name was never set.
	 */
	public final String getDisplayName(Locale l)
	{
		String v = nameForLocale.get(l);
		if (v != null)
			return v;

		if (name == null)
			return null;
	
		return LocaleMessageManager.getInstance().getMessage(name);
	}

	/**
	 * Returns null when iname is unset; otherwise iname is resolved as a message key.
	 */
	public final String getInternalDisplayName(Locale l)
	{
		if (iname == null)
			return null;
		
		return LocaleMessageManager.getInstance().getMessage(iname);
	}
	
	
	public final String getUIType()
	{
		return uiType;
	}
	
	/**
	 * Always returns true. Order matters: the value attribute is applied before the Choice and
	 * Value elements are read, so the emptiness check on unparsedValue sees the attribute. DOM
	 * getElementsByTagName matches all descendants, not only direct children.
	 */
	@Override
	public final boolean load(Element e)
	{
		id		= e.getAttribute(IDATTRIBUTE);
		data		= e.getAttribute(DATAATTRIBUTE);
		name		= e.getAttribute(NAMEATTRIBUTE);
		iname		= e.getAttribute(INAMEATTRIBUTE);
		enabled	= XMLHelper.getBooleanAttribute(e, ENABLEDATTRIBUTE, true);
		edit 	= XMLHelper.getBooleanAttribute(e, EDITATTRIBUTE, true);
		hide 	= XMLHelper.getBooleanAttribute(e, HIDEATTRIBUTE);
		type	= XMLHelper.getTypeAttribute(e, TYPEATTRIBUTE);
		linkedId = e.getAttribute(LINKTOATTRIBUTE);	
		radioEnableId = e.getAttribute(RADIOENABLEATTRIBUTE);

		uiType = e.getAttribute(UITYPEATTRIBUTE);
		mandatory = XMLHelper.getBooleanAttribute(e, MANDATORYATTRIBUTE, false);
		groupName = e.getAttribute(GROUPNAMEATTRIBUTE);
		length = XMLHelper.getIntegerAttribute(e, LENGTHATTRIBUTE, 0);
		allowedChars = e.getAttribute(ALLOWEDCARACTERSATTRIBUTE);
		// An absent uitype attribute arrives as an empty string from getAttribute, so the default
		// is restored here.
		if (uiType == null || uiType.length() < 1)
			uiType = "textfield";
		
		// load list of attributes 
		NamedNodeMap lattributes = e.getAttributes();
		// Copies every attribute, known or not, so getExtraAttrib can reach custom ones.
		for (int i = 0 ; i < lattributes.getLength () ; ++i) {
			Node item = lattributes.item(i);
			this.attribs.put(item.getNodeName(), item.getNodeValue());
		}
		
		// set the default value....
		setValue(e.getAttribute(VALUEATTRIBUTE));
		
		// name is "" rather than null when the attribute is missing, so per-locale Name elements
		// are read only in that case.
		if (name.length() == 0) {
			NodeList nl = e.getElementsByTagName(NAME);
			for (int i = 0 ; i < nl.getLength () ; ++i) {
				Element item = (Element)nl.item(i);
				String nm = item.getAttribute(TEXTATTRIBUTE);
				nameForLocale.put(XMLHelper.getLocaleAttribute(item, LOCALEATTRIBUTE), nm);
			}
		}
		
		// Each Choice element is appended to the existing list, built from its msg and id
		// attributes.
		NodeList nl = e.getElementsByTagName(CHOICE);
		for (int i = 0 ; i < nl.getLength () ; ++i) {
			Element item = (Element)nl.item(i);
			ChoiceItem fc = new ChoiceItem(item.getAttribute(MSGATTRIBUTE), item.getAttribute(IDATTRIBUTE), null);
			choices.add(fc);
		}
		
		// Each Value text is passed to parseValueField, so with the default parser value ends up
		// as the last element's text, and each text is also stored under its locale.
		if (unparsedValue.length() == 0) {
			nl = e.getElementsByTagName(VALUE);
			for (int i = 0 ; i < nl.getLength () ; ++i) {
				Element item = (Element)nl.item(i);
				String nm = item.getAttribute(TEXTATTRIBUTE);
				parseValueField(nm);
				valueForLocale.put(XMLHelper.getLocaleAttribute(item, LOCALEATTRIBUTE), nm);
			}
		}
		
		return true;
	}
	
	/**
	 * Returns the raw attribute text from the last load, or null when that attribute was absent.
	 */
	public final String getExtraAttrib(String key)
	{
		return attribs.get(key);
	}
	
    public final void setGroupName(String pGroupName)
	{   
		this.groupName = pGroupName;
	}

	 public final String getGroupName()
	{   
		return this.groupName;
	}

	/**
	 * Stores the caller's map itself, so later changes to it show through getValueForLocale.
	 */
	public final  void  setValueForLocale( HashMap<Locale, String> locale)
	{   
		valueForLocale=locale;
	}



	public final String getUnparsedValue()
	{   
		return unparsedValue;   
	}

	public final HashMap<Locale, String> getValueForLocale() { return valueForLocale;  }
	
	public final Object getValue()
	{   
		return value;   
	}
   
  /**
   * Returning true means value is already set. A subclass returning false makes setValue and
   * setTextValue convert the text with XMLHelper using type.
   */
  protected boolean parseValueField(String v) 
  {
	 // by default the raw text is kept as the value
	  value = v;
	  return true;
  }
    
    // return the list of real pathes
    public HashMap<String, String> initHashMap() {

		// Each path comes from the SystemProperties singleton at call time.
		outputPath.put("userHomePath", SystemProperties.getInstance ().getUserHomePath ());
		outputPath.put("userDocumentsPath", SystemProperties.getInstance ().getUserDocumentsPath ());
		outputPath.put("downloadsPath", SystemProperties.getInstance ().getDownloadsPath ());
		outputPath.put("tempPath", SystemProperties.getInstance ().getTempPath ());
		outputPath.put("historyPath", SystemProperties.getInstance ().getHistoryPath ());

    									
    	// Returns the shared static map itself, so changes made by a caller are seen by every
    	// instance.
    	return outputPath;
    }
    
	/**
	 * Attributes that match their load defaults are mostly left out: enabled and edit are written
	 * only when false, hide only when true. The element self-closes unless there are choices,
	 * which are written as children by ChoiceItem.save.
	 */
	public final void save(OutputStreamWriter w) throws IOException
	{
		// Indent prefix placed before the opening and closing tags, not a line break.
		final String linesep = "\t\t";
		w.write(linesep+"<Parameter "+IDATTRIBUTE+"=\""+XMLHelper.xmlEncode(id)+"\"");
		
		if (data != null)
			w.write(" "+DATAATTRIBUTE+"=\""+XMLHelper.xmlEncode(data)+"\"");
		if (name != null && name.length() > 0)
			w.write(" "+NAMEATTRIBUTE+"=\""+XMLHelper.xmlEncode(name)+"\"");
		if (iname != null && iname.length() > 0)
			w.write(" "+INAMEATTRIBUTE+"=\""+XMLHelper.xmlEncode(iname)+"\"");
		if (!enabled)
			w.write( " "+ENABLEDATTRIBUTE+"=\""+Boolean.toString(false)+"\"");
		if (type != -1)
			w.write(" "+TYPEATTRIBUTE+"=\""+Integer.toString(type)+"\"");
		
		if (uiType != null && uiType.length () > 0)
			w.write(" "+UITYPEATTRIBUTE+"=\""+XMLHelper.xmlEncode(uiType)+"\"");

		if (linkedId != null && linkedId.length () > 0)
			w.write(" "+LINKTOATTRIBUTE+"=\""+XMLHelper.xmlEncode(linkedId)+"\"");
		
		if (radioEnableId != null && radioEnableId.length () > 0)
			w.write(" "+RADIOENABLEATTRIBUTE+"=\""+XMLHelper.xmlEncode(radioEnableId)+"\"");
		
		if (!edit)
			w.write( " "+EDITATTRIBUTE+"=\""+Boolean.toString(false)+"\"");
		
		if (hide)
			w.write( " "+HIDEATTRIBUTE+"=\""+Boolean.toString(true)+"\"");
		
		// The value attribute is written from unparsedValue, but only while the parsed value is
		// non-null.
		if (value != null) {
			w.write( " "+VALUEATTRIBUTE+"=\""+XMLHelper.xmlEncode(unparsedValue)+"\"");			
		}
		
		if (choices!=null && choices.size()>0)
		{
	        w.write(">\n");  
			
		    Iterator<ChoiceItem> vIt = choices.iterator();
			while(vIt.hasNext())
			{
				 ChoiceItem vElem = vIt.next();
				 vElem.save(w);
			}
		    w.write(linesep+"</Parameter>\n");
		}
	
	    else
	    {
	    	w.write("/>\n");
	    }
	}
	    
	   
	/**
	 * Finds $(id) references and returns the id of the last unescaped one, or null if there is
	 * none. esc ends as the backslash count plus one, and an odd esc means the marker is active.
	 * "$(a)" gives esc=1, so a is returned. "\$(a)" gives esc=2, so it is skipped. "\\$(a)" gives
	 * esc=3, so a is returned.
	 */
	public String parseValue(String value)
	{
		if (value == null) {return null;}
		String paramId = null;
		int pos=0; 
		while (pos!=-1) {
			pos = value.indexOf("$(", pos);
			if (pos==-1) {break;}
			// count the backslashes before "$(": an even count means it is escaped
			int esc=1;
			while (pos-esc>=0 && value.charAt(pos -esc)=='\\') {esc++;}
			if ((esc/2)*2!=esc) {
				int endpos = value.indexOf(")",pos+2);
				// A "$(" with no later ")" is skipped by moving one character forward.
				if (endpos==-1) {pos++; continue;}
				paramId = value.substring(pos+2,endpos);
				// Scanning resumes after the ")", so a later reference overwrites paramId.
				pos = endpos +1;
				continue;
			}
			// for next parameter
			pos= pos +1;
		}
		
		return paramId;
	}
	
    /**
     * Maximum length read from the length attribute, 0 when it is absent.
     */
    public final int getLength ( ) {
    	return this.length;
    }

    public final String getAllowedChars ( ) {
    	return this.allowedChars;
    }
}
// End of file InputParameter.java
