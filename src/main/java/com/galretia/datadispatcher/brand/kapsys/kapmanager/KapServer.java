package com.galretia.datadispatcher.brand.kapsys.kapmanager;

import com.galretia.events.ProgressEvent;
import com.galretia.events.ProgressListener;
import com.galretia.events.StateListener;
import com.galretia.exceptions.GalreTiaException;
import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.exceptions.ExceptionInterrupt;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.userinterface.brand.kapsys.events.KapsyncEvent;
import com.galretia.userinterface.brand.kapsys.events.KapsyncListener;
import com.galretia.utils.Base64;
import com.galretia.utils.CacheManager;
import com.galretia.utils.DownloadFileFromURL;
import com.galretia.utils.FileHelper;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.MessageInfo;
import com.galretia.utils.MessageStack;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.utils.XMLHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.HttpMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * KapServer Handles calls to the Kapsys webserver.
 *
 * <p>
 * How to use it :
 * <pre>
 * // Create KapServer object
 * KapServer kapServer = KapServer.getInstance();
 * 
 * // Set credentials
 * kapServer.setKnId(kn);
 * kapServer.setPassword(pw);
 * 
 * // Start the polling timer
 * kapServer.startServer();
 * 
 * // Start the synchro
 * kapServer.startSynchro();
 * </pre>
 * </p>
 * 
 */
public final class KapServer {

	/**
	 * Singleton instance.
	 */
	private static KapServer instance = null;

	/**
	 * XML document builder factory
	 */
	private static DocumentBuilderFactory dbFactory = XMLHelper.newDBFactoryNonValidating();

	// Those constants represent the values returned by the server pages
	private static final String RET_CODE_0 = "0";

	private static final String RET_CODE_1 = "1";

	private static final String RET_CODE_2 = "2";

	private static final String RET_CODE_3 = "3";

	/**
	 * The ${...} tokens are filled by replaceTokens at request time, so each call uses the knId
	 * and password current at that moment.
	 */
	private static final String FIRSTSTEP_ACTIONURL = "action/firststep.php?id=${b64_kn}${md5_pw}";

	private static final String POLL_ACTIONURL = "action/poll.php?id=${md5_knpw}";

	private static final String UPDATE_ACTIONURL = "action/update.php?id=${md5_knpw}";

	private static final String UPLOADFILE_ACTIONURL = "action/upload_file.php";

	private static final String UPLOADTREE_ACTIONURL = "action/upload_tree.php";

	private static final String REGISTERCHECK_ACTIONURL = "action/registerCheck.php?id=${b64_kn}";

	private static final String RETURNS_ACTIONURL = "action/returns.php";

	private static final String PLUGOFF_ACTIONURL = "action/plugoff.php?id=${md5_knpw}";

	private static final boolean DEBUG = false;

	private static final String REGISTER_PAGEURL = "action/register.php?id=${b64_kn}";

	// Return codes

	/**
	 * Returned if an error occurs
	 */
	private final static int CODE_ERROR = -10;

	// Return codes for first step

	/**
	 * Returned for a new user
	 */
	private final static int CODE_NEWUSER = 0;

	/**
	 * Returned if the user needs to upload the tree
	 */
	private final static int CODE_USEROK = 1;

	/**
	 * Returned if we reject the user
	 */
	private final static int CODE_REJECT = 2;

	/**
	 * Returned if the password is wrong
	 */
	private final static int CODE_BADPW = 3;

	// Return codes for poll step

	/**
	 * No update is needed
	 */
	private final static int CODE_NOUPDATENEEDED = 0;

	/**
	 * An update is needed
	 */
	private final static int CODE_UPDATENEEDED = 1;

	// Return codes for upload diag
	/**
	 * The tree upload is a success
	 */
	private final static int CODE_TREEUPLOADED = 0;

	/**
	 * The tree upload failed
	 */
	private final static int CODE_TREENOTUPLOADED = 1;

	/**
	 * The PHP session name.
	 */
	private static final String RET_CODE_PHPSESSID = "PHPSESSID";

	/**
	 * The Kapsys ok token.
	 */
	private static final String RET_CODE_OK = "OK";

	// Return codes for file upload
	private final static int CODE_CHUNK_OK = 0;

	private final static int CODE_CHUNK_NOK = 1;

	private final static int CODE_UPLOAD_FAILED = 0;

	private final static int CODE_UPLOAD_OK = 1;

	// Return codes for file download
	private final static int CODE_DOWNLOAD_FAILED = 0;

	private final static int CODE_DOWNLOAD_OK = 1;

	// Return codes for returns
	private final static int CODE_RETURNS_NACK = 0;

	private final static int CODE_RETURNS_ACK = 1;

	// Return codes for update diag
	private final static int CODE_UPDATE_OK = 1;

	/**
	 * These equal CODE_RETURNS_ACK and CODE_RETURNS_NACK (1 and 0), the values doUpdateAction
	 * returns after posting the returns. The thread's comparison with CODE_UPDATE_OK relies on
	 * that.
	 */
	private final static int CODE_UPDATE_FAILED = 0;

	/**
	 * Returned if the registration is confirmed by the Kapsys server
	 */
	public final static int CODE_REGCHECKOK = 1;

	/**
	 * Returned if we must wait the checking of kn/pw on the Kapsys server
	 */
	private final static int CODE_REGCHECKWAIT = 0;

	/**
	 * The time in millisecondes between 2 poll operations.
	 */
	private static final long DEFAULTPOLLTIME = 5000;

	/**
	 * The max size (in bytes) of one POST operation.
	 */
	private static final int CHUNKSIZE = 1024000;

	/**
	 * The number of retries when an error occurs.
	 */
	private static final int NB_RETRIES = 3;

	/**
	 * The server is stopped.
	 */
	private static final int STATE_STOPPED = 0;

	/**
	 * The server is running.
	 */
	private static final int STATE_RUNNING = 1;

	/**
	 * The server must be stopped.
	 */
	private static final int STATE_STOP = 2;

	/**
	 * The radix for CRC32 (base 16, aka, hexadecimal)
	 */
	private static final int RADIX16 = 16;

	// Current task of the server

	/**
	 * The server is idle.
	 */
	private static final int TASK_IDLE = -1;

	/**
	 * Then server has to make the first step action.
	 */
	private static final int TASK_FIRSTSTEP = 0;

	/**
	 * In this state, the retry time may be lesser (10 sec).
	 */
	private final static int FIRSTSTEPRETRYTIME = 10000;

	/**
	 * The server has to do a poll type action.
	 */
	private static final int TASK_POLLING = 1;

	/**
	 * The server has to do an update type action.
	 */
	private static final int TASK_UPDATE = 2;

	/**
	 * The server has to check if we registered our machine into Kapsys DB.
	 */
	private static final int TASK_REGISTERCHECK = 3;

	/**
	 * The time the thread waits while idle.
	 */
	private static final long IDLE_TIME = 500;

	/**
	 * In this state, the thread is waiting for a while (about 100ms).
	 */
	private static final long WAIT_TIME = 100;

	// Other defines

	/**
	 * By what should we multiply each value to get milliseconds
	 */
	private static final int MSTOSEC = 1000;

	/**
	 * Current task.
	 */
	private int currentTask = TASK_REGISTERCHECK;

	/**
	 * Kapserver URL (obtained from the UIProperties singleton).
	 */
	private String serverURL = null;

	/**
	 * XML document builder.
	 */
	private DocumentBuilder docBuilder;

	/**
	 * The date format used for the file dates sent to the server.
	 */
	private DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * Empty until setKnId is called. Together with the password it feeds the tokens filled by
	 * replaceTokens.
	 */
	private String knId = "";

	/**
	 * The user password - Used to compute md5 of knId/pw.
	 */
	private String password = "";

	/**
	 * Our customer data directory.
	 */
	private String datadir = "";

	/**
	 * The polling thread/timer.
	 */
	private KapServerThread serverThread = null;

	/**
	 * The Kapsync listeners listening on in fireKapsyncEvent().
	 */
	private Vector<KapsyncListener> kapsyncListeners = new Vector<KapsyncListener>();

