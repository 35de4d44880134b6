package com.galretia.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of the program's private data: encrypted repositories (".xmc", keys given by the
 * Configurator custom properties such as "SystemXMLKey", "DeviceRepoKey", "PoddirXMLKey") and the user
 * credentials remembered by the send-to dialogs.
 * <p>
 * AES-128 in GCM mode, so that content encrypted with another key is refused. The AES key is the first 16
 * bytes of the SHA-256 digest of the UTF-8 bytes of the key string, and every encrypted block starts with
 * its random 12-byte IV.
 */
public final class Crypter
{
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final String KEYALGORITHM = "AES";
    private static final String DIGEST = "SHA-256";
    private static final int KEYLENGTH = 16;
    private static final int IVLENGTH = 12;
    private static final int TAGBITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec secretKey;

    /**
     * Constructor
     * 
     * @param key the key string the AES key is derived from
     */
    public Crypter(String key)
    {
        byte[] digest;
        try
        {
            digest = MessageDigest.getInstance(DIGEST).digest(key.getBytes(StandardCharsets.UTF_8));
        }
        catch (GeneralSecurityException e)
        {
            // SHA-256 is part of every Java platform
            throw new IllegalStateException(e);
        }
        secretKey = new SecretKeySpec(digest, 0, KEYLENGTH, KEYALGORITHM);
    }

    /**
     * Encrypts bytes.
     * 
     * @param clear the bytes to encrypt
     * @return the IV followed by the encrypted bytes
     */
    public byte[] cryptage(byte[] clear)
    {
        byte[] iv = new byte[IVLENGTH];
        RANDOM.nextBytes(iv);
        try
        {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new GCMParameterSpec(TAGBITS, iv));
            byte[] crypted = cipher.doFinal(clear);
            byte[] result = Arrays.copyOf(iv, IVLENGTH + crypted.length);
            System.arraycopy(crypted, 0, result, IVLENGTH, crypted.length);
            return result;
        }
        catch (GeneralSecurityException e)
        {
            // AES/GCM with a 128 bits key is part of every Java platform
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts bytes produced by {@link #cryptage(byte[])} with the same key.
     * 
     * @param crypted the IV followed by the encrypted bytes
     * @return the clear bytes
     * @throws GeneralSecurityException if the bytes were not encrypted with this key or are truncated
     */
    public byte[] decryptage(byte[] crypted) throws GeneralSecurityException
    {
        if (crypted.length < IVLENGTH)
        {
            throw new GeneralSecurityException("Encrypted content too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(TAGBITS, crypted, 0, IVLENGTH));
        return cipher.doFinal(crypted, IVLENGTH, crypted.length - IVLENGTH);
    }

    /**
     * Encrypts a string (UTF-8).
     * 
     * @param clear the string to encrypt
     * @return the encrypted bytes
     */
    public byte[] cryptageString(String clear)
    {
        return cryptage(clear.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decrypts bytes produced by {@link #cryptageString(String)} with the same key.
     * 
     * @param crypted the encrypted bytes
     * @return the clear string
     * @throws IllegalArgumentException if the bytes were not encrypted with this key
     */
    public String decryptageInString(byte[] crypted)
    {
        try
        {
            return new String(decryptage(crypted), StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException("Content not encrypted with this key", e);
        }
    }
}
