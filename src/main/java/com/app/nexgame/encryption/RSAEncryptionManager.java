/*
 * Loads an RSA public key from a PEM text asset when constructed and encrypts strings with it,
 * using OAEP padding through the BC provider. Separate static helpers wrap a bare PKCS#1 RSA key
 * encoding in an X.509 SubjectPublicKeyInfo by building DER tag-length-value blocks, so that
 * KeyFactory can parse it. The instance path uses the activity only to reach its assets. Checked
 * exceptions on that path are printed, and encryption reports failure by returning null rather
 * than throwing.
 */
package com.app.nexgame.encryption;

import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import com.app.nexgame.activity.DeviceListActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSAEncryptionManager {
    DeviceListActivity activity;
    /**
     * Set by loadPublicKey during construction and left unassigned if loading hits a caught
     * exception.
     */
    RSAPublicKey pubKey;

    /**
     * DER universal tags: 0x30 is a constructed SEQUENCE and 0x03 is a BIT STRING.
     */
    private static final int SEQUENCE_TAG = 0x30;
    private static final int BIT_STRING_TAG = 0x03;
    /**
     * The first content byte of a DER BIT STRING counts the unused bits in the last byte; key
     * bytes are whole bytes, so the count is zero.
     */
    private static final byte[] NO_UNUSED_BITS = new byte[] { 0x00 };
    private static final byte[] RSA_ALGORITHM_IDENTIFIER_SEQUENCE = new byte[] {
            0x30,
            0x0D,
            0x06,
            0x09,
            0x2A,
            (byte)0x86,
            0x48,
            (byte)0x86,
            (byte)0xF7,
            0x0D,
            0x01,
            0x01,
            0x01,
            0x05,
            0x00
    };


    public RSAEncryptionManager(String filename, DeviceListActivity activity) {
        this.activity = activity;
        this.loadPublicKey(filename);
    }

    // Encrypt message using public key
    public byte[] publicEncrypt(String toEncrypt) {
        // Returns null if the cipher cannot be built, initialised with pubKey or completed. The
        // text is encoded with the platform default charset. OAEP with SHA-1 leaves at most key
        // bytes minus 42 for the message, which is 214 bytes for a 2048-bit key, and longer input
        // fails in doFinal and also returns null.
        Cipher cipher = null;
        try {
            // If this lookup fails for a missing algorithm, padding or provider, this returns null.
            cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
            return null;
        }

        try {
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
        } catch (InvalidKeyException e1) {
            e1.printStackTrace();
            return null;
        }
        byte[] bytes = toEncrypt.getBytes();
        Log.d("NexGame", "Encrypted message: " + bytes.toString());

        try {
            return cipher.doFinal(bytes);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Load pub key from file
    private void loadPublicKey(String filename) {
        // Checked exceptions from reading or parsing are printed and swallowed, so construction
        // completes even when no key was loaded.
        String key = null;
        try {
            key = this.getKey(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            pubKey = this.getPublicKeyFromString(key);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the PEM asset line by line and adds back a newline after each line, so the header
     * removal below, which expects a trailing newline, still matches.
     */
    private String getKey(String filename) throws IOException {
        AssetManager manager = activity.getBaseContext().getAssets();
        InputStream in = manager.open("pubKey-8.pem");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }

        reader.close();
        return sb.toString();
    }

    /**
     * Removes only the "PUBLIC KEY" markers, Base64-decodes the rest and parses it as X.509
     * SubjectPublicKeyInfo, so the asset must hold that form and not a PKCS#1 "RSA PUBLIC KEY"
     * block.
     */
    private RSAPublicKey getPublicKeyFromString(String key) throws IOException, GeneralSecurityException {
        String pubKeyPEM = key.replace("-----BEGIN PUBLIC KEY-----\n", "");
        pubKeyPEM = pubKeyPEM.replace("-----END PUBLIC KEY-----", "");
        Log.d("NexGame", pubKeyPEM);
        byte[] encoded = Base64.decode(pubKeyPEM, Base64.DEFAULT);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
        return (RSAPublicKey) kf.generatePublic(keySpec);
    }

    /**
     * Takes raw PKCS#1 RSAPublicKey DER bytes, wraps them with the helper below, then parses the
     * result like any X.509 key.
     */
    public static RSAPublicKey decodePKCS1PublicKey(byte[] pkcs1PublicKeyEncoding) throws NoSuchAlgorithmException, InvalidKeySpecException {

        byte[] subjectPublicKeyInfoEncoding = createSubjectPublicKeyInfoEncoding(pkcs1PublicKeyEncoding);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(subjectPublicKeyInfoEncoding));
    }

    /**
     * The result is SEQUENCE { algorithm identifier, BIT STRING { 0x00, PKCS#1 bytes } }, and each
     * wrapper adds a tag byte and a length field.
     */
    public static byte[] createSubjectPublicKeyInfoEncoding(byte[] pkcs1PublicKeyEncoding) {
        // Encoded as bit string inside SubjectPublicKeyInfo
        byte[] subjectPublicKeyBitString = createDEREncoding(BIT_STRING_TAG, concat(NO_UNUSED_BITS, pkcs1PublicKeyEncoding));
        // Prepend algorithm identifier sequence
        return createDEREncoding(SEQUENCE_TAG, concat(RSA_ALGORITHM_IDENTIFIER_SEQUENCE, subjectPublicKeyBitString));
    }

    /**
     * Sums all the lengths first, then copies each array into one result in argument order.
     */
    private static byte[] concat(byte[]... arrays) {
        int resultSize = 0;
        for (int i = 0; i < arrays.length; i++) {
            resultSize += arrays[i].length;
        }
        byte[] result = new byte[resultSize];
        int offset = 0;
        for (int i = 0; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, offset, arrays[i].length);
            offset += arrays[i].length;
        }
        return result;
    }

    /**
     * Builds one tag-length-value element, and the tag must fit in one byte below 0xFF. For
     * example, 270 data bytes get the length bytes 0x82 0x01 0x0E, so the result is 1 + 3 + 270 =
     * 274 bytes.
     */
    private static byte[] createDEREncoding(int tag, byte[] data) {
        if ((tag < 0) || (tag >= 0xff)) {
            throw new IllegalArgumentException("Currently only single byte tags supported");
        }
        byte[] lengthEncoding = createDERLengthEncoding(data.length);
        byte[] result = new byte[1 + lengthEncoding.length + data.length];
        result[0] = (byte) tag;
        System.arraycopy(lengthEncoding, 0, result, 1, lengthEncoding.length);
        System.arraycopy(data, 0, result, 1 + lengthEncoding.length, data.length);
        return result;
    }

    /**
     * DER definite length uses the short form up to 127; otherwise 0x81 or 0x82 is followed by one
     * or two big-endian length bytes, so 200 becomes 0x81 0xC8. Lengths above 65535 throw.
     */
    private static byte[] createDERLengthEncoding(int length) {
        if (length <= 127) {
            return new byte[] {
                    (byte) length
            };
        } else if (length <= 0xff) {
            return new byte[] {
                    (byte) 0x81,
                    (byte) length
            };
        } else if (length <= 0xffff) {
            return new byte[] {
                    (byte) 0x82,
                    (byte) (length >> 8),
                    (byte) length
            };
        } else {
            throw new IllegalArgumentException(
                    "size too large, only up to 64KiB length encoding supported: " + length);
        }
    }
}
