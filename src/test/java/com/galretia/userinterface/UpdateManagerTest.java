/*
 * Runs the update check against an HTTP server on the loopback address. The server answers only at
 * /software/kapmanagerdv/version.txt: the product ID set in setUp under the /software/ URL that
 * setServer writes into the UI properties. tearDown stops the server, blanks that setting and
 * clears the system properties. The versionFile field chooses, per test, what the server returns.
 */
package com.galretia.userinterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galretia.exceptions.ExceptionCantDownloadFile;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;
import com.galretia.version.Version;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The software update check against a local update server: the version file of the server is
 * compared with the version of the program.
 */
public class UpdateManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private HttpServer server;

	/** The content of version.txt served, null for none (404) */
	private volatile String versionFile;

	@Before
	public void setUp() throws Exception {
		String launchPath = new File("").getAbsolutePath() + File.separator;
		SystemProperties.getInstance().setLaunchPath(launchPath);
		SystemProperties.getInstance().setHomePath(launchPath + "resources" + File.separator);
		SystemProperties.getInstance().setUserHomePath(tmp.getRoot().getPath() + File.separator);
		SystemProperties.getInstance().setManufacturer("kapsys");
		SystemProperties.getInstance().setProductID("kapmanagerdv");

		// Port 0 asks the system for a free port; the real port is read back from getAddress when
		// the URL is built.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/software/kapmanagerdv/version.txt", exchange -> {
			byte[] body = versionFile == null ? new byte[0] : versionFile.getBytes(StandardCharsets.UTF_8);
			// For 404 a length of -1 sends no body; for 200 the length is the exact byte count of
			// the UTF-8 text.
			exchange.sendResponseHeaders(versionFile == null ? 404 : 200, versionFile == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		setServer("http://127.0.0.1:" + server.getAddress().getPort() + "/software/");
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		setServer("");
		SystemProperties.getInstance().cleanUp();
	}

	/** Point the software update setting at the test server */
	private static void setServer(String url) throws Exception {
		// A detached pair element, shaped like an entry of the properties XML, is handed to
		// initElement to set softwareUpdateServer without writing any file.
		Element pair = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("pair");
		pair.setAttribute("name", "softwareUpdateServer");
		pair.setAttribute("value", url);
		UIProperties.getInstance().initElement(pair);
	}

	@Test
	public void theSameVersionOnTheServerIsUpToDate() throws Exception {
		// The line gives a version, an archive name and 32 hex digits; carrying the program's own
		// version, it offers nothing newer, so getNewerVersion stays null.
		versionFile = Version.VERSION + " kapmanager_" + Version.VERSION + ".zip 0123456789abcdef0123456789abcdef\n";
		UpdateManager manager = new UpdateManager();

		assertFalse(manager.checkUpdate());
		assertNull(manager.getNewerVersion());
	}

	@Test
	public void aNewerVersionOnTheServerIsOffered() throws Exception {
		// 9999b9999 is expected to compare above the current version, so it is returned as the
		// newer one.
		versionFile = "9999b9999 kapmanager_9999b9999.zip 0123456789abcdef0123456789abcdef\n";
		UpdateManager manager = new UpdateManager();

		assertTrue(manager.checkUpdate());
		assertEquals("9999b9999", manager.getNewerVersion());
	}

	@Test
	public void aMissingVersionFileIsReportedAs404() throws Exception {
		versionFile = null;
		try {
			new UpdateManager().checkUpdate();
			fail();
		} catch (ExceptionCantDownloadFile e) {
			// the menu shows "no update" for this status
			assertEquals(404, e.httpStatus);
		}
	}

	@Test
	public void noServerAnsweringIsReportedWithoutStatus() throws Exception {
		// With the server stopped the connection fails before any HTTP reply, and the status is
		// expected to stay 0.
		server.stop(0);
		try {
			new UpdateManager().checkUpdate();
			fail();
		} catch (ExceptionCantDownloadFile e) {
			// the menu asks to check the web connection for this status
			assertEquals(0, e.httpStatus);
		}
	}
}
