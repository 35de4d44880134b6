package com.galretia.engine;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * GalreTia XML document loader : this utility class centralizes document
 * loading functionality.
 */
public final class DocumentLoader {
	private final static String WALLET = "Wallet";
	/**
	 * One shared factory for all loads, guarded by the lock below because factory calls are not
	 * thread-safe. A new DocumentBuilder is created per call, so parsing itself runs outside the
	 * lock.
	 */
	private static DocumentBuilderFactory dbFactory = XMLHelper.newDBFactoryNonValidating();

	/**
	 * Constructor made private : only static methods.
	 */
	private DocumentLoader() {
	}

	/**
	 * load a document from a filename.
	 * 
	 * @param r
	 *            pointer on the repository manager
	 * @param filename
	 *            the filename to load
	 * @return the loaded document or null if error occurs (error information
	 *         stored into MessageStack singleton)
	 */
	public static DDDocument loadDocument(AllRepositories r, String filename) {
		// parse with DOM Document
		DocumentBuilder builder;
		
		// Every failure returns null and leaves its reason on the MessageStack. Callers must check
		// for null instead of catching exceptions.
		try {
			Element rootElement = null;
			synchronized (dbFactory) {
				builder = dbFactory.newDocumentBuilder();
			}

			File file = new File(filename);
			try {
				Document doc = builder.parse(file);
				rootElement = doc.getDocumentElement();
				// The root element must be named exactly "Wallet". Any other root is rejected
				// before a DDDocument is built.
				if (!rootElement.getNodeName().equals(WALLET)) {
					MessageStack.getInstance().addMessage(
							new MessageInfo(2, "ERR-DD-XML004", "$err.BadRootTag",
									filename));
					
					return null;
				}
				// load wallet document
				DDDocument doc2 = new DDDocument(r);
				// A load failure returns null with no message added here.
				if (!doc2.load(rootElement)) {
					return null;
				}
				return doc2;
			} catch (IOException e) {
				 MessageInfo mi = new MessageInfo(2,
						 "ERR-DD-FIL001", "$err.CantOpenFile", filename);
				 // The parser's message is kept as a detail beside the file name.
				 mi.addDetail(e.getMessage());
				 MessageStack.getInstance().addMessage(mi);
				 
				 return null;
			} catch (SAXException e) {
				 MessageInfo mi = new MessageInfo(2,
						 "ERR-DD-XML001", "$err.MalformedXML", filename);
				 mi.addDetail(e.getMessage());
				 MessageStack.getInstance().addMessage(mi);
				 
				 return null;
			}
		} catch (ParserConfigurationException pce) {
			MessageInfo mi = new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig",
					pce.getMessage());
			
			MessageStack.getInstance().addMessage(mi);
			
			return null;
		}
	}
}
