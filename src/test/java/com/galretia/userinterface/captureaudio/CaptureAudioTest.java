/*
 * Starts an audio capture on an input name that matches no line, then waits for its first
 * progressDone event. The 10 second timeout fails the test if that event never comes. The capture
 * must then report its end and an empty duration. The user documents path is a temporary folder,
 * cleared after the test.
 */
package com.galretia.userinterface.captureaudio;

import static org.junit.Assert.assertTrue;

import com.galretia.events.ProgressAdapter;
import com.galretia.events.ProgressEvent;
import com.galretia.persistentmodel.medias.CdInfo;
import com.galretia.utils.SystemProperties;

import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A recording from an input that gives no line ends at once instead of throwing.
 */
public class CaptureAudioTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		SystemProperties.getInstance().cleanUp();
	}

	@Test(timeout = 10000)
	public void withoutInputLineTheCaptureEndsAtOnce() throws Exception {
		SystemProperties.getInstance().setUserDocumentsPath(tmp.newFolder("documents").getPath());

		CaptureAudio capture = new CaptureAudio(null, "No such input", "record", false, false, new CdInfo("", "", "", null));
		// A synchronized Vector, since the listener may run on another thread than the polling
		// loop below.
		final Vector<ProgressEvent> done = new Vector<ProgressEvent>();
		capture.addTrackProgressEventListener(new ProgressAdapter() {
			@Override
			public void progressDone(ProgressEvent e, boolean abort) {
				done.add(e);
			}
		});
		capture.start();
		// Polls every 50 ms; only the test timeout ends this loop if no event arrives.
		while (done.isEmpty()) {
			Thread.sleep(50);
		}

		assertTrue(capture.isEndCapture());
		assertTrue(capture.getDuration().isEmpty());
	}
}
