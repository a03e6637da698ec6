/*
 * Reads the typed username and password, posts them as JSON to the user service's /api/login
 * through a Volley queue, and routes on the reply. onCreate resolves the service address from
 * ConfigManager and builds the queue that every login click reuses. A reply with status "OK"
 * stores the user id in the StateManager singleton and starts the next screen with the username
 * and session token as extras. Any other status, a network failure or a malformed payload only
 * sets the error text.
 */
package com.app.nexgame.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.app.nexgame.state.StateManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start screen: logs the user in with the user service, then opens the game list, or the
 * email verification while the email is unverified.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView errorText;

    RequestQueue requestQueue;
    ConfigManager configManager;
    String userServiceAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameInput = findViewById(R.id.login_username);
        passwordInput = findViewById(R.id.login_password);
        errorText = findViewById(R.id.login_error);
        Button loginButton = findViewById(R.id.login_button);
        Button registerButton = findViewById(R.id.login_register_button);

        configManager = new ConfigManager(this);
        // The address is resolved once per activity instance, and "/api/login" is appended to it
        // on each click.
        userServiceAddress = configManager.getValue(ConfigManager.ConfigValues.USER_SERVICE_URL);
        requestQueue = Volley.newRequestQueue(this);

        loginButton.setOnClickListener(view -> sendLoginRequest());
        registerButton.setOnClickListener(view -> startActivity(new Intent(this, RegisterActivity.class)));
    }

    private void sendLoginRequest() {
        JSONObject request = new JSONObject();
        // A JSONException here is only printed, so the request still goes out with whatever keys
        // were put.
        try {
            request.put("username", usernameInput.getText().toString());
            request.put("password", passwordInput.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Volley sends network failures and non-2xx replies to the error lambda, and it delivers
        // both callbacks on the main thread, so they may set view text directly.
        JsonObjectRequest loginRequest = new JsonObjectRequest(Request.Method.POST, userServiceAddress + "/api/login",
                request, this::getLoginResponse, error -> errorText.setText("Unable to reach NexGame. Please try again later"));
        requestQueue.add(loginRequest);
    }

    private void getLoginResponse(JSONObject response) {
        // optString gives "" for a missing status, so a reply without one counts as a refused
        // login.
        if (!"OK".equals(response.optString("status"))) {
            errorText.setText("Incorrect username or password");
            return;
        }
        try {
            JSONObject payload = response.getJSONObject("payload");
            // The id is stored before the next screen starts because later screens read it from
            // StateManager, not from the extras; SubscriptionActivity is one of them.
            StateManager.getInstance().setUserId(payload.getLong("userId"));

            // Example: {"status":"OK","payload":{"userId":5,"verified":false,"token":"t"}} opens
            // VerifyEmailActivity, and the same payload with verified true opens GameListActivity.
            Class<?> next = payload.getBoolean("verified") ? GameListActivity.class : VerifyEmailActivity.class;
            Intent intent = new Intent(this, next);
            // The username is read from the field again when the reply arrives, so it is the
            // field's current text and may differ from the text that was sent.
            intent.putExtra("username", usernameInput.getText().toString());
            intent.putExtra("token", payload.getString("token"));
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            errorText.setText("Unknown Error - Please try again later");
        }
    }
}
