/*
 * Fetches the session's AES key from the user service. doInBackground builds the URL, opens the
 * connection, writes a POST body with the username and session token, and reads the reply, in that
 * order. onPostExecute then parses the reply on the UI thread and passes its payload field to the
 * parent activity.
 */
package com.app.nexgame.request;

import android.os.AsyncTask;
import android.util.Log;

import com.app.nexgame.activity.DeviceListActivity;
import com.app.nexgame.config.ConfigManager;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class AESKeyRequest extends AsyncTask<Void, Void, String> {

    String username;
    String sessionToken;
    int connectionTimeout = 3000;
    DeviceListActivity parent;
    ConfigManager configManager;
    String userServiceAddress;

    public AESKeyRequest(String username, String sessionToken, DeviceListActivity parent) {
        this.username = username;
        this.sessionToken = sessionToken;
        this.parent = parent;
        this.configManager = new ConfigManager(parent);
        userServiceAddress = configManager.getValue(ConfigManager.ConfigValues.USER_SERVICE_URL);
    }

    /**
     * Each helper logs its own failure and carries on. A failed request or read gives a null
     * response; a bad URL leads to a NullPointerException in a later step.
     */
    protected String doInBackground(Void... voids) {
        //Create a new connection
        URL url = createUrl(userServiceAddress + "/api/key/aes");
        // Only configures the connection. The actual connect happens when sendRequest asks for the
        // output stream.
        HttpURLConnection conn = createConnection(url);

        //Send the request
        sendRequest(conn);

        //Get the response
        return getResponse(conn);
    }

    @Override
    protected void onPostExecute(String response) {
        // Gson returns null for a null response, and the key then stays unset.
        Map responseMap = responseStringToMap(response);
        if (responseMap == null) {
            return;
        }
        // The key is the string held in the response's payload field. If that field is missing,
        // setAESKey receives null.
        String aesKey = (String) responseMap.get("payload");
        parent.setAESKey(aesKey);
    }

    private URL createUrl(String address) {
        URL url = null;
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    private HttpURLConnection createConnection(URL url) {
        //Create HttpURLConnection
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // The 3000 ms limit applies separately to connecting and to each blocking read.
            conn.setConnectTimeout(connectionTimeout);
            conn.setReadTimeout(connectionTimeout);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return conn;
    }

    private void sendRequest(HttpURLConnection conn) {
        //Format payload
        PayloadManager payloadManager = new PayloadManager();
        String payload = payloadManager.formatGetKeyRequest(username, sessionToken);

        //Write request payload
        try {
            // Opening the output stream connects and commits the POST. The flush pushes the
            // writer's buffered characters out before getResponse reads the reply.
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(payload);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * getInputStream throws IOException for HTTP error statuses, so a rejected request returns
     * null, not an error body.
     */
    private String getResponse(HttpURLConnection conn) {
        //Read response from user-service
        StringBuilder response = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "utf-8"));
            String responseLine = null;
            // readLine drops line breaks, so the lines are joined into one string. That does not
            // change the meaning of a JSON body.
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine);
            }
            Log.d("AESKeyRequest", "Received AES key response");
        } catch (IOException e) {
            e.printStackTrace();
            conn.disconnect();
            return null;
        }

        //Close connection and return response
        conn.disconnect();
        return response.toString();
    }

    /**
     * Non-JSON text makes Gson throw JsonSyntaxException, which is not caught here.
     */
    private Map responseStringToMap(String response) {
        //Convert JSON string response to hashmap
        return new Gson().fromJson(response, Map.class);
    }
}