	/**
	 * The list of progress listener.
	 */
	private Vector<StateListener> progressListeners = new Vector<StateListener>();

	/**
	 * The size of the HTTP buffer.
	 */
	private static final int HTTP_BUFFERSIZE = 16384;

	/**
	 * Fire an event to all KapsyncReceiver (with a details value).
	 */
	private void fireKapsyncEvent(int code, int detail) {
		KapsyncEvent event = new KapsyncEvent(this, code);
		event.detail = detail;
		event.fire(kapsyncListeners);
	}

	/**
	 * Fire an event (with no details value).
	 */
	public void fireKapsyncEvent(int code) {
		KapsyncEvent event = new KapsyncEvent(this, code);
		event.fire(kapsyncListeners);
	}

	private void throwInterrupt(Exception cause) throws ExceptionInterrupt {
		// The message is pushed on the MessageStack before the exception is thrown, so it stays
		// recorded even if a caller discards the exception.
		String errMsg = LocaleMessageManager.getInstance().getMessage("$err.UserInterrupt");
		MessageInfo msg = new MessageInfo(2, "ERR-DD-INT001", "$err.UserInterrupt", errMsg);
		MessageStack.getInstance().addMessage(msg);
		ExceptionInterrupt e = new ExceptionInterrupt();
		e.setMessageInfo(msg);
		if (cause != null) {
			e.initCause(cause);
		}
		e.fillInStackTrace();
		throw e;
	}

	/**
	 * Method getInstance.
	 * 
	 * @return KapServer
	 */
	public static synchronized KapServer getInstance() {
		if (instance == null) {
			instance = new KapServer();
		}
		return instance;
	}

	/**
	 * The hidden constructor : must use getInstance() call. It affects the kapserver url. It instanciates docBuilder.
	 */
	private KapServer() {
		super();
		serverURL = UIProperties.getInstance().getValue("KapServer");
		try {
			// dbFactory is static and DocumentBuilderFactory gives no guarantee for concurrent
			// use, so configuring it and building from it happen under its lock.
			synchronized (dbFactory) {
				// Server answers must not load external entities
				try {
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ex) {
					// Parser without these features: keep its defaults
				}
				// If this throws, docBuilder stays null and the error is only put on the
				// MessageStack.
				docBuilder = dbFactory.newDocumentBuilder();
			}
		} catch (ParserConfigurationException ex) {
			MessageInfo msg =
					new MessageInfo(2, "ERR-DD-XML003", "$err.InvalidXMLConfig", ex.getMessage());
			MessageStack.getInstance().addMessage(msg);
		}
	}

	/**
	 * Called by external objects to start the synchro.
	 */
	public void startSynchro() {
		// Only an idle server is moved to polling. During register check, first step or update
		// this has no effect.
		if (currentTask == TASK_IDLE) {
			currentTask = TASK_POLLING;
		}
	}

	/**
	 * Allow external objects to listen to events fired in the thread.
	 * 
	 * @param receiver
	 *            KapsyncReceiver
	 */
	public void addKapsyncListener(KapsyncListener receiver) {
		if (receiver != null) {
			kapsyncListeners.add(receiver);
		}
	}

	/**
	 * Allow external objects to listen to progress events fired in the thread.
	 * 
	 * @param receiver
	 *            ProgressReceiver object to add to the list.
	 */
	public void addProgressListener(ProgressListener receiver) {
		if (receiver != null) {
			progressListeners.add(receiver);
		}
	}

	/**
	 * Replace tokens in the string (like ${md5_knpw}).
	 * 
	 * @param in
	 *            String
	 * @return String
	 */
	private String replaceTokens(String in) {
		if (in == null) {
			return null;
		}
		// The tokens do not overlap ("${md5_kn}" needs the closing brace right after "kn"), so the
		// order of replacements does not change the result. All four values are computed on every
		// call, whether or not their token appears.
		return in.replace("${md5_knpw}", FileHelper.md5FromString(knId + password))
				.replace("${md5_kn}", FileHelper.md5FromString(knId))
				.replace("${b64_kn}", Base64.encodeString(knId, "iso-8859-1"))
				.replace("${md5_pw}", FileHelper.md5FromString(password));
	}

	/**
	 * The generic way to download a page from the Kapsys server.
	 * 
	 * @param action
	 *            String The action to call.
	 * @return byte[] The result of the call.
	 * @throws ExceptionCantDownloadFile
	 *             if something went wrong with the download (io error, the page didn't exist, etc.)
	 */
	private byte[] requestAction(String action, ProgressIndicator progInd) throws ExceptionCantDownloadFile,
			ExceptionInterrupt {
		// With no server URL, no request is made and null is returned. Callers treat that like an
		// empty answer.
		if (serverURL == null || serverURL.length() == 0) {
			return null;
		}
		String url = serverURL + replaceTokens(action);
		byte[] result = DownloadFileFromURL.download(url, progInd);
		if (result == null) {
			System.err.println("Error while calling " + url + ": Response is null");
		}
		return result;
	}

	/**
	 * Method postAction.
	 * 
	 * @param action
	 *            String
	 * @param args
	 *            HashMap
	 * @param progInd
	 *            ProgressIndicator
	 * @return byte[]
	 * @throws ExceptionCantDownloadFile
	 * @throws ExceptionInterrupt
	 */
	private byte[] postAction(String action, HashMap<String, String> args, ProgressIndicator progInd)
			throws ExceptionCantDownloadFile, ExceptionInterrupt {
		String url = serverURL + replaceTokens(action);
		byte[] result = DownloadFileFromURL.post(url, args, "application/x-www-form-urlencoded", progInd);
		if (result == null) {
			System.err.println("Error while calling " + url + ": Response is null");
		}
		return result;
	}

	/**
	 * This method makes the first step into the Kapsys updating protocol. It can return : CODE_NEWUSER, CODE_USEROK,
	 * CODE_REJECT, CODE_BADPW.
	 * 
	 * @param progInd
	 *            ProgressIndicator: the user progress display.
	 * @return int the return code (see above).
	 * @throws ExceptionCantDownloadFile
	 *             if there's an http error.
	 * @throws ExceptionInterrupt
	 * 
	 */
	public int doFirstStepAction(ProgressIndicator progInd) throws ExceptionCantDownloadFile, ExceptionInterrupt {
		String temp = null;
		if (progInd != null) {
			progInd.progress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.Identifying"), 0L, 1);
		}
		// The answer starts with :
		// 0 - new user
		// 1 - the user must upload the tree
		// 2 - the user is rejected
		// 3 - bad password
		try {
			byte[] ret = requestAction(FIRSTSTEP_ACTIONURL, progInd);
			if (ret != null && ret.length > 0) {
				// Answers are decoded with the platform charset and matched on their first
				// character only, e.g. "1 upload" gives CODE_USEROK.
				temp = (new String(ret)).trim();
				if (temp.startsWith(RET_CODE_0)) {
					if (progInd != null) {
						progInd.progress(progInd.getCurrentPhase(), 100L, 13);
					}
					return CODE_NEWUSER;
				}
				if (temp.startsWith(RET_CODE_1)) {
					if (progInd != null) {
						progInd.progress(progInd.getCurrentPhase(), 100L, 5);
					}
					return CODE_USEROK;
				}
				if (temp.startsWith(RET_CODE_2)) {
					if (progInd != null) {
						progInd.progress(progInd.getCurrentPhase(), 100L, 13);
					}
					return CODE_REJECT;
				}
				if (temp.startsWith(RET_CODE_3)) {
					if (progInd != null) {
						progInd.progress(progInd.getCurrentPhase(), 100L, 13);
					}
					return CODE_BADPW;
				}
			}
		} catch (ExceptionCantDownloadFile ex) {
			if (progInd != null) {
				progInd.progress(progInd.getCurrentPhase(), 100L, 13);
				progInd.addException(ex);
			}
			throw ex;
		}
		if (progInd != null) {
			progInd.progress(progInd.getCurrentPhase(), 100L, 13);
		}
		// If we get here, it means we didn't found a valid pattern, something was wrong ...
		return CODE_ERROR;
	}

