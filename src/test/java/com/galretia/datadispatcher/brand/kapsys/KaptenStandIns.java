package com.galretia.datadispatcher.brand.kapsys;

import static org.junit.Assert.assertEquals;

import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.Configuration;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.UIProperties;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * The two stand-ins of the Kapten device tests: a copy of the sample device (stubs/kapten-device) and the
 * update site (built by stubs/update-server/make-site.sh) served on an ephemeral loopback port.
 */
public final class KaptenStandIns {
	private KaptenStandIns() {
	}

	/** The KAPSYSDV configuration, with the program's folder as launch path and a new user home. */
	public static void configure() throws Exception {
		// Each call gives user.home a new empty folder, so nothing an earlier run left in a home
		// is read.
		System.setProperty("user.home", Files.createTempDirectory("kaphome").toString());
		// The working directory plus a trailing separator, e.g. "/work/app/"; the relative stubs
		// paths below also resolve against the working directory.
		SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
		Configuration.setConfig();
	}

	/** Copies the sample device into the folder and returns it. */
	public static File copySampleDevice(File folder) throws Exception {
		Path sample = new File("stubs/kapten-device").toPath();
		// Files.walk keeps directories open until the stream is closed.
		try (Stream<Path> files = Files.walk(sample)) {
			// The walk gives each directory before its contents, starting with the sample folder
			// itself, which relativizes to "" and so maps to the folder given. Every parent
			// therefore exists before a file is copied into it. A copied directory is created
			// empty, and REPLACE_EXISTING cannot replace a non-empty directory, so the folder must
			// be empty.
			for (Path path : (Iterable<Path>) files::iterator) {
				Files.copy(path, folder.toPath().resolve(sample.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return folder;
	}

	/** The Kapten device found in the folder chosen in Configure device (automatic detection off). */
	public static DeviceInstance chosenDevice(File folder) {
		DeviceInstance device = new DeviceInstance(AllRepositories.getInstance());
		device.setId("dd_kapten_mobility");
		// Per the method comment, "1" set to "false" turns automatic detection off and "3" is the
		// chosen folder; that folder need not exist.
		device.getTransportParameters().put("1", "false");
		device.getTransportParameters().put("3", folder.getPath());
		return device;
	}

	/** Builds the update site into the folder and serves it; the caller stops the server. */
	public static HttpServer serveSite(final File site) throws Exception {
		// The exit code is checked before serving, so a failed build fails here instead of as 404s
		// later. inheritIO puts the script's output in the test log.
		Process make = new ProcessBuilder("bash", "stubs/update-server/make-site.sh", site.getPath()).inheritIO().start();
		assertEquals(0, make.waitFor());
		// Port 0 lets the system pick a free port, on loopback only; the real port is read back
		// from getAddress. Backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved under the site folder. "/" names the folder itself,
			// which is not a file, so it gets 404.
			File file = new File(site, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			} else {
				// -1 sends the headers with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			// Closing ends the exchange on both branches.
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Points the server setting of properties_kapmanagerdv.xml at the path of the served site. */
	public static void pointSetting(String name, HttpServer server, String path) throws Exception {
		// A detached element shaped like a pair line of the properties file, made only to hand a
		// name and value to initElement.
		Element pair = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("pair");
		pair.setAttribute("name", name);
		pair.setAttribute("value", "http://127.0.0.1:" + server.getAddress().getPort() + path);
		UIProperties.getInstance().initElement(pair);
	}
}
