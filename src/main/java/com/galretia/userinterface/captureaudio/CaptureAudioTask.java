package com.galretia.userinterface.captureaudio;

import com.galretia.basetype.ItemIdentifier;
import com.galretia.events.ProgressEvent;
import com.galretia.userinterface.models.AbstractProgressTask;
import com.galretia.utils.LocaleMessageManager;
import com.galretia.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * the capture audio task.
 * 
 */
public class CaptureAudioTask extends AbstractProgressTask
{

	public static final int CAPTURETRACK = 0x1000000;

	private final static int SIXTEENBITS = 16;

	private final static int HEIGHTBITS = 8;

	private final static int BITSPERBYTE = 8;

	private final static int BYTEMASK = 0xFF;

	private final static int UNSIGNTOSIGN = -128;

	private final static int SIXTY = 60;

	private final static int MILLISECONDS = 1000;

	private final static int MINOUTLIER = -30000;

	private final static int MAXOUTLIER = 30000;

	private final static int MINTHRESHOLDSILENCE = -7000;

	private final static int MAXTHRESHOLDSILENCE = 7000;

	private final static double MINSILENCEDURATION = 2.5;

	private final static int MINTHRESHOLDEND = -1000;

	private final static int MAXTHRESHOLDEND = 1000;

	private final static double MINENDDURATION = 2.;

	private final static double MINDURATION = 20.;

	private final static int MINBYTESREAD = 3000000;

	private static final String WAVEXTENSION = ".wav";

	private File fTmp;

	private String filePath;

	private boolean tracks;

	private boolean endCapture = false;

	private AudioFormat format;

	private TargetDataLine targetDataLine; // Audio input stream

	private ItemIdentifier iId;

	/** False once the track being recorded in track mode holds sound. */
	private volatile boolean firstTrack = true;

	private Vector<String> durations = new Vector<String>();

	/**
	 * Instantiates a new capture audio task.
	 * 
	 * @param targetDataLine
	 *            the target data line
	 * @param format
	 *            the format
	 * @param filePath
	 *            the file path
	 * @param tracks
	 *            the tracks
	 */
	public CaptureAudioTask(TargetDataLine targetDataLine, AudioFormat format, String filePath, boolean tracks)
	{
		this.targetDataLine = targetDataLine;
		this.format = format;
		this.filePath = filePath;
		this.tracks = tracks;
	}

	/**
	 * End capture.
	 * 
	 * @param track
	 *            the track
	 */
	private void endCapture(int track)
	{
		endCapture = true;

		if(!tracks)
		{
			progress(iId, CAPTURETRACK, 100L, 4);
		}
		else
		{
			progress(new ItemIdentifier("capture", "audio", 0), CAPTURETRACK, 100L, 4);
		}
	}

