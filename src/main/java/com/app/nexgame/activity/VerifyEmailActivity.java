/*
 * Shows the account's email and lets the user either submit a verification code or switch to
 * entering a new address, talking to a user service through Volley. onCreate reads the username
 * and session token from the start intent, loads the service base URL, fetches the user record to
 * fill the email field, and puts the screen in verify mode. Each request shows a progress dialog
 * that its response or error handler dismisses, and the dialog and request queue are shared
 * fields. A successful verification opens the game list with the same credentials, and a
 * successful email change returns the screen to verify mode.
 */
package com.app.nexgame.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.nexgame.R;
import com.app.nexgame.config.ConfigManager;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays the users email, and allows the user to verify it with a code or
 * change the email if needed.
 */

public class VerifyEmailActivity extends AppCompatActivity {

    /**
     * Set by getExtras before any request is built; the user data and change email bodies send
     * both username and token, while the verify body sends only the username.
     */
    private String username;
    private String sessionToken;
    /**
     * Filled from the user data response and copied into the email field; it stays at its earlier
     * value when the payload cannot be read.
     */
    private String email;

    /**
     * These two buttons swap labels and actions in setButtonListeners; verifyButton sends the
     * request for the current mode and changeEmailButton only switches mode.
     */
    private Button verifyButton;
    private Button changeEmailButton;
    private EditText emailInput;
    private EditText verificationCodeInput;
    private TextView errorText;

    /**
     * Replaced by each send method just before queueing and dismissed by the matching handler, so
     * a handler relies on a send method having shown it first.
     */
    private ProgressDialog progressDialog;
    RequestQueue requestQueue;
    ConfigManager configManager;
    /**
     * Base URL for all three endpoints; each request URL is built by appending a path to it.
     */
    String userServiceAddress;

