/*
 * Checks the screens that open without the test base's services. It covers the login screen's
 * fields and button, the switch from login to registration, and the subscription screen opened
 * from an Intent carrying a username and token.
 */
package com.app.nexgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.app.nexgame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensLoginWithItsViewsAndRegisterButtonOpensRegistration() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.login_username));
        assertNotNull(login.findViewById(R.id.login_password));
        assertEquals("Log In", ((Button) login.findViewById(R.id.login_button)).getText().toString());

        login.findViewById(R.id.login_register_button).performClick();
        // The Intent recorded by the register click is used to build RegisterActivity, proving
        // that its layout inflates with the password check field.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        assertNotNull(register.findViewById(R.id.register_verify_password));
    }

    @Test
    public void subscriptionOpensWithTheSubscribeButton() {
        // The extras stand in for a signed-in user; the test only needs the layout to show its
        // Subscribe button.
        Intent intent = new Intent().putExtra("username", "alice").putExtra("token", "t");
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        assertEquals("Subscribe", ((TextView) activity.findViewById(R.id.subscribe_button)).getText().toString());
    }
}
