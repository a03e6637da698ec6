/*
 * Exercises the play screen against a test host device. Each test first calls play(), which
 * connects a freshly named user through the device list and launches PlayGameActivity with the
 * Intent that connect started. The tests then drive the activity's views and input events and
 * check what the host records (inputs, frame colours, audio samples) or what the transaction
 * service holds. Background tasks update that state, so checks go through waitFor rather than
 * asserting at once. endSession stops each activity's loop flag and executor so its background
 * work does not carry into the next test.
 */
package com.app.nexgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.Spinner;

import com.app.nexgame.NexGameTestBase;
import com.app.nexgame.R;
import com.app.nexgame.background.StreamManagerRunnable;
import com.app.nexgame.state.StateManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedMessageQueue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import standin.HostDevice;

public class PlayTest extends NexGameTestBase {
    /**
     * Set by play(); name is kept so assertSessionEnded can check that the same user is handed
     * back to the game list.
     */
    private PlayGameActivity activity;
    private HostDevice host;
    private String name;

    /** Connects a new user to the remote device and opens play with the Intent the connect built. */
    private PlayGameActivity play() throws Exception {
        name = unique("play");
        DeviceListActivity devices = deviceList(name);
        // In ConnectTest, row 0 is the device reached through hole punching with container id 12,
        // which is why host(12) is fetched below.
        devices.getRecyclerView().getChildAt(0).performClick();
        // The next activity is started asynchronously once connect succeeds, so the test waits for
        // its Intent before reading it.
        waitFor(() -> shadowOf(devices).peekNextStartedActivity() != null);
        host = services.host(12);
        // getNextStartedActivity consumes the Intent, and setup() takes the activity through
        // create, start and resume with it.
        activity = Robolectric.buildActivity(PlayGameActivity.class, shadowOf(devices).getNextStartedActivity()).setup().get();
        return activity;
    }

