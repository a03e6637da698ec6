package standin;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stand-ins' side of the app's AES wire format: a 12-byte IV, then AES-256-GCM ciphertext with
 * a 128-bit tag, under a Base64 key.
 */
final class Aes {
    static final SecureRandom random = new SecureRandom();

    static byte[] encrypt(String key, String message) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, iv));
            byte[] body = cipher.doFinal(message.getBytes(StandardCharsets.UTF_8));
            byte[] packet = Arrays.copyOf(iv, 12 + body.length);
            System.arraycopy(body, 0, packet, 12, body.length);
            return packet;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message, or null when it does not authenticate under the key. */
    static String decrypt(String key, byte[] packet, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, packet, 0, 12));
            return new String(cipher.doFinal(packet, 12, length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
