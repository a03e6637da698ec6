/*
 * Checks that AES messages round-trip under their own key and that decrypt gives null for any
 * other key, a flipped bit, empty input or all-zero input.
 */
package com.app.nexgame.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.SecureRandom;

@RunWith(RobolectricTestRunner.class)
public class AESEncryptionManagerTest {

    private static String newKey() {
        // 32 random bytes form a 256-bit key, different on each call, so the second manager below
        // cannot share the first one's key.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    @Test
    public void decryptsOnlyWhatAuthenticatesUnderItsKey() {
        AESEncryptionManager manager = new AESEncryptionManager(newKey());
        byte[] message = manager.encrypt("k:space,");
        assertEquals("k:space,", manager.decrypt(message));

        assertNull(new AESEncryptionManager(newKey()).decrypt(message));
        // Flipping one bit of the last byte must make authentication fail.
        message[message.length - 1] ^= 1;
        assertNull(manager.decrypt(message));
        assertNull(manager.decrypt(new byte[0]));
        assertNull(manager.decrypt(new byte[256]));
    }
}
