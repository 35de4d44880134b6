package com.galretia.basetype;

import com.galretia.utils.AllowedExtensions;
import com.galretia.utils.FileHelper;
import com.galretia.utils.OutputType;

import java.util.HashMap;

/**
 * 
 * MediaFileContainer keeps information about resource media file (such as song watermark, background picture...)
 * 
 */

public final class MediaFileContainer extends FileContainer {

	/**
	 * Number of parts expected in an hours:minutes:seconds string.
	 */
	private static final int TIMEARRAY = 3;
	private static final int SECINHOUR = 3600;
	private static final int SECINMIN = 60;

	/**
	 * 1 and 3 are the portrait values. getVideoSize swaps width and height for them.
	 */
	public static final int ORIENTATION_LAND = 0;
	public static final int ORIENTATION_LAND_FLIP = 2;
	public static final int ORIENTATION_PORTRAIT_CW = 1;
	public static final int ORIENTATION_PORTRAIT_CCW = 3;

	private OutputType mediaType;
	private int audioChannels = 0;
	private int audioFreq = 0;
	private String audioCodec = null;

	private float videoFramerate = 0;
	private float videoMaxFramerate = 0;
	private int videoWidth = 0;
	private int videoMaxWidth = 0;
	private int videoHeight = 0;
	private int videoMaxHeight = 0;
	private String videoPixel = null;
	private String videoCodec = null;
	private String fourCC = null;
	private boolean vbr = true;
	private String[] subtitleExtensions = null;
	private int orientation = 0;
	private boolean forceBlackBorders = true;

	/**
	 * In seconds, as set by setStreamDuration. It is 0 when the text was not in h:m:s form.
	 */
	private float streamDuration;

	private String streamStart;
	private int streamBitrate;
	private String extraOptions = "";

	private boolean supportDRM = false;

	private boolean encodable = true;

	public MediaFileContainer(String cinputfilepath, String extension) {
		super(cinputfilepath, extension);
	}

	/**
	 * @return the audioChannels
	 */
	public int getAudioChannels() {
		return audioChannels;
	}

