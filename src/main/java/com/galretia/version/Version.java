package com.galretia.version;

/**
 * Version of the program: major and minor on four digits, "b", then the build
 * on four digits, so that two versions compare as strings (the oldest one is
 * "0000b0000").
 */
public final class Version {
    /** The version of this build */
    public static final String VERSION = "0100b0000";

    /** Forbidden to public */
    private Version() {
    }
}
