package com.galretia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galretia.basetype.DocumentState;
import com.galretia.datadispatcher.brand.kapsys.KaptenStandIns;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.utils.OutputType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Refreshes a wallet of two podcast flows, the last of them disabled, as the wallet editor does.
 */
public class DDDocumentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void configure() throws Exception {
		KaptenStandIns.configure();
	}

	private static String flow(String uid, String feed, boolean disabled) {
		return "<Flow " + (disabled ? "disabled=\"true\" " : "") + "uid=\"" + uid + "\" refid=\"1\" name=\"" + uid
				+ "\" file=\"podcast.xml\"><History KeepSource=\"true\" KeepOutput=\"false\" Refresh=\"1\"/>"
				+ "<Input id=\"1\" value=\"" + feed + "\"/></Flow>";
	}

	@Test
	public void walletWhoseLastFlowIsDisabledEndsItsRefresh() throws Exception {
		// a local feed whose episode is a missing local file: its download fails at once, and a failed item counts as refreshed
		File feed = tmp.newFile("feed.xml");
		Files.write(feed.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
				+ "<title>Test podcast</title><link>http://localhost/</link><description>A test</description>"
				+ "<item><title>Episode 1</title><guid>episode-1</guid><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate>"
				+ "<enclosure url=\"" + new File(tmp.getRoot(), "missing.mp3").toURI()
				+ "\" length=\"1234\" type=\"audio/mpeg\"/></item></channel></rss>").getBytes(StandardCharsets.UTF_8));
		File wallet = tmp.newFile("wallet.xml");
		Files.write(wallet.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Wallet uid=\"wallet1\" name=\"Wallet\">"
				+ flow("flow1", feed.getPath(), false) + flow("flow2", feed.getPath(), true) + "</Wallet>")
				.getBytes(StandardCharsets.UTF_8));

		AllRepositories repositories = AllRepositories.getInstance();
		DDDocument doc = DocumentLoader.loadDocument(repositories, wallet.getPath());
		assertNotNull(doc);
		assertEquals(1, doc.getCountEnabledflows());
		final CountDownLatch allRefreshed = new CountDownLatch(1);
		doc.addEventListener(new DocumentStateAdapter() {
			@Override
			public void walletRefreshed(DocumentStateEvent event) {
				allRefreshed.countDown();
			}
		});
		DeviceInstance device = new DeviceInstance(repositories);
		device.setId(repositories.getDeviceRepository().getDefaultDeviceId());

		// an MP3 player, so the podcast flow has an output for it
		device.getMediaConfig().setType(OutputType.Audio);
		device.getMediaConfig().setAudioFileContainerFormat("MP3");

		// as the wallet editor refreshes a wallet: the flow and its item run on the sync syncher
		assertTrue(doc.execute(device));

		assertEquals(DocumentState.ALLFLOWADDED, doc.getDocState().getState());
		assertTrue("the wallet never told that all its flows were refreshed", allRefreshed.await(10, TimeUnit.SECONDS));
	}
}
