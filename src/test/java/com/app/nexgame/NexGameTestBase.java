package com.app.nexgame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.nexgame.state.StateManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Security;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreStandIn;
import standin.NexGameServices;

/**
 * Starts the stand-in services once and waits for the app's background work by idling the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NexGameTestBase {
    private static final AtomicInteger names = new AtomicInteger();

    protected NexGameServices services;

    @Before
    public void startServices() throws Exception {
        services = NexGameServices.start();
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** Idles the main looper until the condition holds; fails after 40 seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.yield();
        }
        fail("Timed out waiting for a condition");
    }

    /** A name no other test has used in this run. */
    protected static String unique(String prefix) {
        return prefix + names.incrementAndGet() + "x" + (System.nanoTime() % 100000);
    }

    /** The intent that login hands on for a new verified user, with StateManager set as login sets it. */
    protected Intent sessionIntent(String username) throws Exception {
        JSONObject session = newUser(username, true);
        StateManager.getInstance().setUserId(session.getLong("userId"));
        return new Intent().putExtra("username", username).putExtra("token", session.getString("token"));
    }

    /** The content of the popup window shown last. */
    protected static View latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Registers an account at the stand-in, verifies its email if asked, and logs it in. */
    protected JSONObject newUser(String username, boolean verified) throws Exception {
        services.register(username, username + "@mail.test", "password1");
        if (verified) {
            services.verifyEmail(username, services.verificationCode(username));
        }
        return services.login(username, "password1").getJSONObject("payload");
    }
}
