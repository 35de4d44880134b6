package com.galretia.utils;

import com.galretia.exceptions.GalreTiaException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * An abstract repository loader.
 */
public abstract class RepositoryLoader {
	/**
	 * Unique parser factory.
	 */
	private static DocumentBuilderFactory dbFactory = XMLHelper
			.newDBFactoryNonValidating();

	/**
	 * Repository path,
	 */
	private String repoPath = null;
	
	/**
	 * Crypt key.
	 */
	private String cryptKey = null;

	/**
	 * Debug flag.
	 */
	private static final boolean PRINTDEBUG = false;

	/**
	 * Default constructor.
	 * @param path The repository path
	 */
	public RepositoryLoader(final String path) {
		repoPath = path;
	}
	
	/**
	 * The root tag of the repository.<br>
	 *  - eg. "rootTag" tag for &lt;rootTag&gt;.
	 * @return The root tag of the repository.
	 */
	protected abstract String getRootTag();
	
	/**
	 * The tag of the repository's elements.<br>
	 *  - eg. "elementTag" tag for &lt;elementTag&gt;.
	 * @return The tag of the repository's elements.
	 */
	protected abstract String getElementTag();
	
	/**
	 * Initialize the repository.
	 * @param base The main root tag element.
	 */
	protected abstract void initLoad(final Element base);
	
	/**
	 * Initialize an element.
	 * @param base An element of the repository.
	 * @return The right order of the element in comparaison with other elements.
	 */
	protected abstract int initElement(final Element base);
	
	/**
	 * Initialize the repository before saving it.
	 * @param base The main root tag element.
	 */
	protected abstract void initSave(final Element base);

	/**
	 * Get all keys of the repository's elements.
	 * @return The set of keys for the repository's elements.
	 */
	protected abstract Set<String> getKeys();
	
	/**
	 * Add an element to the repository.<br>
	 *  - eg. &lt;elementTag attr1="keyValue" attr2="elt.attr2"&gt;
	 * @param key An element's key.
	 * @param base The root tag element.
	 */
	protected abstract void addElement(final String key, final Element base);
	
	/**
	 * Set the full repository path.
	 * @param path The repository path.
	 */
	protected final void setRepositoryPath(final String path) {
		repoPath = path;
	}
	
	/**
	 * Get the full repository path.
	 * @return The full repository path.
	 */
	public final String getRepositoryPath() {
		return repoPath;
	}
	
	/**
	 * Load the repository.
	 */
	public final void loadRepository() {
		if (repoPath == null) {
			MessageStack.getInstance().addText("RepositoryLoader.java:56 null repository path");
			return;
		}

		if (repoPath.indexOf("http://") == 0 || repoPath.indexOf("https://") == 0)
		{
			try {
				String file = CacheManager.getInstance().download(repoPath);
				loadRepository(file);
			} catch(final GalreTiaException de) {
				 final MessageInfo msgInfo = new MessageInfo(
						 2,
						 "ERR-DD-FIL001",
						 "$err.CantOpenFile",
						 repoPath);
				 msgInfo.addDetail(de.getMessage());
				 MessageStack.getInstance().addMessage(msgInfo);
			}
		}
		else {
			loadRepository(repoPath);
		}		
	}
	
	/**
	 * Load the repository.
	 * @param fileName Repository file name.
	 */
	
	private void loadRepository(final String fileName) {
		// A missing file is skipped silently, with no message.
		if (fileName == null || !FileHelper.fileExist(fileName)) {
			return;
		}

		try {
			DocumentBuilder docBuilder;
			// The factory is shared by every loader, and DocumentBuilderFactory is not guaranteed
			// to be thread-safe, so builders are created under its lock.
			synchronized (dbFactory) {
				docBuilder = dbFactory.newDocumentBuilder();
			}
			Document doc = null;	
			try {
				
				// Only a ".xmc" file with a key set is decrypted. Any other file, including ".xmc"
				// without a key, is parsed as plain XML.
				if (fileName.endsWith(".xmc") && cryptKey != null) {
					byte[] content = FileHelper.readCryptedFile(fileName, new Crypter(cryptKey));
					doc = docBuilder.parse(new ByteArrayInputStream(content));
				} else {
					doc = docBuilder.parse(new File(fileName));
				}
			
			Element repo = doc.getDocumentElement();
			// Any other root tag is reported, and nothing is loaded.
			if (repo.getNodeName().equals(getRootTag())) {
				initLoad(repo);
				// getElementsByTagName matches descendants at any depth, in document order, not
				// only direct children of the root.
				NodeList list = repo.getElementsByTagName(getElementTag());
				int order = 0;
				for (int i = 0; i < list.getLength(); ++i) {
					order+= initElement((Element) list.item(i));
				}
			} else {
				MessageStack.getInstance().addMessage(
						new MessageInfo(
								2,
								"ERR-DD-XML004",
								"$err.BadRootTag",
								fileName));
			}
				
			} catch (final IOException ioe) {
				final MessageInfo msgInfo = new MessageInfo(
						2,
						"ERR-DD-FIL001",
						"$err.CantOpenFile",
						fileName);
				msgInfo.addDetail(ioe.getMessage());
				MessageStack.getInstance().addMessage(msgInfo);
			} catch (final SAXException sxe) {
				final MessageInfo msgInfo = new MessageInfo(
						2,
						"ERR-DD-XML001",
						"$err.MalformedXML",
						fileName);
				msgInfo.addDetail(sxe.getMessage());
				MessageStack.getInstance().addMessage(msgInfo);
			}			
		} catch (final ParserConfigurationException pce) {
			final MessageInfo msgInfo = new MessageInfo(
					2,
					"ERR-DD-XML003",
					"$err.InvalidXMLConfig",
					pce.getMessage());
			MessageStack.getInstance().addMessage(msgInfo);
		}
	}
	
