/*
 * Holds the file extensions the application recognizes per media type, in two tiers: a full list
 * and a list filtered by the codec permissions from SystemProperties. The static initializer fills
 * both tiers once at class load, and lookups afterwards only read them. The one-argument lookups
 * pick the tier from the show-all-media-types feature flag, while the showAll overloads let the
 * caller choose. isSupported, compareExtension and isAllowed build on these lists to check file
 * names, compare extensions with aliases and test against the full lists.
 */
package com.galretia.utils;

import java.util.Vector;

public final class AllowedExtensions {

    private static Vector<String> allowedExtensionsAudio;
    /**
     * Initialized at its declaration, which runs before the static block below, so the block can
     * add to it directly; the other lists are created inside the block.
     */
    private static Vector<String> allowedExtensionsAudioAll = new Vector<String>();

    private static Vector<String> allowedExtensionsAudioSubtitle;
    private static Vector<String> allowedExtensionsText;
    private static Vector<String> allowedExtensionsTextAll;
    private static Vector<String> allowedExtensionsImage;
    private static Vector<String> allowedExtensionsImageAll;
    private static Vector<String> allowedExtensionsVideo;
    private static Vector<String> allowedExtensionsVideoAll;
    private static Vector<String> allowedExtensionsVideoSubtitle;

    static {
        // The full audio list is filled first, and the filtered list is copied from it afterwards
        // so later removals never touch the full one.
        allowedExtensionsAudioAll.add("mp3");
        allowedExtensionsAudioAll.add("wma");
        allowedExtensionsAudioAll.add("aac");

        allowedExtensionsAudioAll.add("m4a");
        allowedExtensionsAudioAll.add("m4b");
        allowedExtensionsAudioAll.add("m4p");

        allowedExtensionsAudioAll.add("amr");
        allowedExtensionsAudioAll.add("wav");
        allowedExtensionsAudioAll.add("ogg");
        allowedExtensionsAudioAll.add("aiff");

        // From this copy, each codec that is not allowed removes its extensions; wav, ogg and aiff
        // are never removed.
        allowedExtensionsAudio = new Vector<String>(allowedExtensionsAudioAll);

        if (!SystemProperties.getInstance().isCodecAllowed("MP3")) {
            allowedExtensionsAudio.remove("mp3");
        }

        if (!SystemProperties.getInstance().isCodecAllowed("WMAV")) {
            allowedExtensionsAudio.remove("wma");
        }

        if (!SystemProperties.getInstance().isCodecAllowed("AAC")) {
            allowedExtensionsAudio.remove("aac");
        }

        // m4a and m4b need both AAC and MP4 allowed; m4p also needs the platform to be Mac, so it
        // is filtered out everywhere else.
        if (!SystemProperties.getInstance().isCodecAllowed("AAC") || !SystemProperties.getInstance().isCodecAllowed("MP4")) {
            allowedExtensionsAudio.remove("m4a");
            allowedExtensionsAudio.remove("m4b");
        }

        if (!SystemProperties.getInstance().isCodecAllowed("AAC") || !SystemProperties.getInstance().isCodecAllowed("MP4")
                || !SystemProperties.isMac()) {
            allowedExtensionsAudio.remove("m4p");
        }

        if (!SystemProperties.getInstance().isCodecAllowed("AMR")) {
            allowedExtensionsAudio.remove("amr");
        }

        allowedExtensionsAudioSubtitle = new Vector<String>();
        allowedExtensionsAudioSubtitle.add("lrc");

        // Text has a single entry, and its full and filtered lists are separate vectors with the
        // same content.
        allowedExtensionsText = new Vector<String>();
        allowedExtensionsText.add("txt");
        allowedExtensionsTextAll = new Vector<String>(allowedExtensionsText);

        allowedExtensionsImageAll = new Vector<String>();

        allowedExtensionsImageAll.add("jpeg");
        allowedExtensionsImageAll.add("jpg");
        allowedExtensionsImageAll.add("bmp");
        allowedExtensionsImageAll.add("gif");
        allowedExtensionsImageAll.add("tiff");
        allowedExtensionsImageAll.add("png");

        // No codec check applies to images, so the filtered list keeps every entry of the full
        // one.
        allowedExtensionsImage = new Vector<String>(allowedExtensionsImageAll);

        allowedExtensionsVideoAll = new Vector<String>();
        allowedExtensionsVideoAll.add("mpg");
        allowedExtensionsVideoAll.add("mpeg");
        allowedExtensionsVideoAll.add("mts");
        allowedExtensionsVideoAll.add("vob");
        allowedExtensionsVideoAll.add("mp4");
        allowedExtensionsVideoAll.add("mov");
        allowedExtensionsVideoAll.add("m4v");
        allowedExtensionsVideoAll.add("3gp");
        allowedExtensionsVideoAll.add("wmv");
        allowedExtensionsVideoAll.add("divx");
        allowedExtensionsVideoAll.add("xvid");
        allowedExtensionsVideoAll.add("avi");
        allowedExtensionsVideoAll.add("asf");
        allowedExtensionsVideoAll.add("flv");
        allowedExtensionsVideoAll.add("mkv");
        allowedExtensionsVideoAll.add("amv");
        allowedExtensionsVideoAll.add("smv");
        allowedExtensionsVideoAll.add("mtv");

        // Video removals come in codec groups: MPEG covers mpg, mpeg, mts and vob, and MP4 covers
        // mp4, mov, m4v and 3gp. xvid, avi, asf, flv and mkv stay in every case.
        allowedExtensionsVideo = new Vector<String>(allowedExtensionsVideoAll);

        if (!SystemProperties.getInstance().isCodecAllowed("MPEG")) {
            allowedExtensionsVideo.remove("mpg");
            allowedExtensionsVideo.remove("mpeg");
            allowedExtensionsVideo.remove("mts");
            allowedExtensionsVideo.remove("vob");
        }

        if (!SystemProperties.getInstance().isCodecAllowed("MP4")) {
            allowedExtensionsVideo.remove("mp4");
            allowedExtensionsVideo.remove("mov");
            allowedExtensionsVideo.remove("m4v");
            allowedExtensionsVideo.remove("3gp");
        }

        if (!SystemProperties.getInstance().isCodecAllowed("WMAV")) {
            allowedExtensionsVideo.remove("wmv");
        }

        if (!SystemProperties.getInstance().isCodecAllowed("DVIX")) {
            // TODO : is this the correct codec name
            allowedExtensionsVideo.remove("divx");
        }

        // Non-standard videos are not allowed
        allowedExtensionsVideo.remove("amv");
        // amv, smv and mtv are dropped from the filtered list unconditionally but remain in the
        // full list, so they are accepted only in show-all mode.
        allowedExtensionsVideo.remove("smv");
        allowedExtensionsVideo.remove("mtv");

        // Subtitle lists have a single tier and ignore both the codec flags and show-all.
        allowedExtensionsVideoSubtitle = new Vector<String>();
        allowedExtensionsVideoSubtitle.add("smil");
        allowedExtensionsVideoSubtitle.add("smile");
        allowedExtensionsVideoSubtitle.add("sub");
        allowedExtensionsVideoSubtitle.add("srt");
        allowedExtensionsVideoSubtitle.add("ssa");
    }