    /**
     * Initializes views and creates a config manager. Retrieves user information from intent extras,
     * then request the user data for the current username. The check email button listeners are then
     * set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);

        verifyButton = findViewById(R.id.verifyButton);
        changeEmailButton = findViewById(R.id.changeEmailButton);
        emailInput = findViewById(R.id.emailText);
        verificationCodeInput = findViewById(R.id.verificationCode);
        errorText = findViewById(R.id.error);

        // Must run before sendGetUserDataRequest, because the request body is built from username
        // and token when the request object is created.
        getExtras();

        configManager = new ConfigManager(this);
        // Read before any request is made, since each request concatenates this address into its
        // URL at construction time.
        userServiceAddress = configManager.getValue(ConfigManager.ConfigValues.USER_SERVICE_URL);
        // One queue serves every request of this screen.
        requestQueue = Volley.newRequestQueue(this);

        // Verify mode is the starting state, so the email field is read-only until the user
        // presses Change Email.
        sendGetUserDataRequest();
        setButtonListeners(true);
    }

    /**
     * Retrieves user login info from the start intent.
     */
    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        // These keys match the extras startGameActivity passes on to the game list.
        username = extras.getString("username");
        sessionToken = extras.getString("token");
    }

    /**
     * Makes a request for user data.
     */
    private void sendGetUserDataRequest() {
        // Posts username and token to /api/user, and getUserData unpacks the response into the
        // email field.
        JsonObjectRequest getRequest = new JsonObjectRequest(
                Request.Method.POST,
                userServiceAddress + "/api/user",
                formatUserDataRequest(),
                response -> {
                    getUserData(response);
                },
                error -> {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    errorText.setText("Failed to load user data. Please try again");
                }
        );

        // Volley delivers responses on the main thread, so the dialog assigned here is set before
        // either handler can run.
        progressDialog = ProgressDialog.show(VerifyEmailActivity.this, "Loading user data", "");
        requestQueue.add(getRequest);
    }

    /**
     * Makes a request to verify the user email.
     */
    private void sendVerifyEmailRequest(String verificationCode){

        // The body holds the username and the typed code, and a status of "OK" in the reply opens
        // the game list.
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, userServiceAddress + "/api/email/verify",
                formatVerifyEmailRequest(verificationCode),
                response -> {
                    getVerifyEmailResponse(response);
                },
                error -> {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    errorText.setText("Failed to verify email. Please try again");
                }
        );

        progressDialog = ProgressDialog.show(VerifyEmailActivity.this, "Verifying email...", "Sending email verification request...");
        requestQueue.add(getRequest);
    }

    /**
     * Makes a request to change the users email.
     */
    private void sendChangeEmailRequest(String email) {

        // The new address is sent to /api/user/update inside a nested session and user object
        // built by formatChangeEmailRequest.
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.POST, userServiceAddress + "/api/user/update",
                formatChangeEmailRequest(email),
                response -> {
                    getChangeEmailResponse(response);
                },
                error -> {
                    error.printStackTrace();
                    progressDialog.dismiss();
                    errorText.setText("Failed to change email. Please try again");
                }
        );

        progressDialog = ProgressDialog.show(VerifyEmailActivity.this, "Updating email...", "Sending email change request...");
        requestQueue.add(getRequest);
    }

    /**
     * Formats basic user data request.
     */
    private JSONObject formatUserDataRequest() {
        JSONObject request = new JSONObject();

        // A failed put is only printed, and the object is still returned with whatever fields were
        // set before it.
        try {
            request.put("username", username);
            request.put("token", sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Formats a verify email request
     */
    private JSONObject formatVerifyEmailRequest(String verificationCode) {
        JSONObject request = new JSONObject();

        try {
            request.put("username", username);
            request.put("verificationCode", verificationCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Formats a change email request.
     */
    private JSONObject formatChangeEmailRequest(String email) {
        // For user "u", token "t" and email "e" the body is
        // {"session":{"username":"u","token":"t"},"user":{"username":"u","email":"e"}}.
        JSONObject request = new JSONObject();
        JSONObject userObject = new JSONObject();
        JSONObject sessionObject = new JSONObject();

        try {
            sessionObject.put("username", username);
            sessionObject.put("token", sessionToken);

            userObject.put("username", username);
            userObject.put("email", email);

            request.put("session", sessionObject);
            request.put("user", userObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * Retrieves user email from returned user data.
     */
    private void getUserData(JSONObject response)
    {
        progressDialog.dismiss();

        try {
            // The "payload" field holds a JSON-encoded string rather than an object, so it is
            // decoded a second time into a Map.
            Map payloadMap = responseStringToMap((String) response.get("payload"));
            Log.d("NexGame", payloadMap.toString());
            // Gson turns JSON strings into String values, so this cast holds when the payload's
            // email is a string.
            email = (String) payloadMap.get("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs even when parsing failed, so the field then shows the email value held before this
        // response.
        emailInput.setText(email);
    }

    /**
     * Retrieves response from verify email request and decides if verification will
     * continue or revert.
     */
    private void getVerifyEmailResponse(JSONObject response) {
        progressDialog.dismiss();

        Log.d("VerifyEmailActivity", response.toString());

        // Stays null when the field is missing, and "OK".equals(null) is false, so a missing
        // status is treated as a failure.
        String status = null;

        try {
            status = (String) response.get("status");
            Log.d("VerifyEmailActivity", "Status: " + status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("OK".equals(status)) {
            // This activity is not finished here, so it stays on the back stack under the game
            // list.
            startGameActivity();
        } else {
            errorText.setText("Failed to verify email. Please try again");
        }
    }

    /**
     * Retrieves response from change email request and decides if email change will
     * continue or revert.
     */
    private void getChangeEmailResponse(JSONObject response) {
        progressDialog.dismiss();

        String status = null;

        try {
            status = (String) response.get("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("OK".equals(status)) {
            // After a successful change the screen returns to verify mode, so a code for the new
            // address can be entered.
            setButtonListeners(true);
        } else {
            errorText.setText("Failed to change email. Please try again");
        }
    }

    /**
     * Converts a JSON response string to a map of returned values.
     */
    private Map responseStringToMap(String responseString) {
        // Gson decodes into a map with string keys, and JSON numbers come back as Double values.
        return new Gson().fromJson(responseString, Map.class);
    }

    /**
     * Starts game list activity.
     */
    private void startGameActivity() {
        Intent intent = new Intent(VerifyEmailActivity.this, GameListActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("token", sessionToken);

        startActivity(intent);
    }

    /**
     * Sets verify email button listeners and text.
     */
    private void setButtonListeners(boolean verify) {
        // The two modes mirror each other: the active input is fully opaque and focusable, while
        // the other is dimmed to half alpha and made unfocusable.
        if (verify) {
            emailInput.setAlpha(0.5f);
            // setFocusable(false) also clears focusable-in-touch-mode, which is why the other
            // branch sets both back to true to make a field editable again.
            emailInput.setFocusable(false);

            verificationCodeInput.setAlpha(1f);
            verificationCodeInput.setFocusable(true);
            verificationCodeInput.setFocusableInTouchMode(true);

            changeEmailButton.setText("Change Email");
            changeEmailButton.setOnClickListener(v -> setButtonListeners(false));

            verifyButton.setText("Verify Email");
            // The code text is read when the button is clicked, not when the listener is set.
            verifyButton.setOnClickListener(v -> sendVerifyEmailRequest(verificationCodeInput.getText().toString()));
        } else {
            emailInput.setAlpha(1f);
            emailInput.setFocusable(true);
            emailInput.setFocusableInTouchMode(true);

            verificationCodeInput.setAlpha(0.5f);
            verificationCodeInput.setFocusable(false);

            changeEmailButton.setText("Verify Email");
            changeEmailButton.setOnClickListener(v -> setButtonListeners(true));

            verifyButton.setText("Change Email");
            verifyButton.setOnClickListener(v -> sendChangeEmailRequest(emailInput.getText().toString()));
        }
    }
}