    @After
    public void endSession() {
        if (activity != null) {
            activity.running = false;
            // shutdownNow interrupts the executor's running tasks; clearing running first lets
            // loops that test the flag stop on their next pass.
            activity.executor.shutdownNow();
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now, dispatched straight
        // to the view rather than through the looper.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void waitForInput(String message) {
        waitFor(() -> host.inputs.contains(message));
    }

    /** How many "k:" messages hold exactly these keys; the app's key lists may hold empty entries. */
    private long keysSent(String... keys) {
        // Example: "k:r,,d," splits into r, "" and d, and dropping the empty entry gives {d, r},
        // so it counts for keysSent("d", "r"). "k:r,d," also counts because order is ignored, but
        // "k:d," does not.
        Set<String> expected = new HashSet<>(Arrays.asList(keys));
        return host.inputs.stream().filter(message -> message.startsWith("k:")
                && Arrays.stream(message.substring(2).split(",")).filter(key -> !key.isEmpty()).collect(Collectors.toSet()).equals(expected)).count();
    }

    private void waitForKeys(String... keys) {
        waitFor(() -> keysSent(keys) > 0);
    }

    @Test
    public void showsTheHostsFramesAndPlaysItsSound() throws Exception {
        play();
        waitFor(() -> activity.getImageView().getDrawable() instanceof BitmapDrawable);
        Bitmap frame = ((BitmapDrawable) activity.getImageView().getDrawable()).getBitmap();
        assertEquals(64, frame.getWidth());
        assertEquals(48, frame.getHeight());
        // Masking with 0xFFFFFF drops the alpha byte so only the RGB of the frame's centre pixel
        // is compared.
        int pixel = frame.getPixel(32, 24) & 0xFFFFFF;

        // Frames go on arriving while the UI thread runs nothing, and each is posted to it once
        ShadowPausedMessageQueue queue = Shadow.extract(Looper.getMainLooper().getQueue());
        int sentFrames = host.frameColors.size();
        long end = System.currentTimeMillis() + 10000;
        // Stops after three more frames or 10 s, whichever comes first; the queue bound of 20
        // leaves room for unrelated messages.
        while (host.frameColors.size() < sentFrames + 3 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue(queue.internalGetSize() < 20);
        // Some sent frame must lie within 12 of the shown pixel on each channel. For example,
        // 0x80FF00 against 0x84F805 differs by 4, 7 and 5 and passes.
        assertTrue(host.frameColors.stream().anyMatch(color -> Math.abs((color >> 16) - (pixel >> 16)) < 12
                && Math.abs((color >> 8 & 0xFF) - (pixel >> 8 & 0xFF)) < 12 && Math.abs((color & 0xFF) - (pixel & 0xFF)) < 12));

        int before = RecordingAudioTrack.written.size();
        waitFor(() -> RecordingAudioTrack.written.size() >= before + 1024);
        // The 1024 samples written after the wait must appear as one contiguous run in what the
        // host sent, so sample order is kept as well as content.
        assertTrue(Collections.indexOfSubList(host.audioSamples, RecordingAudioTrack.written.subList(before, before + 1024)) >= 0);
    }

    @Test
    public void touchControlsReachTheHost() throws Exception {
        play();
        // An empty key message arriving before any touch shows that the input loop is already
        // sending.
        waitForInput("k:,");
        touch(activity.rButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(activity.rButton, MotionEvent.ACTION_MOVE, 2, 1);
        View left = activity.leftJoystick;
        // Touching at 80% of the width and half the height pushes the left joystick straight
        // right. Together with the held rButton, the host should get the key set {d, r}.
        touch(left, MotionEvent.ACTION_DOWN, left.getWidth() * 0.8f, left.getHeight() / 2f);
        waitForKeys("d", "r");

        // Held keys are sent again every 100 ms, not on every pass of the input loop
        long start = System.currentTimeMillis();
        long sent = keysSent("d", "r");
        waitFor(() -> keysSent("d", "r") >= sent + 3);
        // The first of the three sends can come at once, but the next two need 100 ms gaps, so at
        // least 200 ms pass; 150 leaves slack for timing.
        assertTrue(System.currentTimeMillis() - start >= 150);

        View right = activity.rightJoystick;
        // Touching the top centre of the right joystick points it straight up; the expected mouse
        // message is x 0 and y -50.
        touch(right, MotionEvent.ACTION_DOWN, right.getWidth() / 2f, 0);
        waitForInput("m:0,-50,");
    }

    @Test
    public void controllerModeHidesControlsAndSendsGamepadInput() throws Exception {
        play();
        touch(activity.controllerModeButton, MotionEvent.ACTION_DOWN, 1, 1);
        waitFor(() -> activity.rButton.getAnimation() instanceof AlphaAnimation);
        AlphaAnimation fade = (AlphaAnimation) activity.rButton.getAnimation();
        android.view.animation.Transformation end = new android.view.animation.Transformation();
        // Asking for the transformation at the largest possible time makes the check read the
        // fade's end value, which must be fully transparent.
        fade.getTransformation(Long.MAX_VALUE, end);
        assertEquals(0f, end.getAlpha(), 0.01f);

        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));
        waitForKeys("space");
        // Releasing A keeps space out of the key set of later messages.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));

        int source = InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD;
        InputDevice.Builder pad = new InputDevice.Builder().setId(7).setName("pad").setSources(source);
        for (int axis : new int[] {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y}) {
            // Gives the device ranges of -1 to 1 for both sticks and the hat, with a flat of 0.1,
            // on axes the activity may read.
            pad.addMotionRange(axis, source, -1f, 1f, 0.1f, 0f, 0f);
        }
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_Z, 0.6f);
        coords.setAxisValue(MotionEvent.AXIS_RZ, 0.3f);
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {
                new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 7, 0, source, 0);
        // The event itself carries only device id 7, so the built device is attached through its
        // shadow for lookups of the device and its ranges.
        shadowOf(stick).setDevice(pad.build());
        activity.dispatchGenericMotionEvent(stick);
        // The test expects each axis value times 20: Z 0.6 gives 12 and RZ 0.3 gives 6.
        waitForInput("m:12,6,");
    }

