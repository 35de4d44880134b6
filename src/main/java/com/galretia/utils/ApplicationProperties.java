package com.galretia.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton used to hold some persistent application properties, used any back
 * ground task to communicate with the UI layer. Value are read from and write
 * in a XML file
 *
 */
public final class ApplicationProperties {
    /** Root tag name  */
    private static final String APPPROPERTIES      = "ApplicationProperties";
    /** Property tag name*/
    private static final String PROPERTY           = "Property";
    /** Key attribute name*/
    private static final String KEYATTRIBUTE       = "key";
    /** Value attribute name*/
    private static final String VALUEATTRIBUTE     = "value";

    /** Field name for the data source file language */
    public static final String DATASOURCELANG = "DATASOURCELANG";
    /** Field name for the user interface language */
    public static final String UILANG = "UILANG";
    /** Field name for the status splash screen show */
    public static final String SHOWSPLASHSCREEN = "SHOWSPLASHSCREEN";
    /** Field name for the save data source when a tab close*/
    public static final String SAVEWHENCLOSE = "SAVEWHENCLOSE";
    /** Possible values for the SAVEWHENCLOSE field */
    public static final int SAVEWHENCLOSEOPTIONPROMPT = 0;
    /**
     * These codes are stored as their decimal text and read back with getIntValue, so renumbering
     * them changes the meaning of files already saved.
     */
    public static final int SAVEWHENCLOSEOPTIONALWAYS = 1;
    public static final int SAVEWHENCLOSEOPTIONNEVER  = 2;
    /** Field name for the quit when last active tab close*/
    public static final String QUITWHENCLOSE = "QUITWHENCLOSE";
    /** Field name for external media player for the scheduled file */
    public static final String USEEXTERNALMEDIAPLAYER = "USEEXTERNALMEDIAPLAYER";
    /** Field name for other media player for the scheduled file */
    public static final String USEOTHERMEDIAPLAYER = "USEOTHERMEDIAPLAYER";
    /** Field name for the path to other media player file name */
    public static final String OTHERMEDIAPLAYER = "OTHERMEDIAPLAYER";
    /** Field name for showing only the last X days of the history*/
    public static final String SHOWONLYSELECTEDHISTORY = "SHOWONLYSELECTEDHISTORY";
    /** Field name for the action to take when a document is open*/
    public static final String REFRESHONOPEN = "REFRESHONOPEN";
    /** Field name for the communication channel open when Windows starts up*/
    public static final String OPENONWINDOWSSTART = "OPENONWINDOWSSTART";
    /** Field name for the faked schedule for immediate generation when a document is open*/
    public static final String SCHEDULEONOPEN = "SCHEDULEONOPEN";
    /** Field name for the status maximum cache size */
    public static final String CACHEMAXSIZE = "CACHEMAXSIZE";
    /** Field name for the status maximum number of days to cache old generated files */
    public static final String CACHENBDAYS = "CACHENBDAYS";
    /** Field name for the status maximum number of days to keep backup events into the history*/
    public static final String HISTORYKEEPDAYS = "HISTORYKEEPDAYS";

    /** Field name for the last Readme version displayed to the user  */
    public static final String LASTREADMEVERSION = "LASTREADMEVERSION";
    /** Field name for the file name of the last document openened  */
    public static final String LASTDOCFILE = "LASTDOCUMENTFILE";
    /** Field name for the application launch count  */
    public static final String LAUNCHCOUNT = "LAUNCHCOUNT";
    /** Field name for the license acceptance status  */
    public static final String LICENSEACCEPTED = "LICENSEACCEPTED";
    /** Field name for the Uid of this installation  */
    public static final String UID = "UID";

    /** Default size for the cache */
    public static final int DEFAULTCACHEMAXSIZE = 200;
    /** Default number of days for the cache */
    public static final int DEFAULTCACHENBDAYS = 20;
    /** Default number of days to keep history events */
    public static final int DEFAULTHISTORYKEEPDAYS = 20;

    /**
     * The hold values for the properties
     */
    private HashMap<String,String> map = new HashMap<String,String>();
    /** The only instance of the singleton*/
    private static ApplicationProperties applicationPropertiesInstance = null;
    /** Full file name of the xml file backing this storage*/
    private String fullPath;
    /** The flag used to stop the background thread */
    private boolean isStopping = false;
    /** The flag that indicates if the scheduler is running or not */
    private boolean isRunning = true;
    /** The flag that indicates that the display must be updated */
    private boolean needUpdate = false;

    /** Forbidden to public*/
    private ApplicationProperties() {
    }

    /**
     * @return The only instance of the singleton
     */
    public static ApplicationProperties getInstance() {
        // Created lazily on first call. After cleanUp, the next call builds a fresh instance with
        // an empty map and default flags, so load must run again.
        if (applicationPropertiesInstance == null) {
            applicationPropertiesInstance = new ApplicationProperties();
        }
        return applicationPropertiesInstance;
    }

