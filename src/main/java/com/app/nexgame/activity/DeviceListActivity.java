/*
 * Shows the containers available for one game in a two-column grid and gathers what is needed to
 * start a session on one of them. onCreate binds the views, reads intent extras and the
 * StateManager user id, then starts the container-list and wallet fetches through Volley, the AES
 * key fetch on the AsyncTask thread pool, and a read of stored SteamFile credentials. Each
 * response fills a shared field (deviceList, walletBalance, AESKey), and later calls such as
 * sendConnectionRequest and startPlayGameActivity forward whatever those fields hold at that
 * moment. The public transaction create and cancel requests record their results in transactionId,
 * transactionCreated and the StateManager singleton.
 */
package com.app.nexgame.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.app.nexgame.adapter.DeviceListAdapter;
import com.app.nexgame.config.ConfigManager;
import com.app.nexgame.data.Container;
import com.app.nexgame.network.ConnectionRequest;
import com.app.nexgame.request.AESKeyRequest;
import com.app.nexgame.state.StateManager;
import com.app.nexgame.storage.SteamFile;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private DeviceListAdapter recyclerAdapter;
    private RecyclerView.LayoutManager recyclerLayoutManager;
    private Button walletButton;

    // Request queue to handle network requests
    RequestQueue requestQueue;

    // Config manager
    ConfigManager configManager;

    // Device list containing the devices sent from web service
    private List<Container> deviceList = new ArrayList<>();

    // URLs
    String deviceServiceUrl;
    String transactionServiceUrl;

    //Intent extras
    private String username;
    private String sessionToken;

    //Game info
    private String gameName;
    private String gameProvider;
    /**
     * Filled from Bundle.getLong, which yields 0 rather than null when the "gameId" extra is
     * absent.
     */
    private Long gameId;

    // User info
    private String steamUsername;
    private String steamPassword;
    /**
     * Starts at 0 and is shown on the wallet button as "0 " until a wallet response supplies a
     * balance.
     */
    private int walletBalance;
    /**
     * Null until getNewTransactionResponse sees status "OK"; sendCancelTransactionRequest puts
     * this value in its body.
     */
    private Long transactionId;
    /**
     * Only ever set to true here; nothing in this class resets it.
     */
    private Boolean transactionCreated = false;

    // User Id
    private Long userId;

    /**
     * Stays null until setAESKey is called, so a connection or play request made earlier forwards
     * null.
     */
    private String AESKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);

        recyclerView = findViewById(R.id.device_list_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerLayoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(recyclerLayoutManager);
        recyclerAdapter = new DeviceListAdapter(deviceList, this);
        recyclerView.setAdapter(recyclerAdapter);

        walletButton = findViewById(R.id.wallet_button);

        // The queue must exist before sendDeviceListRequest and sendWalletRequest run below,
        // because both add to it.
        requestQueue = Volley.newRequestQueue(this);
        configManager = new ConfigManager(this);
        deviceServiceUrl = configManager.getValue(ConfigManager.ConfigValues.DEVICE_SERVICE_URL);
        // Both URL fields must be set before the send methods run, since they build request URLs
        // by concatenating these values.
        transactionServiceUrl = configManager.getValue(ConfigManager.ConfigValues.TRANSACTION_SERVICE_URL);

        // Get extras from previous activity intent
        getExtras();

        // Set button listeners
        setButtonListener();

        // Send initial device list request
        sendDeviceListRequest();

        // Get user's wallet
        sendWalletRequest();

        // Get Steam credentials, if they exist
        readSteamCredentials();

        // Send request for user's AES Key
        sendAESKeyRequest();
    }

    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        username = extras.getString("username");
        sessionToken = extras.getString("token");
        gameName = extras.getString("gameName");
        gameProvider = extras.getString("gameProvider");
        gameId = extras.getLong("gameId");

        // A missing user id is only logged, but getWalletAddress calls userId.toString(), so the
        // wallet request depends on the singleton already holding an id.
        userId = StateManager.getInstance().getUserId();
        if (userId != null) {
            Log.d("DeviceListActivity", "Got user id: " + userId.toString());
        } else {
            Log.d("DeviceListActivity", "Failed to fetch userId");
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Keys here must match the names the receiving activity looks up; finish() removes this list
     * from the back stack, so leaving the game does not return here.
     */
    public void startPlayGameActivity(Long containerId, String cgnxAddr, int cgnxPort, String emAddr, int emPort) {
        Intent intent = new Intent(this, PlayGameActivity.class);

        intent.putExtra("username", username);
        intent.putExtra("token", sessionToken);
        intent.putExtra("gameName", gameName);
        intent.putExtra("gameProvider", gameProvider);
        intent.putExtra("gameId", gameId);
        intent.putExtra("containerId", containerId);
        intent.putExtra("aesKey", AESKey);
        intent.putExtra("hostAddr", cgnxAddr);
        intent.putExtra("hostPort", cgnxPort);
        intent.putExtra("inputAddr", emAddr);
        intent.putExtra("inputPort", emPort);

        startActivity(intent);
        finish();
    }

    private void setButtonListener() {
        walletButton.setOnClickListener(view -> {
            startSubscriptionActivity();
        });
    }

    public void sendDeviceListRequest() {
        // Uri.encode percent-encodes each value, so a game name "Half Life" is sent as
        // "Half%20Life"; failures are only printed and the grid keeps its current contents.
        String url = deviceServiceUrl + "/api/container?gameName=" + Uri.encode(gameName) + "&username=" + Uri.encode(username) + "&token=" + Uri.encode(sessionToken);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this::getDeviceList, e -> { e.printStackTrace(); });
        requestQueue.add(request);
    }

    public void sendConnectionRequest(Long containerId){
        ConnectionRequest connectionRequest = new ConnectionRequest(username, sessionToken, containerId, gameId, gameProvider, AESKey, this);
        // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks, such as the
        // AES key request, instead of queueing behind them on the default serial executor.
        connectionRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void getDeviceList(JSONObject response) {
        try {
            Gson gson = new Gson();
            // If "containers" is missing, get throws here before clear, so the previous list and
            // grid stay unchanged.
            JSONArray deviceArray = (JSONArray)response.get("containers");
            deviceList.clear();
            Container device;
            for (int i = 0; i < deviceArray.length(); i++) {
                Log.d("DeviceListActivity", deviceArray.toString());
                device = gson.fromJson(deviceArray.getString(i), Container.class);
                deviceList.add(device);
            }
            // sortDeviceList returns a new list, so the field is reassigned and the adapter must
            // be handed it through setDeviceList; notifying alone would redraw the list the
            // adapter got at construction.
            deviceList = sortDeviceList(deviceList);
            recyclerAdapter.setDeviceList(deviceList);
            recyclerAdapter.notifyDataSetChanged();
            Log.d("DeviceListActivity", "Notified recyclerAdapter of dataset change");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendAESKeyRequest() {
        AESKeyRequest request = new AESKeyRequest(username, sessionToken, this);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setAESKey(String key) {
        AESKey = key;
    }

    /**
     * Stable partition: devices keep their relative order, with the online group first. Example:
     * [A Offline, B Running, C OFFLINE, D Idle] becomes [B, D, A, C]. Only the exact strings
     * "Offline" and "OFFLINE" count as offline; any other status, including "offline", is placed
     * with the online devices.
     */
    private List<Container> sortDeviceList(List<Container> deviceList) {
        Log.d("DeviceListAdapter", "Original device list: " + deviceList.toString());
        List<Container> onlineList = new ArrayList<>();
        List<Container> offlineList = new ArrayList<>();
        String deviceStatus;
        Container tempDevice;
        for (int i = 0; i < deviceList.size(); i++) {
            tempDevice = deviceList.get(i);
            deviceStatus = tempDevice.getStatus();
            if (deviceStatus.equals("Offline") || deviceStatus.equals("OFFLINE"))
                offlineList.add(tempDevice);
            else
                onlineList.add(tempDevice);
        }
        for (Container offlineDevice : offlineList)
            onlineList.add(offlineDevice);
        Log.d("DeviceListAdapter", "Sorted device list: " + onlineList.toString());
        return onlineList;
    }

    /**
     * When no file exists both fields stay null, and getSteamUsername and getSteamPassword return
     * null.
     */
    private void readSteamCredentials() {
        SteamFile steamFile = new SteamFile(this);
        if (steamFile.exists()) {
            steamFile.readData();
            steamUsername = steamFile.getUsername();
            steamPassword = steamFile.getPassword();
        }
    }

    public void sendWalletRequest() {
        String url = getWalletAddress();
        Log.d("DeviceListActivity", "Sending wallet request");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this::parseWalletResponse, e -> { e.printStackTrace(); });
        requestQueue.add(request);
    }

    /**
     * Produces transactionServiceUrl + "/api/wallet?username=…&userId=…&token=…", with the three
     * values appended as they are.
     */
    private String getWalletAddress() {
        String url = transactionServiceUrl + "/api/wallet";

        String querys = "?"
                + "username=" + username
                + "&userId=" + userId.toString()
                + "&token=" + sessionToken;

        return url + querys;
    }

    private void parseWalletResponse(JSONObject response) {
        try {
            JSONObject jsonWallet = response.getJSONObject("wallet");
            Log.d("DeviceListActivity", "Wallet request response: " + jsonWallet.toString());
            // On any JSONException walletBalance keeps its previous value, yet the button is still
            // updated below; a balance of 120 shows as "120 ".
            walletBalance = jsonWallet.getInt("balance");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        walletButton.setText(walletBalance + " ");
    }

    public void sendNewTransactionRequest(String ownerUsername) {
        String url = transactionServiceUrl + "/api/transaction";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, formatNewTransactionRequest(ownerUsername), this::getNewTransactionResponse, e -> { e.printStackTrace(); });
        requestQueue.add(request);
    }

    /**
     * Body shape:
     * {"session":{"username","token"},"transaction":{"duration":15,"senderUsername":username,"receiverUsername":ownerUsername}}.
     * The duration is a fixed 15 and does not depend on any argument.
     */
    private JSONObject formatNewTransactionRequest(String ownerUsername) {
        JSONObject request = new JSONObject();
        JSONObject session = new JSONObject();
        JSONObject transaction = new JSONObject();

        int duration = 15;

        try {
            session.put("username", username);
            session.put("token", sessionToken);

            transaction.put("duration", duration);
            transaction.put("senderUsername", username);
            transaction.put("receiverUsername", ownerUsername);

            request.put("session", session);
            request.put("transaction", transaction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    private void getNewTransactionResponse(JSONObject response) {
        try {
            // A response without "status" throws into the catch, so neither branch runs and
            // nothing is recorded.
            if (response.getString("status").equals("OK")) {
                transactionCreated = true;
                JSONObject jsonTransaction = response.getJSONObject("transaction");
                transactionId = jsonTransaction.getLong("id");
                StateManager manager = StateManager.getInstance();
                // Both the id and the server-returned duration go into the StateManager singleton,
                // so they outlive this activity.
                manager.setTransactionId(transactionId);
                manager.setTransactionDuration(jsonTransaction.getInt("duration"));
                Log.d("DeviceListActivity", "Transaction Id: " + transactionId);
            } else {
                Log.d("DeviceListActivity", "Failed to create transaction: " + response.getString("error"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendCancelTransactionRequest() {
        String url = transactionServiceUrl + "/api/transaction/cancel";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.PUT, url, formatCancelTransactionRequest(), this::getCancelTransactionResponse, e -> { e.printStackTrace(); });
        requestQueue.add(request);
    }

    private JSONObject formatCancelTransactionRequest() {
        JSONObject request = new JSONObject();
        JSONObject session = new JSONObject();
        JSONObject transaction = new JSONObject();

        try {
            session.put("username", username);
            session.put("token", sessionToken);

            // Before a successful create, transactionId is null, and org.json's put with a null
            // value leaves "id" out of the transaction object.
            transaction.put("id", transactionId);

            request.put("session", session);
            request.put("transaction", transaction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * The result is only logged; transactionId and transactionCreated are left as they were even
     * on "OK".
     */
    private void getCancelTransactionResponse(JSONObject response) {
        try {
            if (response.getString("status").equals("OK")) {
                Log.d("DeviceListActivity", "Cancelled pending transaction");
            } else {
                Log.d("DeviceListActivity", "Failed to cancel transaction: " + response.getString("error"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike startPlayGameActivity, this does not finish, so back navigation returns to this list.
     */
    public void startSubscriptionActivity() {
        Intent intent = new Intent(this, SubscriptionActivity.class);

        intent.putExtra("username", username);
        intent.putExtra("token", sessionToken);

        startActivity(intent);
    }

    public String getSteamUsername() {
        return steamUsername;
    }

    public String getSteamPassword() {
        return steamPassword;
    }

    public Boolean getTransactionCreated() {
        return transactionCreated;
    }

    public Long getTransactionId() {
        return transactionId;
    }

    /**
     * Autoboxes the int field, so this never returns null and reads 0 before a wallet response.
     */
    public Integer getWalletBalance() {
        return walletBalance;
    }
}
