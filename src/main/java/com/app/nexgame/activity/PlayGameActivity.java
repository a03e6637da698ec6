/*
 * Shows a fullscreen play screen that puts bitmaps passed to updateGameImage on one image view. It
 * turns on-screen joysticks and buttons into plain fields that other code polls through public
 * getters. onCreate reads session and connection values from the intent, wires views and
 * listeners, fills the key maps, then passes the activity to three runnables on a fixed thread
 * pool. Held-key flags follow touches live, while the exit and mode buttons latch until a getter
 * reads and clears them. A settings toggle lets the user remap six buttons. Exit stops the loops,
 * asks the transaction service to finalize, resets both singleton sockets and returns to
 * GameListActivity.
 */
package com.app.nexgame.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.nexgame.R;
import com.app.nexgame.background.InputRunnable;
import com.app.nexgame.background.StreamManagerRunnable;
import com.app.nexgame.background.TransactionManagerRunnable;
import com.app.nexgame.config.ConfigManager;
import com.app.nexgame.consts.InputKeys;
import com.app.nexgame.input.ControllerInputManager;
import com.app.nexgame.network.InputSingletonDatagramSocket;
import com.app.nexgame.network.MainSingletonDatagramSocket;
import com.app.nexgame.state.StateManager;
import com.app.nexgame.ui.DropdownPopupWindow;
import com.app.nexgame.ui.InputKeyButton;
import com.app.nexgame.ui.InputPopupWindow;
import com.app.nexgame.ui.PopupWindow;

