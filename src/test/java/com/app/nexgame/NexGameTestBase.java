package com.app.nexgame;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.nexgame.activity.DeviceListActivity;
import com.app.nexgame.network.InputSingletonDatagramSocket;
import com.app.nexgame.network.MainSingletonDatagramSocket;
import com.app.nexgame.state.StateManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.AndroidKeyStoreStandIn;
import standin.NexGameServices;

/**
 * Starts the stand-in services once and waits for the app's background work by idling the main
 * looper.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NexGameTestBase.RecordingAudioTrack.class)
public abstract class NexGameTestBase {
    /** Keeps the float samples that the app writes to an AudioTrack, for tests to read. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * The list is static, so it gathers samples from every AudioTrack and every test. The
         * copy-on-write list lets the app's audio threads add samples while a test reads them.
         */
        public static final List<Float> written = new CopyOnWriteArrayList<>();

        @Implementation
        protected int native_write_float(float[] data, int offset, int size, int format, boolean blocking) {
            for (int i = 0; i < size; i++) {
                written.add(data[offset + i]);
            }
            // Returns size, as a write that took all the samples would.
            return size;
        }
    }

    private static final AtomicInteger names = new AtomicInteger();

    protected NexGameServices services;

    @Before
    public void startServices() throws Exception {
        services = NexGameServices.start();
        // The keystore provider is added only once per JVM, and later tests find it by name.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
    }

    /** Idles the main looper until the condition holds; fails after 40 seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            // Idling runs what background threads have posted to the main looper, such as Volley
            // replies and AsyncTask results, so the condition is checked after that work.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // This gives the app's worker threads a chance to run between polls.
            Thread.yield();
        }
        fail("Timed out waiting for a condition");
    }

    /** A name no other test has used in this run. */
    protected static String unique(String prefix) {
        // For example, the first call unique("reg") gives "reg1x" followed by System.nanoTime()
        // modulo 100000, such as "reg1x4821". The counter keeps names apart within one run.
        return prefix + names.incrementAndGet() + "x" + (System.nanoTime() % 100000);
    }

    /** The intent that login hands on for a new verified user, with StateManager set as login sets it. */
    protected Intent sessionIntent(String username) throws Exception {
        JSONObject session = newUser(username, true);
        // Activities read the user id from StateManager rather than from the intent, so it has to
        // be set the way LoginActivity sets it.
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

    protected static Object aesKey(DeviceListActivity activity) {
        try {
            // This reads the private field by name, so renaming AESKey in DeviceListActivity makes
            // it throw AssertionError.
            Field field = DeviceListActivity.class.getDeclaredField("AESKey");
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device list of a user whose wallet holds 20, once its devices, wallet and key are in. */
    protected DeviceListActivity deviceList(String name) throws Exception {
        services.setBalance(name, 20);
        Intent session = sessionIntent(name).putExtra("gameName", "TankRun")
                .putExtra("gameProvider", "NexGame").putExtra("gameId", 2002L);
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, session).setup().get();
        // Four device rows, a loaded key and the wallet label "20 " with its trailing space
        // together mark the screen as fully loaded.
        waitFor(() -> activity.getRecyclerView().getChildCount() == 4 && aesKey(activity) != null
                && text(activity.getWindow().getDecorView(), R.id.wallet_button).equals("20 "));
        return activity;
    }

    /** Closes the shared sockets, as the end of a session does, so that no test inherits them. */
    @After
    public void closeSockets() {
        // The socket enums live for the whole JVM, so without this a test would start with the
        // previous test's sockets.
        MainSingletonDatagramSocket.INSTANCE.ResetSocket();
        InputSingletonDatagramSocket.INSTANCE.ResetSocket();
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
