package com.app.nexgame.encryption;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM with the user's key (Base64 of 32 bytes). A message is a 12-byte random IV followed
 * by the ciphertext and its 128-bit tag.
 */
public class AESEncryptionManager {
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    SecretKeySpec key;
    SecureRandom random = new SecureRandom();

    public AESEncryptionManager(String key) {
        // A missing key leaves this manager unable to encrypt, and decrypt gives null.
        if (key != null) {
            // Any decoded length is accepted here. A key that is not 16, 24 or 32 bytes fails at
            // cipher.init, so encrypt and decrypt then return null.
            this.key = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");
        }
    }

    public byte[] encrypt(String message) {
        try {
            // Each message gets a fresh random IV, because GCM must never reuse an IV under one
            // key.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] cipherText = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            // The output length is 12 + plaintext bytes + 16 for the tag: "hi" gives 12 + 2 + 16 =
            // 30 bytes.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
            System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
            return result;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for anything that does not authenticate under this key.
     */
    public String decrypt(byte[] message) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes. A null message, or one shorter than that,
            // throws IllegalArgumentException and returns null.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, message, 0, IV_LENGTH));
            // doFinal checks the tag, so a changed message or one made under another key throws
            // AEADBadTagException, which is a GeneralSecurityException.
            byte[] plainText = cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH);
            return new String(plainText, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
