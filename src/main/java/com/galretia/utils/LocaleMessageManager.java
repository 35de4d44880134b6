/*
 * Resolves message keys of the form $module.id into localized text from resource bundles under
 * messages/, with an English fallback and an optional per-manufacturer override bundle. It applies
 * two substitution passes: %{name} values are looked up as keys and cached, and positional %1, %2
 * values are supplied by the caller. A single lazily created instance holds the current locale,
 * the bundle caches and a NumberFormat, and setLocale resets all of them, so it must run before
 * lookups meant for a new language. Date, size and number helpers build their text by passing
 * formatted pieces as positional parameters into message templates. Bundle lookup failures are
 * reported as warnings to MessageStack instead of being thrown.
 */
package com.galretia.utils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class LocaleMessageManager {
    public final static int KOCTETSIZE = 1000;
	
    /**
     * Twelve-hour clock value shown when Calendar.HOUR reports 0, so midnight and noon read as 12.
     */
    private static final int MAXHOURAMPM = 12;
    /**
     * Turns hundredths back into units in getShortSize, giving two decimals.
     */
    private static final int HUNDRED = 100;
    /**
     * Turns tenths back into units in getShorterSize, giving one decimal.
     */
    private static final int DECIMAL = 10;
    /**
     * Kept false, so getUserDateTimeString passes showtime=true and the time is included.
     */
    public final static boolean SHOWLONGDATE = false;
    private static LocaleMessageManager inst = null;
    /**
     * Bundles loaded for the English fallback or for a locale passed explicitly to a lookup, keyed
     * by module name plus language code: module "ui" and language "fr" give the key "uifr".
     */
    private HashMap<String, ResourceBundle> defaultMessages = new HashMap<String,ResourceBundle>();
    /**
     * Bundles for currentLocale, using the same key scheme; cleared by setLocale.
     */
    private HashMap<String, ResourceBundle> currentMessages = new HashMap<String,ResourceBundle>();
    private Locale currentLocale = null;
    private NumberFormat numberFormat;
    /**
     * Module name "mf" plus the lowercased manufacturer, used as the override bundle name; null
     * when no manufacturer is set, which also turns off %{...} substitution.
     */
    private String brand;
    /**
     * Resolved %{name} values keyed by name alone, so a value resolved for one locale is reused
     * for any locale until setLocale clears the map.
     */
    private HashMap<String,String> internalVars = new HashMap<String,String>();

	/**
	 * Parallel to LANG_CODES: the entry at index i is the message key naming the language whose
	 * code is at index i.
	 */
	public static String[] LANG_NAMES =
	{ "$ui.English", "$ui.French", "$ui.Spanish", "$ui.Italian",
			"$ui.German", 
			"$ui.Portugese", "$ui.Dutch", "$ui.Polish", "$ui.Hungarian",
			"$ui.Slovakian", "$ui.Romanian" };
	/**
	 * Languages that setLocale accepts; any other language falls back to English.
	 */
	public static String[] LANG_CODES =
	{ "en", "fr", "es", "it",
			"de", 
			"pt", "nl", "pl",
			"hu", "sk", "ro" };
/**
 * Code-to-name map built lazily by getLanguagesMap and reset to null by setLocale, so the names
 * follow the new locale.
 */
private static Map<String, String> mlang=null;
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7, hence the empty entry at
     * 0.
     */
    private static String[] daysofweek = {"", "$ui.Sunday", "$ui.Monday",
            "$ui.Tuesday", "$ui.Wednesday", "$ui.Thursday", "$ui.Friday",
            "$ui.Saturday"};

    /**
     * Indexed by Calendar.MONTH, which runs from 0 (January) to 11.
     */
    private static String[] months = {"$ui.January", "$ui.Febuary", 
            "$ui.March", "$ui.April", "$ui.May", "$ui.June", "$ui.July",
            "$ui.August", "$ui.September", "$ui.October", "$ui.November",
            "$ui.December"};

	/**
	 * Constructor
	 */
	private LocaleMessageManager() {
		if (SystemProperties.getInstance().getManufacturer() !=null) {
            brand = "mf" + SystemProperties.getInstance().getManufacturer().toLowerCase();
        }
        // Starts from the JVM default locale, which setLocale narrows to a supported language.
        setLocale(Locale.getDefault());
	}
	/**
	 * Set the locale and clean internal caches
	 * @param pLocale
	 */
	public void setLocale(Locale pLocale)
	{
        boolean valid = false;
        // Case-insensitive match of the locale's language against LANG_CODES; the loop stops at
        // the first hit.
        for (int i=0; i < LANG_CODES.length && !valid; i++) {
            valid = LANG_CODES[i].compareToIgnoreCase(pLocale.getLanguage())==0;
        }

        // An unsupported language such as "ja" becomes English, so the language of currentLocale
        // is one listed in LANG_CODES.
        if (!valid) pLocale = Locale.ENGLISH;

		currentLocale = pLocale;
		// Every cache depends on the locale, so all of them are dropped and the NumberFormat is
		// rebuilt for the new locale.
		defaultMessages.clear();
        currentMessages.clear();		
        internalVars.clear();	
		mlang=null;
        numberFormat = NumberFormat.getInstance(currentLocale);

	}

    /**
     * Returns the current locale
     * 
     * @return current Locale
     */
    public Locale getLocale() {
        return currentLocale;
    }
	
    /**
     * Method used to reach a unique instance of the singleton
     * 
     * @return LocaleMessageManager
     * 
     * @see com.galretia.utils.LocaleMessageManager
     */
    public static LocaleMessageManager getInstance() {
        if (inst==null)
            inst = new LocaleMessageManager();

        return inst;
    }
    
    /**
     * Looks up a module in the current locale through the currentMessages cache.
     */
    ResourceBundle loadBundle(String moduleName) {
		return loadBundle(moduleName, currentMessages, currentLocale);
	}    
    /**
     * English bundle, used as the fallback when a key is missing in the requested locale.
     */
    ResourceBundle loadDefaultBundle(String moduleName) {
		return loadBundle(moduleName, defaultMessages, new Locale("en"));
	}      
    
    /**
     * Returns the cached bundle for the module plus language, otherwise loads messages/<module>
     * through ResourceBundle.getBundle. A missing bundle posts a WNG-DD-LMM001 warning and yields
     * null. Storing that null leaves get returning null, so the load and the warning repeat on the
     * next call.
     */
    ResourceBundle loadBundle(String moduleName, HashMap<String,ResourceBundle> hash, Locale locale) {

	    ResourceBundle res = hash.get(moduleName + locale.getLanguage());
	    
	    if (res == null) {   
			try {
				res = ResourceBundle.getBundle("messages/" + moduleName, locale);
			} catch (MissingResourceException e) {
	            MessageInfo mi = new MessageInfo(MessageInfo.WARNING, "WNG-DD-LMM001", "Invalid resource bundle", moduleName);
	            mi.addDetail(e.getMessage());
	            MessageStack.getInstance().addMessage(mi);
			}
	    }
	    hash.put(moduleName + locale.getLanguage(), res);
		return res;
	}    
        
    /**
     * Returns the Message for the corresponding key in the required module
     * 
     * @param moduleName name of the module containing the message
     *        (corresponds to the filename containing the messages strings)
     * @param messageID key referencing the message
     * 
     * @return String message
     */
    String getMessageForModule(String moduleName, String messageID, Locale locale) {
        // The key itself becomes the result whenever no bundle or entry can be found.
        String msg = messageID;
        MessageInfo mi = null;
    	ResourceBundle res = null;
	    // A null locale means the current locale; an explicit locale uses the defaultMessages
	    // cache, where the language part of the key keeps its entries apart from other languages.
	    if (locale == null) {
	    	res = loadBundle(moduleName);
	    } else {
	    	res = loadBundle(moduleName, defaultMessages, locale);
	    }

		// With no bundle for the requested locale, the key is returned without trying English.
		if (res==null) {
			return msg;
		}
		
		
        // On a missing key this retries in the English bundle; if that also fails, a WNG-DD-LMM002
        // warning is built with both exception messages and msg stays the key.
        try {
            msg = res.getString(messageID);
        } catch (Exception e) {
        	//Problem with the message, try to find English equivalent

        	try {
	            res = loadDefaultBundle(moduleName);
	            if (res==null) {
	            	return msg;
	            } else {
		            msg = res.getString(messageID);
	            }
            
            } catch (Exception re) {
	            mi = new MessageInfo(MessageInfo.WARNING, "WNG-DD-LMM002", "$err.InvalidRessource", moduleName + "." + messageID);
	            mi.addDetail(messageID);
	            mi.addDetail(e.getMessage());
	            mi.addDetail(re.getMessage());
            }
		}

        // Resolves %{name} references inside the found text before any brand override is
        // considered.
        msg = replaceInternalParameters(msg, moduleName, locale); 
        
        //Check specific brand messages if they exist
        String msgBrand = getMessageForBrand(messageID, locale);
        // When getMessageForBrand finds nothing and has no %{ to substitute, it hands back the
        // same messageID object, so this reference comparison detects an override. An override is
        // returned as-is.
        if (msgBrand!=messageID) {
        	return msgBrand;
        }
        
        // The warning is posted only after the brand check, so a key supplied only by the brand
        // bundle produces no warning.
        if (mi!=null) {
            MessageStack.getInstance().addMessage(mi);
        }
       
        return msg;
    }

    /**
     * Same lookup as getMessageForModule but in the brand module, with no English fallback and no
     * warning for a missing key.
     */
    String getMessageForBrand(String messageID, Locale locale) {
        String msg = messageID;
        String module = brand;
    	ResourceBundle res = null;
	    if (locale == null) {
	    	res = loadBundle(module);
	    } else {
	    	res = loadBundle(module, defaultMessages, locale);
	    }

		if (res==null) {
			return msg;
		}
		
		
        // A missing key is ignored, so msg keeps the messageID reference that the caller compares
        // against.
        try {
            msg = res.getString(messageID);
        } catch (Exception e) {

		}

        msg = replaceInternalParameters(msg, brand, locale); 
        
        return msg;
    }    
    
    
    
    /**
     * Resolves the key in the current locale, then fills %1, %2 and so on from parameters.
     */
    public String getMessage(String msgcode, String[] parameters) {
        return getMessage(msgcode, null, parameters);
    }
    
    public String getMessage(String msgcode) {
        return getMessage(msgcode, (Locale)null);
    }    
    
    public String getMessage(String msgcode, Locale locale, String[] parameters) {
		String m = getMessage(msgcode, locale);
		m = replaceParameters(m, parameters);
		return m;
	}
    
	public String getMessage(String msgcode, Locale locale) {
		if (msgcode == null) return null;
		if (msgcode.length() < 1) return "";

        // Only strings starting with '$' are keys; anything else is returned unchanged as literal
        // text. The module is the text between '$' and the first '.', and the id is everything
        // after it, so "$ui.DateShortDesc" gives module "ui" and id "DateShortDesc". A '$' string
        // without a dot yields an empty string.
        if (msgcode.charAt(0)=='$') {
            //check if there is a module
            int pos = msgcode.indexOf('.'); //format must be $module.id
            if (pos>=0) return getMessageForModule(msgcode.substring(1,pos), msgcode.substring(pos+1), locale);
            return "";
        } 
            
        
		return msgcode;
	}


	/**
	 * Replaces each %{name} with getMessage(name, locale), so name is either a key such as
	 * $ui.Support or literal text; a resolved value holding %{...} is itself resolved through
	 * getMessage. Nothing is done when brand is null or the text holds no "%{".
	 */
	private String replaceInternalParameters(String msg, String module, Locale locale) {
		
		if ((brand == null) || (msg.indexOf("%{") < 0)) {
			return msg;
		}
		
		
		String nm = "";
		
		int pos1 = 0;
        int pos0 = 0;
        
        while (pos1 != -1) {
        	pos1 = msg.indexOf("%{", pos0);
        	if (pos1 != -1) {
        		
        		// The search starts at pos1, so any '}' found lies after the '%'. The else branch
        		// therefore handles only a missing closing brace, copying "%{" literally and
        		// scanning on.
        		int pos2 = msg.indexOf("}", pos1);
        		if (pos2 > pos1) {
        			String varName = msg.substring(pos1 + 2, pos2);
        			nm+= msg.substring(pos0, pos1);
                    String val = null;
                    // A cache hit avoids repeating the lookup: in "Call %{$ui.Support}",
                    // $ui.Support is resolved once and then reused.
                    if (internalVars.containsKey(varName)) {
                        val = internalVars.get(varName);
                    } else {
                        val = getMessage(varName, locale);
                        internalVars.put(varName, val);
                    }
        			
        			nm+= val;
        			pos0 = pos2 + 1;
        			
        		} else {
        			nm+= msg.substring(pos0, pos1 + 2);
        			pos0 = pos1 + 2;
        		}
        	}
        }
        // Appends the text after the last reference.
        if (pos0 < msg.length()) {
        	nm+= msg.substring(pos0, msg.length());
        }
		
		return nm;
	}
    
    
    /**
     * Replaces %N with parameters[N-1], reading all consecutive digits so %12 uses the twelfth
     * parameter. A '%' not followed by a digit is kept: "%%1 off" with {"20"} gives "%20 off".
     */
    public static String replaceParameters(String msg, String[] parameters) {
	    String nm = "";

	    int pos0 = 0;
	    int pos1 = 0;
	    while(pos1 != -1) {
	    	pos1 = msg.indexOf('%', pos0);
	    	if (pos1 != -1) {
	    		//normally fits onto 1 character
	    		int offset = 1;
	    		while (((pos1 + offset) < msg.length()) && (Character.isDigit(msg.charAt(pos1 + offset)))) {
	    			offset += 1;
	    		}
	    		
	    		if (offset > 1) {
	    			int index = Integer.parseInt(msg.substring(pos1 + 1, pos1 + offset)) - 1;
	    			if (index < parameters.length) {
		    			nm += msg.substring(pos0, pos1);
		    			nm += parameters[index];
	    			} else {
		    			nm += msg.substring(pos0, pos1 + 1);		    				
	    			}
	    		} else {
	    			//%, why not, no processing
	    			nm += msg.substring(pos0, pos1 + 1);
	    		}
	    		// Resumes after the digits, or just after a lone '%'.
	    		pos0 = pos1 + offset;
	    	}
	    }
	    if (pos0 < msg.length()) {
	    	nm += msg.substring(pos0, msg.length());
	    }
		
	    return nm;
	}
    
    /**
     * Static method that transforms an integer to his String 
     * representation on the given number of digits
     * 
     * @param num integer to transform
     * @param digits minimal number of digits
     * 
     * @return String representation of the integer, padded with zeros
     */
    public static String integerToString(int num, int digits) {
        // Pads with leading zeros only and never cuts longer numbers: (7, 2) gives "07" and (123,
        // 2) gives "123".
        String s = Integer.toString(num);

        while (s.length()< digits) {
            s = "0" + s;
        }
        return s;
    }    
    
   
    
    /**
     * Map of language codes to language names
     * @return Map<String,String>
     */
    private Map<String, String> getLanguagesMap() {
        // Built once per locale, with each LANG_CODES entry named by LocaleHelper in the locale
        // current at build time.
        if (mlang==null) {
            mlang=new HashMap<String, String>();
            for (int i = 0 ; i< LANG_CODES.length ; i++) {
                    Locale ll = new Locale(LANG_CODES[i]);
                    LocaleHelper lh = new LocaleHelper(ll);
                    mlang.put(LANG_CODES[i], lh.getLanguageNameInCurrentLocale());
            }
        }
        return mlang;
    }

    public String getLanguageFromCode(String code) {
        Map<String,String> m = getLanguagesMap();
        // Codes are matched in lower case; an unknown code yields an empty string.
        if (m.containsKey(code.toLowerCase())) {
            return m.get(code.toLowerCase());
        } else {
            return "";
        }
    }
    
    /**
     * Takes the first two characters of a locale string in lower case, so "fr_FR" gives "fr"; null
     * or shorter input gives an empty string.
     */
    public static String getLangCodeFromLocale(String sl) {
        if ((sl == null) || (sl.length() < 2)) return "";
        return sl.substring(0, 2).toLowerCase();
    }
    
    /**
     * SHOWLONGDATE is false, so the result includes the time.
     */
    public String getUserDateTimeString(Date d) {
        return getShortDateString(d, !SHOWLONGDATE);
    }

    /**
     * Fills $ui.DateShortDesc with %1 the two-digit day, %2 the two-digit month and %3 the year;
     * Calendar.MONTH is zero-based, hence the +1. Uses the default time zone, and a null date
     * gives an empty string.
     */
    public String getShortDateString(Date d, boolean showtime ) {
        String sDate = "";

        if (d != null) {
	        Calendar cl = new GregorianCalendar();
	        cl.setTime(d);
	        int day = cl.get(Calendar.DAY_OF_MONTH);
	        int month = cl.get(Calendar.MONTH);
	        int year = cl.get(Calendar.YEAR);
	
	        sDate = getMessage("$ui.DateShortDesc", new String[] {
	                integerToString(day, 2),
	                integerToString(month + 1, 2),
	                Integer.toString(year)});
	
	        // $ui.TimeFormat receives %1 the 24-hour hour, %2 the minute, %3 the 12-hour hour and
	        // %4 the localized AM/PM text, so each template can pick its clock. For 00:30, HOUR is
	        // 0 and %3 becomes "12" with AM; for 13:05, %1 is "13" and %3 is "01" with PM.
	        if (showtime) {
                	 String ampm = "$ui.AM";
                	if (cl.get(Calendar.AM_PM) == Calendar.PM) {
                        	ampm = "$ui.PM";
                	}

                	int hrs = cl.get(Calendar.HOUR);
                	if (hrs == 0) {
                        	hrs = MAXHOURAMPM;
                	}
                	sDate += " " + getMessage(
                        "$ui.TimeFormat",
                        new String[] { integerToString(cl
                                .get(Calendar.HOUR_OF_DAY), 2),
                                integerToString(cl.get(Calendar.MINUTE), 2),
                                integerToString(hrs, 2), getMessage(ampm) });
	        }
        }
        return sDate;
    }

    /**
     * Fills $ui.DateDesc with %1 the weekday name, %2 the unpadded day, %3 the month name, %4 the
     * year, %5 the 24-hour hour, %6 the minute, %7 the 12-hour hour and %8 the AM/PM text, with
     * each name resolved through its message key.
     */
    public String getLongDateTimeString(Date d) {
        String sDate = "";
        if (d != null) {
            Calendar cl = new GregorianCalendar();
            cl.setTime(d);
    
            String ampm = "$ui.AM";
            if (cl.get(Calendar.AM_PM) == Calendar.PM) {
                ampm = "$ui.PM";
            }
    
            int hrs = cl.get(Calendar.HOUR);
            if (hrs == 0) {
                hrs = MAXHOURAMPM;
            }
    
            sDate = getMessage(
    		            "$ui.DateDesc",
    		            new String[] {
    		        		    getMessage(daysofweek[cl.get(Calendar.DAY_OF_WEEK)]), Integer.toString(cl.get(Calendar.DAY_OF_MONTH)), 
    		        		    getMessage(months[cl.get(Calendar.MONTH)]), Integer.toString(cl.get(Calendar.YEAR)),
    		        		    integerToString(cl.get(Calendar.HOUR_OF_DAY),2), integerToString(cl.get(Calendar.MINUTE),2),
    		        		    integerToString(hrs,2), getMessage(ampm)});
        }

        return sDate;
    }
    
    /**
     * Derived from currentLocale.toString(), so only the two-letter language part remains.
     */
    public String getLangCode() {
        if (currentLocale!=null) {
            return getLangCodeFromLocale(currentLocale.toString());
        } else {
            return "";
        }
    }

    /**
     * Returns the current code only when it is listed in LANG_CODES, otherwise an empty string.
     */
    public String getSupportedLangCode() {
        String cl = getLangCode();

        for (int i=0;i< LANG_CODES.length;i++) {
            if (LANG_CODES[i].equals(cl)) {
                return cl;
            }
        }   
        
        return "";
    }

    /**
     * Get local numeric format from integer value
     * 
     * @param value integer value
     * 
     */
    public synchronized String getNumber(int value) {
    	synchronized (numberFormat) {
    		return numberFormat.format(value);
    	}
    }       

    /**
     * Get local numeric format from long value
     * 
     * @param value long value
     * 
     */
    public synchronized String getNumber(long value) {
    	synchronized (numberFormat) {
    		return numberFormat.format(value);
    	}
	}    
    
    /**
     * Get local numeric format from float value
     * 
     * @param value float value
     * 
     */
    public synchronized String getNumber(float value) {
    	synchronized (numberFormat) {
    		return numberFormat.format(value);
    	}
	}  
    
    /**
     * Get local numeric format from double value
     * 
     * @param value double value
     * 
     */
    public synchronized String getNumber(double value) {
    	synchronized (numberFormat) {
    		return numberFormat.format(value);
    	}
    }  
    
    /**
     * Converts bytes to decimal kilobytes, then picks a unit: above 1,000,000 KB shows gigabytes,
     * above 10,000 KB megabytes, otherwise whole kilobytes. Integer division truncates before the
     * float division restores two decimals. For example, 2,345,678,901 bytes gives 2,345,678 KB,
     * then 234, then 2.34 in $ui.SizeGb, formatted by the current NumberFormat.
     */
    public String getShortSize(long size) {
		//based on kilobyte
		size = size / 1000l;

		String nm;
		if (size > 1000000) {
			//> 1G
			size = size / 10000;
			nm = getMessage("$ui.SizeGb", new String[] {getNumber((float)size / HUNDRED)});
		} else
		if (size > 10000) {
			//> 10M, 2 digits after decimal point
			size = size / 10;
			// For example, 15,678,000 bytes is 15,678 KB, giving 1,567 and then 15.67 MB.
			nm = getMessage("$ui.SizeMb", new String[] {getNumber((float)size / HUNDRED)});
		} else {
			//kilobytes, no digit after decimal point
			nm = getMessage("$ui.SizeKb", new String[] {getNumber(size)});
		}
		
		return nm;
    }
    
    /**
     * Same thresholds as getShortSize with one decimal: 2,345,678 KB divided by 100,000 gives 23,
     * shown as 2.3 GB, and 15,678 KB divided by 100 gives 156, shown as 15.6 MB.
     */
    public String getShorterSize(long size) {
		//based on kilobyte
		size = size / 1000l;

		String nm;
		if (size > 1000000) {
			//> 1G
			size = size / 100000;
			nm = getMessage("$ui.SizeGb", new String[] {getNumber((float)size / DECIMAL)});
		} else
		if (size > 10000) {
			//> 10M, 1 digit after decimal point
			size = size / 100;
			nm = getMessage("$ui.SizeMb", new String[] {getNumber((float)size / DECIMAL)});
		} else {
			//kilobytes, no digit after decimal point
			nm = getMessage("$ui.SizeKb", new String[] {getNumber(size)});
		}
		
		return nm;
    }    
    
    
    
    /**
     * Get a list of all countries, in the current language
     * 
     * @return LocaleHelper array
     */
    public LocaleHelper[] getCountryList() {
        // Builds one LocaleHelper per ISO country, paired with the current language. The list is
        // sorted by country name in the current locale using String.compareTo, which orders by
        // character code rather than by locale collation.
        String[] countryList = Locale.getISOCountries();
        List<LocaleHelper> arr = new ArrayList<LocaleHelper>();
        
        for(int i = 0; i < countryList.length; i++) {
            LocaleHelper loc = new LocaleHelper(new Locale(currentLocale.getLanguage(), countryList[i]));
            arr.add(loc);
        }
        
        Collections.sort(arr, new Comparator<LocaleHelper>() {
            public int compare(LocaleHelper l1, LocaleHelper l2) {
                return l1.getCountryNameInCurrentLocale().compareTo(l2.getCountryNameInCurrentLocale());
            }
        });
        
        LocaleHelper[] finalArr = new LocaleHelper[arr.size()];
        return arr.toArray(finalArr);
    }
   
    /**
     * Get a list of all languages possible
     * 
     * @return LocaleHelper array
     */
    public LocaleHelper[] getLocalizedLanguageList() {
        // Languages without a country, sorted by their names in the current locale.
        String[] languageList = Locale.getISOLanguages();
        List<LocaleHelper> arr = new ArrayList<LocaleHelper>();
        
        for(int i = 0; i < languageList.length; i++) {
            LocaleHelper loc = new LocaleHelper(new Locale(languageList[i]));
            arr.add(loc);
        }
        
        Collections.sort(arr, new Comparator<LocaleHelper>() {
            public int compare(LocaleHelper l1, LocaleHelper l2) {
                return l1.getLanguageNameInCurrentLocale().compareTo(l2.getLanguageNameInCurrentLocale());
            }
        });
        
        LocaleHelper[] finalArr = new LocaleHelper[arr.size()];
        return arr.toArray(finalArr);
    }
    
    /**
     * Get a list of all languages possible
     * 
     * @return LocaleHelper array
     */
    public LocaleHelper[] getLanguageList() {
        // Same list as getLocalizedLanguageList, but sorted by each language's name in its own
        // language.
        String[] languageList = Locale.getISOLanguages();
        List<LocaleHelper> arr = new ArrayList<LocaleHelper>();
        
        for(int i = 0; i < languageList.length; i++) {
            LocaleHelper loc = new LocaleHelper(new Locale(languageList[i]));
            arr.add(loc);
        }
        
        Collections.sort(arr, new Comparator<LocaleHelper>() {
            public int compare(LocaleHelper l1, LocaleHelper l2) {
                return l1.getLanguageNameInOwnLocale().compareTo(l2.getLanguageNameInOwnLocale());
            }
        });
        
        LocaleHelper[] finalArr = new LocaleHelper[arr.size()];
        return arr.toArray(finalArr);
    }    

    
        
    
    /**
     * Drops a leading "$module." prefix at the first dot, so "$ui.Sunday" gives "Sunday" and
     * "$a.b.c" gives "b.c"; null and strings without '$' or a dot come back unchanged.
     */
    public static String stripMessageIdPrefix(String id) {
            if (id == null) return id;
            if ((id.startsWith("$")) && (id.indexOf('.') > 0)) {
                    return id.substring(id.indexOf('.') + 1);
            } else {
                    return id;
            }
    }    
    
}
