/*
 * Loads a DeviceFormat from a resource XML, exposes it through a dynamic-proxy device and runs
 * StreamToStream.generate with a proxy execution context. The context records output results and
 * reported exceptions in the test's fields. Inputs are made with the ffmpeg command line or
 * TestMediaFiles, and outputs are inspected with FFmpegInfoTool, so an ffmpeg executable must be
 * on the PATH. JUnit creates a new instance for each test, so changes a test makes to deviceFormat
 * do not reach the others.
 */
package com.galretia.dataoutputs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galretia.basetype.DataResultUnit;
import com.galretia.basetype.DeviceFormat;
import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.dataoutputs.tools.FFmpegInfoTool;
import com.galretia.exceptions.ExceptionCantTransformStream;
import com.galretia.interfaces.IDeviceInstance;
import com.galretia.interfaces.IExecutionContext;
import com.galretia.persistentmodel.medias.TestMediaFiles;
import com.galretia.utils.OutputType;
import com.galretia.utils.SystemProperties;
import com.galretia.utils.XMLHelper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs one media file through StreamToStream as engine/FlowOutput does, with Debian's ffmpeg.
 */
public class StreamToStreamTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DeviceFormat deviceFormat = new DeviceFormat();
	private IDeviceInstance device;
	private String historyPath;
	/**
	 * Keyed by the output id, ".Output" and the index passed to setOutputResult;
	 * generate("Output1") followed by index 1 gives "Output1.Output1", the key read back below.
	 */
	private HashMap<String, DataResultUnit> results = new HashMap<String, DataResultUnit>();
	/**
	 * Holds the last argument of each addException call, which is the exception itself.
	 */
	private Vector<Object> exceptions = new Vector<Object>();

	@Before
	public void setUp() throws Exception
	{
		SystemProperties.getInstance().setLaunchPath(new File("").getAbsolutePath() + File.separator);
		SystemProperties.getInstance().setUserHomePath(tmp.newFolder("home").getPath() + File.separator);
		historyPath = tmp.newFolder("history").getPath() + File.separator;
		// the device as the device repository loads it, with its default media configuration
		deviceFormat.load(XMLHelper.newDBFactoryNonValidating().newDocumentBuilder()
				.parse(getClass().getResourceAsStream("StreamToStreamTest-device.xml")).getDocumentElement());
		// The device proxy answers only these three methods; any other call returns null, so only
		// methods with an object return type may be reached through it.
		device = (IDeviceInstance) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDeviceInstance.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getDeviceFormat"))
						return deviceFormat;
					if (method.getName().equals("getMediaConfig"))
						return deviceFormat.getDefaultMediaConfig();
					// The name StreamToStream derives the output file from; the tests expect
					// "Track.mp3", so the extension is replaced by the one of the chosen format.
					if (method.getName().equals("getFileNameOnDevice"))
						return "Track.media";
					return null;
				});
	}

	/** Runs the input through StreamToStream and returns the output file, or null. */
	private String generate(String input)
	{
		IExecutionContext context = (IExecutionContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IExecutionContext.class }, (proxy, method, args) -> {
					switch (method.getName())
					{
					case "getInputValue":
						return new Stream(input);
					case "getDevice":
						return device;
					case "getHistoryOutputPath":
						return historyPath;
					case "setOutputResult":
						results.put(args[0] + ".Output" + args[1], (DataResultUnit) args[2]);
						return null;
					case "addException":
						exceptions.add(args[args.length - 1]);
						return null;
					default:
						// A proxy handler that returns null for a primitive return type makes the
						// call throw NullPointerException, so defaults are given for boolean, long
						// and int.
						if (method.getReturnType() == boolean.class)
							return false;
						if (method.getReturnType() == long.class)
							return 0L;
						return method.getReturnType() == int.class ? (Object) 0 : null;
					}
				});
		// A failed generate yields null here, even though a result entry may already have been
		// stored, as the failure test shows.
		if (!new StreamToStream().generate("Output1", context))
			return null;
		return ((Stream) results.get("Output1.Output1").getValue()).getFileReference();
	}

	/**
	 * The command is "ffmpeg -v error", then the given arguments, then the output path inside the
	 * temporary folder, because ffmpeg takes the output file last. A non-zero exit fails the test
	 * before any conversion runs.
	 */
	private String ffmpeg(String output, String... args) throws Exception
	{
		Vector<String> cmd = new Vector<String>();
		cmd.add("ffmpeg");
		cmd.add("-v");
		cmd.add("error");
		for (String arg : args)
			cmd.add(arg);
		cmd.add(tmp.getRoot() + File.separator + output);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return tmp.getRoot() + File.separator + output;
	}

	private MediaFileContainer info(String path)
	{
		return new FFmpegInfoTool().getFileContainer(new Stream(path));
	}

	@Test
	public void suitedFileIsCopied() throws Exception
	{
		File input = new File(tmp.getRoot(), "in.mp3");
		TestMediaFiles.writeMp3(input);

		String output = generate(input.getPath());

		// The output is placed under the history path, named after the file name on the device.
		assertTrue(output.startsWith(historyPath) && output.endsWith(File.separator + "Track.mp3"));
		// the mono track is kept: a conversion to the device type would give 2 channels
		assertEquals(1, info(output).getAudioChannels());
	}

	@Test
	public void wavIsConvertedToMp3() throws Exception
	{
		String input = ffmpeg("in.wav", "-f", "lavfi", "-i", "sine=duration=1:sample_rate=48000", "-ac", "1");

		String output = generate(input);

		assertTrue(output.endsWith("Track.mp3"));
		MediaFileContainer out = info(output);
		assertEquals(OutputType.Audio, out.getMediaType());
		assertEquals("mp3", out.getAudioCodec());
		// The 48000 Hz mono sine comes out at 44100 Hz in 2 channels, so the audio was converted
		// to the device's format.
		assertEquals(44100, out.getAudioFreq());
		assertEquals(2, out.getAudioChannels());
		assertEquals(1.0f, out.getStreamDuration(), 0.1f);
	}

	@Test
	public void wideVideoGetsBlackBandsInDeviceSize() throws Exception
	{
		String input = ffmpeg("in.mp4", "-f", "lavfi", "-i", "testsrc=duration=0.4:size=1280x720:rate=25", "-pix_fmt", "yuv420p");

		MediaFileContainer out = info(generate(input));

		assertEquals("mpeg4", out.getVideoCodec());
		assertEquals("XVID", out.getFourCC());
		// Scaling 1280x720 to a width of 320 gives 320 by 180, which leaves 60 of the 240 rows of
		// the device frame for the bands named in the test.
		assertEquals("320x240", out.getVideoSize());
	}

	@Test
	public void failedConversionRaisesTransformErrorAndLeavesNoFile() throws Exception
	{
		// Only the first supported audio format is changed, so the conversion ffmpeg is asked for
		// cannot succeed.
		deviceFormat.getSupported(OutputType.Audio).get(0).setAudioCodec("nosuchcodec");
		String input = ffmpeg("in.wav", "-f", "lavfi", "-i", "sine=duration=1");

		assertEquals(null, generate(input));

		assertTrue(exceptions.lastElement() instanceof ExceptionCantTransformStream);
		assertEquals("ERR-DD-DTR001", ((ExceptionCantTransformStream) exceptions.lastElement()).getMessageInfo().getId());
		// The result is stored even though generate failed, and the file it names must not exist.
		String output = ((Stream) results.get("Output1.Output1").getValue()).getFileReference();
		assertFalse(new File(output).exists());
	}
}