    /**
     * Constructor
     */
    private AllowedExtensions() {
    }

    // /////
    // GETTERS
    // /////
    public static boolean containsAudio(String ext) {
        // ext must not be null. It is lowercased to match the lowercase entries, so "MP3" and
        // "mp3" give the same answer, and the list searched depends on the feature flag at call
        // time.
        if (SystemProperties.getInstance().hasFeatureShowAllMediaTypes()) {
            return allowedExtensionsAudioAll.contains(ext.toLowerCase());
        } else {
            return allowedExtensionsAudio.contains(ext.toLowerCase());
        }
    }

    /**
     * Same lookup as containsAudio(ext), but the caller picks the tier instead of the feature
     * flag.
     */
    public static boolean containsAudio(String ext, boolean showAll) {
        if (showAll) {
            return allowedExtensionsAudioAll.contains(ext.toLowerCase());
        } else {
            return allowedExtensionsAudio.contains(ext.toLowerCase());
        }
    }

    /**
     * Returns the shared static vector itself, so any change a caller makes to it affects every
     * later lookup on that tier.
     */
    public static Vector<String> getAudio() {

        if (SystemProperties.getInstance().hasFeatureShowAllMediaTypes()) {
            return allowedExtensionsAudioAll;
        } else {
            return allowedExtensionsAudio;
        }
    }

    public static Vector<String> getAudio(boolean showAll) {

        if (showAll) {
            return allowedExtensionsAudioAll;
        } else {
            return allowedExtensionsAudio;
        }
    }

    public static boolean containsAudioSubtitle(String ext) {
        return allowedExtensionsAudioSubtitle.contains(ext.toLowerCase());
    }

    public static Vector<String> getAudioSubtitle() {
        return allowedExtensionsAudioSubtitle;
    }

    /**
     * Both text tiers hold only txt, so the flag never changes the answer.
     */
    public static boolean containsText(String ext) {
        if (SystemProperties.getInstance().hasFeatureShowAllMediaTypes()) {
            return allowedExtensionsTextAll.contains(ext.toLowerCase());
        } else {
            return allowedExtensionsText.contains(ext.toLowerCase());
        }
    }

    public static boolean containsText(String ext, boolean showAll) {
        if (showAll) {
            return allowedExtensionsTextAll.contains(ext.toLowerCase());
        } else {
            return allowedExtensionsText.contains(ext.toLowerCase());
        }
    }

    public static Vector<String> getText() {

        if (SystemProperties.getInstance().hasFeatureShowAllMediaTypes()) {
            return allowedExtensionsTextAll;
        } else {
            return allowedExtensionsText;
        }
    }

    public static Vector<String> getText(boolean showAll) {

        if (showAll) {
            return allowedExtensionsTextAll;
        } else {
            return allowedExtensionsText;
        }
    }