	/**
	 * The polling action: ask the server if there's something new to do on client side.
	 * 
	 * @return int CODE_UPDATENEEDED, CODE_NOUPDATENEEDED, and the nextPollTime will be set.
	 * @throws ExceptionCantDownloadFile
	 */
	public int doPollAction() throws ExceptionCantDownloadFile, ExceptionInterrupt {
		int result = CODE_ERROR;
		// Polls pass no progress indicator, so they do not appear in the progress display.
		byte[] ret = requestAction(POLL_ACTIONURL, null);
		if (ret != null && ret.length > 0) {
			Document doc = parseXMLResponse(ret);
			if (doc != null) {
				Element root = doc.getDocumentElement();
				// Check the document
				if (root.getNodeName().equals("poll")) {
					// Update needed ?
					if (root.getElementsByTagName("update").getLength() > 0) {
						// Only the first update element counts. A value other than 0 or 1 leaves
						// CODE_ERROR.
						String temp = root.getElementsByTagName("update").item(0).getTextContent().trim();
						if (temp.startsWith(RET_CODE_1)) {
							result = CODE_UPDATENEEDED;
						} else if (temp.startsWith(RET_CODE_0)) {
							result = CODE_NOUPDATENEEDED;
						}
					}
					// Next poll time ?
					if (root.getElementsByTagName("nextpoll").getLength() > 0) {
						String temp = root.getElementsByTagName("nextpoll").item(0).getTextContent().trim();
						try {
							// nextpoll is in seconds, e.g. "30" gives 30000 ms. A non-numeric
							// value resets the delay to DEFAULTPOLLTIME. A poll answer without
							// nextpoll keeps the previous delay.
							serverThread.nextPollTime = Integer.parseInt(temp) * MSTOSEC;
						} catch (NumberFormatException ex) {
							serverThread.nextPollTime = DEFAULTPOLLTIME;
							MessageStack.getInstance().addText(ex.getMessage() + " : " + temp);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * This method interrogates Kapsys server to know if it's really registered.
	 * 
	 * @return int the value of the CODE_, which may be: CODE_REGCHECKOK, CODE_REGCHECKWAIT or an error code.
	 * @throws ExceptionCantDownloadFile
	 */
	public int doPollRegisterCheckAction(ProgressIndicator progInd) throws ExceptionCantDownloadFile, ExceptionInterrupt {
		String temp = null;
		if (progInd != null) {
			progInd.progress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RegInProgress"), 0L, 1);
		}
		try {
			byte[] ret = requestAction(REGISTERCHECK_ACTIONURL, progInd);
			if (ret != null && ret.length > 0) {
				temp = new String(ret).trim();
				// Only the first character is tested, so an answer like "12" counts as confirmed.
				if (temp.startsWith("1")) {
					if (progInd != null) {
						progInd.progress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RegOK"), 100L, 5);
					}
					return CODE_REGCHECKOK;
				}
				if (temp.startsWith("0")) {
					return CODE_REGCHECKWAIT;
				}
				// Any other answer that is a whole integer is returned as is, e.g. "-3" returns
				// -3. An answer of "-10" cannot be told apart from CODE_ERROR.
				try {
					int code = Integer.parseInt(temp);
					// the return code is an error return
					if (progInd != null) {
						progInd.progress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.RegERROR"), 100L,
								13);
					}
					return code;
				} catch (NumberFormatException ex) {
				}
			}
		} catch (ExceptionCantDownloadFile ex) {
			if (progInd != null) {
				progInd.progress(progInd.getCurrentPhase(), 100L, 13);
				progInd.addException(ex);
			}
			throw ex;
		}
		if (progInd != null) {
			progInd.progress(progInd.getCurrentPhase(), 100L, 13);
		}
		// If we get here, it means we didn't found a valid pattern, something was wrong ...
		return CODE_ERROR;
	}

	/**
	 * Get the list of all the files in 'folder', subfolders included.
	 * 
	 * @param folder
	 *            File The folder to begin the search.
	 * @return Vector<File> The list of all the files.
	 */
	private Vector<File> getFolderFileList(File folder) {
		Vector<File> result = new Vector<File>();
		// Folders themselves are not listed, only the files beneath them. A folder whose listFiles
		// gives null adds nothing.
		File[] files = folder.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					result.addAll(getFolderFileList(files[i]));
				} else {
					result.add(files[i]);
				}
			}
		}
		return result;
	}

	/**
	 * Return the CRC32 of a string.
	 * 
	 * @param blob
	 *            The String to be computed.
	 * @return long The resulting CRC32, as a long.
	 */
	private long crc32(String blob) {
		CRC32 crc = new CRC32();
		crc.reset();
		// getBytes uses the platform charset, so text with non-ASCII characters can give different
		// CRCs under different default charsets.
		crc.update(blob.getBytes());
		return crc.getValue();
	}

	/**
	 * Tell if a path resolves to the customer data directory or to a location inside it.
	 * 
	 * @param path
	 *            String The path to check.
	 * @return boolean true if the path stays inside datadir.
	 */
	private boolean isInsideDatadir(String path) {
		try {
			String base = new File(datadir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Canonical paths resolve ".." and symbolic links before comparing. The trailing
			// separator keeps a sibling such as "/data/cust2" from matching a datadir of
			// "/data/cust".
			return target.equals(base) || target.startsWith(FileHelper.ensureLastFSEP(base));
		} catch (IOException ex) {
			// A path that cannot be resolved counts as outside, so the caller reports it as a
			// failure and leaves the disk untouched.
			return false;
		}
	}

	/**
	 * Send the customer data tree to the server (diag).
	 * 
	 * @param progInd
	 *            ProgressIndicator the user progress display.
	 * @return something !=0 when there's an error.
	 * @throws ExceptionCantDownloadFile
	 */
	public int doUploadTreeAction(ProgressIndicator progInd) throws ExceptionCantDownloadFile, ExceptionInterrupt {
		if (progInd != null) {
			progInd.progress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.UploadingData"), 0L, 1);
		}
		// The hashtable arguments
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("id", replaceTokens("${md5_knpw}"));
		// Only the system folder under datadir is listed. A missing folder gives an empty tree,
		// which is still posted.
		File dir = new File(FileHelper.ensureLastFSEP(datadir) + "system");
		Vector<File> files = getFolderFileList(dir);
		StringBuffer fileList = new StringBuffer();
		fileList.append("<tree seperator=\"\\\">\n");
		for (File aFile : files) {
			// Modification time in local time as 14 digits, the same format used in the returns.
			String dateModif = df.format(new Date(aFile.lastModified()));
			String size = String.valueOf(aFile.length());
			fileList.append("< file changed=\"" + dateModif + "\" size=\"" + size + "\">");
			fileList.append("<![CDATA[");
			String temp = aFile.getAbsolutePath();
			// Makes the path relative to the system folder and prefixes "/system". For example,
			// datadir "/data/cust/" and file "/data/cust/system/a/b.txt" give "/system/a/b.txt",
			// sent as "\system\a\b.txt".
			temp = "/system" + temp.substring(dir.getAbsolutePath().length());
			fileList.append(XMLHelper.xmlEncode(temp.replace('/', '\\')));
			fileList.append("]]>< /file>\n");
		}
		fileList.append("</tree>\n");
		String list = fileList.toString();
		args.put("file", list);
		// The CRC is taken over the text with CRLF line ends, not over the LF text that is posted,
		// and is sent in hexadecimal. The returns post sends its CRC in decimal.
		args.put("crc", Long.toHexString(crc32(list.replace("\n", "\r\n"))));
		// Call the action with arguments
		// Result ends with : 1 - OK, 0 - FAILED
		try {
			byte[] ret = postAction(UPLOADTREE_ACTIONURL, args, progInd);
			if (ret != null && ret.length > 0) {
				String temp = (new String(ret)).trim();
				// This answer is read by its last character, while the other actions look at the
				// first.
				if (temp.endsWith("0")) {
					if (progInd != null) {
						progInd.progress(progInd.getCurrentPhase(), 100L, 13);
					}
					return CODE_TREENOTUPLOADED;
				} else if (temp.endsWith("1")) {
					if (progInd != null) {
						progInd.progress(progInd.getCurrentPhase(), 100L, 5);
					}
					return CODE_TREEUPLOADED;
				}
			}
		} catch (ExceptionCantDownloadFile ex) {
			if (progInd != null) {
				progInd.progress(progInd.getCurrentPhase(), 100L, 13);
				progInd.addException(ex);
				throw ex;
			}
		}
		if (progInd != null) {
			progInd.progress(progInd.getCurrentPhase(), 100L, 13);
		}
		return CODE_ERROR;
	}

	/**
	 * (internal method for updatePutFile()) Upload one chunk of data to the server.
	 * 
	 * @param args
	 * @param progInd
	 * @return CODE_CHUNK_OK or CODE_CHUNK_NOK
	 * @throws ExceptionCantDownloadFile
	 * @throws ExceptionInterrupt
	 */
	private int doUploadFileChunkAction(HashMap<String, String> args, ProgressIndicator progInd)
			throws ExceptionCantDownloadFile, ExceptionInterrupt {
		int result = CODE_ERROR;
		byte[] ret = postAction(UPLOADFILE_ACTIONURL, args, progInd);
		if (ret != null && ret.length > 0) {
			String temp = new String(ret).trim();
			if (temp.startsWith(RET_CODE_PHPSESSID)) {
				// Keeps what follows the PHPSESSID label and one separator character, e.g.
				// "PHPSESSID=abc123" stores "abc123". The caller reuses this map, so later chunks
				// send the session back.
				args.put(RET_CODE_PHPSESSID, temp.substring(RET_CODE_PHPSESSID.length() + 1));
				return CODE_CHUNK_OK;
			} else if (temp.startsWith(RET_CODE_OK)) {
				return CODE_CHUNK_OK;
			} else {
				System.err.println("KS ERROR: CODE_CHUNK_NOK => Server answer: " + temp);
				return CODE_CHUNK_NOK;
			}
		}
		return result;
	}

	/**
	 * Asks the server for the update actions, executes them and sends the results back to the server.
	 */
	public int doUpdateAction(ProgressIndicator progInd) throws ExceptionCantDownloadFile, ExceptionInterrupt {
		if (progInd != null) {
			progInd.progress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.SyncInProgress"), 0L, 1);
		}
		try {
			byte[] ret = requestAction(UPDATE_ACTIONURL, progInd);
			if (ret != null && ret.length > 0) {
				Document doc = parseXMLResponse(ret);
				if (doc != null) {
					Element root = doc.getDocumentElement();
					// Check the document
					if (root.getNodeName().equals("todo")) {
						// If several url elements have action="get", the last one wins. With none,
						// getUrl stays null.
						String getUrl = null;
						StringBuffer xmlResult = new StringBuffer();
						// Register answer (can be partial)
						xmlResult.append(replaceTokens("<returns id=\"${md5_knpw}\" synchro=\"true\">\n"));
						// Get the get URL prefix
						NodeList list = root.getElementsByTagName("url");
						for (int i = 0; i < list.getLength(); i++) {
							Element elem = (Element) list.item(i);
							if (elem.getAttribute("action").equals("get")) {
								getUrl = elem.getTextContent();
							}
						}
						// Each group appends its results to xmlResult in this order: deletions,
						// folder creations, uploads, downloads. Checking isInterrupted between
						// groups stops after the current group and throws before anything is
						// posted.
						if (progInd != null && progInd.isInterrupted()) {
							throwInterrupt(null);
						}
						// Do the dele list
						doUpdateDeleActions(root, xmlResult, progInd);
						if (progInd != null && progInd.isInterrupted()) {
							throwInterrupt(null);
						}
						// Do the create list
						doUpdateCreateDirActions(root, xmlResult, progInd);
						if (progInd != null && progInd.isInterrupted()) {
							throwInterrupt(null);
						}
						// Do the put list
						doUpdatePutActions(root, xmlResult, progInd);
						if (progInd != null && progInd.isInterrupted()) {
							throwInterrupt(null);
						}
						// Do the get list
						doUpdateGetActions(root, getUrl, xmlResult, progInd);
						if (progInd != null && progInd.isInterrupted()) {
							throwInterrupt(null);
						}
						// The hashtable arguments
						xmlResult.append("</returns>");
						HashMap<String, String> args = new HashMap<String, String>();
						args.put("id", replaceTokens("${md5_knpw}"));
						String value = xmlResult.toString();
						args.put("file", value);
						// Decimal CRC taken over the CRLF form of the returns text.
						args.put("crc", String.valueOf(crc32(value.replace("\n", "\r\n"))));
						// Call the action with arguments
						// Result is something : 1 - OK, 0 - FAILED
						byte[] returnsAnswer = postAction(RETURNS_ACTIONURL, args, progInd);
						if (returnsAnswer != null && returnsAnswer.length > 0) {
							String temp = (new String(returnsAnswer)).trim();
							if (temp.startsWith(RET_CODE_0)) {
								if (progInd != null) {
									progInd.progress(progInd.getCurrentPhase(), 100L, 13);
								}
								return CODE_RETURNS_NACK;
							} else if (temp.startsWith(RET_CODE_1)) {
								if (progInd != null) {
									progInd.progress(progInd.getCurrentPhase(), 100L, 5);
								}
								return CODE_RETURNS_ACK;
							}
						}
						// An empty or unrecognised answer to the returns post still counts as
						// acknowledged.
						if (progInd != null) {
							progInd.progress(progInd.getCurrentPhase(), 100L, 5);
						}
						return CODE_RETURNS_ACK;
					}
				}
				if (progInd != null) {
					progInd.progress(progInd.getCurrentPhase(), 100L, 13);
				}
				return CODE_UPDATE_FAILED;
			}
		} catch (ExceptionCantDownloadFile ex) {
			if (progInd != null) {
				progInd.progress(progInd.getCurrentPhase(), 100L, 13);
				progInd.addException(ex);
			}
			throw ex;
		}
		if (progInd != null) {
			progInd.progress(progInd.getCurrentPhase(), 100L, 13);
		}
		// Reached only when requestAction gave no answer, for example when no server URL is
		// configured.
		return CODE_ERROR;
	}

	/**
	 * Do all the put actions received from the server.
	 * 
	 * @param put
	 *            The root DOM element.
	 * @param xmlResult
	 *            The result variable, will be append to update the result to server.
	 * @throws ExceptionInterrupt
	 */
	private void doUpdatePutActions(Element put, StringBuffer xmlResult, ProgressIndicator progInd)
			throws ExceptionInterrupt {
		NodeList list = put.getElementsByTagName("put");
		// Walk through the put list
		for (int i = 0; i < list.getLength(); i++) {
			NodeList files = ((Element) list.item(i)).getElementsByTagName("file");
			// Walk through the file list (inside a put)
			for (int j = 0; j < files.getLength(); j++) {
				// Get the file we'll put
				Element aFile = (Element) files.item(j);
				String fileId = aFile.getAttribute("data");
				// The server writes ':' for the path separator. A leading separator is dropped so
				// the path appends to datadir, which setDatadir ends with a separator. Example:
				// ":system:a.txt" becomes datadir + "system/a.txt" on a '/' system.
				String fileSrc = aFile.getTextContent().replace(':', File.separatorChar); // Unencode special chars
				if (fileSrc.indexOf(File.separatorChar) == 0) {
					fileSrc = fileSrc.substring(1);
				}
				String realPath = datadir + fileSrc;
				// Only upload existing files
				if (isInsideDatadir(realPath) && FileHelper.fileExist(realPath)) {
					File fileToUpload = new File(realPath);
					if (updatePutFile(fileToUpload, fileId, CHUNKSIZE, progInd) == CODE_UPLOAD_OK) {
						String changed = df.format(new Date(fileToUpload.lastModified()));
						// Register success
						xmlResult.append(new StringBuilder().append("< file dateModif=\"").append(changed).append("\"").append(
								" crc=\"0\" action=\"put\" result=\"ok\">").append("<![CDATA[")
								.append(fileSrc.replace(File.separatorChar, ':')).append("]]>< /file>\n")
								.toString());
					}
				} else {
					// Register failure
					xmlResult.append("< file crc=\"1\" action=\"put\" result=\"notexist\"><![CDATA["
							+ fileSrc.replace(File.separatorChar, ':') + "]]>< /file>\n");
				}
			}
		}
	}

	/**
	 * Do all the create actions received from the server.
	 * 
	 * @param create
	 *            The root DOM element.
	 * @param xmlResult
	 *            The result variable, will be append to update the result to server.
	 */
	private void doUpdateCreateDirActions(Element create, StringBuffer xmlResult, ProgressIndicator progInd) {
		NodeList list = create.getElementsByTagName("create");
		// Walk through the create list
		for (int i = 0; i < list.getLength(); i++) {
			NodeList dirs = ((Element) list.item(i)).getElementsByTagName("dir");
			// Walk through the dir list (inside a create)
			for (int j = 0; j < dirs.getLength(); j++) {
				// Get the dir we'll create (we need to convert ":" into
				// File.separatorChar)
				String dirSrc = ((Element) dirs.item(j)).getTextContent().replace(':', File.separatorChar);
				if (dirSrc.indexOf(File.separatorChar) == 0) {
					dirSrc = dirSrc.substring(1);
				}
				String realPath = datadir + dirSrc;
				if (isInsideDatadir(realPath) && FileHelper.checkAndCreate(realPath) != null) {
					File dir = new File(realPath);
					// Register success
					String changed = df.format(new Date(dir.lastModified()));
					xmlResult.append(new StringBuilder().append("<dir dateModif=\"").append(changed).append("\"").append(
							" crc=\"1\" action=\"create\" result=\"ok\">").append("<![CDATA[")
							.append(dirSrc.replace(File.separatorChar, ':')).append("]]></dir>\n").toString());
				} else {
					// Register failure
					xmlResult.append("<dir crc=\"1\" action=\"create\" result=\"notexist\"><![CDATA["
							+ dirSrc.replace(File.separatorChar, ':') + "]]></dir>\n");
				}
			}
		}
	}

	/**
	 * Do all the delete actions received from the server.
	 * 
	 * @param dele
	 *            The root DOM element.
	 * @param xmlResult
	 *            The result variable, will be append to update the result to server.
	 */
	private void doUpdateDeleActions(Element dele, StringBuffer xmlResult, ProgressIndicator progInd) {
		NodeList list = dele.getElementsByTagName("dele");
		// Walk through the dele list
		for (int i = 0; i < list.getLength(); i++) {
			NodeList files = ((Element) list.item(i)).getElementsByTagName("file");
			// Walk through the file list (inside a del)
			for (int j = 0; j < files.getLength(); j++) {
				// Get the file we'll delete (we need to convert ":" into File.separatorChar)
				String fileSrc = ((Element) files.item(j)).getTextContent().replace(':', File.separatorChar);
				if (fileSrc.indexOf(File.separatorChar) == 0) {
					fileSrc = fileSrc.substring(1);
				}
				String realPath = datadir + fileSrc;
				// Paths outside datadir or not present are reported as notexist, and nothing is
				// deleted.
				if (!isInsideDatadir(realPath) || !FileHelper.fileExist(realPath)) {
					// Register failure
					xmlResult.append("< file crc=\"1\" action=\"dele\" result=\"notexist\"><![CDATA["
							+ fileSrc.replace(File.separatorChar, ':') + "]]>< /file>\n");
				} else {
					if (FileHelper.fileDelete(realPath)) {
						// Register success
						xmlResult.append("< file crc=\"1\" action=\"dele\" result=\"ok\"><![CDATA["
								+ fileSrc.replace(File.separatorChar, ':') + "]]>< /file>\n");
					} else {
						// Register failure
						xmlResult.append("< file crc=\"1\" action=\"dele\" result=\"error\"><![CDATA["
								+ fileSrc.replace(File.separatorChar, ':') + "]]>< /file>\n");
					}
				}
			}
			// Walk through the folder list (inside a del)
			NodeList folders = ((Element) list.item(i)).getElementsByTagName("dir");
			for (int j = 0; j < folders.getLength(); j++) {
				// Get the folder we'll delete (we need to convert ":" into File.separatorChar)
				String folderSrc = ((Element) folders.item(j)).getTextContent().replace(':', File.separatorChar);
				if (folderSrc.indexOf(File.separatorChar) == 0) {
					folderSrc = folderSrc.substring(1);
				}
				// If necessary, clean the folder for deletion:
				String realPath = datadir + folderSrc;
				if (!isInsideDatadir(realPath) || !FileHelper.folderExist(realPath)) {
					// Register failure
					xmlResult.append("<dir crc=\"1\" action=\"dele\" result=\"notexist\"><![CDATA["
							+ folderSrc.replace(File.separatorChar, ':') + "]]></dir>\n");
				} else {
					// A non-empty folder is emptied only if it lies under datadir/system. Anywhere
					// else it is reported as error and left as it is.
					if (!FileHelper.isFolderEmpty(realPath)) {
						// Only folders inside the system folder may be cleaned
						boolean canDelete = false;
						File f = new File(FileHelper.ensureLastFSEP(datadir) + "system");
						File d = new File(realPath);
						canDelete = FileHelper.isParentFolder(f, d);
						// Delete the folder content
						if (canDelete) {
							FileHelper.cleanFolder(realPath, false, datadir);
						} else {
							xmlResult.append("<dir crc=\"1\" action=\"dele\" result=\"error\"><![CDATA["
									+ folderSrc.replace(File.separatorChar, ':') + "]]></dir>\n");
							continue;
						}
					}
					// Reached for a folder that was already empty or has just been emptied.
					if (FileHelper.fileDelete(realPath)) {
						// Register success
						xmlResult.append("<dir crc=\"1\" action=\"dele\" result=\"ok\"><![CDATA["
								+ folderSrc.replace(File.separatorChar, ':') + "]]></dir>\n");
					} else {
						// Register failure
						xmlResult.append("<dir crc=\"1\" action=\"dele\" result=\"error\"><![CDATA["
								+ folderSrc.replace(File.separatorChar, ':') + "]]></dir>\n");
					}
				}
			}
		}
	}

	/**
	 * Method updateGetFile.
	 * 
	 * @param url
	 *            String
	 * @param path
	 *            String
	 * @param crc32
	 *            long
	 * @param suffix
	 *            String
	 * @return int
	 */
	private int updateGetFile(String url, String path, long crc32, String suffix, ProgressIndicator progInd) {
		String cacheDir = SystemProperties.getInstance().getTempPath() + "kapserverGet" + File.separatorChar;
		FileHelper.checkAndCreate(cacheDir);
		// The cache name is the SHA-1 of the file id, so one id always maps to one temp file. The
		// destination is only overwritten after the downloaded copy's CRC32 matches.
		String tempFile = cacheDir + FileHelper.sha1FromString(suffix);
		try {
			CacheManager.getInstance().download(url, tempFile, progInd, true);
			if (FileHelper.fileExist(tempFile) && FileHelper.crc32FromFile(tempFile) == crc32) {
				// The parent folder is created first so a target inside a folder not yet present
				// can still be written.
				FileHelper.checkAndCreate(FileHelper.getParentFolderPath(path));
				try {
					FileHelper.copy(tempFile, path);
				} catch (IOException ex) {
					MessageStack.getInstance().addException(ex);
					return CODE_DOWNLOAD_FAILED;
				}
				return CODE_DOWNLOAD_OK;
			}
		} catch (ExceptionCantDownloadFile ex) {
			MessageStack.getInstance().addException(ex);
		} catch (FileNotFoundException ex) {
			MessageStack.getInstance().addException(ex);
		} catch (ExceptionInterrupt ex) {
			// An interrupt during one download is only logged here. doUpdateGetActions sees
			// isInterrupted on the next file and stops there.
			MessageStack.getInstance().addText(ex.getMessage());
			return CODE_DOWNLOAD_FAILED;
		}
		return CODE_DOWNLOAD_FAILED;
	}

	/**
	 * Do all the get actions received from the server.
	 * 
	 * @param get
	 *            The root DOM element.
	 * @param url
	 *            Base URL to download files.
	 * @param xmlResult
	 *            The result variable, will be append to update the result to server.
	 */
	private void doUpdateGetActions(Element get, String url, StringBuffer xmlResult, ProgressIndicator progInd) {
		NodeList list = get.getElementsByTagName("get");
		// Walk through the get list
		for (int i = 0; i < list.getLength(); i++) {
			NodeList files = ((Element) list.item(i)).getElementsByTagName("file");
			// Walk through the file list (inside a get)
			for (int j = 0; j < files.getLength(); j++) {
				// Get the file we'll get
				Element aFile = (Element) files.item(j);
				String temp = aFile.getAttribute("crc");
				long crc = 0;
				try {
					// The expected CRC comes as hexadecimal. If it cannot be parsed, crc stays 0,
					// and updateGetFile then only accepts a file whose CRC32 is 0.
					crc = Long.parseLong(temp, RADIX16);
				} catch (NumberFormatException ex) {
					MessageStack.getInstance().addText(ex.getMessage() + " : " + temp);
				}
				String fileId = aFile.getAttribute("data");
				String fileSrc = aFile.getTextContent().replace(':', File.separatorChar); // Unencode
				// special chars
				if (fileSrc.indexOf(File.separatorChar) == 0) {
					fileSrc = fileSrc.substring(1);
				}
				String realPath = datadir + fileSrc;
				String fullUrl = url + fileId;
				if (progInd != null) {
					if (progInd.isInterrupted()) {
						xmlResult.append("< file crc=\"1\" action=\"get\" result=\"error\"><![CDATA["
								+ fileSrc.replace(File.separatorChar, ':') + "]]>< /file>\n");
						// Files after this one are not reported. doUpdateAction checks
						// isInterrupted right after this returns and throws, so the returns are
						// not posted.
						return;
					}
					// Takes the name after the last separator for the progress text, e.g.
					// "system/a/b.txt" gives "b.txt". A path ending with a separator is shown
					// whole.
					int pos = fileSrc.lastIndexOf(File.separatorChar) + 1;
					if (pos >= fileSrc.length()) {
						pos = 0;
					}
					temp = fileSrc.substring(pos);
					progInd.progress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.DownloadingFile",
							new String[] { temp }), 0L, 1);
				}
				// Outside datadir no folder is created, no download is made, and the file is
				// reported as notexist.
				boolean inside = isInsideDatadir(realPath);
				if (inside) {
					FileHelper.checkAndCreate(FileHelper.getParentFolderPath(realPath));
				}
				if (inside && updateGetFile(fullUrl, realPath, crc, fileId, progInd) == CODE_DOWNLOAD_OK) {
					String changed = df.format(new Date(new File(realPath).lastModified()));
					// If the written file cannot be read back, the expected CRC is reported
					// instead.
					long realCrc = crc;
					try {
						realCrc = FileHelper.crc32FromFile(realPath);
					} catch (FileNotFoundException ex) {
						MessageStack.getInstance().addException(ex);
					}
					// Register success
					xmlResult.append(new StringBuilder().append("< file dateModif=\"").append(changed).append("\"").append(
							" crc=\"").append(Long.toHexString(realCrc)).append("\" action=\"get\" result=\"ok\">").append(
							"<![CDATA[").append(fileSrc.replace(File.separatorChar, ':')).append("]]>< /file>\n")
							.toString());
					if (progInd != null) {
						progInd.progress(progInd.getCurrentPhase(), 100L, 5);
					}
				} else {
					// Register failure
					xmlResult.append("< file crc=\"1\" action=\"get\" result=\"notexist\"><![CDATA["
							+ fileSrc.replace(File.separatorChar, ':') + "]]>< /file>\n");
					if (progInd != null) {
						progInd.progress(progInd.getCurrentPhase(), 100L, 13);
					}
				}
			}
		}
	}

	/**
	 * The plugoff action removes the user session data on Kapsys server.
	 * 
	 * @throws ExceptionCantDownloadFile
	 */
	private void doPlugoffAction() throws ExceptionCantDownloadFile, ExceptionInterrupt {
		// The server's answer is not examined.
		requestAction(PLUGOFF_ACTIONURL, null);
	}

	/**
	 * UTILS - This method creates an XML DOM document from a byte[] argument. On a parsing error, it adds a message
	 * to the message stack and returns null.
	 * 
	 * @param msg
	 *            byte[] The server answer.
	 * @return org.w3c.dom.Document A DOM document, or NULL if there's an error ...
	 */
	private Document parseXMLResponse(byte[] msg) {
		Document doc;
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(msg);
			try {
				doc = docBuilder.parse(input);
			} catch (IOException ex) {
				MessageStack.getInstance().addException(ex);
				return null;
			} catch (SAXException ex) {
				MessageInfo error =
						new MessageInfo(2, "ERR-DD-XML001", "$err.MalformedXML", new String(msg));
				error.addDetail(ex.getMessage());
				MessageStack.getInstance().addMessage(error);
				return null;
			}
		} finally {
			// Resetting in finally returns the single builder to its initial state after every
			// parse, whether or not it succeeded.
			docBuilder.reset();
		}
		return doc;
	}

