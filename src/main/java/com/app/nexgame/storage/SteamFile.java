/*
 * Stores one username and password pair in an encrypted file in the app's files directory and
 * loads it back into fields. The constructor builds a MasterKey that writeData and readData share,
 * and each of them builds an EncryptedFile over the same file. The values are written as a JSON
 * object with username and password keys. The getters return null until readData has parsed a
 * file.
 */
package com.app.nexgame.storage;

import android.content.Context;
import android.util.Log;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKey;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SteamFile {
    String filename = "steam.json";
    Context context;
    MasterKey mainKey;

    String username;
    String password;

    public SteamFile(Context context) {
        this.context = context;
        try {
            // If building the key fails, the error is printed and mainKey stays null.
            this.mainKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean exists() {
        // Checks only that the file is present; it does not decrypt it, so a file that cannot be
        // read still counts as existing.
        return (new File(context.getFilesDir(), filename)).exists();
    }

    public boolean writeData(String username, String password) {
        // Empty credentials are not stored, so the prompt for them comes back.
        if (username.trim().isEmpty() || password.trim().isEmpty()) {
            return false;
        }
        EncryptedFile encryptedFile;
        File file = new File(context.getFilesDir(), filename);
        try {
            encryptedFile = new EncryptedFile.Builder(
                    context, file,
                    mainKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // Both values are trimmed, so leading or trailing spaces are never stored.
        String data = formatData(username.trim(), password.trim());
        Log.d("SteamFile", "Writing data");
        byte[] dataBytes = data.getBytes(StandardCharsets.UTF_8);
        try {
            // An encrypted file is never opened for output over an existing one: the old
            // credentials are replaced.
            file.delete();
            OutputStream outputStream = encryptedFile.openFileOutput();
            outputStream.write(dataBytes);
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds text such as {"username":"u","password":"p"}. A JSONException is printed, and
     * whatever was put before it is returned.
     */
    private String formatData(String username, String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public void readData() {
        String data = null;
        EncryptedFile encryptedFile;
        try {
            encryptedFile = new EncryptedFile.Builder(
                    context, new File(context.getFilesDir(), filename),
                    mainKey, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build();

            InputStream encryptedInputStream = encryptedFile.openFileInput();
            // Reads one byte at a time until read returns -1, collecting the decrypted bytes in
            // memory before decoding them as UTF-8.
            int nextByte = encryptedInputStream.read();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (nextByte != -1) {
                byteArrayOutputStream.write(nextByte);
                nextByte = encryptedInputStream.read();
            }
            encryptedInputStream.close();
            byte[] dataBytes = byteArrayOutputStream.toByteArray();
            data = new String(dataBytes, "UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } finally {
            // Being in finally, this also runs after opening or decrypting failed; data is then
            // still null and the fields keep what they held.
            parseData(data);
            Log.d("SteamFile", "Read encrypted steam credentials. Steam username: " + username);
        }
    }

    private void parseData(String data) {
        Map map = new Gson().fromJson(data, Map.class);
        // Nothing was read, keep the current values
        if (map == null) {
            return;
        }
        // A key missing from the JSON sets the matching field to null. The cast holds for the JSON
        // strings that formatData writes.
        this.username = (String) map.get("username");
        this.password = (String) map.get("password");
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }
}