    /**
     * Both image tiers have the same content, so the result is the same either way.
     */
    public static boolean containsImage(String ext) {
        if (SystemProperties.getInstance().hasFeatureShowAllMediaTypes()) {
            return allowedExtensionsImageAll.contains(ext.toLowerCase());
        } else {
            return allowedExtensionsImage.contains(ext.toLowerCase());
        }
    }

    public static boolean containsImage(String ext, boolean showAll) {
        if (showAll) {
            return allowedExtensionsImageAll.contains(ext.toLowerCase());
        } else {
            return allowedExtensionsImage.contains(ext.toLowerCase());
        }
    }

    public static Vector<String> getImage() {

        if (SystemProperties.getInstance().hasFeatureShowAllMediaTypes()) {
            return allowedExtensionsImageAll;
        } else {
            return allowedExtensionsImage;
        }
    }

    public static Vector<String> getImage(boolean showAll) {

        if (showAll) {
            return allowedExtensionsImageAll;
        } else {
            return allowedExtensionsImage;
        }
    }

    /**
     * Under the flag, extensions removed for codecs or as non-standard, such as amv, are accepted;
     * otherwise only the filtered list counts.
     */
    public static boolean containsVideo(String ext) {
        if (SystemProperties.getInstance().hasFeatureShowAllMediaTypes()) {
            return allowedExtensionsVideoAll.contains(ext.toLowerCase());
        } else {
            return allowedExtensionsVideo.contains(ext.toLowerCase());
        }
    }

    public static boolean containsVideo(String ext, boolean showAll) {
        if (showAll) {
            return allowedExtensionsVideoAll.contains(ext.toLowerCase());
        } else {
            return allowedExtensionsVideo.contains(ext.toLowerCase());
        }
    }

    public static Vector<String> getVideo() {

        if (SystemProperties.getInstance().hasFeatureShowAllMediaTypes()) {
            return allowedExtensionsVideoAll;
        } else {
            return allowedExtensionsVideo;
        }
    }

    public static Vector<String> getVideo(boolean showAll) {

        if (showAll) {
            return allowedExtensionsVideoAll;
        } else {
            return allowedExtensionsVideo;
        }
    }

    public static boolean containsVideoSubtitle(String ext) {
        return allowedExtensionsVideoSubtitle.contains(ext.toLowerCase());
    }

    public static Vector<String> getVideoSubtitle() {
        return allowedExtensionsVideoSubtitle;
    }

    /**
     * The text after the last dot is the extension. Audio and video count only when the media tab
     * feature is on, and images only when the image tab feature is on; text and subtitles never
     * count. Example: "Song.MP3" gives "MP3", which containsAudio lowercases to mp3. A null, empty
     * or dotless name gives false.
     */
    public static boolean isSupported(String file) {
        if (file == null || file.length() == 0 || file.lastIndexOf('.') == -1) {
            return false;
        }

        String ext = file.substring(file.lastIndexOf('.') + 1);

        boolean manageAudio = SystemProperties.getInstance().hasFeatureMediaTab() && containsAudio(ext);
        boolean manageVideo = SystemProperties.getInstance().hasFeatureMediaTab() && containsVideo(ext);

        boolean manageImage = SystemProperties.getInstance().hasFeatureImageTab() && containsImage(ext);

        return manageAudio || manageVideo || manageImage;
    }

    /**
     * Either side being "*" matches anything. Otherwise jpeg is treated as jpg and mpeg as mpg
     * before a case-insensitive compare: "JPEG" vs "jpg" becomes jpg vs jpg and returns true,
     * while "mpg" vs "mp4" returns false. Neither argument may be null.
     */
    public static boolean compareExtension(String extA, String extB) {
        if (extA.equals("*") || extB.equals("*")) {
            return true;
        }

        String localExtA = extA;
        String localExtB = extB;

        if (localExtA.equalsIgnoreCase("jpeg")) {
            localExtA = "jpg";
        }

        if (localExtB.equalsIgnoreCase("jpeg")) {
            localExtB = "jpg";
        }

        if (localExtA.equalsIgnoreCase("mpeg")) {
            localExtA = "mpg";
        }

        if (localExtB.equalsIgnoreCase("mpeg")) {
            localExtB = "mpg";
        }

        return localExtA.compareToIgnoreCase(localExtB) == 0;
    }

    /**
     * @param extension
     *            : Cannot be null, can be "" or a wildcard "*"
     * @return true if extension is allowed by audio, video or image
     */
    public static boolean isAllowed(String extension) {
        // Checks only the full audio, video and image lists, ignoring codec flags, feature flags
        // and the text and subtitle lists; "" and "*" appear in none of them, so both give false.
        String lowerCaseExtension = extension.toLowerCase();
        return allowedExtensionsAudioAll.contains(lowerCaseExtension) || allowedExtensionsVideoAll.contains(lowerCaseExtension)
                || allowedExtensionsImageAll.contains(lowerCaseExtension);
    }
}
