package com.galretia.interfaces;

import com.galretia.basetype.ChoiceItem;

import java.util.Locale;
import java.util.Vector;

/**
 * An {@link IInputParameter} object always has a name to generate
 * a localized input. It has a specific type allowing not only
 * the current JIT to generate the corresponding input, but also
 * chasses to have informations about the checking they can do.
 *
 * An id must be specified, it must be common to whole
 * implementation of UI displaying application (current is JIT / WebJIT).
 * An input parameter can also have a linked ID, this is needed to
 * manipulate linked inputs which can be enabled from outside the
 * engine.
 *
 * When parameters are copied (after a chasse is dropped inside
 * the flow for example), only the ID (linked or not) changes, the rest
 * is copied.
 */
public interface IInputParameter {

	// Constants defining the UI for the other part of the API (JIT)
	public static final int INFORMATION = 300;
	/**
	 * Type of an input that enables another one, such as a checkbox bound to a text box. The bound
	 * input keeps this input's id in getRadioEnableId, and isEnabled/setEnabled carry its state to
	 * the JIT.
	 */
	public static final int ENABLE = 301;

	/**
	 * All implementations must have an ID.
	 *
	 * @return String the ID of an {@link IInputParameter}
	 */
	public String getId();

	/**
	 * For cases like links between URLs in RSS feed channel and images URLs in RSS feed Item,
	 * we can store here which was the original ID of the linked input parameter (to be referenceable
	 * from the outside).
	 *
	 * @return String the Linked ID of an {@link IInputParameter}
	 */
	public String getLinkedId();

	/**
	 * if we have two inputs that need to be bound (a checkbox enabling a text edit box), the
	 * checkbox is "enable" and we store its ID here.
	 *
	 * @return String the Radio-enable ID of an {@link IInputParameter}
	 */
	public String getRadioEnableId();

	/**
	 * All implementations must have a name to generate localization elements. This name can
	 * be used to retrieve localized input settings. It is therefor mandatory. Even for non-fixed
	 * inputs, the engine can get advantage of this name to retrieve the real name of the input.
	 *
	 * @return String the name of an {@link IInputParameter}
	 */
	public String getName();

	/**
	 * After an InputParameter has been created, and changed (via chasse resetting it to redirect ...),
	 * the value of the input parameter can be retrieved from outside using this method (for example
	 * to correct inputs to correspond to the new source or chasse ...).
	 * 
	 * @param paramSrc the engine parameter
	 */
	public void setParamSrc(String paramSrc);

	/**
	 * Returns a localized value for the paramSrc inside the provided dataSource
	 * or recurse to getExtraAttrib to let the model decide what to display
	 * according to the paramSrc ...
	 * 
	 * @param label the param to retrieve
	 * @return The localized and retrieved value.
	 */
	public String getExtraAttrib(String label);

	/**
	 * defines the type of the InputParameter (rest is not used for chasses,
	 * maybe it will be used in the future).
	 *
	 * @return int the type of an {@link IInputParameter}
	 */
	public int getType();

	/**
	 * Specify the group name in which all the inputs are valued.
	 */
	public void setGroupName(String groupName);

	/**
	 * Returns the default value, stored as a string, of the current input.
	 * @return default value of the field
	 */
	public String getDefaultValue();

	/**
	 * Copy an InputParameter. All data are copied except the IDs
	 * associated with each copy (curID, linkedID, radioEnableID).
	 *
	 * @return a copy of an InputParameter
	 */
	public IInputParameter copy();

	/**
	 * Indicates to whom the group of UI field (it has been introduced to handle enableable inputs) belongs.
	 */
	public String getGroupName();

	/**
	 * @param loc Locale, to localize the string
	 * @return String the localized display name
	 */
	public String getDisplayName(Locale loc);

	/**
	 * DisplayName for internal use, we can display engine names that are
	 * not really displayed (enable, draw [type] ...) thank to this accessor
	 * @param loc A locale object
	 * @return The requested info
	 */
	public String getInternalDisplayName(Locale loc);

	/**
	 * All implementations must have a specific UI to be generated. For this,
	 * the first task is to provide the type of UI to be generated. This
	 * information it mandatory for automatic UI generation, it could also be
	 * used for internationalisation of the UI if needed (accesses to different
	 * resources).
	 *
	 * @return String the type of UI which must be generated for an {@link IInputParameter}
	 */
	public String getUIType();

	/**
	 * Sets the value, stored a string, of the current input.
	 * @param value unlocalized value of the field
	 */
	public void setTextValue(String value);

	/**
	 * Tests if the input field is editable by the user (mainly used for SHOW type).
	 * @return boolean
	 */
	public boolean isEditable();

	/**
	 * Indicates whether the current input field is enabled (only given for showning
	 * inputs, in order to work for JIT).
	 */
	public boolean isEnabled();

	/**
	 * Enables or disables the current input field (only meaningfull for showning inputs
	 * for which the "enable" engine field is taken into account and transmitted to the
	 * JIT for a consistent display).
	 * @param enabled boolean
	 */
	public void setEnabled(boolean enabled);

	/**
	 * Returns the value of the choice at the given index.
	 * @param index
	 * @return String
	 */
	public String getChoiceValueSelected(int index);

	/**
	 * Localized list of fields.
	 *
	 * @return a vector containing the choices of the field.
	 */
	public Vector<ChoiceItem> getFieldChoices();

	/**
	 * Index de la dernière sélection faite par l'imput parameter
	 * @return int
	 */
	public int getChoiceIndexSelected();

	 /**
	 * Retrieve this input mandatory of not.
	 * @return boolean
	 */
	public boolean getMandatory();

	/**
	 * Set this input mandatory or not.
	 * @param mandatory boolean
	 */
	public void setMandatory(boolean mandatory);

	/**
	 * Maximum allowed length
	 * @return int maximum allowed length
	 */
	public int getLength();

	/**
	 * Allowed characters
	 * @return String, allowed chars
	 */
	public String getAllowedChars();
}