	@Override
	protected final void execute()
	{
		byte[] data;
		FileOutputStream out = null;
		int random;
		long capturedTime = 0;
		int numBytesRead;
		int numSilenceBytes = 0;
		firstTrack = true;
		String tmpFile;
		int track = 1;
		int numSamples = 0;
		int minCapturedBytes = 0;
		int capturedBytes = 0;

		endCapture = false;

		if(targetDataLine == null)
		{
			endCapture(0);

			return;
		}

		try
		{
			targetDataLine.open(format, targetDataLine.getBufferSize());
		}
		catch(LineUnavailableException e)
		{
			endCapture(0);

			return;
		}
		catch(SecurityException e)
		{
			endCapture(0);

			return;
		}
		catch(Exception e)
		{
			endCapture(0);

			return;
		}

		// Create a buffer
		data = new byte[targetDataLine.getBufferSize()];

		// Start capture
		targetDataLine.start();

		Random r = new Random();
		r.setSeed(System.currentTimeMillis());
		random = r.nextInt();
		tmpFile = SystemProperties.getInstance().getTempPath() + Integer.toString(random) + Integer.toString(track) + ".tmp";
		fTmp = new File(tmpFile);
		capturedTime = 0;
		numSamples = 0;

		// Allows minimal track playing time to be 20s
		minCapturedBytes = (int) (format.getSampleRate() * format.getChannels() * (format.getSampleSizeInBits() / (float) BITSPERBYTE) * MINDURATION);

		try
		{
			out = new FileOutputStream(fTmp);
			iId = new ItemIdentifier("capture", "audio", track);
			
			while(targetDataLine.isOpen())
			{

				numBytesRead = targetDataLine.read(data, 0, data.length);

				// Detect end of capture
				numSamples = detectEnd(data, numBytesRead, numSamples);

				if(numSamples == -1)
				{
					if(!tracks && capturedBytes > minCapturedBytes)
					{
						writeFinalFile(track);
						progress(iId, CAPTURETRACK, 100L, 4);
						endCapture(track);
						return;
					}

					if(track > 1)
					{
						endCapture(track);
						return;
					}
				}

				if(tracks)
				{
					// Count consecutive silent samples; -1 means a gap between tracks was found
					numSilenceBytes = detectSilence(data, numBytesRead, numSilenceBytes);

					if(numSilenceBytes == -1)
					{
						if(!firstTrack)
						{
							writeFinalFile(track);
							progress(iId, CAPTURETRACK, 100L, 4);
							track++;
							tmpFile = SystemProperties.getInstance().getTempPath() + Integer.toString(random) + Integer.toString(track) + ".tmp";
							fTmp = new File(tmpFile);
							out = new FileOutputStream(fTmp);
							capturedTime = 0;
							iId = new ItemIdentifier("capture", "audio", track);
							progress(iId, CAPTURETRACK, capturedTime / MILLISECONDS, 2);
							firstTrack = true;
							capturedBytes = 0;
						}

						continue;
					}
					else
					{
						if(numSilenceBytes * (format.getSampleSizeInBits() / 8) < numBytesRead)
						{
							if(capturedBytes > MINBYTESREAD)
							{
								firstTrack = false;
							}
						}
						capturedTime += (long) ((numBytesRead * MILLISECONDS) / (format.getChannels() * format.getSampleRate() * (format.getSampleSizeInBits() / BITSPERBYTE)));
						
						out.write(data, 0, numBytesRead);
						capturedBytes += numBytesRead;

						progress(iId, CAPTURETRACK, capturedTime / MILLISECONDS, 2);

						continue;
					}
				}
				else
				{

					// Set capturedTime in milliseconds
					capturedTime += (long) ((numBytesRead * MILLISECONDS) / (format.getChannels() * format.getSampleRate() * (format.getSampleSizeInBits() / BITSPERBYTE)));

					// Write the bytes read to the temporary file
					out.write(data, 0, numBytesRead);
					capturedBytes += numBytesRead;

					iId = new ItemIdentifier("capture", "audio", 1);

					progress(iId, CAPTURETRACK, capturedTime / MILLISECONDS, 2);
				}
			}
		}
		catch(FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		catch(IOException e1)
		{
			e1.printStackTrace();
		}
	}

	private void writeFinalFile(int track) 
	{
		File outFile;
		
		try
		{
			if(tracks)
			{
				outFile = new File(filePath + " - " + LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioTrack") + " " + track + WAVEXTENSION);
				
				if(outFile.exists())
				{
					outFile = new File(filePath + " - " + LocaleMessageManager.getInstance().getMessage("$ui.CaptureAudioTrack") + " " + track + " (1)" + WAVEXTENSION);
				}
			}
			else
			{
				outFile = new File(filePath + WAVEXTENSION);
			}

			FileInputStream in = new FileInputStream(fTmp);

			AudioSystem.write(new AudioInputStream(in, format, fTmp.length() / (format.getChannels() * (format.getSampleSizeInBits() / BITSPERBYTE))), AudioFileFormat.Type.WAVE, outFile);

			transformDuration((long) (outFile.length() / (format.getChannels() * format.getSampleRate() * format.getSampleSizeInBits() / (float) BITSPERBYTE)));
		}
		catch(FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		catch(IOException e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Transform duration.
	 * 
	 * @param value
	 *            the value
	 */
	private void transformDuration(long value)
	{
		long seconds = value % SIXTY;
		int min = (int) ((value - seconds) / SIXTY);
		String secString = String.valueOf(seconds);
		if(secString.length() == 1)
		{
			secString = "0" + secString;
		}
		String duration = String.valueOf(min) + "'" + secString;
		durations.add(duration);
	}

	/**
	 * Gets the duration.
	 * 
	 * @return the duration
	 */
	public final Vector<String> getDuration()
	{
		return durations;
	}

	/**
	 * Checks if is end capture.
	 * 
	 * @return true, if is end capture
	 */
	public final boolean isEndCapture()
	{
		return endCapture;
	}

	/**
	 * Detect silence.
	 * 
	 * @param data
	 *            the data
	 * @param numBytesRead
	 *            the num bytes read
	 * @param sampleSilence
	 *            the sample silence
	 * @return the int
	 */
	private int detectSilence(byte[] data, int numBytesRead, int sampleSilence)
	{
		return detectSilenceGeneric(data, numBytesRead, MINTHRESHOLDSILENCE, MAXTHRESHOLDSILENCE, sampleSilence, (int) (format.getSampleRate() * format.getChannels() * (format.getSampleSizeInBits() / (float) BITSPERBYTE) * MINSILENCEDURATION));
	}

	/**
	 * Detect end.
	 * 
	 * @param data
	 *            the data
	 * @param numBytesRead
	 *            the num bytes read
	 * @param sampleEnd
	 *            the sample end
	 * @return the int
	 */
	private int detectEnd(byte[] data, int numBytesRead, int sampleEnd)
	{
		return detectSilenceGeneric(data, numBytesRead, MINTHRESHOLDEND, MAXTHRESHOLDEND, sampleEnd, (int) (format.getSampleRate() * format.getChannels() * (format.getSampleSizeInBits() / (float) BITSPERBYTE) * MINENDDURATION));
	}

	/**
	 * Detect silence generic.
	 * 
	 * @param data
	 *            the data
	 * @param numBytesRead
	 *            the num bytes read
	 * @param minThreshold
	 *            the min threshold
	 * @param maxThreshold
	 *            the max threshold
	 * @param sampleSilence
	 *            the sample silence
	 * @param sampleThreshold
	 *            the sample threshold
	 * @return the int
	 */
	private int detectSilenceGeneric(byte[] data, int numBytesRead, int minThreshold, int maxThreshold, int sampleSilence, int sampleThreshold)
	{
		int[] numSamples = null;

		if(format.getSampleSizeInBits() == SIXTEENBITS)
		{
			int nlengthInSamples = numBytesRead / (SIXTEENBITS / BITSPERBYTE);

			numSamples = new int[nlengthInSamples];

			if(format.isBigEndian())
			{
				for(int i = 0; i < nlengthInSamples; i++)
				{
					/* First byte is MSB (high order) */
					int MSB = (int) data[2 * i];
					/* Second byte is LSB (low order) */
					int LSB = (int) data[2 * i + 1];
					numSamples[i] = ((MSB << (SIXTEENBITS / 2)) | (BYTEMASK & LSB));
				}
			}
			else
			{
				for(int i = 0; i < nlengthInSamples; i++)
				{
					/* First byte is LSB (low order) */
					int LSB = (int) data[2 * i];
					/* Second byte is MSB (high order) */
					int MSB = (int) data[2 * i + 1];
					numSamples[i] = ((MSB << (SIXTEENBITS / 2)) | (BYTEMASK & LSB));
				}
			}
		}
		else if(format.getSampleSizeInBits() == HEIGHTBITS)
		{
			numSamples = new int[data.length];

			if(format.getEncoding().toString().startsWith("PCM_SIGN"))
			{
				for(int i = 0; i < data.length; i++)
				{
					numSamples[i] = data[i];
				}
			}
			else
			{
				for(int i = 0; i < data.length; i++)
				{
					numSamples[i] = data[i] + UNSIGNTOSIGN;
				}
			}
		}
		for(int i = 0; i < numSamples.length; i++)
		{
			// Keep Outlines out/ detect silence
			if((numSamples[i] > MAXOUTLIER || numSamples[i] < MINOUTLIER))
				continue;
			else if((numSamples[i] > minThreshold && numSamples[i] < maxThreshold))
			{
				sampleSilence += 1;
			}
			else
			{
				sampleSilence = 0;
			}

			if(sampleSilence > sampleThreshold)
			{
				return -1;
			}
		}
		return sampleSilence;
	}

	/**
	 * Close stream.
	 */
	public final void closeStream()
	{
		if(!tracks)
		{
			writeFinalFile(1);
			progress(iId, CAPTURETRACK, 100L, 4);
		}
		else if(!firstTrack)
		{
			writeFinalFile(iId.getFlowHistoryItemId());
			progress(iId, CAPTURETRACK, 100L, 4);
		}

		targetDataLine.stop();
		targetDataLine.close();
	}

	/**
	 * Fires a ProgressEvent.
	 * 
	 * @param iId
	 *            the item identifier
	 * @param phase
	 *            the phase
	 * @param value
	 *            the value
	 * @param type
	 *            the type
	 */
	public final void progress(ItemIdentifier iId, int phase, long value, int type)
	{
		setCurrentPhase(phase);

		ProgressEvent pe = new ProgressEvent(this, iId, this);

		pe.setProgressPhase(getCurrentPhase());
		pe.setProgressValue(value);
		pe.setProgressType(type);

		fireEvent(pe);
	}
}