import io.github.controlwear.virtual.joystick.android.JoystickView;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayGameActivity extends Activity
{
    /**
     * These session values are set only in getExtras from the launching intent and are exposed
     * through the getters below; they stay null when the intent carries no extras.
     */
    private String sessionToken;
    private String username;
    /**
     * containerId and both ports are boxed; when extras exist but a key is missing, Bundle.getLong
     * and getInt return 0, so they become 0 rather than null.
     */
    private Long containerId;
    private String aesKey;
    private String hostAddr;
    private Integer hostPort;
    private String inputAddr;
    private Integer inputPort;

    // UI Components
    ImageView fullScreenImage = null;
    /**
     * Each joystick's move listener copies its angle and strength into the int fields further
     * down.
     */
    JoystickView leftJoystick = null;
    JoystickView rightJoystick = null;
    JoystickView fireJoystick = null;

    InputKeyButton rButton = null;
    InputKeyButton eButton = null;
    InputKeyButton gButton = null;
    InputKeyButton rightClickButton = null;
    InputKeyButton ctrlButton = null;
    InputKeyButton spaceButton = null;

    ImageButton scrollUpButton = null;
    ImageButton scrollDownButton = null;
    Button escapeButton = null;
    ImageButton exitButton = null;
    ImageButton controllerModeButton = null;
    ImageButton settingsButton = null;
    ImageButton keyboardModeButton = null;

    /**
     * Held-key flags are true while a finger is down or moving on the button and false after any
     * other touch action. They are written by UI-thread touch callbacks and read through the
     * same-named getters.
     */
    boolean rButtonPressed = false;
    boolean eButtonPressed = false;
    boolean gButtonPressed = false;
    boolean rightClickButtonPressed = false;
    boolean ctrlButtonPressed = false;
    boolean spaceButtonPressed = false;
    boolean scrollUpButtonPressed = false;
    boolean scrollDownButtonPressed = false;
    boolean escapeButtonPressed = false;
    /**
     * The exit, controller-mode and keyboard-mode flags latch: they are set on ACTION_DOWN and
     * cleared only when their getter returns true, so each tap is reported once.
     * settingsButtonActive instead flips on every tap.
     */
    boolean exitButtonPressed = false;
    boolean controllerModeButtonPressed = false;
    boolean settingsButtonActive = false;
    boolean keyboardModeButtonPressed = false;

    /**
     * Each pair holds whatever the latest onMove call reported for that joystick; all start at 0.
     */
    int leftJoyStickAngle;
    int rightJoyStickAngle;
    int leftJoyStickStrength;
    int rightJoyStickStrength;
    int fireJoyStickAngle;
    int fireJoyStickStrength;

    /**
     * Shown and dismissed through runOnUiThread during handleExit.
     */
    ProgressDialog progressDialog;

    // Control objects
    InputPopupWindow inputPopupWindow;
    /**
     * The exit confirmation popup stays null until showExitPopup runs, which is why handleExit
     * checks it before dismissing.
     */
    PopupWindow popup;
    ControllerInputManager controllerManager = null;
    DropdownPopupWindow dropdownPopupWindow;

    // Key mappings
    Map<String, String> keyMapping = new ConcurrentHashMap<>();
    /**
     * keyMapping above maps a button's fixed label to the key it currently sends, and
     * updateInputKeyButton rewrites its entries. buttonMapping pairs six labels with their views;
     * right-click and the scroll buttons have no entry. It is filled after setupButtons because a
     * ConcurrentHashMap rejects null values.
     */
    Map<String, Button> buttonMapping = new ConcurrentHashMap<>();
    /**
     * Maps controller button names to key labels and is read by getKeyByControllerButton. The DPAD
     * names have entries here but no keycode in controllerButtonMapping.
     */
    Map<String, String> controllerMapping = new ConcurrentHashMap<>();
    /**
     * Maps Android gamepad keycodes to the names used as controllerMapping keys, giving a two-step
     * lookup such as KEYCODE_BUTTON_X to "X" to "r".
     */
    Map<Integer, String> controllerButtonMapping = new ConcurrentHashMap<>();
    /**
     * Holds the six remappable buttons in a fixed-size list from Arrays.asList, which
     * handleSettingsButtonClick walks.
     */
    List<InputKeyButton> modifiableButtons;

    // Threads
    InputRunnable inputRunnable = null;
    StreamManagerRunnable streamManagerRunnable = null;
    TransactionManagerRunnable transactionManagerRunnable = null;
    /**
     * handleExit calls shutdownNow on this pool, after which the pool accepts no new tasks.
     */
    ExecutorService executor = Executors.newFixedThreadPool(3);

    // Flags
    boolean running = true;
    /**
     * running is read through isRunning and cleared only by handleExit. finalizedTransaction is
     * set only by an OK finalize response and is polled by handleExit's wait loop.
     */
    boolean finalizedTransaction = false;

    // Remote service-related objects
    ConfigManager configManager;
    RequestQueue requestQueue;
    StateManager stateManager;
    /**
     * Read from ConfigManager in onCreate; sendFinalizeTransactionRequest appends the endpoint
     * path to it.
     */
    String transactionServiceUrl;

    /**
     * Setup order matters: window features come before content, extras before the transaction
     * runnable receives username and token, views before the maps that store them, and all
     * listeners before the background tasks start.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView or Android throws, so fullscreen
        // setup comes first.
        setWindowFullScreen();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_game);

        getExtras();

        fullScreenImage = findViewById(R.id.fullscreen_content);
        setJoyStickListeners();
        setupButtons();

        // Created before the runnables, which receive this activity and can reach the manager
        // through getControllerManager.
        controllerManager = new ControllerInputManager(this);
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        initializeKeyMap();
        initializeControllerMap();

        streamManagerRunnable = new StreamManagerRunnable(this);
        // Wrapping a runnable in FutureTask attaches a fixed result string that get() would return
        // after normal completion; the futures themselves are not kept.
        FutureTask streamManagerTask = new FutureTask(streamManagerRunnable, "Stream manager thread terminated");

        inputRunnable = new InputRunnable(this);
        FutureTask inputTask = new FutureTask(inputRunnable, "Input thread terminated");

        // Built after getExtras so it gets the intent's username and token; unlike the other two,
        // it is submitted directly rather than through a FutureTask.
        transactionManagerRunnable = new TransactionManagerRunnable(this, username, sessionToken);

        executor.submit(streamManagerTask);
        executor.submit(inputTask);
        // The pool has exactly three threads, one for each long-running loop; a fourth task would
        // queue until one of them ends.
        executor.submit(transactionManagerRunnable);

        // For remote service usage
        requestQueue = Volley.newRequestQueue(this);
        // StateManager is a shared singleton; formatFinalizeTransactionRequest reads the
        // transaction id from it at exit time.
        stateManager = StateManager.getInstance();
        configManager = new ConfigManager(this);
        transactionServiceUrl = configManager.getValue(ConfigManager.ConfigValues.TRANSACTION_SERVICE_URL);
    }

    private void setWindowFullScreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The second argument to each listener is JoystickView's loop interval of 10 ms between
     * repeated onMove callbacks while the stick is held. Values are only stored here, never sent.
     */
    private void setJoyStickListeners() {
        leftJoystick = findViewById(R.id.leftJoystickView);
        rightJoystick = findViewById(R.id.rightJoystickView);
        fireJoystick = findViewById(R.id.fireJoystickView);

        leftJoystick.setOnMoveListener(new JoystickView.OnMoveListener() {
            @Override
            public void onMove(int angle, int strength) {
                leftJoyStickAngle = angle;
                leftJoyStickStrength = strength;
            }
        }, 10);

        rightJoystick.setOnMoveListener(new JoystickView.OnMoveListener() {
            @Override
            public void onMove(int angle, int strength) {
                rightJoyStickAngle = angle;
                rightJoyStickStrength = strength;
            }
        }, 10);

        fireJoystick.setOnMoveListener(new JoystickView.OnMoveListener() {
            @Override
            public void onMove(int angle, int strength) {
                fireJoyStickAngle = angle;
                fireJoyStickStrength = strength;
            }
        }, 10);
    }

    /**
     * setPermanentKeyValue gives each remappable button a fixed label that later keys keyMapping,
     * so a remapped button still writes to its original entry; "rm" is the right-click label.
     */
    private void setupButtons() {
        rButton = findViewById(R.id.r_button);
        rButton.setPermanentKeyValue("r");

        eButton = findViewById(R.id.e_button);
        eButton.setPermanentKeyValue("e");

        gButton = findViewById(R.id.g_button);
        gButton.setPermanentKeyValue("g");

        rightClickButton = findViewById(R.id.right_click_button);
        rightClickButton.setPermanentKeyValue("rm");

        ctrlButton = findViewById(R.id.ctrl_button);
        ctrlButton.setPermanentKeyValue("ctrl");

        spaceButton = findViewById(R.id.space_button);
        spaceButton.setPermanentKeyValue("space");

        scrollUpButton = findViewById(R.id.scroll_up_button);
        scrollDownButton = findViewById(R.id.scroll_down_button);
        escapeButton = findViewById(R.id.esc_button);
        exitButton = findViewById(R.id.exit_button);
        controllerModeButton = findViewById(R.id.controller_mode_button);
        settingsButton = findViewById(R.id.settings_button);
        keyboardModeButton = findViewById(R.id.keyboard_mode_button);

        modifiableButtons = Arrays.asList(rButton, eButton, gButton, rightClickButton, ctrlButton, spaceButton);

        // These default listeners are installed here and again by handleSettingsButtonClick when
        // remap mode ends.
        createDefaultButtonOnTouchListeners();
    }

    /**
     * Replaces the touch listener of every button, though not the joysticks; calling it again
     * overwrites any listener set earlier, including the remap listeners.
     */
    private void createDefaultButtonOnTouchListeners() {
        rButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_DOWN and ACTION_MOVE keep the flag set and consume the gesture; any other
                // action, such as UP, clears it. The same pattern is used for every held key below.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    rButtonPressed = true;
                    return true;
                }
                rButtonPressed = false;
                return false;
            }
        });
        eButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    eButtonPressed = true;
                    return true;
                }
                eButtonPressed = false;
                return false;
            }
        });
        gButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    gButtonPressed = true;
                    return true;
                }
                gButtonPressed = false;
                return false;
            }
        });
        // Uses the same held-key pattern, adding debug logs on press and release.
        rightClickButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    Log.d("PlayGameActivity", "Right-click button pressed");
                    rightClickButtonPressed = true;
                    return true;
                }
                Log.d("PlayGameActivity", "Right-click button released");
                rightClickButtonPressed = false;
                return false;
            }
        });
        ctrlButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    ctrlButtonPressed = true;
                    return true;
                }
                ctrlButtonPressed = false;
                return false;
            }
        });
        spaceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    spaceButtonPressed = true;
                    return true;
                }
                spaceButtonPressed = false;
                return false;
            }
        });
        scrollUpButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    Log.d("PlayGameActivity", "Scroll up button pressed");
                    scrollUpButtonPressed = true;
                    return true;
                }
                Log.d("PlayGameActivity", "Scroll up button released");
                scrollUpButtonPressed = false;
                return false;
            }
        });
        scrollDownButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    Log.d("PlayGameActivity", "Scroll down button pressed");
                    scrollDownButtonPressed = true;
                    return true;
                }
                Log.d("PlayGameActivity", "Scroll down button released");
                scrollDownButtonPressed = false;
                return false;
            }
        });
        escapeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    escapeButtonPressed = true;
                    return true;
                }
                escapeButtonPressed = false;
                return false;
            }
        });
        // The exit and mode buttons react only to ACTION_DOWN; their flags are cleared by the
        // getters, not by lifting the finger.
        exitButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    exitButtonPressed = true;
                    return true;
                }
                return false;
            }
        });
        controllerModeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    controllerModeButtonPressed = true;
                    return true;
                }
                return false;
            }
        });
        keyboardModeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    keyboardModeButtonPressed = true;
                    return true;
                }
                return false;
            }
        });
        // Each tap flips remap mode and at once swaps the listeners through
        // handleSettingsButtonClick.
        settingsButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Toggle activation state
                    settingsButtonActive = !settingsButtonActive;
                    handleSettingsButtonClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * With no extras at all, every session field stays null and the log lines print "null".
     */
    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            sessionToken = extras.getString("token");
            username = extras.getString("username");
            containerId = extras.getLong("containerId");
            hostAddr = extras.getString("hostAddr");
            hostPort = extras.getInt("hostPort");
            aesKey = extras.getString("aesKey");
            inputAddr = extras.getString("inputAddr");
            inputPort = extras.getInt("inputPort");
        }
        Log.d("PlayGameActivity", "Main addr: " + hostAddr);
        Log.d("PlayGameActivity", "Main port: " + hostPort);
        Log.d("PlayGameActivity", "Input addr: " + inputAddr);
        Log.d("PlayGameActivity", "Input port: " + inputPort);
    }

    /**
     * Starts as an identity map where each label sends its own key name. "su", "sd" and "rm"
     * belong to the scroll and right-click buttons.
     */
    private void initializeKeyMap() {
        keyMapping.put("r", "r");
        keyMapping.put("g", "g");
        keyMapping.put("ctrl", "ctrl");
        keyMapping.put("space", "space");
        keyMapping.put("esc", "esc");
        keyMapping.put("e", "e");
        keyMapping.put("su", "su");
        keyMapping.put("sd", "sd");
        keyMapping.put("rm", "rm");

        buttonMapping.put("r", rButton);
        buttonMapping.put("g", gButton);
        buttonMapping.put("ctrl", ctrlButton);
        buttonMapping.put("space", spaceButton);
        buttonMapping.put("esc", escapeButton);
        buttonMapping.put("e", eButton);
    }

    /**
     * Sets the default gamepad bindings from controller name to key label; the shoulder buttons
     * give "e", "lm", "shift" and "rm", and the DPAD sends scroll, "f" or "tab".
     */
    private void initializeControllerMap() {
        controllerMapping.put("A", "space");
        controllerMapping.put("X", "r");
        controllerMapping.put("Y", "g");
        controllerMapping.put("B", "ctrl");
        controllerMapping.put("Right Bumper 1", "e");
        controllerMapping.put("Right Bumper 2", "lm");
        controllerMapping.put("Left Bumper 1", "shift");
        controllerMapping.put("Left Bumper 2", "rm");
        controllerMapping.put("Start", "esc");
        controllerMapping.put("Select", "");
        controllerMapping.put("DPAD Up", "su");
        controllerMapping.put("DPAD Down", "sd");
        controllerMapping.put("DPAD Right", "f");
        controllerMapping.put("DPAD Left", "tab");

        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_A, "A");
        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_X, "X");
        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_Y, "Y");
        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_B, "B");
        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_R1, "Right Bumper 1");
        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_R2, "Right Bumper 2");
        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_L1, "Left Bumper 1");
        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_L2, "Left Bumper 2");
        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_START, "Start");
        controllerButtonMapping.put(KeyEvent.KEYCODE_BUTTON_SELECT, "Select");
    }

    /**
     * Returns the current key for a label plus a trailing comma, for example "r" gives "r," by
     * default or "f," after remapping to f. An unknown label returns null.
     */
    public String getKeyByButtonLabel(String buttonLabel) {
        if (!keyMapping.containsKey(buttonLabel))
        {
            return null;
        }

        return keyMapping.get(buttonLabel) + ",";
    }

    /**
     * Follows the same contract for controller names, for example "Left Bumper 2" gives "rm," and
     * "X" gives "r,".
     */
    public String getKeyByControllerButton(String controllerButton) {
        if (!controllerMapping.containsKey(controllerButton))
        {
            return null;
        }

        return controllerMapping.get(controllerButton) + ",";
    }

    public ControllerInputManager getControllerManager() {
        return controllerManager;
    }

    /**
     * Back is consumed and opens the exit popup instead of closing the activity. Every other key,
     * gamepad buttons included, goes to the controller manager, whose boolean tells Android
     * whether the key was handled.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return controllerManager.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return controllerManager.onKeyUp(keyCode, event);
    }

    /**
     * Sends gamepad stick and other generic motion events to the controller manager.
     */
    public boolean onGenericMotionEvent(MotionEvent ev) {
        return controllerManager.onGenericMotionEvent(ev);
    }

    // Getters

    public String getHostAddr() {
        return hostAddr;
    }

    public Integer getHostPort() {
        return hostPort;
    }

    public String getInputAddr() {
        return inputAddr;
    }

    public Integer getInputPort() {
        return inputPort;
    }

    public String getUsername() {
        return username;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public Long getContainerId() {
        return containerId;
    }

    /**
     * Turns false only in handleExit, before the pool is shut down.
     */
    public boolean isRunning() {
        return running;
    }

    public String getAesKey() {
        return aesKey;
    }

    public int getLeftJoyStickAngle() {
        return leftJoyStickAngle;
    }

    public int getRightJoyStickAngle() {
        return rightJoyStickAngle;
    }

    public int getLeftJoyStickStrength() {
        return leftJoyStickStrength;
    }

    public int getRightJoyStickStrength() {
        return rightJoyStickStrength;
    }

    public int getFireJoyStickAngle() {
        return fireJoyStickAngle;
    }

    public int getFireJoyStickStrength() {
        return fireJoyStickStrength;
    }

    /**
     * Reports the view's pressed state, independent of the stored strength.
     */
    public boolean fireJoystickIsPressed() {
        return fireJoystick.isPressed();
    }

    public ImageView getImageView() { return fullScreenImage; }

    public boolean rButtonPressed() { return rButtonPressed; }

    public boolean eButtonPressed() { return eButtonPressed; }

    public boolean gButtonPressed() { return gButtonPressed; }

    public boolean rightClickButtonPressed() { return rightClickButtonPressed; }

    public boolean ctrlButtonPressed() { return ctrlButtonPressed; }

    public boolean spaceButtonPressed() { return spaceButtonPressed; }

    public boolean scrollUpButtonPressed() { return scrollUpButtonPressed; }

    public boolean scrollDownButtonPressed() { return scrollDownButtonPressed; }

    public boolean escapeButtonPressed() { return escapeButtonPressed; }

    /**
     * Reads and clears the flag: the first call after a tap returns true, and later calls return
     * false until the next tap.
     */
    public boolean controllerModeButtonPressed() {
        if (controllerModeButtonPressed) {
            controllerModeButtonPressed = false;
            return true;
        }
        return false;
    }

    /**
     * Reads and clears the flag, so one tap yields one true.
     */
    public boolean exitButtonPressed() {
        if (exitButtonPressed) {
            exitButtonPressed = false;
            return true;
        }
        return false;
    }

    public boolean keyboardModeButtonPressed() {
        if (keyboardModeButtonPressed) {
            keyboardModeButtonPressed = false;
            return true;
        }
        return false;
    }

    // Game-related UI interactions

    public void updateGameImage(Bitmap bitmap) {
        // The bitmap is set on a view, so this must run on the UI thread.
        fullScreenImage.setImageBitmap(bitmap);
    }

    /**
     * Fades the play controls over 1000 ms, and fillAfter holds them at alpha 0. A view animation
     * only changes drawing, so the faded views still get touches. Exit, settings and mode buttons
     * are not faded. All the views share one animation object.
     */
    public void hideUIButtons() {
        // Start fading out the buttons and joysticks
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setDuration(1000);
        fadeOut.setFillAfter(true);

        rButton.startAnimation(fadeOut);
        eButton.startAnimation(fadeOut);
        gButton.startAnimation(fadeOut);
        rightClickButton.startAnimation(fadeOut);
        ctrlButton.startAnimation(fadeOut);
        spaceButton.startAnimation(fadeOut);
        scrollUpButton.startAnimation(fadeOut);
        scrollDownButton.startAnimation(fadeOut);
        escapeButton.startAnimation(fadeOut);
        leftJoystick.startAnimation(fadeOut);
        rightJoystick.startAnimation(fadeOut);
        fireJoystick.startAnimation(fadeOut);
    }

    /**
     * Reverses hideUIButtons, bringing the same twelve views from alpha 0 back to 1 over 1000 ms.
     */
    public void showUIButtons() {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(1000);
        fadeIn.setFillAfter(true);

        rButton.startAnimation(fadeIn);
        eButton.startAnimation(fadeIn);
        gButton.startAnimation(fadeIn);
        rightClickButton.startAnimation(fadeIn);
        ctrlButton.startAnimation(fadeIn);
        spaceButton.startAnimation(fadeIn);
        scrollUpButton.startAnimation(fadeIn);
        scrollDownButton.startAnimation(fadeIn);
        escapeButton.startAnimation(fadeIn);
        leftJoystick.startAnimation(fadeIn);
        rightJoystick.startAnimation(fadeIn);
        fireJoystick.startAnimation(fadeIn);
    }

    /**
     * Binds OK to send2FACode by reflection; getMethod finds only public methods, so send2FACode
     * must stay public. A lookup failure is only printed, and the popup is shown anyway.
     */
    public void show2FAPopup() {
        String title = "Steam 2FA";
        String message = "Click the 2FA input box in the Steam window.\nThen, enter the 2FA code and hit OK.\nThis will send the code in an encrypted format\nto the input box on the computer.";
        String hint = "Code";

        inputPopupWindow = new InputPopupWindow(PlayGameActivity.this, fullScreenImage, title, message, hint, "");
        try {
            inputPopupWindow.hidePasswordInput();
            inputPopupWindow.setOKButtonFunction(PlayGameActivity.this, PlayGameActivity.class.getMethod("send2FACode"), null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        inputPopupWindow.show();
    }

    /**
     * Reads the code from the popup's first input field through getUsernameInput and hands it to
     * inputRunnable on an AsyncTask worker thread, off the UI thread.
     */
    public void send2FACode() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String code = inputPopupWindow.getUsernameInput();
                inputRunnable.send2FACode(code);
            }
        });
    }

    /**
     * OK is bound to handleExit by reflection, so handleExit must stay public.
     */
    public void showExitPopup() {
        String title = "Are you sure?";
        String message = "This will end your session.";

        popup = new PopupWindow(PlayGameActivity.this, findViewById(R.id.fullscreen_content), title, message);
        try {
            popup.setOKButtonFunction(PlayGameActivity.this, PlayGameActivity.class.getMethod("handleExit"), null);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        popup.show();
    }

    // Exit handling

    public void handleExit() {
        // handleExit is the OK action of the exit popup, and also runs on the device's ERROR from
        // PacketManagerRunnable's thread, when the popup may never have been built.
        if (popup != null) runOnUiThread(popup::dismiss);

        // Posted to the UI thread because ProgressDialog is a view; progressDialog is assigned
        // only when that post runs.
        runOnUiThread(() ->
            progressDialog = ProgressDialog.show(PlayGameActivity.this, "Shutting Down",
                "Please wait. Ending your session and completing the transaction.")
        );

        // Clearing running first lets code polling isRunning see false; shutdownNow then
        // interrupts the pool threads and refuses new submissions.
        running = false;
        executor.shutdownNow();

        // Send shutdown signal through the input runnable
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on AsyncTask's executor because the pool was just shut down and would
                // reject a new task.
                inputRunnable.sendShutdownSignal();
            }
        });

        // Send finalized transaction request to transaction service
        sendFinalizeTransactionRequest();
        // Waits in 100 ms steps, at most 50 times or about 5 s, for the response listener to set
        // finalizedTransaction, then continues whether or not finalizing succeeded.
        int attemptsToFinalizeTransaction = 0;
        while (!finalizedTransaction && attemptsToFinalizeTransaction < 50) {
            try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
            attemptsToFinalizeTransaction++;
        }

        // Both singleton sockets are reset only after the wait, before leaving the screen.
        MainSingletonDatagramSocket.INSTANCE.ResetSocket();
        InputSingletonDatagramSocket.INSTANCE.ResetSocket();

        // Queued behind the earlier show, so the dialog exists by the time this runs on the UI
        // thread.
        runOnUiThread(() -> progressDialog.dismiss());

        // Passes the token and username so the list screen keeps the session; finish() then
        // removes this activity from the back stack.
        Intent gameListIntent = new Intent(PlayGameActivity.this, GameListActivity.class);
        gameListIntent.putExtra("token", sessionToken);
        gameListIntent.putExtra("username", username);
        startActivity(gameListIntent);
        finish();
    }

    /**
     * Sends a PUT with the body to transactionServiceUrl plus "/api/transaction" through the
     * Volley queue. The call returns at once and the result arrives in the listener. Errors are
     * only printed, leaving finalizedTransaction false.
     */
    private void sendFinalizeTransactionRequest() {
        String endpoint = "/api/transaction";
        String url = transactionServiceUrl + endpoint;

        JSONObject requestData = formatFinalizeTransactionRequest();
        Response.Listener<JSONObject> listener = response -> {
            getFinalizeTransactionResponse(response);
        };
        Response.ErrorListener errorListener = error -> {
            error.printStackTrace();
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.PUT, url, requestData, listener, errorListener);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Builds the body {"session":{"username","token"},"transaction":{"id","senderApproved":true}}.
     * On JSONException the partly filled object is still returned.
     */
    private JSONObject formatFinalizeTransactionRequest() {
        JSONObject requestData = new JSONObject();
        JSONObject session = new JSONObject();
        JSONObject transaction = new JSONObject();
        try {
            session.put("username", username);
            session.put("token", sessionToken);
            transaction.put("id", stateManager.getTransactionId());
            transaction.put("senderApproved", true);

            requestData.put("session", session);
            requestData.put("transaction", transaction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestData;
    }

    /**
     * Only status "OK" sets finalizedTransaction; any other status logs the response's error
     * field. A missing field throws JSONException, which is printed and leaves the flag false.
     */
    private void getFinalizeTransactionResponse(JSONObject data) {
        try {
            if (data.getString("status").equals("OK")) {
                Log.d("PlayGameActivity", "Successfully finalized transaction");
                finalizedTransaction = true;
            } else {
                Log.d("DeviceListActivity", "Failed to finalize transaction: " + data.getString("error"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Keyboard settings handling

    private void handleSettingsButtonClick() {
        // Entering remap mode makes each remappable button shake and swaps its touch listener for
        // one that opens the key dropdown, so those buttons stop reporting held presses until the
        // mode ends.
        if (settingsButtonActive) {
            Animation shakeAnimation = AnimationUtils.loadAnimation(PlayGameActivity.this, R.anim.shake);
            for (InputKeyButton button : modifiableButtons) {
                button.startAnimation(shakeAnimation);
                setDropdownPopupListener(button);
            }
            return;
        }

        // Leaving remap mode stops the shake and restores the default press-tracking listeners on
        // every button.
        for (InputKeyButton button : modifiableButtons) {
            button.clearAnimation();
        }
        createDefaultButtonOnTouchListeners();
    }

    /**
     * On ACTION_DOWN, builds a new dropdown of display names from InputKeys and binds OK by
     * reflection to updateInputKeyButton, passing this button as the argument. dropdownPopupWindow
     * is replaced on each tap.
     */
    private void setDropdownPopupListener(InputKeyButton button) {
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    String title = "Set Key Value";

                    dropdownPopupWindow = new DropdownPopupWindow(PlayGameActivity.this, findViewById(R.id.fullscreen_content), title, new InputKeys().getKeyDisplayValues());
                    try {
                        dropdownPopupWindow.setOKButtonFunction(PlayGameActivity.this, PlayGameActivity.class.getMethod("updateInputKeyButton", InputKeyButton.class), new Object[]{button});
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }

                    dropdownPopupWindow.show();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Called by the dropdown's OK. It translates the chosen display name to a key, relabels the
     * button, and stores the key under the button's fixed label. For example, choosing the display
     * name for f on the r button makes keyMapping hold r to f, so getKeyByButtonLabel("r") returns
     * "f,".
     */
    public void updateInputKeyButton(InputKeyButton button) {
        String displayValue = dropdownPopupWindow.getSelectedValue();
        String keyValue = new InputKeys().getInputKeyByDisplayValue(displayValue);
        button.setKeyValue(keyValue, displayValue);

        String permanentKeyValue = button.getPermanentKeyValue();
        Log.d("PlayGameActivity", permanentKeyValue + " button updated to: " + keyValue);
        // Keyed by the fixed label rather than the current key, so remapping the same button again
        // overwrites one entry.
        keyMapping.put(permanentKeyValue, keyValue);
    }

    /**
     * Back always asks for confirmation through the exit popup rather than leaving directly.
     */
    @Override
    public void onBackPressed() {
        showExitPopup();
    }
}
