/*
 * Encrypts and decrypts strings for the warranty server with AES. encrypt draws a fresh random IV,
 * encrypts the UTF-8 text and Base64-encodes the IV followed by the cipher text. decrypt splits
 * that layout back apart. Both derive the key through getKey on every call, which reads the
 * library configuration, so either direction throws when the key setting is absent or empty.
 */
package com.dradania.casiolib.util;

import android.text.TextUtils;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding of the warranty server's protocol: AES-128/CBC/PKCS5 with a random IV, sent as
 * Base64 of IV followed by the cipher text. The key is the first 16 bytes of the SHA-256 of the
 * setting warranty_encryption_key in casiolib_config.properties, which the server shares.
 * Without that setting both directions fail.
 */
public final class AWSEncryptionUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Equals the AES block size, as CBC requires.
     */
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private AWSEncryptionUtil() {
    }

    public static String encrypt(String aText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV per call makes equal plain texts encrypt to different outputs.
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(aText.getBytes(StandardCharsets.UTF_8));
        // For example, a 5-byte text pads to one 16-byte block, giving 32 bytes in total and 44
        // Base64 characters.
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String aText) throws Exception {
        byte[] in = Base64.getDecoder().decode(aText);
        // Anything up to 16 bytes holds at most an IV and no cipher block, so it is rejected
        // before the cipher runs.
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("encrypted text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
        // A wrong key or damaged input usually fails here with a padding exception.
        byte[] decrypted = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec getKey() throws Exception {
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        // A missing configuration counts as an unset key.
        String key = (config != null) ? config.mWarrantyEncryptionKey : null;
        if (TextUtils.isEmpty(key)) {
            throw new IllegalStateException("warranty_encryption_key is not set");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // Keeps 16 of the 32 digest bytes, giving an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }
}
