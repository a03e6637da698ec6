/*
 * Turns account fields into JSON object text: a registration body with username, email and
 * password, and a key-request body with username and session token. If a put fails, the
 * JSONException is only printed and the keys put so far are still returned.
 */
package com.app.nexgame.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON bodies that the user service takes, as text.
 */
public class PayloadManager {

    public String formatRegisterRequest(String username, String email, String password) {
        JSONObject payload = new JSONObject();
        try {
            // org.json's put removes a key whose value is null, so a null field is left out of the
            // text.
            payload.put("username", username);
            payload.put("email", email);
            payload.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    public String formatGetKeyRequest(String username, String sessionToken) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("username", username);
            payload.put("token", sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }
}