	public String getKnId() {
		return knId;
	}

	public void setPassword(String pw) {
		// A non-empty password makes the first step the next task, and an empty or null one goes
		// back to the register check. startServer and startServerRegisterCheck overwrite this with
		// TASK_REGISTERCHECK.
		password = pw;
		if (password != null && password.length() > 0) {
			currentTask = TASK_FIRSTSTEP;
		} else {
			currentTask = TASK_REGISTERCHECK;
		}
	}

	public String getServerURL() {
		return serverURL;
	}

	/**
	 * Not implemented.
	 * 
	 * @return int always CODE_ERROR.
	 */
	public int syncWithServer() {
		return CODE_ERROR;
	}

	/**
	 * Upload a file to the Kapsys back-end, splitting it in chunks of chunkSize bytes.
	 * 
	 * @param fileSrc
	 *            File The original local file.
	 * @param fileDest
	 *            String The destination file id on server.
	 * @return int CODE_UPLOAD_OK or CODE_UPLOAD_FAILED.
	 */
	private int updatePutFile(File fileSrc, String fileDest, int chunkSize, ProgressIndicator progInd) {
		// Every chunk is posted with the same form fields. Only chunk_num and data change between
		// posts.
		long fileSize = fileSrc.length();
		byte[] buffer = new byte[chunkSize];
		long nbBytesRead = 0;
		int chunkSendError = 0;
		// Integer division plus one. For example, 2,500,000 bytes in 1,024,000-byte chunks gives 2
		// + 1 = 3, sent as 1,024,000, 1,024,000 and 452,000 bytes. An empty file gives 1.
		int chunkTotal = (int) (fileSize / chunkSize) + 1;
		FileInputStream input = null;
		// We are going to send it
		HashMap<String, String> args = new HashMap<String, String>();
		args.put("filename", fileDest);
		args.put("encrypt", "none");
		args.put("compress", "none");
		args.put("encode", "base64");
		args.put("id", replaceTokens("${md5_knpw}"));
		args.put("chunk_count", String.valueOf(chunkTotal));
		try {
			input = new FileInputStream(fileSrc);
			int chunkCurrent = 0;
			String temp;
			nbBytesRead = input.read(buffer);
			int nbRetries = NB_RETRIES;
			do {
				if (progInd != null) {
					progInd.progress(LocaleMessageManager.getInstance().getMessage("$mfkapsys.UploadingFile",
							new String[] { fileSrc.getName() }), 0L, 1);
				}
				chunkSendError = 0;
				// An empty file reads -1 at once, so its single chunk goes out with empty data.
				if (nbBytesRead > -1) {
					// Only the nbBytesRead bytes just read are encoded, so bytes left in the
					// buffer from a longer earlier read are not sent again.
					temp = new String(Base64.encode(buffer, (int) nbBytesRead));
				} else {
					temp = "";
				}
				// chunk_num is 1-based. args is reused for every chunk, so a session id stored by
				// doUploadFileChunkAction goes along with every later chunk.
				args.put("chunk_num", String.valueOf(chunkCurrent + 1));
				args.put("data", temp);
				try {
					if (doUploadFileChunkAction(args, progInd) == CODE_CHUNK_OK) {
						// The retry budget is per chunk. Each chunk may be posted up to NB_RETRIES
						// + 1 times (4) before the upload gives up.
						nbRetries = NB_RETRIES;
						chunkCurrent++;
						if (progInd != null) {
							// The integer division happens before Math.round, so the percentage is
							// truncated, e.g. 1 of 3 chunks gives 33.
							progInd.progress(progInd.getCurrentPhase(), Math.round(100 * chunkCurrent / chunkTotal), 1);
						}
					} else {
						chunkSendError = 1;
					}
				} catch (ExceptionCantDownloadFile excc) {
					chunkSendError = 1;
					// Only the exception from the final failed attempt is handed to the progress
					// indicator.
					if (nbRetries == 0 && progInd != null) {
						progInd.addException(excc);
					}
				} catch (ExceptionInterrupt ex) {
					if (progInd != null) {
						progInd.addException(ex);
						return CODE_UPLOAD_FAILED;
					}
				}
				if (chunkSendError != 0) {
					if (nbRetries != 0) {
						// Resend the same chunk
						nbRetries--;
						// In a do-while, continue jumps to the loop test. nbBytesRead is
						// unchanged, so the same buffer is posted again with the same chunk_num.
						continue;
					}
					if (progInd != null) {
						progInd.progress(progInd.getCurrentPhase(), 100L, 13);
					}
					System.err.println("KS ERROR: CODE_UPLOAD_FAILED (fileId = " + fileDest + ")");
					return CODE_UPLOAD_FAILED;
				}
				nbBytesRead = input.read(buffer);
			} while (nbBytesRead >= 0);
			if (progInd != null) {
				progInd.progress(progInd.getCurrentPhase(), 100L, 5);
			}
			return CODE_UPLOAD_OK;
		} catch (FileNotFoundException ex) {
			if (progInd != null) {
				progInd.progress(progInd.getCurrentPhase(), 100L, 13);
			}
			MessageStack.getInstance().addException(ex);
			return CODE_UPLOAD_FAILED;
		} catch (IOException ex) {
			if (progInd != null) {
				progInd.progress(progInd.getCurrentPhase(), 100L, 13);
			}
			MessageStack.getInstance().addException(ex);
			return CODE_UPLOAD_FAILED;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ex) {
				MessageStack.getInstance().addException(ex);
			}
		}
	}

	/**
	 * Starts the server thread, beginning with a register check.
	 */
	public void startServerRegisterCheck() {
		// Any running thread is told to stop first. The new thread may start while the old one is
		// still sending its plugoff.
		stopServer();
		serverThread = new KapServerThread();
		// Start with a register check
		currentTask = TASK_REGISTERCHECK;
		serverThread.start();
	}

	/**
	 * Starts the server thread, beginning with a register check.
	 */
	public void startServer() {
		stopServer();
		serverThread = new KapServerThread();
		// Start with a register check
		currentTask = TASK_REGISTERCHECK;
		serverThread.start();
	}

	/**
	 * Allow external classes to stop the kapserver thread.
	 */
	public void stopServer() {
		if (serverThread != null) {
			// The interrupt wakes the thread from wait() so it sees the new state without waiting
			// out the poll delay. The call does not wait for the thread, which still sends plugoff
			// before it ends.
			serverThread.state = STATE_STOP;
			serverThread.interrupt();
		}
	}

	public void setDatadir(String datadir) {
		// Ensures the trailing separator that the update actions rely on when appending server
		// paths.
		this.datadir = FileHelper.ensureLastFSEP(datadir);
	}

	/**
	 * Returns the status code of an HTTP method.
	 * 
	 * @param mth
	 *            HttpMethod :
	 * @return int : '0' if we can't get a response code, else the code returned by mth.getStatusCode().
	 */
	private static int getStatusCode(HttpMethod mth) {
		try {
			// Any exception from getStatusCode yields 0.
			return mth.getStatusCode();
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * @return long nextPollTime
	 */
	public long getNextPollTime() {
		// Before any thread exists, the default delay is reported.
		if (serverThread != null) {
			return serverThread.nextPollTime;
		} else {
			return DEFAULTPOLLTIME;
		}
	}

	/**
	 * @return String registerPageURL
	 */
	public String getRegisterPageURL() {
		// Tokens are replaced in the whole URL, server part included.
		return replaceTokens(serverURL + REGISTER_PAGEURL);
	}

	/**
	 * @param knId
	 *            The knId to set.
	 */
	public void setKnId(String knId) {
		this.knId = knId;
	}

	public static int isUserRegistered(String knId) {
		String temp = null;
		// A knId of any length other than 19 is rejected without contacting the server.
		if (knId == null || knId.length() != 19) {
			return CODE_ERROR;
		}
		String serverURL = UIProperties.getInstance().getValue("KapServer");
		if (serverURL == null || serverURL.length() == 0) {
			return CODE_ERROR;
		}
		// Being static, this cannot use replaceTokens, so only ${b64_kn} is filled; that is the
		// only token REGISTERCHECK_ACTIONURL holds.
		String url = serverURL + REGISTERCHECK_ACTIONURL.replace("${b64_kn}", Base64.encodeString(knId, "iso-8859-1"));
		try {
			byte[] ret = DownloadFileFromURL.download(url, null);
			if (ret == null) {
				System.err.println("Error while calling " + url + ": Response is null");
			} else if (ret.length > 0) {
				temp = new String(ret).trim();
				if (temp.startsWith("1")) {
					return CODE_REGCHECKOK;
				} else if (temp.startsWith("0")) {
					return CODE_REGCHECKWAIT;
				} else {
					try {
						int ret2 = Integer.parseInt(temp);
						return ret2;
					} catch (NumberFormatException ex) {
					}
				}
			}
		} catch (ExceptionCantDownloadFile ex) {
		} catch (ExceptionInterrupt ex) {
		}
		// Download errors and interrupts also end here as CODE_ERROR.
		return CODE_ERROR;
	}

	// ///////////////////////////
	// Inner class(es)
	// ///////////////////////////

	/**
	 * The main thread. Poll the server and initiate communications phases.
	 */
	class KapServerThread extends Thread implements ProgressIndicator {

		// The state of the thread: stopped, running or stopping
		private int state = STATE_STOPPED;

		// The next time the polling function will be called
		private long nextPollTime = DEFAULTPOLLTIME;

		// Exception list

		private Vector<GalreTiaException> exceptions = new Vector<GalreTiaException>();

		// -- ProgressIndicator fields --
		/**
		 * Current value of the progress.
		 */
		private long progressValue = 0L;

		/**
		 * Maximum value of the current progress.
		 */
		private long progressMaxValue = 0L;

		/**
		 * Type of the progress.
		 */
		private int progressType = 1;

		/**
		 * Description of the progress.
		 */
		private String progressDesc = "";

		/**
		 * Current step in the progression, for multiple steps progress.
		 */
		private int progressPhase;

		// -- End of ProgressIndicator fields --

		KapServerThread() {
			super();
		}

		/**
		 * Each pass checks the tasks in the order first step, register check, polling, update.
		 * Some transitions therefore act in the same pass, such as first step to register check or
		 * tree upload to polling. Others wait for the next pass, such as register check to first
		 * step.
		 */
		public void run() {
			state = STATE_RUNNING;
			long waitTime = WAIT_TIME;
			int nbRetries = NB_RETRIES;
			// notify is 1 until a no-update poll has been reported, and is set back to 1 after a
			// tree upload. The no-update event is therefore fired once after start and once after
			// each tree upload.
			int notify = 1;
			while (state == STATE_RUNNING) {
				try {
					int firstStepErr = 0;
					int firstStepUploadErr = 0;
					// The user wants to identify itself
					if (currentTask == TASK_FIRSTSTEP) {
						try {
							// Must make the firstStep to do
							int ret = doFirstStepAction(this);
							if (ret != CODE_ERROR) {
								// Any recognised answer restores the full retry budget.
								nbRetries = NB_RETRIES;
								// First step result
								fireKapsyncEvent(101, ret);
								switch (ret) {
								case CODE_NEWUSER:
									currentTask = TASK_REGISTERCHECK;
									break;
								case CODE_USEROK:
									try {
										if (doUploadTreeAction(this) == CODE_TREEUPLOADED) {
											fireKapsyncEvent(102);
											currentTask = TASK_POLLING;
											notify = 1;
										} else {
											fireKapsyncEvent(103);
											state = STATE_STOP;
											continue;
										}
									} catch (ExceptionCantDownloadFile ex) {
										fireKapsyncEvent(103);
										state = STATE_STOP;
										continue;
									} catch (ExceptionInterrupt ex) {
										fireKapsyncEvent(103);
										state = STATE_STOP;
										continue;
									}
									break;
								case CODE_REJECT:
									state = STATE_STOP;
									continue;
								// Stays in the first step. The next attempt comes after waitTime,
								// which is 100 ms unless a retry set it longer, and uses whatever
								// password is set by then.
								case CODE_BADPW:
									// Password is bad :( - redo the first step
									currentTask = TASK_FIRSTSTEP;
									break;
								default:
									break;
								}
							} else {
								firstStepErr = 1;
							}
						} catch (ExceptionCantDownloadFile ex) {
							firstStepErr = 1;
							firstStepUploadErr = 1;
						} catch (ExceptionInterrupt ex) {
							addException(ex);
						}
						if (firstStepErr != 0) {
							// Up to NB_RETRIES retries, each announced with the remaining count
							// (3, 2, 1) and spaced FIRSTSTEPRETRYTIME apart. After that the thread
							// stops.
							if (nbRetries > 0) {
								// Retry notification
								fireKapsyncEvent(105, nbRetries);
								nbRetries--;
								waitTime = FIRSTSTEPRETRYTIME;
							} else {
								// This extra event is sent only if the last failure was a download
								// error rather than an unrecognised answer.
								if (firstStepUploadErr != 0) {
									fireKapsyncEvent(112);
								}
								state = STATE_STOP;
								continue;
							}
						}
					}
					// We do the first registerCheckAction
					if (currentTask == TASK_REGISTERCHECK) {
						try {
							int ret = doPollRegisterCheckAction(this);
							if (ret == CODE_REGCHECKOK) {
								fireKapsyncEvent(109, ret);
								// First step
								currentTask = TASK_FIRSTSTEP;
							} else if (ret == CODE_REGCHECKWAIT) {
								// Waiting for registration is reported like a new-user first step,
								// and the check repeats after nextPollTime.
								fireKapsyncEvent(101, CODE_NEWUSER);
								currentTask = TASK_REGISTERCHECK;
							} else {
								fireKapsyncEvent(110, ret);
								// Any other result, including CODE_ERROR and server error codes,
								// leaves the thread idle until startSynchro moves it to polling.
								currentTask = TASK_IDLE;
							}
						} catch (ExceptionCantDownloadFile ex) {
							MessageStack.getInstance().addException(ex);
							// Stay in kapserver polling state
						}
					}
					// In regular polling, the current task is TASK_POLLING
					if (currentTask == TASK_POLLING) {
						try {
							int ret = doPollAction();
							if (ret == CODE_UPDATENEEDED) {
								currentTask = TASK_UPDATE;
							} else if (ret == CODE_NOUPDATENEEDED && notify != 0) {
								fireKapsyncEvent(106);
								notify = 0;
							}
						} catch (ExceptionCantDownloadFile ex) {
							MessageStack.getInstance().addException(ex);
						}
					}
					// The server told us to update our data
					if (currentTask == TASK_UPDATE) {
						try {
							// Update start notification
							fireKapsyncEvent(113);
							int ret = doUpdateAction(this);
							if (ret == CODE_UPDATE_OK) {
								fireKapsyncEvent(106, ret);
								currentTask = TASK_POLLING;
								// After a successful update the wait is skipped and the server is
								// polled again at once.
								continue;
							} else {
								fireKapsyncEvent(107, ret);
								currentTask = TASK_IDLE;
							}
						} catch (ExceptionCantDownloadFile ex) {
							MessageStack.getInstance().addException(ex);
							// Stay in kapserver update state
						}
					}
					// Polling and register check wait nextPollTime, and idle waits IDLE_TIME.
					// First step and update wait waitTime, which is 10 s after a failed first step
					// and 100 ms otherwise, and is reset after each such wait.
					synchronized (this) {
						try {
							if (currentTask == TASK_POLLING) {
								wait(nextPollTime);
							} else if (currentTask == TASK_REGISTERCHECK) {
								wait(nextPollTime);
							} else if (currentTask == TASK_IDLE) {
								wait(IDLE_TIME);
							} else {
								// Wait and resend to server
								wait(waitTime);
								// Return the waitTime to WAIT_TIME (100 ms)
								waitTime = WAIT_TIME;
							}
						} catch (InterruptedException ex) {
						}
					}
				} catch (ExceptionInterrupt ex) {
					// An interrupt raised outside the per-task handlers stops the thread, unless a
					// stop was already requested.
					addException(ex);
					if (state == STATE_RUNNING) {
						state = STATE_STOP;
					}
				}
			}
			// Plugoff is attempted exactly once whenever the loop ends, whatever the reason.
			try {
				// Say goodbye to KS
				doPlugoffAction();
			} catch (ExceptionCantDownloadFile ex) {
				MessageStack.getInstance().addException(ex);
			} catch (ExceptionInterrupt ex) {
				MessageStack.getInstance().addException(ex);
			}
			// STATE_STOPPED is set only after plugoff, so it marks the thread as finished, not
			// just asked to stop.
			state = STATE_STOPPED;
		}

		/**
		 * Allow other threads to interrupt the progress and encapsulate the exception
		 */
		public void addException(GalreTiaException ex) {
			exceptions.add(ex);
		}

		/**
		 * Allow other threads to know the current step of the progression
		 * 
		 * @return int
		 */
		public int getCurrentPhase() {
			return progressPhase;
		}

		/**
		 * Allow other threads to to get the last exception thrown.
		 */
		public GalreTiaException getLastException() {
			if (exceptions.size() >= 1) {
				return exceptions.lastElement();
			}
			return null;
		}

		/**
		 * Method getProgressValue.
		 * 
		 * @return long
		 */
		public long getProgress() {
			return progressValue;
		}

		/**
		 * Method getProgressMax.
		 * 
		 * @return long
		 */
		public long getProgressMax() {
			return progressMaxValue;
		}

		/**
		 * Method progress.
		 * 
		 * @param phase
		 *            int
		 * @param value
		 *            long
		 * @param type
		 *            int
		 */
		public void progress(int phase, long value, int type) {
			// Every call fires a ProgressEvent to progressListeners carrying the description last
			// set.
			progressPhase = phase;
			progressValue = value;
			progressType = type;
			// Fire the event
			ProgressEvent event = new ProgressEvent(this, null, this);
			event.setProgressPhase(progressPhase);
			event.setProgressValue(value);
			event.setProgressType(progressType);
			event.setProgressDescription(progressDesc);
			event.fire(progressListeners);
		}

		/**
		 * Method progress.
		 * 
		 * @param desc
		 *            String
		 * @param value
		 *            long
		 * @param type
		 *            int
		 */
		public void progress(String desc, long value, int type) {
			progressDesc = desc;
			// Keeps the current phase and stores the description for later events as well.
			progress(progressPhase, value, type);
		}

		/**
		 * Method progressInc.
		 * 
		 * @param value
		 *            int
		 */
		public void progressInc(int value) {
			progress(progressPhase, progressValue + value, progressType);
		}

		/**
		 * Method progressInc.
		 * 
		 * @param desc
		 *            String
		 * @param value
		 *            int
		 */
		public void progressInc(String desc, int value) {
			progressDesc = desc;
			progressValue += value;
			progress(progressPhase, progressValue + value, progressType);
		}

		/**
		 * Method setCurrentPhase.
		 * 
		 * @param phase
		 *            int
		 */
		public void setCurrentPhase(int phase) {
			progressPhase = phase;
		}

		/**
		 * Method setProgressMax.
		 * 
		 * @param max
		 *            long
		 */
		public void setProgressMax(long max) {
			progressMaxValue = max;
		}
	}
}
