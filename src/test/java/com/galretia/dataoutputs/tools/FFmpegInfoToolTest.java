/*
 * Splits captured error output of "ffmpeg -i" into lines and hands them to FFmpegInfoTool.parse,
 * then checks the fields of the returned MediaFileContainer; no process is run.
 */
package com.galretia.dataoutputs.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galretia.basetype.MediaFileContainer;
import com.galretia.utils.OutputType;

import java.util.Arrays;

import org.junit.Test;

/**
 * Parsing of the error output of "ffmpeg -i" (Debian's ffmpeg 5.1).
 */
public class FFmpegInfoToolTest
{
	private static MediaFileContainer parse(String path, String stderr)
	{
		// String.split drops the trailing empty string left by the final newline, so the parser
		// gets only real lines.
		return FFmpegInfoTool.parse(path, Arrays.asList(stderr.split("\n")));
	}

	@Test
	public void videoFileIsDescribed()
	{
		MediaFileContainer mfc = parse("/tmp/clip.MP4",
				"Input #0, mov,mp4,m4a,3gp,3g2,mj2, from '/tmp/clip.MP4':\n"
				+ "  Metadata:\n"
				+ "    major_brand     : isom\n"
				+ "    encoder         : Lavf59.27.100\n"
				+ "  Duration: 00:01:01.50, start: 0.000000, bitrate: 148 kb/s\n"
				+ "  Stream #0:0[0x1](und): Video: h264 (High) (avc1 / 0x31637661), yuv420p(tv, bt709, progressive), 320x240 [SAR 1:1 DAR 4:3], 58 kb/s, 29.97 fps, 29.97 tbr, 12800 tbn (default)\n"
				+ "    Metadata:\n"
				+ "      handler_name    : VideoHandler\n"
				+ "  Stream #0:1[0x2](und): Audio: aac (LC) (mp4a / 0x6134706D), 48000 Hz, 5.1(side), fltp, 70 kb/s (default)\n"
				+ "At least one output file must be specified\n");

		assertEquals(OutputType.Video, mfc.getMediaType());
		// The extension comes from the path and is lower-cased, "clip.MP4" giving "mp4".
		assertEquals("mp4", mfc.getExtension());
		// The duration 00:01:01.50 is 60 + 1.5 = 61.5 seconds.
		assertEquals(61.5f, mfc.getStreamDuration(), 0.001f);
		assertEquals("0.000000", mfc.getStreamStart());
		// The bitrate is read as the whole number of kb/s from the Duration line, here 148.
		assertEquals(148, mfc.getStreamBitrate());
		assertEquals("h264", mfc.getVideoCodec());
		// The fourcc is the first word inside the codec tag parentheses, "avc1" from "(avc1 /
		// 0x31637661)".
		assertEquals("avc1", mfc.getFourCC());
		assertEquals("yuv420p", mfc.getVideoPixel());
		assertEquals("320x240", mfc.getVideoSize());
		assertEquals(29.97f, mfc.getVideoFramerate(), 0.001f);
		assertEquals("aac", mfc.getAudioCodec());
		assertEquals(48000, mfc.getAudioFreq());
		// The "5.1(side)" layout counts as 6 channels, that is 5 plus 1.
		assertEquals(6, mfc.getAudioChannels());
	}

	@Test
	public void coverPictureOfAnMp3IsNoVideo()
	{
		MediaFileContainer mfc = parse("/tmp/song.mp3",
				"Input #0, mp3, from '/tmp/song.mp3':\n"
				+ "  Duration: 00:00:02.04, start: 0.025056, bitrate: 132 kb/s\n"
				+ "  Stream #0:0: Audio: mp3, 44100 Hz, mono, fltp, 128 kb/s\n"
				+ "  Stream #0:1: Video: png, rgb24(pc), 64x64 [SAR 1:1 DAR 1:1], 90k tbr, 90k tbn (attached pic)\n");

		// The png stream is marked "(attached pic)", so it is treated as a cover and the file
		// stays audio with no video codec.
		assertEquals(OutputType.Audio, mfc.getMediaType());
		assertEquals("mp3", mfc.getAudioCodec());
		// "mono" is read as 1 channel.
		assertEquals(1, mfc.getAudioChannels());
		assertNull(mfc.getVideoCodec());
	}

	@Test
	public void noStreamGivesNull()
	{
		// With no "Input #0" header and no stream lines, parse returns null rather than an empty
		// container.
		assertNull(parse("/tmp/none.wav", "/tmp/none.wav: No such file or directory\n"));
	}
}
