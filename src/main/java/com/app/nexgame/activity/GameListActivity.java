/*
 * Lists games from the device service's /api/games in a two-column grid, lets the user store
 * credentials through a popup, and opens DeviceListActivity for a chosen game. onCreate binds
 * views, reads service URLs and extras, fetches the list, and builds a CheckPurchaseRequest whose
 * completion is checked, but not waited on, when a game is picked. The popup's OK button is wired
 * by reflection to the public writeSteamValues, which reads the popup inputs and passes them to
 * SteamFile. The requestQueue field holds the queue made by sendGameListRequest and is stopped in
 * onDestroy.
 */
package com.app.nexgame.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.nexgame.R;
import com.app.nexgame.adapter.GameListAdapter;
import com.app.nexgame.config.ConfigManager;
import com.app.nexgame.data.Game;
import com.app.nexgame.request.CheckPurchaseRequest;
import com.app.nexgame.state.StateManager;
import com.app.nexgame.storage.SteamFile;
import com.app.nexgame.ui.InputPopupWindow;
import com.google.gson.Gson;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListActivity extends AppCompatActivity {

    // RecyclerView items for gamelist
    private RecyclerView recyclerView;
    private RecyclerView.Adapter recyclerAdapter;
    private RecyclerView.LayoutManager recyclerLayoutManager;

    // Request queue for network requests
    RequestQueue requestQueue;

    // Network request to run upon activity creation
    CheckPurchaseRequest checkPurchaseRequest;

    // Config manager
    ConfigManager configManager;

    // Game list sent from the web service
    private List<Game> gameList = new ArrayList<>();

    // URL
    String deviceServiceUrl;
    String transactionServiceUrl;

    //Intent extras
    private String username;
    private String sessionToken;

    // User Id
    Long userId;

    // Button for logging into Steam
    private Button settingsButton;

    // Popup window for Steam login info
    InputPopupWindow popupWindow;

    // Steam credentials file handler
    private SteamFile steamFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_game_list);

        recyclerView = findViewById(R.id.game_list_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        recyclerAdapter = new GameListAdapter(gameList, this);
        recyclerView.setAdapter(recyclerAdapter);

        // Get button for logging into Steam
        settingsButton = findViewById(R.id.game_list_settings_button);

        // Set listeners for buttons
        setButtonListener();

        // Get URLs from ConfigManager
        configManager = new ConfigManager(this);
        deviceServiceUrl = configManager.getValue(ConfigManager.ConfigValues.DEVICE_SERVICE_URL);
        transactionServiceUrl = configManager.getValue(ConfigManager.ConfigValues.TRANSACTION_SERVICE_URL);

        // Get extras from previous activity intent
        getExtras();

        // Send initial game list request
        sendGameListRequest();

        // Check the user's purchases
        checkPurchaseRequest = new CheckPurchaseRequest(this, username, sessionToken, userId);
    }

    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        username = extras.getString("username");
        sessionToken = extras.getString("token");

        userId = StateManager.getInstance().getUserId();
    }

    private void setButtonListener()
    {
        // A new popup is built on every click, anchored to the recycler view, and stored in
        // popupWindow so writeSteamValues can read its inputs.
        settingsButton.setOnClickListener(view -> {
            popupWindow = new InputPopupWindow(this, recyclerView, "Steam Login",
                    "You must enter your Steam credentials to\n"
                    + "play a Steam game. They will be stored securely\n"
                    + "on your device and are not stored to our servers.\n"
                    + "They are only used to launch the selected game.",
                    "Steam username", "Steam password");
            try {
                // getMethod finds only public methods by exact name and parameter list, so
                // writeSteamValues must stay public and take no arguments; a rename fails only at
                // runtime, printing the exception and showing the popup without
                // setOKButtonFunction having been called.
                Method writeSteamValues = this.getClass().getMethod("writeSteamValues");
                popupWindow.setOKButtonFunction(this, writeSteamValues, null);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            popupWindow.show();
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * The purchase check only produces a log line; the device list opens either way.
     */
    public void startDeviceListActivity(String gameName, String gameProvider, Long gameId) {
        // Only logs if CheckPurchaseRequest has not completed yet
        if (!checkPurchaseRequest.getComplete())
            Log.d("GameListActivity", "CheckPurchaseRequest did not complete");

        Intent intent = new Intent(this, DeviceListActivity.class);

        // These keys are the ones DeviceListActivity.getExtras reads; this activity is not
        // finished, so back navigation returns here.
        intent.putExtra("username", username);
        intent.putExtra("token", sessionToken);
        intent.putExtra("gameName", gameName);
        intent.putExtra("gameProvider", gameProvider);
        intent.putExtra("gameId", gameId);

        startActivity(intent);
    }

    void sendGameListRequest() {
        String url = deviceServiceUrl + "/api/games";
        // A new request queue is created every time this runs, and requestQueue is reassigned;
        // onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this);

        // The response goes to getGameList; failures are only printed and the grid keeps its
        // current contents.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this::getGameList, e -> { e.printStackTrace(); });
        requestQueue.add(request);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // requestQueue is assigned in sendGameListRequest, which onCreate calls, so it is set by
        // the time this runs.
        requestQueue.stop();
    }

    /**
     * The adapter holds this same gameList instance, so clearing and refilling it in place
     * followed by notifyDataSetChanged is enough; a missing "games" key throws before clear and
     * leaves the old list.
     */
    private void getGameList(JSONObject response) {
        try {
            Gson gson = new Gson();
            JSONArray gameArray = (JSONArray)response.get("games");
            gameList.clear();
            Game game;

            for (int i = 0; i < gameArray.length(); i++) {
                game = gson.fromJson(gameArray.getString(i), Game.class);
                gameList.add(game);
            }
            recyclerAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The local username shadows the session username field, which stays unchanged; popupWindow
     * must already be set by the settings button listener before this runs.
     */
    public void writeSteamValues() {
        steamFile = new SteamFile(this);
        String username = popupWindow.getUsernameInput();
        String password = popupWindow.getPasswordInput();
        steamFile.writeData(username, password);
    }
}