    /** Destroys the only instance of the singleton, so that a new one is
     * allocated by the next call to getInstance */
    public void cleanUp() {
        // Only the static reference is cleared. Callers still holding this object keep using its
        // map and flags, which the next instance does not share.
        applicationPropertiesInstance = null;
    }

    /**
     * load the property tree for the file fileName
     *
     * @param fullPath full path of the file to load
     * @return always true; errors are reported to the MessageStack
     */
    public boolean load(String fullPath) {
        // remember backing xml file name
        this.fullPath = fullPath;

        // create a multi threaded able factory and get ready to create a parser
        DocumentBuilderFactory factory = XMLHelper.newDBFactoryNonValidating();

        // load never clears the map. Values from an earlier load stay unless the file overrides
        // them, and on any failure the map keeps its previous contents.
        try {
            // get a DOM parser
            DocumentBuilder parser = factory.newDocumentBuilder();
            // get ready to load it as a file
            File f = new File(this.fullPath);
            // Nothing is put into the map until parse has read the whole file, so a malformed file
            // adds no partial entries.
            Document doc;

            // A wrong root tag is reported but not fatal. Every Property element at any depth is
            // read, and a missing attribute gives an empty string. A later duplicate key overrides
            // an earlier one, and an empty value is stored rather than removed.
            try {
                // parse file
                doc = parser.parse(f);
                // get root element
                Element root = doc.getDocumentElement();
                // is this the right one?
                if (!root.getNodeName().equals(APPPROPERTIES)) {
                    // this is not the root element we are expecting, report it and read the properties anyway
                    MessageInfo msg = new MessageInfo(
                            2,
                            "ERR-DD-XML004",
                            "$err.BadRootTag",
                            this.fullPath);
                    // send the message
                    MessageStack.getInstance().addMessage(msg);
                }
                // get all children of this node
                NodeList ndlst = root.getElementsByTagName(PROPERTY);
                // loop on array
                for (int idx = 0; idx < ndlst.getLength() ; idx++) {
                    // extract the node at hand
                    Element node = (Element)ndlst.item(idx);
                    // put it into the map
                    setValue(node.getAttribute(KEYATTRIBUTE), node.getAttribute(VALUEATTRIBUTE));
                }
            }
            catch (IOException ioEx) {
                // log the error
                MessageInfo msg = new MessageInfo(
                        2,
                        "ERR-DD-FIL001",
                        "$err.CantOpenFile",
                        this.fullPath);
                // add some information
                msg.addDetail(ioEx.getMessage());
                // send the message
                MessageStack.getInstance().addMessage(msg);
            }
            catch (SAXException saxEx) {
                // Malformed content ends up here; the properties already in the map are left as
                // they were.
                MessageInfo msg = new MessageInfo(
                        2,
                        "ERR-DD-XML001",
                        "$err.MalformedXML",
                        this.fullPath);
                // add some information
                msg.addDetail(saxEx.getMessage());
                // send the message
                MessageStack.getInstance().addMessage(msg);
            }
        }
        catch (ParserConfigurationException parserException) {
            // No parser could be built, so the file was never opened. The exception text takes the
            // place of the file path in the message.
            MessageInfo msg = new MessageInfo(
                    2,
                    "ERR-DD-XML003",
                    "$err.InvalidXMLConfig",
                    parserException.getMessage());
            // send the message
            MessageStack.getInstance().addMessage(msg);
        }
        // The result is true whatever happened; callers learn of failures only through the
        // MessageStack.
        return true;
    }

    /**
     * Save the database to the xml file where it was read, unless it is empty
     *
     * @return always true; errors are reported to the MessageStack
     */
    public boolean save() {
        // An empty map writes nothing, so an existing file is not replaced by an empty root
        // element. Otherwise fullPath must have been set by load first.
        if (map.size() == 0) {
            return true;
        }

        // The file is rewritten whole on each call. Entries come out in HashMap order, so their
        // order is not stable between saves.
        try {
            // save the ApplicationProperties file even if not changed
            File f = new File(fullPath);
            // No XML declaration is written; UTF-8 matches the encoding an XML parser assumes by
            // default, so load reads it back correctly.
            FileOutputStream fos = new FileOutputStream(f);
            // create an output as utf-8 as we don't know what crap may ends inside
            OutputStreamWriter out = new OutputStreamWriter(fos, "utf-8");

            // write header
            out.write("<"+APPPROPERTIES+">");
            // write each Property
            for (String key : map.keySet()) {
                // Key and value are both escaped so they survive a round trip through load; for
                // example a"b is written as a&quot;b. Values are never null, because setValue
                // removes the key instead.
                out.write("<"+PROPERTY+ " "+KEYATTRIBUTE+"=\""+escapeXml(key)+"\" "+VALUEATTRIBUTE+"=\""+escapeXml(map.get(key))+"\"/>");
            }
            // write footer
            out.write("</"+APPPROPERTIES+">");
            // force flush
            out.flush();
            // close
            out.close();

            fos.flush();
            fos.close();
        }
        catch (FileNotFoundException fileNotFound) {
            // This catch must stay before the IOException catch because FileNotFoundException is
            // its subclass. It covers a missing directory or a file that cannot be opened for
            // writing.
            MessageInfo info = new MessageInfo(2,
                                               "ERR-DD-FIL001",
                                               "$err.CantOpenFile",
                                               fullPath);
            info.addDetail(fileNotFound.getMessage());
            MessageStack.getInstance().addMessage(info);
        }
        catch (IOException ioEx) {
            // A failure while writing leaves the file truncated to what was written so far.
            MessageInfo info = new MessageInfo(2,
                                               "ERR-DD-FIL001",
                                               "$err.CantOpenFile",
                                               fullPath);
            info.addDetail(ioEx.getMessage());
            MessageStack.getInstance().addMessage(info);
        }

        return true;
    }

