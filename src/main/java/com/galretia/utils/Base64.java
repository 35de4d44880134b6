package com.galretia.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet, padded, without line breaks).
 */
public final class Base64
{

    private Base64()
    {
        // static class
    }

    /**
     * Encodes a string, read as UTF-8 bytes, into Base64.
     * 
     * @param s the string to encode
     * @return the Base64 text
     */
    public static String encodeString(String s)
    {
        return new String(encode(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Encodes a string, read as bytes in the given charset, into Base64.
     * 
     * @param s the string to encode
     * @param charset the charset name used to turn the string into bytes (e.g. "iso-8859-1")
     * @return the Base64 text
     */
    public static String encodeString(String s, String charset)
    {
        return new String(encode(s.getBytes(Charset.forName(charset))));
    }

    /**
     * Encodes a byte array into Base64.
     * 
     * @param in the bytes to encode
     * @return the Base64 characters
     */
    public static char[] encode(byte[] in)
    {
        return encode(in, in.length);
    }

    /**
     * Encodes the first bytes of an array into Base64.
     * 
     * @param in the bytes to encode
     * @param iLen the number of bytes of <code>in</code> to encode
     * @return the Base64 characters
     */
    public static char[] encode(byte[] in, int iLen)
    {
        return java.util.Base64.getEncoder().encodeToString(Arrays.copyOf(in, iLen)).toCharArray();
    }

    /**
     * Decodes Base64 characters.
     * 
     * @param in the Base64 characters
     * @return the decoded bytes
     * @throws IllegalArgumentException if the input is not valid Base64
     */
    public static byte[] decode(char[] in)
    {
        return java.util.Base64.getDecoder().decode(new String(in));
    }
}
