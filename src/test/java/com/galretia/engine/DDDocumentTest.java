package com.galretia.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.Stream;
import com.galretia.dataoutputs.StreamToStream;
import com.galretia.datasources.MediaFile;
import com.galretia.events.DocumentStateAdapter;
import com.galretia.events.DocumentStateEvent;
import com.galretia.persistentmodel.AllRepositories;
import com.galretia.persistentmodel.DeviceInstance;
import com.galretia.persistentmodel.medias.TestMediaFiles;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads a wallet holding one MediaFile flow and executes it as the wallet editor does, with the
 * repositories and the flow files of resources/.
 */
public class DDDocumentTest
{
	/** The plugins that the repositories load by name, compiled with the test. */
	static final Class<?>[] PLUGINS = { MediaFile.class, StreamToStream.class };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown()
	{
		SystemProperties.getInstance().cleanUp();
	}

	@Test
	public void mediaFileFlowGivesTheMediaStream() throws Exception
	{
		String launch = new File("").getAbsolutePath() + File.separator;
		SystemProperties sp = SystemProperties.getInstance();
		sp.setLaunchPath(launch);
		sp.setHomePath(launch + "resources" + File.separator);
		sp.setUserHomePath(tmp.newFolder("home").getPath() + File.separator);
		// the wallet editor is allowed only when the flow repository exists
		sp.setMediaCatcherOnly(false);
		// repositories read now from resources/config, whatever an earlier test left in the singleton
		Constructor<AllRepositories> newRepositories = AllRepositories.class.getDeclaredConstructor();
		newRepositories.setAccessible(true);
		AllRepositories repos = newRepositories.newInstance();

		// a device taking MP3 files, added to the device repository as a repository file
		File devices = write("devices.xml", "<DeviceRepository><Device id=\"testplayer\" name=\"Test player\">"
				+ "<Audio><Type name=\"MP3\" extension=\"mp3\" default=\"true\"/></Audio>"
				+ "<Transports><Transport id=\"FILESYS\" default=\"true\"/></Transports></Device></DeviceRepository>");
		repos.getDeviceRepository().loadRepository(
				new File(sp.getConfigPath()).toPath().relativize(devices.toPath()).toString(), true);
		DeviceInstance device = new DeviceInstance(repos);
		device.setId("testplayer");

		File media = new File(tmp.newFolder("media"), "Track.mp3");
		TestMediaFiles.writeMp3(media, "title=Track");
		File wallet = write("wallet.iwt", "<Wallet uid=\"w1\" name=\"Wallet\"><Flow uid=\"f1\" refid=\"mediafile\" name=\"Track\""
				+ " file=\"mediafile.xml\"><Input id=\"1\" value=\"" + media.getPath() + "\"/></Flow></Wallet>");

		DDDocument document = DocumentLoader.loadDocument(repos, wallet.getPath());
		final DataResultUnit[] result = new DataResultUnit[1];
		final CountDownLatch rendered = new CountDownLatch(1);
		document.addEventListener(new DocumentStateAdapter() {
			@Override
			public void itemRendered(DocumentStateEvent event)
			{
				result[0] = event.getExecCtx().getFinalResult();
				rendered.countDown();
			}
		});
		document.setForSync(true);
		assertTrue(document.execute(device));

		assertTrue(rendered.await(60, TimeUnit.SECONDS));
		assertEquals(media.getPath(), ((Stream) result[0].getValue()).getFileReference());
	}

	private File write(String name, String content) throws Exception
	{
		File file = new File(tmp.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
