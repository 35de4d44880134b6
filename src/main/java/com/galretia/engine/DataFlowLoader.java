/*
 * Reads a data flow definition file from the configured data flow folder and turns it into a
 * DataFlow. The root element must be DataFlow; it is loaded first, and then its deferred inputs
 * are resolved. Each failure is reported as a message on the MessageStack, and the method returns
 * null instead of throwing.
 */
package com.galretia.engine;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class DataFlowLoader {

    private static final String DATAFLOW = "DataFlow";
    private static DocumentBuilderFactory dbFactory;

    static {
        // A single non-validating factory is shared by every call.
        dbFactory = XMLHelper.newDBFactoryNonValidating();
    }

    private DataFlowLoader() { // Private constructor to hide the implicit public one
    }

    public static DataFlow loadDataFlow(AllRepositories allRepo, String fileName) {
        try {
            Document document = null;

            DocumentBuilder db;
            // The factory is locked while a builder is created, because DocumentBuilderFactory is
            // not guaranteed to be thread-safe; each call then parses with its own builder.
            synchronized (dbFactory) {
                db = dbFactory.newDocumentBuilder();
            }
            // fileName is appended to the data flow path as it is, with no separator added.
            File f = new File(SystemProperties.getInstance().getDataFlowPath() + fileName);
            try {
                document = db.parse(f);

                Element el = document.getDocumentElement();

                // A wrong root tag is reported with the file name and makes the method return
                // null.
                if (!el.getNodeName().equals(DataFlowLoader.DATAFLOW)) {
                    MessageInfo mi =
                        new MessageInfo(2, "ERR-DD-XML004", "$err.BadRootTag", fileName);
                    MessageStack.getInstance().addMessage(mi);
                    return null;
                }

                DataFlow dataflow = new DataFlow(allRepo);
                dataflow.load(el);
                // Deferred inputs are resolved only after load, so the data sources they refer to
                // are already known.
                dataflow.loadDefferedInputs(el);
                return dataflow;
            } catch (IOException ex) {
                MessageInfo mi =
                    new MessageInfo(2, "ERR-DD-FIL001", "$err.CantOpenFile", fileName);
                mi.addDetail(ex.getMessage());
                MessageStack.getInstance().addMessage(mi);

            } catch (SAXException ex) {
                MessageInfo mi =
                    new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", fileName);
                mi.addDetail(ex.getMessage());
                MessageStack.getInstance().addMessage(mi);
            }
        } catch (ParserConfigurationException e) {
            MessageInfo mi =
                new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", e.getMessage());
            MessageStack.getInstance().addMessage(mi);
        }
        return null;
    }

}
