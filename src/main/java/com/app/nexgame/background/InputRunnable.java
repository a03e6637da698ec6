/*
 * Runs the input loop for a game session. About every millisecond it reads either the on-screen
 * controls or a game controller from the PlayGameActivity, turns them into short text commands,
 * encrypts each one with AESEncryptionManager and sends it over UDP to the activity's input
 * address and port. Key commands start with "k:" and mouse moves with "m:", with a comma after
 * each item. While idle it still sends "k:," once 100 ms have passed since the last key send. The
 * loop ends on an interrupt, when the activity stops running, or when a send fails, and an
 * encrypted SHUTDOWN then goes through the main socket to the activity's host address.
 */
package com.app.nexgame.background;

import android.util.Log;

import com.app.nexgame.activity.PlayGameActivity;
import com.app.nexgame.encryption.AESEncryptionManager;
import com.app.nexgame.input.ControllerInputManager;
import com.app.nexgame.network.InputSingletonDatagramSocket;
import com.app.nexgame.network.MainSingletonDatagramSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InputRunnable implements Runnable
{

    PlayGameActivity activity = null;
    MainSingletonDatagramSocket mainSingletonDatagramSocket = MainSingletonDatagramSocket.INSTANCE;
    /**
     * Main socket, used here only for the shutdown signal; input events go through inputSock.
     */
    DatagramSocket sock = mainSingletonDatagramSocket.getSocket();
    InputSingletonDatagramSocket inputSingletonDatagramSocket = InputSingletonDatagramSocket.INSTANCE;
    DatagramSocket inputSock = inputSingletonDatagramSocket.getSocket();
    InetAddress inputHostAddr = null;
    Integer inputHostPort = null;

    String mouseState = "";
    /**
     * Last key payload sent. It starts as "" so the first idle pass sends "k:," at once, and it
     * becomes null after an idle pass.
     */
    String keyState = "";

    /**
     * Time of the last key send; drives the 100 ms keepalive and is also reset by send2FACode.
     */
    Long lastUpdateTime = System.currentTimeMillis();
    AESEncryptionManager aesEncryptionManager = null;

    /**
     * Toggled by checkControllerButton; chooses which processor runs on each pass.
     */
    boolean controllerMode = false;
    ControllerInputManager controllerManager;
    /**
     * Scales right-joystick mouse deltas; lowSensitivityFactor scales the fire joystick's deltas.
     */
    double sensitivityFactor = 0.5;
    double lowSensitivityFactor = 0.25;

    public InputRunnable(PlayGameActivity activity)
    {
        this.activity = activity;
        inputHostPort = activity.getInputPort();
        try
        {
            // If the name cannot be resolved, inputHostAddr stays null.
            inputHostAddr = InetAddress.getByName(activity.getInputAddr());
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        // Every outgoing message, input or shutdown, is encrypted with this key from the activity.
        aesEncryptionManager = new AESEncryptionManager(activity.getAesKey());
        controllerManager = activity.getControllerManager();
    }

    @Override
    public void run()
    {
        updateInputState();
    }

    private void updateInputState()
    {
        while (true)
        {
            // Thread.interrupted clears the flag, so the interrupt is acted on only once here.
            if (Thread.interrupted())
            {
                Log.d("NexGame", "Shutting down JoystickInputRunnable");
                // Together with the send after the loop, an interrupt or stopped activity sends
                // SHUTDOWN twice.
                sendShutdownSignal();
                Log.d("NexGame", "Sent shutdown signal");
                break;
            }

            if (activity.isRunning() == false)
            {
                sendShutdownSignal();
                Log.d("NexGame", "Sent shutdown signal");
                break;
            }

            checkExitButton();
            checkControllerButton();
            checkKeyboardButton();
            boolean status = false;
            if (controllerMode == true)
            {
                status = ProcessControllerInputs();
            }
            else
            {
                status = ProcessTouchscreenInputs();
            }
            // A failed send in either mode ends the loop.
            if (status == false)
            {
                break;
            }

            //Pause briefly to prevent UDP packet floods
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        //Send the shutdown signal once the loop has ended.
        sendShutdownSignal();
    }

    /**
     * Process the touchscreen inputs. This includes the two joysticks, fire button,
     * and the generated buttons.
     */
    private boolean ProcessTouchscreenInputs()
    {
        String leftJoystickPayload = leftJoystickToKeys(activity.getLeftJoyStickAngle(), activity.getLeftJoyStickStrength());
        String rightJoystickPayload = rightJoystickToMouse(activity.getRightJoyStickAngle(), activity.getRightJoyStickStrength());
        String fireJoystickPayload = fireJoyStickToMouse(activity.getFireJoyStickAngle(), activity.getFireJoyStickStrength());
        String buttonPayload = GetButtonPayload();

        String payload = null;

        // With neither keys nor buttons, payload stays null and counts as idle below.
        if (leftJoystickPayload == null && buttonPayload == null)
        {

        }
        else if (leftJoystickPayload == null)
        {
            payload = buttonPayload;
        }
        else if (buttonPayload == null)
        {
            payload = leftJoystickPayload;
        }
        else
        {
            payload = leftJoystickPayload + "," + buttonPayload;
        }

        // The fire button adds "lm,", so a left stick payload "d,w," becomes "d,w,,lm,".
        boolean fireButtonPressed = activity.fireJoystickIsPressed();
        if (fireButtonPressed == true)
        {
            if (payload == null)
            {
                payload = "lm,";
            }
            else
            {
                payload = payload + ",lm,";
            }
        }

        boolean status = true;

        // Only one mouse move is sent per pass, and the fire joystick takes priority over the
        // right joystick.
        if (fireJoystickPayload != null)
        {
            status = sendInputEvent(fireJoystickPayload);
            mouseState = fireJoystickPayload;
        }
        else if (rightJoystickPayload != null)
        {
            status = sendInputEvent(rightJoystickPayload);
            mouseState = rightJoystickPayload;
        }
        if (status == false)
        {
            return false;
        }

        //If the payload contents are empty
        if (payload == null)
        {

            // Sends "k:," right away on the first idle pass after keys were held (keyState
            // non-null), otherwise only once 100 ms have passed.
            Long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
            if ((keyState != null) || (timeSinceLastUpdate >= 100))
            {
                //Must send a payload to the server every 100 ms to prevent the connection from timing out
                status = sendInputEvent("k:,");
                lastUpdateTime = System.currentTimeMillis();
            }
        }
        else if (!payload.equals(keyState) || System.currentTimeMillis() - lastUpdateTime >= 100)
        {
            //A changed payload goes at once, an unchanged one every 100 ms
            status = sendInputEvent("k:" + payload);
            // Holding "d," sends it on the first pass; it is then resent only after 100 ms unless
            // the payload changes.
            lastUpdateTime = System.currentTimeMillis();
            Log.d("NexGame", "Input detected. Payload: " + payload);
        }

        if (status == false)
        {
            return false;
        }

        //If everything goes well, update the key state.
        keyState = payload;
        // keyState is only updated after every send in the pass succeeded.
        return true;
    }

    private boolean ProcessControllerInputs()
    {
        boolean status = true;
        String buttonPayload = controllerManager.getControllerButtonState();
        String mousePayload = controllerManager.getControllerMouseState();
        // Any non-null mouse state is sent on every pass.
        if (mousePayload != null)
        {
            status = sendInputEvent(mousePayload);
            if (status == false)
            {
                return false;
            }
        }
        if (buttonPayload == null)
        {
            Long timeSinceLastUpdate = System.currentTimeMillis() - lastUpdateTime;
            if (timeSinceLastUpdate >= 100)
            {
                //Must send a payload to the server every 100 ms to prevent the connection from timing out
                status = sendInputEvent("k:,");
                lastUpdateTime = System.currentTimeMillis();
            }
        }
        else
        {
            // A non-null button state goes out on every pass without a change check, and
            // lastUpdateTime is not reset, so the keepalive can still follow it.
            status = sendInputEvent(buttonPayload);
        }

        if (status == false)
        {
            return false;
        }

        return true;
    }

    private void checkControllerButton()
    {
        if (activity.controllerModeButtonPressed() == true)
        {
            // Each press flips the mode; hiding or showing the buttons is posted to the UI thread
            // because this runs on a background thread.
            controllerMode = !controllerMode;
            if (controllerMode == true)
            {
                activity.runOnUiThread(() -> activity.hideUIButtons());
            }
            else
            {
                activity.runOnUiThread(() -> activity.showUIButtons());
            }
            return;
        }
    }

    private void checkKeyboardButton()
    {
        if (activity.keyboardModeButtonPressed() == true)
        {
            // The popup must be shown from the UI thread.
            activity.runOnUiThread(() -> activity.show2FAPopup());
            return;
        }
    }

    private String leftJoystickToKeys(int angle, int strength)
    {
        // Strengths below 20 are a dead zone and yield no keys.
        if (strength < 20)
        {
            return null;
        }

        StringBuilder payload = new StringBuilder();

        //Add the direction key to the strings
        //Right is bounded 60 to -60 (300)
        if (angle > 60 && angle < 300)
        {
        }
        else
        {
            // The direction ranges overlap so that diagonals give two keys: angle 135 yields
            // "w,a," and angle 330 yields "d,s,". Here, d is added for angles up to 60 and from
            // 300.
            payload.append("d,");
        }

        //Up is bounded 60 to 150
        if (angle < 60 || angle > 150)
        {
        }
        else
        {
            payload.append("w,");
        }

        //Left is bounded 120 to 240
        if (angle < 120 || angle > 240)
        {
        }
        else
        {
            payload.append("a,");
        }

        //Down in bounded 210 to 330
        if (angle < 210 || angle > 330)
        {
        }
        else
        {
            payload.append("s,");
        }

        //If the joystick is maxed out, add the shift key
        if (strength >= 99)
        {
            // "shift" has no trailing comma; angle 135 at strength 100 gives "w,a,shift".
            payload.append("shift");
        }

        return payload.toString();
    }

    private String rightJoystickToMouse(int angle, int strength)
    {
        // Converts the polar stick position into integer deltas, truncated toward zero. Angle 90
        // at strength 50 gives dX 0 and dY -50, which is scaled to "m:0,-25,".
        double angleInRadians = Math.toRadians(angle);

        //Flip y values
        int dY = (int)-(strength * Math.sin(angleInRadians));
        int dX = (int)(strength * Math.cos(angleInRadians));

        // With integer deltas, only a zero move returns null.
        if ((Math.abs(dX) < 1) && (Math.abs(dY) < 1))
        {
            return null;
        }
        else
        {
            dX = (int)(dX * sensitivityFactor);
            dY = (int)(dY * sensitivityFactor);
            return "m:" + dX + "," + dY + ",";
        }
    }

    private String fireJoyStickToMouse(int angle, int strength)
    {
        double angleInRadians = Math.toRadians(angle);

        //Flip y values
        int dY = (int)-(strength * Math.sin(angleInRadians));
        int dX = (int)(strength * Math.cos(angleInRadians));

        // Each axis needs at least 25 before a move is sent. At angle 45 and strength 30 both axes
        // are 21, so nothing is sent; angle 0 at strength 40 gives "m:10,0,".
        if ((Math.abs(dX) < 25) && (Math.abs(dY) < 25))
        {
            return null;
        }
        else
        {
            dX = (int)(dX * lowSensitivityFactor);
            dY = (int)(dY * lowSensitivityFactor);
            return "m:" + dX + "," + dY + ",";
        }
    }

    private String GetButtonPayload()
    {
        // Appends the key for each pressed button in a fixed order, adding no separator of its
        // own, and returns null when none is pressed.
        StringBuilder button = new StringBuilder();

        if (activity.rButtonPressed() == true)
        {
            button.append(activity.getKeyByButtonLabel("r"));
        }

        if (activity.eButtonPressed() == true)
        {
            button.append(activity.getKeyByButtonLabel("e"));
        }

        if (activity.gButtonPressed() == true)
        {
            button.append(activity.getKeyByButtonLabel("g"));
        }

        if (activity.rightClickButtonPressed() == true)
        {
            button.append(activity.getKeyByButtonLabel("rm"));
        }

        if (activity.ctrlButtonPressed() == true)
        {
            button.append(activity.getKeyByButtonLabel("ctrl"));
        }

        if (activity.spaceButtonPressed() == true)
        {
            button.append(activity.getKeyByButtonLabel("space"));
        }

        if (activity.scrollUpButtonPressed() == true)
        {
            button.append(activity.getKeyByButtonLabel("su"));
        }

        if (activity.scrollDownButtonPressed() == true)
        {
            button.append(activity.getKeyByButtonLabel("sd"));
        }

        if (activity.escapeButtonPressed() == true)
        {
            button.append(activity.getKeyByButtonLabel("esc"));
        }

        if (button.length() == 0)
        {
            return null;
        }
        else
        {
            return button.toString();
        }
    }

    /**
     * Any exception from the send returns false, which the callers pass up to end the input loop.
     */
    private boolean sendInputEvent(String message)
    {
        byte[] encryptedOutputBuffer = aesEncryptionManager.encrypt(message);
        DatagramPacket packet = new DatagramPacket(encryptedOutputBuffer, encryptedOutputBuffer.length, inputHostAddr, inputHostPort);

        try
        {
            inputSock.send(packet);
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("NexGame", "DatagramPacket values: " + inputHostAddr + "," + inputHostPort + "," + encryptedOutputBuffer.length + "," + encryptedOutputBuffer);
            return false;
        }
    }

    public void sendShutdownSignal()
    {
        String message = "SHUTDOWN";
        // Goes to the activity's host address and port through the main socket, not the input
        // endpoint; the name is resolved on every call and failures are only logged.
        byte[] encryptedOutputBuffer = aesEncryptionManager.encrypt(message);
        InetAddress hostAddr = null;

        try
        {
            hostAddr = InetAddress.getByName(activity.getHostAddr());
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        Integer hostPort = activity.getHostPort();
        DatagramPacket packet = new DatagramPacket(encryptedOutputBuffer, encryptedOutputBuffer.length, hostAddr, hostPort);

        try
        {
            sock.send(packet);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.d("NexGame", "DatagramPacket values: " + hostAddr + "," + hostPort + "," + encryptedOutputBuffer.length + "," + encryptedOutputBuffer);
        }

        Log.d("NexGame", "Sent shutdown signal");
    }

    public void send2FACode(String code)
    {
        // Each character is followed by a comma, so "123" is sent as "k:1,2,3,", and an empty code
        // is sent as "k:,".
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < code.length(); i++)
        {
            key.append(code.charAt(i));
            key.append(",");
        }

        if (key.length() == 0)
        {
            sendInputEvent("k:,");
        }
        else
        {
            sendInputEvent("k:" + key.toString());
        }
        // Restarts the 100 ms keepalive timer from this send; the send's result is not checked.
        lastUpdateTime = System.currentTimeMillis();
    }

    public boolean getControllerMode()
    {
        return controllerMode;
    }

    private void checkExitButton()
    {
        //If the exit button is pressed, show the exit popup
        if (activity.exitButtonPressed() == true)
        {
            Log.d("NexGame", "Exit button pressed");
            // Shown on the UI thread because this check runs on the input thread.
            activity.runOnUiThread(() -> activity.showExitPopup());
            return;
        }
    }
}
