/*
 * Turns gamepad buttons, the d-pad and both sticks into text commands. Key and motion events
 * passed in from the activity update a queue of held action strings and a two-value mouse state.
 * The getters format that state as "k:a,b," or "m:x,y," and return null when nothing is held or
 * moving. Buttons are mapped to actions through the activity, the d-pad and left stick to fixed
 * strings, and the right stick to scaled mouse deltas.
 */
package com.app.nexgame.input;

import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.app.nexgame.activity.PlayGameActivity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ControllerInputManager {
    PlayGameActivity parent;
    /**
     * Held actions in insertion order, kept free of duplicates by a contains check before each
     * add; an add beyond 128 entries throws.
     */
    BlockingQueue<String> controllerButtonState = new ArrayBlockingQueue<>(128);
    float[] mouseState = {0,0};
    /**
     * A full stick deflection of 1.0 becomes 20 mouse units.
     */
    float joystickSensitivityFactor = 20.0f;

    public ControllerInputManager(PlayGameActivity parent){
        this.parent = parent;
    }

    public String getControllerButtonState(){
        return this.formatControllerButtonState();
    }

    public String getControllerMouseState(){
        return this.formatControllerMouseState();
    }

    /**
     * Each held action is followed by a comma, so "w" then "su" give "k:w,su,".
     */
    private String formatControllerButtonState(){
        if (controllerButtonState.isEmpty()) return null; // no controller buttons held

        StringBuilder s = new StringBuilder();
        s.append("k:");
        for (String currentButton : controllerButtonState){
            s.append(currentButton);
            s.append(",");
        }

        return s.toString();
    }

    /**
     * Both axes are truncated to int. When both magnitudes are under 1, the result is null, so a
     * stick deflection under 0.05 (0.05 x 20 = 1) sends nothing.
     */
    private String formatControllerMouseState(){
        if ((Math.abs(mouseState[0]) < 1.0f) && (Math.abs(mouseState[1]) < 1.0f))
            return null; // no mouse movement

        return "m:" + (int)mouseState[0] + "," + (int)mouseState[1] + ",";
    }

    /**
     * Only gamepad keys are handled and consumed. Auto-repeat events (repeat count above zero) are
     * consumed without changing the state, so a held button is added once.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event){
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            if (event.getRepeatCount() == 0) {
                String buttonAction = keyCodeToValue(keyCode);
                if (!controllerButtonState.contains(buttonAction))
                    controllerButtonState.add(buttonAction);
                Log.d("NexGame", "Controller Button State: " + formatControllerButtonState());
            }
            return true;
        }

        return false;
    }

    /**
     * Removes the mapped action on release; keys from other sources return false so the activity
     * can handle them.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            if (event.getRepeatCount() == 0) {
                String buttonAction = keyCodeToValue(keyCode);
                if (controllerButtonState.contains(buttonAction))
                    controllerButtonState.remove(buttonAction);
                Log.d("NexGame", "Controller Button State: " + formatControllerButtonState());
            }
            return true;
        }
        return false;
    }

    /**
     * Looks up the action through the activity by the button's display name; any other key code
     * maps to the empty string.
     */
    private String keyCodeToValue(int keyCode){
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return parent.getKeyByControllerButton("A");
            case KeyEvent.KEYCODE_BUTTON_B: return parent.getKeyByControllerButton("B");
            case KeyEvent.KEYCODE_BUTTON_SELECT: return parent.getKeyByControllerButton("Select");
            case KeyEvent.KEYCODE_BUTTON_X: return parent.getKeyByControllerButton("X");
            case KeyEvent.KEYCODE_BUTTON_Y: return parent.getKeyByControllerButton("Y");
            case KeyEvent.KEYCODE_BUTTON_START: return parent.getKeyByControllerButton("Start");
            case KeyEvent.KEYCODE_BUTTON_L1: return parent.getKeyByControllerButton("Left Bumper 1");
            case KeyEvent.KEYCODE_BUTTON_R1: return parent.getKeyByControllerButton("Right Bumper 1");
            case KeyEvent.KEYCODE_BUTTON_L2: return parent.getKeyByControllerButton("Left Bumper 2");
            case KeyEvent.KEYCODE_BUTTON_R2: return parent.getKeyByControllerButton("Right Bumper 2");
            default: return "";
        }
    }

    /**
     * Handles only joystick move events. Batched historical samples are applied oldest first and
     * the current one (position -1) last, so the state ends at the newest values.
     */
    public boolean onGenericMotionEvent(MotionEvent event){

        boolean handled = false;
        if (((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) && (event.getAction() == MotionEvent.ACTION_MOVE)){
            int historySize = event.getHistorySize();
            for (int i = 0; i < historySize; ++i){
                processJoystickInput(event,i);
            }

            processJoystickInput(event,-1);
            handled = true;
        }
        return handled;
    }

    /**
     * Returns 0 when the device reports no range for the axis or the value lies within the flat
     * dead zone. With flat 0.1, a reading of 0.08 gives 0 and 0.3 passes through unchanged.
     */
    private static float getCenteredAxis(MotionEvent event, InputDevice device, int axis, int historyPos){
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range != null) {
            final float flat = range.getFlat();
            final float value =
                    historyPos < 0 ? event.getAxisValue(axis): event.getHistoricalAxisValue(axis,historyPos);

            if (Math.abs(value) > flat){
                return value;
            }
        }
        return 0.0f;
    }

    /**
     * Each motion sample updates all three groups, so moving only one stick still re-applies the
     * d-pad and left-stick rules with their current readings.
     */
    private void processJoystickInput(MotionEvent event, int historyPos) {
        InputDevice inputDevice = event.getDevice();
        float xDpad = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_HAT_X, historyPos);
        float yDpad = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_HAT_Y, historyPos);
        float xLeft = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_X, historyPos);
        float yLeft = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_Y, historyPos);
        float xRight = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_Z, historyPos);
        float yRight = getCenteredAxis(event, inputDevice, MotionEvent.AXIS_RZ, historyPos);

        handleDpadInputs(xDpad, yDpad);
        handleLeftJoystickInputs(xLeft, yLeft);
        handleRightJoystickInputs(xRight, yRight);
    }

    /**
     * Hat values are compared exactly with -1 and 1: up gives "su", down "sd", right "f" and left
     * "tab". Any other value counts as released.
     */
    private void handleDpadInputs(float xDpad, float yDpad) {
        String targetAxisAction = "tab";
        String[] allAxisActions = {"su","sd","f","tab"};
        if (yDpad == -1) targetAxisAction = "su";
        else if (yDpad == 1) targetAxisAction = "sd";
        else if (xDpad == 1) targetAxisAction = "f";
        else if (xDpad == -1){
            // d-pad left keeps the "tab" action
        }
        else {
            // When the d-pad is released every d-pad action is cleared.
            for (int i = 0; i < allAxisActions.length; i++){
                if (controllerButtonState.contains(allAxisActions[i])) controllerButtonState.remove(allAxisActions[i]);
            }
            return;
        }

        // Rolling to another direction drops the earlier direction's action.
        for (String axisAction : allAxisActions) {
            if (!axisAction.equals(targetAxisAction)) controllerButtonState.remove(axisAction);
        }
        if (!controllerButtonState.contains(targetAxisAction)){
            controllerButtonState.add(targetAxisAction);
        }
        Log.d("NexGame", "Controller Button State: " + formatControllerButtonState());
    }

    /**
     * Each direction is held while the stick is past 0.5 on that side and released otherwise.
     * Negative y is upward, so (0.7, -0.6) holds "w" and "d" and drops "s" and "a".
     */
    private void handleLeftJoystickInputs(float xLeft, float yLeft){
        if (yLeft < -0.5) {
            if (!controllerButtonState.contains("w")) controllerButtonState.add("w");
        } else {
            if (controllerButtonState.contains("w"))
                controllerButtonState.remove("w");
        }
        if (yLeft > 0.5) {
            if (!controllerButtonState.contains("s")) controllerButtonState.add("s");
        } else {
            if (controllerButtonState.contains("s")) controllerButtonState.remove("s");
        }
        if (xLeft < -0.5) {
            if (!controllerButtonState.contains("a")) controllerButtonState.add("a");
        } else {
            if (controllerButtonState.contains("a")) controllerButtonState.remove("a");
        }
        if (xLeft > 0.5) {
            if (!controllerButtonState.contains("d")) controllerButtonState.add("d");
        } else {
            if (controllerButtonState.contains("d")) controllerButtonState.remove("d");
        }

        Log.d("NexGame", "Controller Button State: " + formatControllerButtonState());
    }

    /**
     * Overwrites rather than accumulates, so the mouse state always reflects the latest sample;
     * for example, x 0.5 gives 10.
     */
    private void handleRightJoystickInputs(float xRight, float yRight){
        mouseState[0] = xRight * joystickSensitivityFactor;
        mouseState[1] = yRight * joystickSensitivityFactor;
        Log.d("NexGame","Joystick state: " + mouseState[0] + "," + mouseState[1]);
    }
}
