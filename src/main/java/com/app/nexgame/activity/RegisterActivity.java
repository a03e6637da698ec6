/*
 * Checks the registration form with InputValidator in a fixed order and stops at the first
 * failure, so only one message shows at a time. Only when every check passes are the username,
 * email and password handed to a RegisterRequest together with this activity. startLoginActivity
 * and setErrorMessage are public, so code holding this activity, such as that request, can open
 * the login screen or show a message.
 */
package com.app.nexgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.app.nexgame.R;
import com.app.nexgame.input.InputValidator;
import com.app.nexgame.request.RegisterRequest;

/**
 * Creates an account: the form is checked with InputValidator before RegisterRequest sends it.
 */
public class RegisterActivity extends AppCompatActivity {

    private EditText usernameInput;
    private EditText emailInput;
    private EditText passwordInput;
    private EditText verifyPasswordInput;
    private TextView errorText;

    InputValidator inputValidator = new InputValidator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        usernameInput = findViewById(R.id.register_username);
        emailInput = findViewById(R.id.register_email);
        passwordInput = findViewById(R.id.register_password);
        verifyPasswordInput = findViewById(R.id.register_verify_password);
        errorText = findViewById(R.id.register_error);
        Button registerButton = findViewById(R.id.register_button);

        registerButton.setOnClickListener(view -> register());
    }

    private void register() {
        String username = usernameInput.getText().toString();
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();

        // Because the checks stop at the first failure, a username of "ab" with an invalid email
        // reports only the username rule.
        if (!inputValidator.isUsernameValid(username)) {
            setErrorMessage("Username must be at least 3 characters.");
        } else if (!inputValidator.isEmailValid(email)) {
            setErrorMessage("Please enter a valid email address.");
        } else if (!inputValidator.isPasswordValid(password)) {
            setErrorMessage("Password must be at least 8 characters.");
        } else if (!inputValidator.doPasswordsMatch(password, verifyPasswordInput.getText().toString())) {
            setErrorMessage("Passwords do not match.");
        } else {
            // Clearing the text removes an earlier validation message, so any text that appears
            // afterwards comes from the request's outcome.
            setErrorMessage("");
            new RegisterRequest(username, email, password, this).execute();
        }
    }

    public void startLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        // finish takes the register screen off the back stack, so Back from login does not return
        // to the filled form.
        finish();
    }

    public void setErrorMessage(String message) {
        errorText.setText(message);
    }
}