    @Test
    public void remappedKeyButtonSendsThePickedKey() throws Exception {
        play();
        // While settings is on, tapping rButton opens the key picker instead of sending a key.
        touch(activity.settingsButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(activity.rButton, MotionEvent.ACTION_DOWN, 1, 1);
        View popup = latestPopup();
        assertEquals("Set Key Value", text(popup, R.id.popup_title));
        Spinner keys = popup.findViewById(R.id.dropdown_menu);
        keys.setSelection(Arrays.asList(new com.app.nexgame.consts.InputKeys().getKeyDisplayValues()).indexOf("caps"));
        popup.findViewById(R.id.okButton).performClick();
        // The button shows the display name, while the key sent is the one behind it, checked
        // below as "capslock".
        assertEquals("caps", activity.rButton.getText().toString());

        touch(activity.settingsButton, MotionEvent.ACTION_DOWN, 1, 1);
        touch(activity.rButton, MotionEvent.ACTION_DOWN, 1, 1);
        waitForKeys("capslock");
    }

    @Test
    public void keyboardButtonSendsThe2faCode() throws Exception {
        play();
        touch(activity.keyboardModeButton, MotionEvent.ACTION_DOWN, 1, 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View popup = latestPopup();
        assertEquals("Steam 2FA", text(popup, R.id.popup_title));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.usernameTextView).getVisibility());
        // The 2FA prompt reuses the username field for the code and hides the password field.
        assertEquals(View.GONE, popup.findViewById(R.id.passwordTextView).getVisibility());
        ((EditText) popup.findViewById(R.id.usernameTextInput)).setText("123");
        popup.findViewById(R.id.okButton).performClick();
        // Each digit of the code goes as its own key, all in one message.
        waitForInput("k:1,2,3,");
    }

    @Test
    public void transactionUpdateStoresTheDurationTheServiceAnswers() throws Exception {
        play();
        long transactionId = StateManager.getInstance().getTransactionId();
        activity.transactionManagerRunnable.sendUpdateTransactionRequest(30);
        // Integer.valueOf(30).equals keeps the check false, rather than throwing, while the
        // duration is still null before the answer.
        waitFor(() -> Integer.valueOf(30).equals(StateManager.getInstance().getTransactionDuration()));
        assertEquals(30, services.transaction(transactionId).duration);
    }

    /** Whether the stream's five pipeline tasks have all ended. */
    private boolean pipelineEnded() {
        try {
            for (String task : new String[] {"packetManagerTask", "imageProcessorTask", "imageGeneratorTask", "audioManagerTask", "audioPlayerTask"}) {
                Field field = StreamManagerRunnable.class.getDeclaredField(task);
                field.setAccessible(true);
                // isDone is true whether the task completed, failed or was cancelled, so any way
                // of ending counts.
                if (!((FutureTask<?>) field.get(activity.streamManagerRunnable)).isDone()) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test rather than leaving the wait spinning.
            throw new AssertionError(e);
        }
    }

    private void assertSessionEnded(long transactionId) {
        // Ending a session must do four things: shut the host down, move the PENDING transaction
        // to APPROVED, start the next activity, and end all five pipeline tasks.
        waitFor(() -> host.shutdown && services.transaction(transactionId).state.equals("APPROVED")
                && shadowOf(activity).peekNextStartedActivity() != null && pipelineEnded());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, next.getStringExtra("username"));
    }

    @Test
    public void exitButtonAndBackKeyAskThenEndTheSession() throws Exception {
        play();
        long transactionId = StateManager.getInstance().getTransactionId();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        View backPopup = latestPopup();
        assertEquals("Are you sure?", text(backPopup, R.id.popup_title));
        // Cancelling dismisses the prompt and leaves the session running, so the exit button can
        // be tried next.
        backPopup.findViewById(R.id.cancelButton).performClick();

        touch(activity.exitButton, MotionEvent.ACTION_DOWN, 1, 1);
        // Waits for a new popup object, so the asserts below cannot read the dismissed back-key
        // prompt.
        waitFor(() -> latestPopup() != backPopup);
        View popup = latestPopup();
        assertEquals("Are you sure?", text(popup, R.id.popup_title));
        assertEquals("This will end your session.", text(popup, R.id.popup_message));
        popup.findViewById(R.id.okButton).performClick();
        assertSessionEnded(transactionId);
    }

    @Test
    public void hostErrorEndsTheSession() throws Exception {
        play();
        long transactionId = StateManager.getInstance().getTransactionId();
        // The error is sent only after a frame has arrived, so it reaches a stream that is already
        // running.
        waitFor(() -> !host.frameColors.isEmpty());
        host.sendError();
        assertSessionEnded(transactionId);
    }
}
