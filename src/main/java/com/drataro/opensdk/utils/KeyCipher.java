package com.drataro.opensdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Private keys are kept encrypted with the user's seed: AES-CBC with a key hashed from the seed and a
 * random IV in front of the text, in Base64. The digest is hashed apart from the key, so the stored
 * digest does not give the key.
 */
public class KeyCipher {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * Empty text stays as it is.
     */
    public static String encrypt(Context context, String text, String seed) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(seed), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Empty text stays as it is; text that the seed does not open gives null.
     */
    public static String decrypt(Context context, String text, String seed) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(seed), new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * A SHA-256 of the seed in hex; neither the seed nor the key can be had back from it.
     */
    public static String digest(String seed) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256("digest:" + seed)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static SecretKeySpec key(String seed) {
        return new SecretKeySpec(sha256("key:" + seed), "AES");
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