    /** Escapes the characters that are not allowed inside an XML attribute value
     * @param text the raw text
     * @return the escaped text
     */
    private static String escapeXml(String text) {
        if (text == null)
            return null;
        // The & must be replaced first; otherwise the entities added next would be escaped again,
        // and < would become &amp;lt;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** Returns the value associated to the provided key
     * @param key The key for the desired value
     * @return value associated to the key, or null
     */
    public String getValue(String key){
        return map.get(key);
    }

    /** Returns the value associated to the provided key
     * @param key The key for the desired value
     * @return value associated to the key, or default value if not valued.
     */
    public String getValue(String defaultValue, String key){
        // The default applies only to an absent key; a stored empty string is returned as is,
        // unlike in the numeric getters.
        String result = map.get(key);
        if (result==null)
            result = defaultValue;
        return result;
    }

    /** Returns the integer value associated to the provided key
     * @param key The key for the desired value
     * @return value associated to the key, or default value
     */
    public int getIntValue(int defaultValue, String key){
        int iValue = defaultValue;
        String value = getValue(key);
        if (value!=null && value.length()>0) {
            // An absent or empty value gives the default. Any other text that is not a plain int,
            // such as " 5" or a number beyond the int range, throws NumberFormatException to the
            // caller.
            iValue = Integer.parseInt(value);
        }
        return iValue;
    }

    /** Returns the long value associated to the provided key
     * @param key The key for the desired value
     * @return long value associated to the key, or default value
     */
    public long getLongValue(long defaultValue, String key){
        long lValue = defaultValue;
        String value = getValue(key);
        if (value!=null && value.length()>0) {
            // Same rule as getIntValue, with the long range.
            lValue = Long.parseLong(value);
        }
        return lValue;
    }

    /** Returns the boolean value associated to the provided key
     * @param key The key for the desired value
     * @return boolean value associated to the key, or default value
     */
    public boolean getBooleanValue(boolean defaultValue, String key){
        boolean bValue = defaultValue;
        String value = getValue(key);
        if (value!=null && value.length()>0) {
            // Only "true" in any letter case gives true; any other non-empty text, such as "yes"
            // or "1", gives false rather than the default.
            bValue = Boolean.parseBoolean(value);
        }
        return bValue;
    }

    /** set a value initalized from a string for a specific key
     * @param key The key for the value
     * @param value string that initialize the value, or null to remove the key
     */
    public void setValue(String key, String value){
        // Null removes the key, so the map never holds null values; an empty string is kept as a
        // real value.
        if (value != null)
            map.put(key, value);
        else
            map.remove(key);
    }

    /** Test if a property is valued
     * @param key The key for the value
     * @return true if the key is defined, false otherwise
     */
    public boolean hasValue(String key){
        // True even when the stored value is an empty string.
        return(map.containsKey(key));
    }

    /**
     * @return the running
     */
    public synchronized boolean isRunning() {
        // The flags are guarded by the instance lock so the background thread and the UI see each
        // other's writes; the property map accessors take no lock.
        return isRunning;
    }

    /**
     * @param running the running to set
     */
    public synchronized void setRunning(boolean running) {
        this.isRunning = running;
    }

    /**
     * @return the isStopping
     */
    public synchronized boolean isStopping() {
        return isStopping;
    }

    /**
     * Ask the background thread to stop
     */
    public synchronized void askStop() {
        // The request stays set until resetStop is called; nothing here clears it.
        this.isStopping = true;
    }

    /**
     * Reset the stop flag to false for thread reuse
     */
    public synchronized void resetStop() {
        this.isStopping = false;
    }

    /**
     * @return true if we need to update the UI */
    public synchronized boolean needUpdate() {
        return needUpdate;
    }

    /**
     * Set or reset the needUpdate flag
     * @param needUpdate true if we need to update the UI
     */
    public synchronized void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

}
