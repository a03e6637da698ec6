/*
 * Sends one user's registration to the user service in the background and turns the reply into the
 * login screen or an error message. The constructor builds the JSON body and reads the service
 * address from configuration. The framework then calls onPreExecute on the UI thread to show a
 * progress dialog. doInBackground runs on a worker thread to post the body and read the reply, and
 * onPostExecute runs back on the UI thread to close the dialog and act on the reply.
 */
package com.app.nexgame.request;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.app.nexgame.activity.RegisterActivity;
import com.app.nexgame.config.ConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RegisterRequest extends AsyncTask<Void, Void, String> {

    ProgressDialog progressDialog;
    RegisterActivity parent;

    PayloadManager payloadManager = new PayloadManager();
    String requestPayload;
    /**
     * Milliseconds, used as both the connect timeout and the read timeout, so each phase gives up
     * after about 5 seconds.
     */
    int connectionTimeout = 5000;
    String userServiceAddress;

    ConfigManager configManager;

    public RegisterRequest(String username, String email, String password, RegisterActivity parent) {
        this.requestPayload = payloadManager.formatRegisterRequest(username, email, password);
        this.parent = parent;

        this.configManager = new ConfigManager(parent);
        this.userServiceAddress = configManager.getValue(ConfigManager.ConfigValues.USER_SERVICE_URL);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = ProgressDialog.show(parent, "Registering...", "Sending Registration Request...");
    }

    @Override
    protected String doInBackground(Void... args) {
        URL url = createUrl(userServiceAddress + "/api/register");
        HttpURLConnection connection = createConnection(url);

        sendRequest(connection);
        return getResponse(connection);
    }

    @Override
    protected void onPostExecute(String result){
        // The reply is matched by substring in a fixed order, so a reply holding both OK and USER
        // EXISTS leads to login. An empty reply, which getResponse returns after a read failure,
        // matches nothing and shows the unknown error.
        this.progressDialog.dismiss();

        // Process response

        if (result.contains("OK")) {
            parent.startLoginActivity();
       } else if (result.contains("USER EXISTS")) {
           parent.setErrorMessage("That Username is Taken - Try Another.");
       } else if (result.contains("EMAIL EXISTS")) {
           parent.setErrorMessage("That email is already in use. Try Logging In?");
       } else {
           parent.setErrorMessage("Unknown Error - Please try again later");
       }
    }


    /**
     * A malformed address prints the stack trace and yields null.
     */
    private URL createUrl(String addr) {
        try {
            return new URL(addr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only prepares a JSON POST; the connection is made when sendRequest first asks for the output
     * stream. Returns null if opening fails.
     */
    private HttpURLConnection createConnection(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type","application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(connectionTimeout);

            return connection;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Flushing pushes the prepared body out before getResponse asks for the input stream, which
     * completes the request.
     */
    private void sendRequest(HttpURLConnection connection) {
        OutputStreamWriter request;
        try {
            request = new OutputStreamWriter(connection.getOutputStream());
            request.write(requestPayload);
            request.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined without their breaks, so "OK\n" becomes "OK". If getInputStream throws, as
     * it does for an HTTP error status, the text read so far is returned, often empty.
     */
    private String getResponse(HttpURLConnection connection) {
        StringBuilder response = new StringBuilder();

        try {
            String responseLine;
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            while ((responseLine = responseReader.readLine()) != null) {
                response.append(responseLine);
            }
            Log.d("NexGame", response.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        connection.disconnect();
        return response.toString();
    }
}
