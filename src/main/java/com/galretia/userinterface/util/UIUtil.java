/*
 * Central SWT helpers for the user interface: loading and caching icons, building parameterised
 * labels and combos, menu accelerators, color parsing, tree status cells, debounced execution,
 * browser launching, send-to menus and shell centring. Every icon request goes through getIcon,
 * which checks a per-skin cache and then a base cache, and on a miss searches classpath resources
 * and then icon folders on disk. The four static Hashtables are shared by every caller, so cached
 * Images are common property and must not be disposed by callers, only through disposeImages. The
 * skin id from UIRepository is read on every lookup, so switching skins changes both the cache
 * consulted and the paths searched.
 */
package com.galretia.userinterface.util;

import com.galretia.exceptions.ExceptionCantOpenBrowser;
import com.galretia.userinterface.dialogs.MessageInfoDialog;
import com.galretia.userinterface.models.StatusInfo;
import com.galretia.userinterface.sendto.ISendToPlugin;
import com.galretia.userinterface.uimain.UIRepository;
import com.galretia.utils.ApplicationProperties;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class UIUtil {
	
	/**
	 * Search filters for the resource and file lookups: ALL tries skin-specific then generic
	 * locations, SKINONLY only the skin folders, NOSKIN only the generic ones.
	 */
	private static final int ICON_SEEKMODE_ALL			= 0;
	private static final int ICON_SEEKMODE_SKINONLY		= 1;
	private static final int ICON_SEEKMODE_NOSKIN		= 2;
	
	/**
	 * Column count of the GridLayout in createCompositeLabel, so up to ten labels and controls
	 * share one row before GridLayout wraps to the next.
	 */
	private static final int MAXPARAMINLABEL    	= 10;
	/**
	 * Size in pixels of the square placeholder drawn when an icon cannot be loaded; FONTSIZE and
	 * TEXTX set the size and x offset of the '?' drawn in it.
	 */
	private static final int UNKNOWNICONSIZE    	= 32;
	private static final int FONTSIZE           	= 24;
	private static final int TEXTX              	= 5;
	private static final int SHIFT8             	= 8;
	private static final int SHIFT16            	= 16;
	private static final int HEX                	= 16;
	private static final int MASKCOLOR          	= 255;
	
	/**
	 * Read once at class load; setHotImage compares against it, while openBrowser reads the
	 * property again on each call.
	 */
	private static final String OSNAME          	= System.getProperty("os.name");
	
	/**
	 * Per-skin caches keyed by skin id, then by icon name; only images loaded from a skin-specific
	 * location go here.
	 */
	private static Hashtable<String, Hashtable<String, Image>>	skinIconMap = new Hashtable<String, Hashtable<String, Image>>();
	/**
	 * Base cache of icon name to Image for generic icons and for the '?' placeholders of failed
	 * loads.
	 */
	private static Hashtable<String, Image> 					iconMap = new Hashtable<String, Image>();
	/**
	 * Reverse of skinIconMap, per skin id, used to find an icon name from its Image; kept in step
	 * with skinIconMap by getIcon.
	 */
	private static Hashtable<String, Hashtable<Image, String>>	skinIconInvMap = new Hashtable<String, Hashtable<Image, String>>();
	/**
	 * Reverse of iconMap; Image keys compare by identity, so only the exact cached instance is
	 * found, not a clone.
	 */
	private static Hashtable<Image, String> 					iconInvMap = new Hashtable<Image, String>();
	
	/**
	 * Slots of the array passed to Shell.setImages in setShellIcon, one per logo size.
	 */
	private static final int SHELLICON16  	= 0;
	private static final int SHELLICON20  	= 1;
	private static final int SHELLICON22  	= 2;
	private static final int SHELLICON24  	= 3;
	private static final int SHELLICON28  	= 4;
	private static final int SHELLICON32  	= 5;
	private static final int SHELLICON48  	= 6;
	private static final int SHELLICON128  	= 7;
	private static final int SHELLICON256  	= 8;
	
	/**
	 * Length of that array, one more than the last slot index.
	 */
	private static final int MAXSHELLICON	= 9;

	/**
	 * Radix and shifts for turning an RRGGBB hex string into its red, green and blue bytes.
	 */
	private static final int HEXBASE = 16;
	private static final int ONEWORD = 16;
	private static final int ONEBYTE = 8;

	/**
	 * Masks that isolate the red, green and blue bytes of a 24-bit 0xRRGGBB value.
	 */
	private static final int RMASK = 0xFF0000;
	private static final int GMASK = 0xFF00;
	private static final int BMASK = 0xFF;
	
	/**
	 * Icon file names for the status cells drawn by updateStatusColumn.
	 */
	public static final String FLOWSTATUSICON_OK         		= "16-status-ok.png";
	public static final String FLOWSTATUSICON_ERROR      		= "16-status-error.png";
	public static final String FLOWSTATUSICON_WARNING    		= "16-status-warning.png";
	public static final String FLOWSTATUSICON_UNKNOWN    		= "16-status-unknown.png";
	public static final String FLOWSTATUSICON_WAITING    		= "16-status-waiting.png";
	public static final String FLOWSTATUSICON_SYNC		      	= "16-sync.png";
	/**
	 * OUTPUT and TRANSFORM name the same file, so both resolve to the same cached Image.
	 */
	public static final String FLOWSTATUSICON_OUTPUT	  		= "16-status-transform.png";
	public static final String FLOWSTATUSICON_TRANSFORM  		= "16-status-transform.png";
	public static final String FLOWSTATUSICON_DATASOURCE 		= "16-status-refresh.png";
	public static final String FLOWSTATUSICON_ONDEVICE			= "16-status-sync.png";
	
	/**
	 * Control data key where latchedExec stores the stamp of its latest call.
	 */
	private static final String LATCHSTAMP = "LATCHSTAMP";
	/**
	 * Default latchedExec delay in milliseconds, as Display.timerExec expects.
	 */
	private static final int	LATCHDELAY = 1000;

	private UIUtil() {
	}

	/**
	 * The returned folder is joined directly with sub-folder and file names, so an ICONDIR value
	 * must end with a path separator; with no usable ICONDIR the folder is resources/icon/ under
	 * the launch path.
	 */
	private static String getIconDir() {
		// First try with ApplicationProperties
		String path = ApplicationProperties.getInstance().getValue("ICONDIR");
		
		if (path == null || path.length() <= 0)
			// Path to the icons
			path = SystemProperties.getInstance().getLaunchPath() + "resources/icon/";
		
		return path;
	}
	
	/**
	 * The leading slash makes Class.getResource resolve from the classpath root instead of from
	 * this class's package.
	 */
	private static String getIconRscRoot() {

		return "/resources/icon/";
	}
	
	/**
	 * Shared, cached icon in resource mode without the stale check; the caller must not dispose
	 * it.
	 */
	public static Image getIcon(Display display, String name) {

		return getIcon(display, name, true, false);
	}

	/**
	 * With rcpMode false the name is opened as a plain file path and that path becomes the cache
	 * key.
	 */
	public static Image getIcon(Display display, String name, boolean rcpMode) {
		
		return getIcon(display, name, rcpMode, false);
	}
	
	/**
	 * Reverse lookup: the base map first, then the reverse maps of every skin loaded so far, not
	 * only the current one; returns null for an Image this class did not create, including clones
	 * from getCloneIcon.
	 */
	public static String getImageName(Image image) {
		
		// Check base icon list
		String name = iconInvMap.get(image);
		
		if (name != null)
			
			return name;
		
		// Icon not in base list -> check skin specific list
		Enumeration<String> skinIds = skinIconInvMap.keys();
		
		while (skinIds.hasMoreElements()) {
			
			String skinId = skinIds.nextElement();
			
			name = skinIconInvMap.get(skinId).get(image);
			
			if (name != null)
				
				return name;
		}
		
		return null;
	}
	
	/**
	 * True when a resource or a file exists for the name in any skin or generic location; it does
	 * not consult the caches or load anything.
	 */
	public static boolean iconExist(String name) {
		
		// First, try within the jar
		if (getIconRscPath(name, ICON_SEEKMODE_ALL) != null)
			
			return true;
		
		if (getIconFilePath(name, ICON_SEEKMODE_ALL) != null)
			
			return true;
		
		return false;
	}
	
	/**
	 * Private copy of an icon that the caller owns and must dispose.
	 */
	public static Image getCloneIcon(Display display, String name) {

		return getCloneIcon(display, name, true);
	}

	public static Image getCloneIcon(Display display, String name, boolean rcpMode) {
		
		// Get the shared original icon
		Image icon = getIcon(display, name, rcpMode, false);
		
		// IMAGE_COPY builds an independent Image, so disposing it leaves the cached original
		// intact; a failed load still yields a copy of the '?' placeholder.
		return icon != null ? new Image(display, icon, SWT.IMAGE_COPY) : null;
	}
	
	/**
	 * Main icon entry point. The result is shared and cached under the name, either in the current
	 * skin map or in the base map. A failed load is not reported to the caller: a 32x32 '?' image
	 * is returned and cached, so later calls get the placeholder without retrying. checkStale lets
	 * a newly available skin-specific version take over a name that is already in the base cache.
	 */
	public static Image getIcon(Display display, String name, boolean rcpMode, boolean checkStale) {

		Image image = null;
		InputStream stream = null;

		// First, try with current skin icon map
		String 						skinId   = UIRepository.getInstance().getSkin().getId();
		// Lookup order is the current skin cache, then the base cache. When checkStale is set, a
		// base cached image is dropped if a skin-specific resource or file now exists, so the
		// skinned version is loaded and cached under the current skin, while the base entry
		// remains in place.
		Hashtable<String, Image>	skinHashTable = skinIconMap.get(skinId);
		
		if (skinHashTable != null) {
			
			image = skinHashTable.get(name);
			
			if (image != null)
				
				return(image);
		}

		// If not in current skin, try with base icon map
		
		image = iconMap.get(name);

		// If icon is in the map, check if we should use it
		
		if (checkStale && image != null) {
			
			// If a skin specific version exists, stale the base mapped version
			if (getIconRscPath(name, ICON_SEEKMODE_SKINONLY) != null)
				
				image = null;
			else if (getIconFilePath(name, ICON_SEEKMODE_SKINONLY) != null)
				
				image = null;
		}
		
		// On a miss in resource mode the skin-only search runs first and the generic search
		// second; the skinned flag records which one succeeded and so which cache receives the
		// image.
		if (image == null) {

			// Not yet loaded and mapped, so first try with skin specific files
			boolean	skinned = false;
			
			try {

				// Both searches can return null; the Image constructor then fails on the null
				// stream and the catch builds the placeholder.
				if (rcpMode) {

					stream = getIconAsInputStream(name, ICON_SEEKMODE_SKINONLY);
					
					if (stream != null)
						
						skinned = true;
					else
						
						// Try without skin specific files
						stream = getIconAsInputStream(name, ICON_SEEKMODE_NOSKIN);
				}
				else
					stream = new FileInputStream(name);

				image = new Image(display, stream);
				
			} catch (Exception excp) {
				
				// Any load failure, whether missing file, null stream or bad image data, is only
				// logged to the MessageStack before the placeholder is drawn.
				MessageStack.getInstance().addText(excp.getMessage());
				
				// The GC and Font are disposed at once, while the placeholder Image itself is kept
				// and cached like a real icon.
				image = new Image(display, UNKNOWNICONSIZE, UNKNOWNICONSIZE);
				
				GC gc = new GC(image);
				
				Font font = new Font(display, "Arial", FONTSIZE, SWT.NORMAL);
				gc.setFont(font);
				gc.drawText("?", TEXTX, 0);
				gc.dispose();
				font.dispose();

			}
			finally {
				
				// The stream is closed whether or not decoding succeeded; a close failure is only
				// logged.
				if (stream != null)
				
					try {
						
						stream.close();
						
					} catch (IOException exc) {
						
						MessageStack.getInstance().addText(exc.getMessage());
					}
			}
			
			// Store icon and reverse in appropriate map
			if (skinned) {

				// Store in inv skin map
				Hashtable<Image, String> skinIconInvHashTable = skinIconInvMap.get(skinId);
				// Both the forward and reverse skin tables are created on first use for a skin id,
				// and an image always goes into a matching pair of maps so that getImageName and
				// isManagedIcon can find it later.
				if (skinIconInvHashTable == null) {

					skinIconInvHashTable = new Hashtable<Image, String>();
					skinIconInvMap.put(skinId, skinIconInvHashTable);
				}
				skinIconInvHashTable.put(image, name);
				
				// Store in skin map
				if (skinHashTable == null) {
					
					skinHashTable = new Hashtable<String, Image>();
					skinIconMap.put(skinId, skinHashTable);
				}
				skinHashTable.put(name, image);
			}
			else {

				// Store in inv base map
				iconInvMap.put(image, name);
				
				// Store in base map
				iconMap.put(name, image);
			}
		}
		
		return(image);
	}
	
	/**
	 * Checks the base reverse map and the current skin's reverse map only, so images cached under
	 * other skins count as unmanaged here, unlike in getImageName.
	 */
	public static boolean isManagedIcon(Image image) {
		
		// Check base icon map		
		if (iconInvMap.containsKey(image))
			
			return true;
		
		// Not in base map -> check in current skin map
		Hashtable<Image, String> skinHashTable = skinIconInvMap.get(UIRepository.getInstance().getSkin().getId());
		
		if (skinHashTable != null)
			
			if (skinHashTable.containsKey(image))
				
				return true;
		
		return false;
	}
	
	/**
	 * Walks only the base icon map and disposes each image; the entries stay in the maps.
	 */
	public static synchronized void disposeImages() {

		// Dispatch dispose to each image
		Enumeration<Image> keySet = iconMap.elements();

		while(keySet.hasMoreElements()) {
			Image image = keySet.nextElement();
			image.dispose();
		}
	}

	/**
	 * Kept for older callers; it only returns the shared icon for the control's display.
	 */
	@Deprecated
	public static Image blendIcon(Control control, String name) {
		
		return getIcon(control.getDisplay(), name);
	}
	
	/**
	 * Offers the OS logos from 16 to 256 pixels so it can pick a size for each place; any missing
	 * file appears as the '?' placeholder in its slot.
	 */
	public static void setShellIcon(Shell myshell) {
		
		Image[] icon = new Image[MAXSHELLICON];
		icon[SHELLICON16] = getIcon(myshell.getDisplay(), "shell_logo_16.png");
		icon[SHELLICON20] = getIcon(myshell.getDisplay(), "shell_logo_20.png");
		icon[SHELLICON22] = getIcon(myshell.getDisplay(), "shell_logo_22.png");
		icon[SHELLICON24] = getIcon(myshell.getDisplay(), "shell_logo_24.png");
		icon[SHELLICON28] = getIcon(myshell.getDisplay(), "shell_logo_28.png");
		icon[SHELLICON32] = getIcon(myshell.getDisplay(), "shell_logo_32.png");
		icon[SHELLICON48] = getIcon(myshell.getDisplay(), "shell_logo_48.png");
		icon[SHELLICON128] = getIcon(myshell.getDisplay(), "shell_logo_128.png");
		icon[SHELLICON256] = getIcon(myshell.getDisplay(), "shell_logo_256.png");
		myshell.setImages(icon);
	}

	
	/**
	 * Letters allowed right after '%' in createCompositeLabel: 's' spinner, 't' text, 'c' combo.
	 */
	private static boolean isSupportedControl(char type) {

		// Text, spinner or combo are supported
		if ((type == 's') || (type == 't') || (type == 'c'))

			return true;

		return false;
	}

	/**
	 * Creates and skins the control for one placeholder and records it under its parameter number;
	 * a repeated number replaces the earlier entry in the map, though both controls stay in the
	 * composite.
	 */
	private static void addNewControl(Composite composite, int paramNo, char type, HashMap<Integer, Control> controlMap) {

		Skinner skin = Skinner.getInstance();

		switch(type) {
		case 's': {

			final Spinner spinner = new Spinner(composite, SWT.BORDER | SWT.WRAP);
			skin.skinThis(null, spinner);
			
			// Keep the control for later value use
			controlMap.put(paramNo, spinner);
			break;
		}
		case 't': 
		{
			final Text text = new Text(composite, SWT.BORDER);
			skin.skinThis(null, text);
			
			// Keep the control for later value use
			controlMap.put(paramNo, text);
			break;
		}
		case 'c':
		{
			// The combo is created empty and read-only; the caller fills it through controlMap.
			final Combo combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
			skin.skinThis(null, combo);
			
			controlMap.put(paramNo, combo);
		}
		}

	}
	/**
	 * Splits a label template into Labels and input controls laid out in order. A placeholder is
	 * '%', a letter from isSupportedControl, then one or more digits giving the controlMap key.
	 * Example: "Keep %s3 days" gives a Label "Keep ", a Spinner stored under 3, and a Label "
	 * days". A '%' not followed by such a placeholder is kept as text and the character after it
	 * is consumed, so "a%%b" shows "a%" and "b".
	 */
	public static Composite createCompositeLabel(Composite parent,
			String labelSteam, HashMap<Integer, Control> controlMap) {
		
		// Parse the string for parameter (%s, %t, %c followed by a number) contents
		int oldPos = 0;
		int pos = 0;
		int posStop = 1;

		Composite newComp = new Composite(parent, SWT.NONE);
		Skinner.getInstance().skinThis(null, newComp);
		// Uses the custom helper named "Skinner" for styling, and a layout with MAXPARAMINLABEL
		// columns.
		newComp.setLayout(new GridLayout(MAXPARAMINLABEL, false));

		while (pos != -1) {

			// oldPos marks the first character not yet emitted; the loop ends once no further '%'
			// is found after it.
			pos = labelSteam.indexOf('%', oldPos);

			if (pos != -1) {

				// Something found
				int len = 1;
				int add = 1;

				// len starts at 1 for the letter; each digit that follows adds one. Tracing "%t12"
				// from pos 0: the digits at 2 and 3 raise len to 3.
				if ((pos + len) < labelSteam.length() && isSupportedControl(labelSteam.charAt(pos+len))) {

					while (((pos + len + add) < labelSteam.length()) &&
							Character.isDigit(labelSteam.charAt(pos + len + add))) {

						len++;
					}
				}

				if (len > 1) {

					// The digits run from pos+2 up to, but not including, pos+1+len; for "%t12"
					// that is substring(2, 4), so paramNo is 12.
					int paramNo = Integer.parseInt(labelSteam.substring(pos+1+add,
							pos+add+len));

					if (pos > oldPos) {
						// First, create the label up to the parameter field
						Label chunkLabel = new	Label(newComp, SWT.NONE);
						Skinner.getInstance().skinThis(null, chunkLabel);
						chunkLabel.setText(labelSteam.substring(oldPos, pos));
					}

					// Second, add the control and keep it for the value
					addNewControl(newComp, paramNo, labelSteam.charAt(pos + add), controlMap);

				}
				else {
					// Not a real substitution character - keep up to found character
					if (pos > oldPos) {

						Label chunkLabel = new	Label(newComp, SWT.NONE);
						Skinner.getInstance().skinThis(null, chunkLabel);
						// posStop keeps the '%' itself in the text chunk.
						chunkLabel.setText(labelSteam.substring(oldPos, pos + posStop));

					}
				}

				// Skips the '%', the letter and the digits; for a lone '%' this is two characters,
				// which drops the character that follows it.
				oldPos = pos + add + len;
			}
		}

		// Emits any text left after the last placeholder.
		if (oldPos < labelSteam.length()) {

			Label chunkLabel = new Label(newComp, SWT.NONE);
			Skinner.getInstance().skinThis(null, chunkLabel);
			chunkLabel.setText(labelSteam.substring(oldPos, labelSteam.length()));

		}
		return(newComp);
	}
	
	/**
	 * codes and descriptions are parallel arrays: the descriptions are displayed, while the codes
	 * array is stored as the combo's data so a caller can map the selection index back to a code.
	 * A null labelTitle adds no label; a given one is translated through LocaleMessageManager.
	 */
	public static Combo createCombo(Composite composite, String[] codes, String[] descriptions, String varValue,
			String labelTitle, boolean isManualEntryAllowed) {
		
		if (labelTitle != null) {
			
			Label label = new Label(composite, SWT.NONE);
			Skinner.getInstance().skinThis(".label", label);
			label.setText(LocaleMessageManager.getInstance().getMessage(labelTitle));
		}
		int style;
		if (isManualEntryAllowed)
		
			style = SWT.DROP_DOWN;
		else
			style = SWT.DROP_DOWN | SWT.READ_ONLY;
		
		Combo combo = new Combo(composite, style);
		Skinner.getInstance().skinThis(".combo", combo);
		
		int selIdx = 0;
		
		// Finds the first code equal to varValue; a null varValue matches nothing.
		for (selIdx = 0; selIdx < codes.length; selIdx++)
		
			if (codes[selIdx].equals(varValue))
			
				break;
		
		// No match gives -1, so no item is selected.
		if (selIdx >= codes.length)
			
			selIdx = -1;
		
		combo.setItems(descriptions);
		combo.setData(codes);
		combo.select(selIdx);
		
		// In editable mode a value that is not among the codes is still shown as free text;
		// read-only combos show nothing for it.
		if (selIdx == -1 && varValue != null && isManualEntryAllowed)
			
			combo.setText(varValue);
		
		return combo;
	}
	
	/**
	 * Translates '$'-prefixed message keys, then cuts the text at the first tab, where the
	 * accelerator label begins; a tab at index 0 is not cut. Example: "Save\tCtrl-S" gives "Save".
	 */
	public static String stripAccel(String itemString) {

		String 		finalString = itemString;
		
		// Recover the real message
		if (itemString.startsWith("$"))
		
			finalString = LocaleMessageManager.getInstance().getMessage(itemString);
		
		// Just get the proper string without accelerator
		int		accelIdx = finalString.indexOf("\t");

		if (accelIdx > 0)
			
			return(finalString.substring(0, accelIdx));
		
		return(finalString);
	}

	/**
	 * Removes every '&' mnemonic marker after translating a '$' key, so "&File" gives "File".
	 */
	public static String stripMnemonic(String itemString) {
		
		String 		finalString = itemString;
		
		// Recover the real message
		if (itemString.startsWith("$"))
		
			finalString = LocaleMessageManager.getInstance().getMessage(itemString);
		
		// Just get the proper string without mnemonic
		return(finalString.replace("&", ""));
	}

	/**
	 * Rebuilds the item text as the label, a tab, then the accelerator name; any earlier suffix
	 * after the last tab is removed first, so repeated calls do not pile up suffixes. A zero
	 * accelerator only strips the suffix; setAccelerator is not called.
	 */
	public static void setMenuItemTextAccel( MenuItem menuItem, String baseString, int accelerator) {

		String 		finalString = baseString;
		
		// Recover the real message
		if (baseString.startsWith("$"))
		
			finalString = LocaleMessageManager.getInstance().getMessage(baseString);
		
		// First, we must strip off any previous accelerator information
		int		accelIdx = finalString.lastIndexOf("\t");

		if (accelIdx > 0)
			
			finalString = finalString.substring(0, accelIdx);

		if (accelerator != 0) {
		
			menuItem.setAccelerator(accelerator);
			finalString = finalString + '\t' + getAcceleratorName(accelerator);
		}

		menuItem.setText(finalString);
		
	}

	/**
	 * Rebuilds an SWT accelerator from the key event as the upper-cased key code plus the modifier
	 * bits. The SWT modifier masks are separate single bits above character codes, so the sum
	 * equals the OR form: Ctrl with 's' gives 'S' + SWT.CTRL, matching SWT.CTRL | 'S'. Letters in
	 * accelerators must therefore be upper-case.
	 */
	public static boolean isAccelerator(Event event, int accelerator) {
		
		return (Character.toUpperCase(event.keyCode) + (event.stateMask & SWT.SHIFT) +
				(event.stateMask & SWT.CTRL) + (event.stateMask & SWT.COMMAND) +
				(event.stateMask & SWT.ALT)) == accelerator;
	}
	
	/**
	 * Same test for KeyEvent, which carries keyCode and stateMask like Event.
	 */
	public static boolean isAccelerator(KeyEvent event, int accelerator) {
		
		return (Character.toUpperCase(event.keyCode) + (event.stateMask & SWT.SHIFT) + 
				(event.stateMask & SWT.CTRL) + (event.stateMask & SWT.COMMAND) +
				(event.stateMask & SWT.ALT)) == accelerator;
	}
	
	/**
	 * Human-readable accelerator, modifiers always in the order Alt, Ctrl, Cmd, Shift joined by
	 * '-', then the key. Example: SWT.SHIFT | SWT.CTRL | 'S' gives "Ctrl-Shift-S". Each modifier
	 * bit is cleared from acceleratorValue so only the key code reaches the switch.
	 */
	private static String getAcceleratorName(int accelerator) {
		
		int		acceleratorValue;
		String	acceleratorName;
		
		acceleratorName = "";
		acceleratorValue = accelerator;
		
		// Check for SHIFT ALT CTRL CMD
		if ((accelerator & SWT.ALT) == SWT.ALT) {

			acceleratorName = acceleratorName + (acceleratorName.length() == 0 ? "" : "-") + "Alt";
			acceleratorValue = acceleratorValue & ~SWT.ALT;
		}
		
		if ((accelerator & SWT.CTRL) == SWT.CTRL) {

			acceleratorName = acceleratorName + (acceleratorName.length() == 0 ? "" : "-") + "Ctrl";
			acceleratorValue = acceleratorValue & ~SWT.CTRL;
		}
		
		if ((accelerator & SWT.COMMAND) == SWT.COMMAND) {

			acceleratorName = acceleratorName + (acceleratorName.length() == 0 ? "" : "-") + "Cmd";
			acceleratorValue = acceleratorValue & ~SWT.COMMAND;
		}
		
		if ((accelerator & SWT.SHIFT) == SWT.SHIFT) {

			acceleratorName = acceleratorName + (acceleratorName.length() == 0 ? "" : "-") + "Shift";
			acceleratorValue = acceleratorValue & ~SWT.SHIFT;
		}

		// Add the accelerator key
		String accelKey = "";
		
		// Both 127 and 8 are shown as "Del"; 27 is "Esc"; SWT function keys get F1 to F12.
		switch(acceleratorValue) {
		case 127:
		case 8:
				accelKey += "Del";
				break;
		case 27:
				accelKey += "Esc";
				break;
		case SWT.F1:
				accelKey += "F1";
				break;
		case SWT.F2:
				accelKey += "F2";
				break;
		case SWT.F3:
				accelKey += "F3";
				break;
		case SWT.F4:
				accelKey += "F4";
				break;
		case SWT.F5:
				accelKey += "F5";
				break;
		case SWT.F6:
				accelKey += "F6";
				break;
		case SWT.F7:
				accelKey += "F7";
				break;
		case SWT.F8:
				accelKey += "F8";
				break;
		case SWT.F9:
				accelKey += "F9";
				break;
		case SWT.F10:
				accelKey += "F10";
				break;
		case SWT.F11:
				accelKey += "F11";
				break;
		case SWT.F12:
				accelKey += "F12";
				break;
		default:
				// Any other code is shown as the character it encodes, so an accelerator built
				// from 'S' shows "S".
				accelKey = accelKey + (char) acceleratorValue;
		}
		
		acceleratorName = acceleratorName + (acceleratorName.length() == 0 ? "" : "-") + accelKey;
		
		return(acceleratorName);
	}
	
	/**
	 * Parses a bare hex RRGGBB string with no '#'; non-hex text throws NumberFormatException to
	 * the caller. Example: "FF8000" is 0xFF8000, so red 255, green 128, blue 0. The new Color is
	 * created on the given device.
	 */
	public static Color getColor(Device device, String colorString) {
		
		int colorVal = Integer.parseInt(colorString, HEXBASE);
		
		return (new Color(device, colorVal >> ONEWORD & BMASK,
				colorVal >> ONEBYTE & BMASK, colorVal & BMASK));
	}
	
	/**
	 * Maps upper-case CSS system color keywords and basic color names to SWT system color
	 * constants; filled once in the static block below and only read afterwards.
	 */
	private static final HashMap<String, Integer> CSS_SYSTEM_COLORS_TOKENS;
	
	// Initialize the HashMap only once
	static {
		CSS_SYSTEM_COLORS_TOKENS = new HashMap<String, Integer>();
		CSS_SYSTEM_COLORS_TOKENS.put("BUTTONFACE", SWT.COLOR_WIDGET_BACKGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("BUTTONHIGHLIGHT", SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("BUTTONSHADOW", SWT.COLOR_WIDGET_NORMAL_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("BUTTONTEXT", SWT.COLOR_WIDGET_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("CAPTIONTEXT", SWT.COLOR_WIDGET_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("HIGHLIGHT", SWT.COLOR_LIST_SELECTION);
		CSS_SYSTEM_COLORS_TOKENS.put("HIGHLIGHTTEXT", SWT.COLOR_LIST_SELECTION_TEXT);
		CSS_SYSTEM_COLORS_TOKENS.put("INFOBACKGROUND", SWT.COLOR_INFO_BACKGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("INFOTEXT", SWT.COLOR_INFO_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDDARKSHADOW", SWT.COLOR_WIDGET_DARK_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDFACE", SWT.COLOR_WIDGET_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDHIGHLIGHT", SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDLIGHTSHADOW", SWT.COLOR_WIDGET_LIGHT_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("THREEDSHADOW", SWT.COLOR_WIDGET_NORMAL_SHADOW);
		CSS_SYSTEM_COLORS_TOKENS.put("LISTBACKGROUND", SWT.COLOR_LIST_BACKGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("LISTFOREGROUND", SWT.COLOR_LIST_FOREGROUND);
		CSS_SYSTEM_COLORS_TOKENS.put("WINDOW", SWT.COLOR_WIDGET_BACKGROUND);
		
		CSS_SYSTEM_COLORS_TOKENS.put("BLACK", SWT.COLOR_BLACK);
		CSS_SYSTEM_COLORS_TOKENS.put("BLUE", SWT.COLOR_BLUE);
		CSS_SYSTEM_COLORS_TOKENS.put("CYAN", SWT.COLOR_CYAN);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKBLUE", SWT.COLOR_DARK_BLUE);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKCYAN", SWT.COLOR_DARK_CYAN);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKGRAY", SWT.COLOR_DARK_GRAY);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKGREEN", SWT.COLOR_DARK_GREEN);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKMAGENTA", SWT.COLOR_DARK_MAGENTA);
		CSS_SYSTEM_COLORS_TOKENS.put("DARKRED", SWT.COLOR_DARK_RED);
		CSS_SYSTEM_COLORS_TOKENS.put("GRAY", SWT.COLOR_GRAY);
		CSS_SYSTEM_COLORS_TOKENS.put("GREEN", SWT.COLOR_GREEN);
		CSS_SYSTEM_COLORS_TOKENS.put("MAGENTA", SWT.COLOR_MAGENTA);
		CSS_SYSTEM_COLORS_TOKENS.put("RED", SWT.COLOR_RED);
		CSS_SYSTEM_COLORS_TOKENS.put("WHITE", SWT.COLOR_WHITE);
		CSS_SYSTEM_COLORS_TOKENS.put("YELLOW", SWT.COLOR_YELLOW);

	}
	
	/**
	 * Accepts "#RRGGBB" or a known keyword in any case. Example: "#1E90FF" gives red 30, green
	 * 144, blue 255. Anything else, including short "#FFF" forms and bad hex, returns null.
	 */
	public static Color getHTMLColor(Device device, String colorString) {
		
		// The "#FFFFFF".length()
		if (colorString.length() == 7 && colorString.charAt(0) == '#')
			
			try {

				// A new Color from the hex value is created for each call, while keyword colors
				// come from Device.getSystemColor, which SWT owns and callers must not dispose.
				int colorHexVal = Integer.parseInt(colorString.substring(1), HEXBASE);
				
				return (new Color(device, (colorHexVal & RMASK) >> SHIFT16, (colorHexVal & GMASK) >> SHIFT8, colorHexVal & BMASK));
				
			} 
			catch (NumberFormatException nfe) {
				
				return null;
			}

		// Upper-casing makes the keyword lookup case-insensitive, so "buttonFace" matches
		// BUTTONFACE.
		Integer swtColorKey = CSS_SYSTEM_COLORS_TOKENS.get(colorString.toUpperCase());
		
		if (swtColorKey != null) {
			
			return device.getSystemColor(swtColorKey);
		}
		
		return null;
	}
	
	/**
	 * Case-insensitive check against the same keyword table as getHTMLColor.
	 */
	public static boolean isSystemColor(String expression) {
		
		return CSS_SYSTEM_COLORS_TOKENS.containsKey(expression.toUpperCase());
	}
	
	/**
	 * Sets one status cell of a tree row: an icon chosen from the status, the given text, and a
	 * tooltip message stored as item data under "TIP_TEXT" plus the column index. oldString is the
	 * text written to the cell; status only chooses the icon and tooltip.
	 */
	public static void updateStatusColumn(TreeItem item, int index, StatusInfo status, String oldString) {
		
		String message = null;
		Image	image  = null;
		
        // Cases 2, 1, 4 and 5 follow the labels in the comments below; anything else is resolved
        // in the default branch.
        switch(status.getStatus()) {
        
        // Error
        case 2:
        	
        	image = getIcon(item.getDisplay(), FLOWSTATUSICON_ERROR);
        	message = LocaleMessageManager.getInstance().getMessage("$ui.Error");
        	
        	// The cause is a message key and is translated; details are appended raw on a new
        	// line. Example: cause "$err.X" with details "disk full" gives "<Error> (<text of
        	// $err.X>)" then "disk full" on the next line.
        	if (status.getMessageInfo() != null) {
        		
        		// Update the message with cause and details if any
        		if (!status.getMessageInfo().getCause().equals(""))
        		
        			message = message + " (" + LocaleMessageManager.getInstance().getMessage(
        				status.getMessageInfo().getCause()) + ")";
        		
        		if (!status.getMessageInfo().getDetails().equals(""))
        		
        			message = message + "\n" + status.getMessageInfo().getDetails();
        	}
        	break;

        // Warning
        case 1:
        	
        	image = getIcon(item.getDisplay(), FLOWSTATUSICON_WARNING);
        	message = LocaleMessageManager.getInstance().getMessage("$ui.Warning");
        	
        	if (status.getMessageInfo() != null) {
        		
        		// Update the message with cause and details if any
        		if (!status.getMessageInfo().getCause().equals(""))
        		
        			message = message + " (" + LocaleMessageManager.getInstance().getMessage(
        				status.getMessageInfo().getCause()) + ")";
        		
        		if (!status.getMessageInfo().getDetails().equals(""))
        		
        			message = message + "\n" + status.getMessageInfo().getDetails();
        	}
        	
        	break;

        // Waiting
        case 4:
        	
        	image = getIcon(item.getDisplay(), FLOWSTATUSICON_WAITING);
        	message = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");
        	
        	break;

        // In progress: depends on the phase
        case 5:
        	
        	// Within case 5 the phase alone picks the icon: 4096 and 65536 transform, 1048576
        	// copy, 256 download, 16 waiting.
        	switch (status.getPhase()) {
        	case 4096:
        	case 65536:

        		image = getIcon(item.getDisplay(), FLOWSTATUSICON_TRANSFORM);
        		message = LocaleMessageManager.getInstance().getMessage("$ui.Transforming");
        		
        		break;
        	case 1048576:

        		image = getIcon(item.getDisplay(), FLOWSTATUSICON_SYNC);
            	message = LocaleMessageManager.getInstance().getMessage("$ui.Copying");

            	break;
        	case 256:

        		image = getIcon(item.getDisplay(), FLOWSTATUSICON_DATASOURCE);
        		message = LocaleMessageManager.getInstance().getMessage("$ui.Downloading");

            	break;
        	case 16:
        		
            	image = getIcon(item.getDisplay(), FLOWSTATUSICON_WAITING);
            	message = LocaleMessageManager.getInstance().getMessage("$ui.Waiting");

            	break;
            default:
            	
            	// An unlisted phase gets the unknown icon and leaves the message null, so a null
            	// tooltip is stored.
            	image = getIcon(item.getDisplay(), FLOWSTATUSICON_UNKNOWN);
        	}
        	
        	break;

        // isOnDevice is checked before status 0, so an on-device item shows the device icon even
        // with a status of 0.
        default:
        	
        	// On device first, then ready, otherwise unknown
        	if (status.isOnDevice()) {
        		
        		image = getIcon(item.getDisplay(), FLOWSTATUSICON_ONDEVICE);
        		message = LocaleMessageManager.getInstance().getMessage("$ui.OnDevice");
        	}
        	else if (status.getStatus() == 0) {
    
        		image = getIcon(item.getDisplay(), FLOWSTATUSICON_OK);
        		message = LocaleMessageManager.getInstance().getMessage("$ui.OK");
        	}
        	else {
        		image = getIcon(item.getDisplay(), FLOWSTATUSICON_UNKNOWN);
        		message = "";
        	}
        }
        
        // Icons are cached, so the same name yields the same Image and this identity test skips
        // needless redraws.
        if (image != item.getImage(index))
			
			item.setImage(index, image);
		
		// Text is written only when it differs from what the cell already shows.
		if (item.getText(index).compareTo(oldString) != 0)
			
			item.setText(index, oldString);
		
		item.setData("TIP_TEXT" + index, message);
	}
	
	// Execute the latest runnable after timer, so multiple calls with latch are resumed in just one chunk 
	public static void latchedExec(final Control control, int time, final Runnable runnable) {
		
		// Debounce: each call stamps the control with the current nanoTime and schedules a timer
		// holding that stamp. When a timer fires, it runs its runnable only if its stamp is still
		// the latest one. Example with the 1000 ms default: calls at 0 ms and 300 ms both schedule
		// timers, but the first finds a newer stamp at 1000 ms and does nothing, and the second
		// runs at 1300 ms. Only the last runnable passed runs. Display.timerExec must be called on
		// the UI thread.
		if (!control.isDisposed()) {
			final long nanos = System.nanoTime();
			control.setData(LATCHSTAMP, nanos);
			
			control.getDisplay().timerExec(time, new Runnable() {
				
				private final long	stamp = nanos;
				
				public void run() {
					
					if (!control.isDisposed()) {
						
						// The data is stored as a Long, and any call to this method writes it
						// before a timer can fire.
						Long current = (Long) control.getData(LATCHSTAMP);
						
						if (current.longValue() == this.stamp)
							
							runnable.run();
					}
				}
			});
		}
	}

	// Execute the latest runnable after timer, so multiple calls with latch are resumed in just one chunk 
	public static void latchedExec(final Control control, final Runnable runnable) {
		
		// Uses LATCHDELAY, one second.
		latchedExec(control, LATCHDELAY, runnable);
	}
	
	/**
	 * True for the eight characters listed below and false for all others.
	 */
	public static boolean isWindowsProhibitedCharacter(char aChar) {

		return (aChar == '\\' || aChar == '/' || aChar == ':' || aChar == '*' ||
				aChar == '?' || aChar == '<' || aChar == '>' || aChar == '|');
	}

	/**
	 * Uses the embedded browser when one is given, otherwise the platform's external browser.
	 */
	public static void openBrowser(String url, Browser browser) throws ExceptionCantOpenBrowser {
		
		if (browser != null) {
			
			// For embedded browser
			browser.setUrl(url);
		}
		else
			openBrowser(url);
	}

	/**
	 * Chooses a launcher from the os.name property: on macOS the FileManager openURL call made by
	 * reflection, on Windows rundll32 with FileProtocolHandler, otherwise the first Unix browser
	 * that "which" can find. Any failure is logged on the MessageStack and rethrown as
	 * ExceptionCantOpenBrowser carrying the same MessageInfo, so callers can show it in a dialog.
	 */
	public static void openBrowser(String url) throws ExceptionCantOpenBrowser{
		
		String osName = System.getProperty("os.name");
		
		try {
			
			if (osName.startsWith("Mac OS")) {
				
				Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
				Method openURL = fileMgr.getDeclaredMethod("openURL",
						new Class[] {String.class});
				// openURL is static, so the receiver passed to invoke is null.
				openURL.invoke(null, new Object[] {url});
			} else if (osName.startsWith("Windows"))
				
				Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", url});
			else { //assume Unix or Linux
				
				// Probed in order, and the first found is used.
				String[] browsers = {
						"firefox", "opera", "konqueror", "epiphany", "mozilla", "netscape" };
				String browser = null;
				
				// waitFor blocks the calling thread until each "which" ends; an exit code of 0
				// means the program is on the PATH.
				for (int count = 0; count < browsers.length && browser == null; count++)
					
					if (Runtime.getRuntime().exec(new String[] {"which", browsers[count]})
							.waitFor() == 0)
						
						browser = browsers[count];
					
				// The browser process is started and not waited on.
				if (browser == null)
					
					throw new Exception("Could not find web browser");
				else
					Runtime.getRuntime().exec(new String[] {browser, url});
			}
		}
		catch (Exception excp) {
			
			// Build  message and info for messageInfo dialog
			String message = LocaleMessageManager.getInstance().getMessage("$err.CantOpenBrowser"
					, new String[] {url});
			// The message text is built from $err.CantOpenBrowser with the URL as its argument.
			MessageInfo errorInfo = new MessageInfo(2, "ERR-DD-BRW001",
					"$err.CantOpenBrowser", message);

			MessageStack.getInstance().addMessage(errorInfo);
			
			ExceptionCantOpenBrowser ecob = new ExceptionCantOpenBrowser();
			ecob.setMessageInfo(errorInfo);
			ecob.initCause(excp.getCause());
			
			throw ecob;
		}
	}

	/**
	 * Skipped when os.name is exactly "Mac OS X"; elsewhere the hot image is set only when the
	 * icon exists, so a missing file does not become the '?' placeholder.
	 */
	public static void setHotImage(Control control, ToolItem toolItem, String name) {
		
		if (!OSNAME.equals("Mac OS X"))
			
			// Test if png Exist
			if (iconExist(name))
				
				toolItem.setHotImage(UIUtil.getIcon(control.getDisplay(), name));
	}

	/**
	 * Uses the full search, skin-specific locations before generic ones.
	 */
	public static InputStream getIconAsInputStream(String myIcon) {

		return getIconAsInputStream(myIcon, ICON_SEEKMODE_ALL);
	}
	/**
	 * Opens an icon from the classpath first, then from the icon folders on disk; the caller must
	 * close the stream. Returns null when neither has the name or the file cannot be opened.
	 */
	public static InputStream getIconAsInputStream(String name, int seekMode)
	{
		// When inside a jar, just use rcp compatible mode
		
		String fullName = getIconRscPath(name, seekMode);
		
		// A resource path beats any file on disk for the same name.
		if (fullName != null)
			
			return (UIUtil.class.getResourceAsStream(fullName));

		// Icon not found in resources -> try with external files
		
		fullName = getIconFilePath(name, seekMode);
		
		if (fullName != null)
			
			try {

				return (new FileInputStream(fullName));
			}
			catch (java.io.FileNotFoundException excp) {
				
				// The failure is only logged; null is returned to the caller.
				MessageStack.getInstance().addException(excp);
			}
		
		return null;
	}
	
	/**
	 * Classpath resource path for the icon, or null. Example with ALL:
	 * "/resources/icon/skin<id>/a.png" is tried before "/resources/icon/a.png". SKINONLY tries
	 * only the first and NOSKIN only the second.
	 */
	private static String getIconRscPath(String name, int seekMode) {
		
		char separator = '/';
		
		String iconRscRoot = getIconRscRoot();
		
		String skinSpecificName = null;
		String skinGenericName = null;

		// The skin id is read from UIRepository at each call, so the path follows the current
		// skin.
		if (seekMode == ICON_SEEKMODE_ALL || seekMode == ICON_SEEKMODE_SKINONLY) {

			skinSpecificName = iconRscRoot + "skin" + UIRepository.getInstance().getSkin().getId()
				       	+ separator + name;
			
			// Check the skin specific version first
			if (UIUtil.class.getResource(skinSpecificName) != null)

				return skinSpecificName;
		}
		
		if (seekMode == ICON_SEEKMODE_ALL || seekMode == ICON_SEEKMODE_NOSKIN) {

			skinGenericName = iconRscRoot + name;

			// Check for generic version, even if a default one is nice to have
			if (UIUtil.class.getResource(skinGenericName) != null)

				return(skinGenericName);
		}
			
		return null;
	}

	/**
	 * Disk path for an icon, or null when the icon folder is missing. Search order: the
	 * manufacturer folder's product skin folder, its skin folder, its product folder, the
	 * manufacturer folder itself, then the root skin folder and the root folder. With ALL, a
	 * generic icon under the manufacturer folder is found before a skin icon in the root folder.
	 */
	private static String getIconFilePath(String name, int seekMode) {
		
		char separator = File.separatorChar;
		String iconDir = getIconDir();
		
		if (!FileHelper.folderExist(iconDir))
			
			return null;
		
		// Manufacturer and product ids are lower-cased to form folder names.
		String manufacturerDir = iconDir + SystemProperties.getInstance().getManufacturer().toLowerCase()
				+ separator;
		
		String skinSpecificName = null;
		String skinGenericName = null;

		// When the manufacturer folder is missing, only the root folder locations are tried.
		if (FileHelper.folderExist(manufacturerDir)) {

			if (seekMode == ICON_SEEKMODE_ALL || seekMode == ICON_SEEKMODE_SKINONLY) {

				skinSpecificName =	manufacturerDir + SystemProperties.getInstance().getProductID().toLowerCase() +
				separator + "skin" + UIRepository.getInstance().getSkin().getId() 
				+ separator	+ name;
			
				// Check the skin specific version first
				if (FileHelper.fileExist(skinSpecificName) == true)

					return(skinSpecificName);

				// Check for skin generic version		

				skinSpecificName =	manufacturerDir + "skin" + UIRepository.getInstance().getSkin().getId()
					+ separator	+ name;
			
				if (FileHelper.fileExist(skinSpecificName) == true)

					return(skinSpecificName);
				
			}

			if (seekMode == ICON_SEEKMODE_ALL || seekMode == ICON_SEEKMODE_NOSKIN) {

				skinGenericName = manufacturerDir + SystemProperties.getInstance().getProductID().toLowerCase()
					 + separator + name;
			
				// Check for generic version, even if a default one is nice to have
				if (FileHelper.fileExist(skinGenericName) == true)

					return(skinGenericName);
				
				// Check for manufacturer default
				skinGenericName = manufacturerDir + name;
			
				if (FileHelper.fileExist(skinGenericName) == true)

					return(skinGenericName);
			}
		}
			
		// Root skin folder, reached when nothing matched under the manufacturer folder.
		if (seekMode == ICON_SEEKMODE_ALL || seekMode == ICON_SEEKMODE_SKINONLY) {
			
			skinSpecificName = iconDir + "skin" + UIRepository.getInstance().getSkin().getId()
						+ separator	+ name;

			// Check the skin specific version first
			if (FileHelper.fileExist(skinSpecificName) == true)

				return(skinSpecificName);
		}
			
		// Last resort is the plain root icon folder.
		if (seekMode == ICON_SEEKMODE_ALL || seekMode == ICON_SEEKMODE_NOSKIN) {
			
			skinGenericName = iconDir + name;

			// Check for generic version, even if a default one is nice to have
			if (FileHelper.fileExist(skinGenericName) == true)

				return(skinGenericName);
		}
			
		return null;
	}

	/**
	 * Builds a drop-down menu of send-to plugins. Class names are read from UIProperties keys
	 * prefixed "sendTo" and loaded by reflection, and only plugins reporting themselves enabled
	 * are kept and given the shell. One check item is added per plugin, carrying the plugin as
	 * data and sharing the given listener, enabled only when one of the plugin's possible inputs
	 * is in validInputs.
	 */
	public static Menu createSendToMenu(Shell shell, Vector<OutputType> validInputs, SelectionListener listener) {
		
		// Locate all SendToPlugin that can be currently used
    	Set<String>	uiPluginsStr = UIProperties.getInstance().getPrefixedKeys("sendTo");
    	Vector<ISendToPlugin>	uiPlugins = new Vector<ISendToPlugin>();
    	
    	// Create instance of plugins and insert in menu
		for (String prefixedKey : uiPluginsStr) {
			
			// A key with no value is skipped.
			String			className = UIProperties.getInstance().getValue(prefixedKey);
			
			if (className == null)
				continue;
			
			Class<?>		pluginClass;
			
			try {
				// Class loading and creation failures are logged and that plugin is skipped, so
				// one bad entry does not stop the menu.
				pluginClass = Class.forName(className);

				//See which plug-ins are valid for the currently selected output
				ISendToPlugin	plugin = (ISendToPlugin) pluginClass.newInstance();
				
				if (plugin != null && plugin.isPluginEnabled()) {
					
					plugin.initShell(shell);
					
					uiPlugins.add(plugin);
				}
			} catch (ClassNotFoundException excp) {

				MessageStack.getInstance().addException(excp);
				
			} catch (InstantiationException excp) {

				MessageStack.getInstance().addException(excp);
				
			} catch (IllegalAccessException excp) {

				MessageStack.getInstance().addException(excp);
			}
		}
		
		int pluginAvailables = 0;
		
		Menu sendToMenu = new Menu(shell, SWT.DROP_DOWN);
		
		// Get all possible Send To plugin for the current flow item
		for (ISendToPlugin uiPlugin : uiPlugins) {

			// The item is enabled only if plugin is valid for this output
			boolean isEnabled = false;
			
			// A null validInputs leaves every plugin item disabled.
			if (validInputs != null)
			
				// Check possible input with allowed output
				for (Iterator<?> possibleIn = uiPlugin.getPossibleInputs().iterator();
						possibleIn.hasNext() && !isEnabled;)
				
					isEnabled = validInputs.contains(possibleIn.next());
			
			//Add the menu item for the flow
			MenuItem sendToFlowItem = new MenuItem(sendToMenu, SWT.CHECK);
			sendToFlowItem.setText(uiPlugin.getServiceName());
			
			if (uiPlugin.getServiceIcon() != null)
			
				sendToFlowItem.setImage(UIUtil.getIcon(sendToMenu.getDisplay(), uiPlugin.getServiceIcon()));
			
			// The selection listener reads the plugin back from the item's data.
			sendToFlowItem.setData(uiPlugin);
			sendToFlowItem.addSelectionListener(listener);
			
			sendToFlowItem.setEnabled(isEnabled);
			
			// Counts every listed plugin, enabled or not, so the placeholder appears only when
			// none was loaded.
			pluginAvailables ++;
		}

		// Check if at least one plugin is possible
		if (pluginAvailables == 0) {

			// Inform user that there is no plugin possible
			MenuItem sendToFlowItem = new MenuItem(sendToMenu, SWT.CHECK);
			// The disabled placeholder gives the menu at least one item.
			sendToFlowItem.setText(LocaleMessageManager.getInstance().getMessage("$ui.NoSendToPlugin"));
			sendToFlowItem.setEnabled(false);
		}
		
		return sendToMenu;
	}
	
    /**
     * Top-left point that centres the shell on the primary monitor, clamped at 0. Example: a
     * 1920x1080 monitor at (0,0) and an 800x600 shell give (560, 240); a 2000-wide shell would
     * give x -40, clamped to 0.
     */
    public static Point getCenteredPosition(Shell shell) {
    	
    	Rectangle displayBounds = shell.getDisplay().getPrimaryMonitor().getBounds();
    	
    	Rectangle shellBounds = shell.getBounds();
    	
    	Point pos = new Point((displayBounds.width - shellBounds.width)/2 + displayBounds.x,
    			(displayBounds.height - shellBounds.height)/2 + displayBounds.y);
    	
    	if (pos.x < 0)
    		
    		pos.x = 0;
    	
    	if (pos.y < 0)
    		
    		pos.y = 0;
    	
    	return(pos);
    }
    
    /**
     * Listener that opens event.text, which for an SWT Link selection is the clicked href, in the
     * system browser; a failure is shown in a MessageInfoDialog parented to the given shell.
     */
    public static Listener newLinkOpenBrowserListener(final Shell shell) {
    	
		return new Listener() {

			@Override
			public void handleEvent(Event event) {

				try {
					
					UIUtil.openBrowser(event.text);
				}
				catch(ExceptionCantOpenBrowser ecob) {
					
					new MessageInfoDialog(shell, ecob.getMessageInfo()).showDialog();
				}
			}
		};
	}
}
