package com.galretia.userinterface.thumbnail;

import com.galretia.basetype.MediaFileContainer;
import com.galretia.basetype.Stream;
import com.galretia.dataoutputs.tools.FFMpegStatics;
import com.galretia.dataoutputs.tools.FFmpegInfoTool;
import com.galretia.interfaces.ProgressIndicator;
import com.galretia.persistentmodel.medias.MediaReference;
import com.galretia.utils.Base64;
import com.galretia.utils.CommandLineArgs;
import com.galretia.utils.ProcessExec;
import com.galretia.utils.ProcessExecAdapter;
import com.galretia.utils.SystemProperties;

/**
 * Builds one JPEG snapshot of a video with ffmpeg, at a position picked from the duration or, if
 * that is unknown, from the file size.
 */
public final class FFmpegThumbnailTool {

	private static final int TOMO = 1024*1024;
	// Fin de la zone de recherche de Snapshot (en s)
	private static final int SNAPTIMEMAX = 90;
	// Position du SnapShot en % de la vidéo (si possible)
	private static final float SNAPTIMEPERCENT = 10f;
	// MoMax => SnapShot
	private static final int[] LIMITS_MO_STARTS = new int[] {    1,1,   2,5,   5,10,    50,27,    200, 120 };
	
	
	private FFmpegThumbnailTool() {
		super();
	}
	

	/**
	 * Génere un snapshot d'une video via ffmpeg
	 * 
	 */
	public static boolean generateThumbnail(String sCachePath, MediaReference mediaRef, ProgressIndicator progressIntf) {
		// Lecture des infos du media
		Stream stream = new Stream(mediaRef);

		// Recherche si une piste video est listée
		boolean isFound = false;
		FFmpegInfoTool ffmpegInfoTool = new FFmpegInfoTool();
		MediaFileContainer videoContainer = ffmpegInfoTool.getFileContainer(stream);
		// Le Container à été analyse ?
		if(videoContainer==null) {
			return false;
		}
		// Contient une piste de type video ?
		if(videoContainer.getVideoCodec()!=null && videoContainer.getVideoCodec().length()!=0) {
			isFound = true;
		}

		// Only containers that report a non-empty video codec get a snapshot. Audio-only files
		// return false without running ffmpeg.
		if(isFound) {

			// Recherche de la Pos. en Sec. du snapshot
			int iFFSSSec = SNAPTIMEMAX;
			float duration = videoContainer.getStreamDuration(); 
			// SNAPTIMEPERCENT is a divisor, so the result is 10% of the duration, capped. For
			// example, 300 s gives 30 s and 1200 s gives 90 s.
			if(duration>0f) {
				// Lecture de la position en % du fichier
				iFFSSSec = Math.min(Math.round(duration/SNAPTIMEPERCENT), SNAPTIMEMAX);
			} else {
				// With no duration, the first size limit above the file size wins. For example, a
				// 30 MB file is under 50 MB, so it gives 27 s.
				int i = 0;
				while (i<LIMITS_MO_STARTS.length) {
					if(mediaRef.getFileSize()<TOMO*LIMITS_MO_STARTS[i]) {
						iFFSSSec = LIMITS_MO_STARTS[i+1];
						break;
					}
					i+=2;
				}
			}
			
			String executableName = FFMpegStatics.getExecutableName();
			CommandLineArgs ffmpegArgs = new CommandLineArgs(SystemProperties.getInstance().getLaunchPath()+executableName);
			// -y overwrites an existing cache file, -vframes 1 keeps a single frame, and -an drops
			// audio.
			ffmpegArgs.appendArg("-y").appendArg("-i", Base64.encodeString(mediaRef.getPath())).appendArg("-vcodec", "mjpeg")
					.appendArg("-ss", String.valueOf(iFFSSSec)).appendArg("-vframes", "1").appendArg("-an")
					.appendArg("-f", "rawvideo").appendArg(Base64.encodeString(sCachePath));
			return generateThumbnail(ffmpegArgs, progressIntf);
		} else {
			return false;
		}
	}

	
	/**
	 * Conversion via le processus FFMpeg
	 * 
	 * @param cmdLine
	 * @param progressIntf
	 */
	private static boolean generateThumbnail(CommandLineArgs cmdLine, ProgressIndicator progressIntf) {
		ProcessExec processExec = new ProcessExecAdapter(4, progressIntf);
		processExec.exec(cmdLine);

		// Success means only that the process ended without error or interruption. The output file
		// is not checked here.
		return (!processExec.isError() && !processExec.isInterrupted());
	}
}