	/**
	 * Save the repository.
	 */
	public final void saveRepository() {
		if (repoPath == null) {
			MessageStack.getInstance().addText("RepositoryLoader.java:155 null repository path");
			return;
		}

		// URL repositories are read-only. Saving one only logs a message.
		if (repoPath.indexOf("http://") == 0 || repoPath.indexOf("https://") == 0)
		{
			MessageStack.getInstance().addText("ERROR: Trying to write repo that is a URL " + repoPath);
		} else {
			saveRepository(repoPath);	
		}
		
	}
	
	/**
	 * Save the repository.
	 * @param fileName Repository file name.
	 */
	public final void saveRepository(final String fileName) {
		try {
			DocumentBuilder docBuilder;
			synchronized (dbFactory) {
				docBuilder = dbFactory.newDocumentBuilder();
			}
			// Order matters: the root is appended first, then initSave adds the description, then
			// the keyed elements follow.
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement(getRootTag());
			doc.appendChild(rootElement);
			//	Add the description
			initSave(rootElement);
			//	Add the elements and save
			addAllElements(rootElement);
			//	Transform and output
			DOMSource docSource = new DOMSource(doc);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// Only turns indentation on. The indent amount depends on the Transformer
			// implementation.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// Follows the same rule as loading: the output is encrypted only for ".xmc" with a
			// key, so the file can be read back.
			if (fileName.endsWith(".xmc") && cryptKey != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				transformer.transform(docSource, new StreamResult(out));
				Crypter crypter = new Crypter(cryptKey);
				FileHelper.writeCryptedFile(fileName, out.toByteArray(), crypter);
			} else {
				File newXMLFile = new File(fileName);
				transformer.transform(docSource, new StreamResult(newXMLFile));
			}
		} catch (final ParserConfigurationException pce) {
			final MessageInfo msgInfo = new MessageInfo(
					2,
					"ERR-DD-XML003",
					"$err.InvalidXMLConfig",
					pce.getMessage());
			MessageStack.getInstance().addMessage(msgInfo);
		} catch (final TransformerException pce) {
			final MessageInfo msgInfo = new MessageInfo(
					2,
					"ERR-DD-XML003",
					"$err.InvalidXMLConfig",
					pce.getMessage());
			MessageStack.getInstance().addMessage(msgInfo);
		} catch (final IOException ioe) {
			final MessageInfo msgInfo = new MessageInfo(
					2,
					"ERR-DD-FIL001",
					"$err.CantOpenFile",
					fileName);
			msgInfo.addDetail(ioe.getMessage());
			MessageStack.getInstance().addMessage(msgInfo);
		}
	}

	/**
	 * Add all documents.
	 * @param rootElement The root element.
	 */
	protected final void addAllElements(final Element rootElement) {
		Set<String> keys = getKeys();
		// A null key set writes no elements. The element order follows the set's iterator.
		if (keys != null) {
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				addElement(it.next(), rootElement);
			}
		}
	}

	/**
	 * Format repository file name according to environment information.
	 * @param fileName The base file name eg. ("filename").
	 * @param privateRepository A suffix appended to the base file name.
	 * @return The full repository file name with the ".xmc" or ".xml" extension eg. ("filename_vp_lt.xml").<br/>
	 *          Return null if the file does not exist.
	 */
	public static final String findRepository(final String fileName, final String privateRepository) {
		// The first existing suffix wins: product+language, product, manufacturer+language,
		// manufacturer, language, else none. For example, "repo" + "_vp" with product "LT" and
		// language "en" tries "repo_vp_lt_en" first.
		String newFileName = fileName + privateRepository;
		String product = SystemProperties.getInstance().getProductID();
		String manufactor = SystemProperties.getInstance().getManufacturer();
		String language = LocaleMessageManager.getInstance().getLangCode();
		if (product != null && language != null && FileHelper.fileExist(newFileName + "_" + product.toLowerCase()
				+ "_" + language.toLowerCase() + ".xm?")) {
			newFileName += "_" + product.toLowerCase()
					+ "_" + language.toLowerCase();
		} else if (product != null && FileHelper.fileExist(newFileName + "_" + product.toLowerCase() + ".xm?")) {
			newFileName += "_" + product.toLowerCase();
		} else if (manufactor != null && language != null && FileHelper.fileExist(newFileName + "_" + manufactor.toLowerCase()
				+ "_" + language.toLowerCase() + ".xm?")) {
			newFileName += "_" + manufactor.toLowerCase()
					+ "_" + language.toLowerCase();
		} else if (manufactor != null && FileHelper.fileExist(newFileName + "_" + manufactor.toLowerCase() + ".xm?")) {
			newFileName += "_" + manufactor.toLowerCase();
		} else if (language != null && FileHelper.fileExist(newFileName + "_" + language.toLowerCase() + ".xm?")) {
			newFileName += "_" + language.toLowerCase();
		}
		String finalFileName;
		// ".xmc" is preferred when both extensions exist. The method returns null when neither
		// exists.
		if (FileHelper.fileExist(newFileName + ".xmc")) {
			finalFileName = newFileName + ".xmc";
		} else {
			finalFileName = newFileName + ".xml";
		}
		if (FileHelper.fileExist(finalFileName)) {
			return finalFileName;
		}
		return null;
	}
	
	/**
	 * Set cryptkey
	 * @param cryptKey The key used for encrypted ".xmc" repositories.
	 */
	protected final void setCryptKey(final String cryptKey) {
		this.cryptKey = cryptKey;
	}
}