	/**
	 * @param audioChannels
	 *            the audioChannels to set
	 */
	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}

	/**
	 * @return the audioCodec
	 */
	public String getAudioCodec() {
		return audioCodec;
	}

	/**
	 * @param audioCodec
	 *            the audioCodec to set
	 */
	public void setAudioCodec(String audioCodec) {
		this.audioCodec = audioCodec;
	}

	/**
	 * @return the audioFreq
	 */
	public int getAudioFreq() {
		return audioFreq;
	}

	/**
	 * @param audioFreq
	 *            the audioFreq to set
	 */
	public void setAudioFreq(int audioFreq) {
		this.audioFreq = audioFreq;
	}

	/**
	 * @return the streamBitrate
	 */
	public int getStreamBitrate() {
		return streamBitrate;
	}

	/**
	 * @param streamBitrate
	 *            the streamBitrate to set
	 */
	public void setStreamBitrate(int streamBitrate) {
		this.streamBitrate = streamBitrate;
	}

	/**
	 * @return the streamDuration
	 */
	public float getStreamDuration() {
		return streamDuration;
	}

	/**
	 * @param streamDuration
	 *            the streamDuration to set, as hours:minutes:seconds
	 */
	public void setStreamDuration(String streamDuration) {
		// Text that does not split into exactly three parts leaves the duration at 0. Example:
		// "01:02:03.5" gives 3600 + 120 + 3.5 = 3723.5 seconds. A non-numeric part throws
		// NumberFormatException.
		String[] timeArray = streamDuration.split(":");
		this.streamDuration = 0;
		if (timeArray.length == TIMEARRAY) {
			this.streamDuration = Integer.parseInt(timeArray[0]) * SECINHOUR;
			this.streamDuration += (float) (Integer.parseInt(timeArray[1]) * SECINMIN);
			this.streamDuration += Float.parseFloat(timeArray[2]);
		}
	}

	/**
	 * @return the streamStart
	 */
	public String getStreamStart() {
		return streamStart;
	}

	/**
	 * @param streamStart
	 *            the streamStart to set
	 */
	public void setStreamStart(String streamStart) {
		this.streamStart = streamStart;
	}

	/**
	 * @return the videoCodec
	 */
	public String getVideoCodec() {
		return videoCodec;
	}

	/**
	 * @param videoCodec
	 *            the videoCodec to set
	 */
	public void setVideoCodec(String videoCodec) {
		this.videoCodec = videoCodec;
	}

	/**
	 * @return the videoFramerate
	 */
	public float getVideoFramerate() {
		// A framerate of 0 or below counts as unset, so the max framerate is returned instead.
		if (videoFramerate > 0) {
			return videoFramerate;
		}
		return videoMaxFramerate;
	}

	/**
	 * @param videoFramerate
	 *            the videoFramerate to set
	 */
	public void setVideoFramerate(float videoFramerate) {
		this.videoFramerate = videoFramerate;
	}

	/**
	 * @return the videoPixel
	 */
	public String getVideoPixel() {
		return videoPixel;
	}

	/**
	 * @param videoPixel
	 *            the videoPixel to set
	 */
	public void setVideoPixel(String videoPixel) {
		this.videoPixel = videoPixel;
	}

	/**
	 * @return the videoSize
	 */
	public String getVideoSize() {
		// Each dimension falls back to its max on its own. The result is "" if either one is still
		// 0. Example: 1920 and 1080 with ORIENTATION_PORTRAIT_CW give "1080x1920".
		int videoWidth = this.videoWidth;
		if (videoWidth == 0) {
			videoWidth = this.videoMaxWidth;
		}
		int videoHeight = this.videoHeight;
		if (videoHeight == 0) {
			videoHeight = this.videoMaxHeight;
		}
		if ((videoWidth != 0) && (videoHeight != 0)) {
			if (orientation == ORIENTATION_PORTRAIT_CCW || orientation == ORIENTATION_PORTRAIT_CW) {
				return videoHeight + "x" + videoWidth;
			} else {
				return videoWidth + "x" + videoHeight;
			}
		}
		return "";
	}

	/**
	 * @param videoSize
	 *            the videoSize to set
	 */
	public void setVideoSize(String videoSize) {
		// Reads "WxH", optionally followed by a space and more text. For example, "1280x720 [SAR
		// 1:1]" sets 1280 and 720. Without an 'x' after the first character, both fields stay
		// unchanged.
		int separatorPos = videoSize.indexOf('x');
		if (separatorPos > 0) {
			this.videoWidth = Integer.parseInt(videoSize.substring(0, separatorPos));
			int endPos = videoSize.indexOf(' ');
			if (endPos > 0) {
				this.videoHeight = Integer.parseInt(videoSize.substring(separatorPos + 1, endPos));
			} else {
				this.videoHeight = Integer.parseInt(videoSize.substring(separatorPos + 1));
			}

		}
	}

	/**
	 * @return the videoWidth
	 */
	public int getVideoWidth() {
		return videoWidth;
	}

	/**
	 * @param videoWidth
	 *            the videoWidth to set
	 */
	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	/**
	 * @return the videoHeight
	 */
	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * @param videoHeight
	 *            the videoHeight to set
	 */
	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	/**
	 * @return the vbr
	 */
	public boolean isVbr() {
		return vbr;
	}

	/**
	 * @param vbr
	 *            the vbr to set
	 */
	public void setVbr(boolean vbr) {
		this.vbr = vbr;
	}

	/**
	 * Indicates if a MediaOuput information is compatible with the current
	 * MediaFileContainer. This method is used to know if a file has to be
	 * translate or not.
	 * 
	 * @param curentInfo
	 *            MediaFileContainer to check
	 * @return true if the MediaFileContainer is compatible and don't need to be
	 *         converted
	 */
	public boolean isCompatible(MediaFileContainer curentInfo) {

		if (curentInfo == null) {
			return false;
		}

		// curentInfo supplies the limits. A 0 or null field there sets no constraint. Otherwise
		// this object's value must equal it (exact fields), or not exceed it (Max fields, audio
		// channels and frequency).
		boolean valid = true;

		// Extension and media type must always match, whatever other constraints are set.
		valid = valid && AllowedExtensions.compareExtension(getExtension(), curentInfo.getExtension());
		valid = valid && (mediaType == curentInfo.mediaType);

		// Specific check of codec and properties
		valid = valid && (curentInfo.audioChannels == 0 || (audioChannels <= curentInfo.audioChannels));
		valid = valid && (curentInfo.audioFreq == 0 || (audioFreq <= curentInfo.audioFreq));
		valid = valid && (curentInfo.audioCodec == null || (audioCodec != null && (audioCodec.compareTo(curentInfo.audioCodec) == 0)));

		valid = valid && (curentInfo.videoFramerate == 0 || (videoFramerate == curentInfo.videoFramerate));
		// These checks read the raw fields, not the getters, so an unset 0 here passes any Max
		// bound.
		valid = valid && (curentInfo.videoMaxFramerate == 0 || (videoFramerate <= curentInfo.videoMaxFramerate));
		valid = valid && (curentInfo.videoWidth == 0 || (videoWidth == curentInfo.videoWidth));
		valid = valid && (curentInfo.videoMaxWidth == 0 || (videoWidth <= curentInfo.videoMaxWidth));
		valid = valid && (curentInfo.videoHeight == 0 || (videoHeight == curentInfo.videoHeight));
		valid = valid && (curentInfo.videoMaxHeight == 0 || (videoHeight <= curentInfo.videoMaxHeight));
		valid = valid && (curentInfo.videoPixel == null || (videoPixel != null && (videoPixel.compareTo(curentInfo.videoPixel) == 0)));
		valid = valid && (curentInfo.videoCodec == null || (videoCodec != null && (videoCodec.compareTo(curentInfo.videoCodec) == 0)));
		valid = valid && (curentInfo.fourCC == null || (fourCC != null && (fourCC.compareTo(curentInfo.fourCC) == 0)));

		return valid;
	}

	/**
	 * indicate if a MediaFileContainer has constraints and can be compared
	 * 
	 * @return true if we have properties
	 */
	public boolean hasConstraints() {
		// Empty strings count as no constraint here. isCompatible, however, still requires a
		// non-null empty codec, pixel or fourCC to match exactly.
		return audioChannels != 0 || audioFreq != 0 || (audioCodec != null && audioCodec.length() > 0) || videoFramerate > 0 || videoMaxFramerate > 0
				|| videoWidth > 0 || videoMaxWidth > 0 || videoHeight > 0 || videoMaxHeight > 0 || (videoPixel != null && videoPixel.length() > 0)
				|| (videoCodec != null && videoCodec.length() > 0) || (fourCC != null && fourCC.length() > 0);

	}

	/**
	 * @return the mediaType
	 */
	public OutputType getMediaType() {
		return mediaType;
	}

	/**
	 * @param mediaType
	 *            the mediaType to set
	 */
	public void setMediaType(OutputType mediaType) {
		this.mediaType = mediaType;
	}

	/**
	 * @return the videoMaxFramerate
	 */
	public float getVideoMaxFramerate() {
		return videoMaxFramerate;
	}

	/**
	 * @param videoMaxFramerate
	 *            the videoMaxFramerate to set
	 */
	public void setVideoMaxFramerate(float videoMaxFramerate) {
		this.videoMaxFramerate = videoMaxFramerate;
	}

	/**
	 * @return the videoMaxHeight
	 */
	public int getVideoMaxHeight() {
		return videoMaxHeight;
	}

	/**
	 * @param videoMaxHeight
	 *            the videoMaxHeight to set
	 */
	public void setVideoMaxHeight(int videoMaxHeight) {
		this.videoMaxHeight = videoMaxHeight;
	}

	/**
	 * @return the videoMaxWidth
	 */
	public int getVideoMaxWidth() {
		return videoMaxWidth;
	}

	/**
	 * @param videoMaxWidth
	 *            the videoMaxWidth to set
	 */
	public void setVideoMaxWidth(int videoMaxWidth) {
		this.videoMaxWidth = videoMaxWidth;
	}

	public String getFourCC() {
		return fourCC;
	}

	public void setFourCC(String fourCC) {
		this.fourCC = fourCC;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public String getExtraOptions() {
		return extraOptions;
	}

	public void setExtraOptions(String extraOptions) {
		this.extraOptions = extraOptions;
	}

	public boolean isSupportDRM() {
		return supportDRM;
	}

	public void setSupportDRM(boolean supportDRM) {
		this.supportDRM = supportDRM;
	}

	public boolean isForceBlackBorders() {
		return forceBlackBorders;
	}

	public void setForceBlackBorders(boolean forceBlackBorders) {
		this.forceBlackBorders = forceBlackBorders;
	}

	public boolean isEncodable() {
		return encodable;
	}

	public void setEncodable(boolean encoded) {
		this.encodable = encoded;
	}

	public void setSubtitleExtensions(String[] subtitleExtensions) {
		this.subtitleExtensions = subtitleExtensions;
	}

	public String[] getSubtitleExtensions() {
		return subtitleExtensions;
	}

	public String getHash(DeviceMediaConfig deviceMediaConfig) {
		// Every encoding property goes into one comma-separated key, so changing any setting
		// changes the md5. Null strings and a null media type appear as "null".
		String key = String.valueOf(mediaType);
		key += "," + audioChannels;
		key += "," + audioFreq;
		key += "," + audioCodec;
		key += "," + videoFramerate;
		key += "," + videoMaxFramerate;
		key += "," + videoWidth;
		key += "," + videoMaxWidth;
		key += "," + videoHeight;
		key += "," + videoMaxHeight;
		key += "," + videoPixel;
		key += "," + videoCodec;
		key += "," + fourCC;
		key += "," + vbr;
		key += "," + orientation;
		key += "," + forceBlackBorders;
		// Commas in the options become spaces so they cannot shift the field boundaries of the
		// key.
		key += "," + extraOptions.replace(',', ' ');
		key += "," + supportDRM;
		key += "," + encodable;

		// Device properties for this media type are added through their hashCode only when the
		// device config has them.
		HashMap prop = deviceMediaConfig.getProperties(mediaType);
		if (prop != null) {
			key += "," + prop.hashCode();
		}
		return FileHelper.md5FromString(key);

	}

}
