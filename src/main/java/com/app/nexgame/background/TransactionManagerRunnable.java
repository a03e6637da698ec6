/*
 * Keeps a play session's transaction on the server in step with elapsed time. The constructor
 * reads the transaction id and duration from the shared StateManager, and the service URL from the
 * config. run() then wakes every 15 minutes, adds 15 to the locally held duration and sends it in
 * a PUT through a Volley queue. A successful reply writes the server's duration back into
 * StateManager, while the local counter keeps its own running total.
 */
package com.app.nexgame.background;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.nexgame.activity.PlayGameActivity;
import com.app.nexgame.config.ConfigManager;
import com.app.nexgame.state.StateManager;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionManagerRunnable implements Runnable {
    StateManager stateManager;
    ConfigManager configManager;

    String username;
    String sessionToken;
    String transactionServiceUrl;
    Long transactionId;
    Integer transactionDuration;
    /**
     * The number of minutes between updates. It sets the sleep length and is also the amount added
     * to the duration each time.
     */
    Integer durationInterval = 15;

    RequestQueue requestQueue;

    public TransactionManagerRunnable(PlayGameActivity activity, String username, String sessionToken) {
        this.username = username;
        this.sessionToken = sessionToken;
        requestQueue = Volley.newRequestQueue(activity);
        stateManager = StateManager.getInstance();
        getTransactionData();

        configManager = new ConfigManager(activity);
        transactionServiceUrl = configManager.getValue(ConfigManager.ConfigValues.TRANSACTION_SERVICE_URL);
    }

    private void getTransactionData() {
        transactionId = stateManager.getTransactionId();
        transactionDuration = stateManager.getTransactionDuration();
    }

    @Override
    public void run() {
        // 15 * 60 * 1000 gives 900000 ms, so the first update goes out only after a full interval
        // has passed.
        Integer sleepMilliseconds = durationInterval * 60 * 1000;

        while (!Thread.interrupted()) {
            try {
                // sleep throws when the thread is interrupted and clears the flag. The catch then
                // returns, so an interrupt during the sleep ends the method without reaching the
                // final log line.
                Thread.sleep(sleepMilliseconds);
                updateTransaction();
            } catch (InterruptedException e) {
                Log.d("TransactionManager...", "Failed to update transaction");
                e.printStackTrace();
                return;
            }
        }
        Log.d("NexGame", "Shutting down UdpReceiverRunnable");
    }

    private void updateTransaction() {
        // The += unboxes the Integer, so the state manager must have supplied a duration. Starting
        // from 30, the first update sends 45 and the next sends 60.
        transactionDuration += durationInterval;
        sendUpdateTransactionRequest(transactionDuration);
    }

    public void sendUpdateTransactionRequest(int transactionDuration) {
        String urlString = transactionServiceUrl + "/api/transaction";

        JsonObjectRequest updateTransactionRequest = new JsonObjectRequest(Request.Method.PUT, urlString, formatUpdateTransactionRequest(transactionDuration),
                response -> getUpdateTransactionResponse(response),
                error -> {
                    error.printStackTrace();
                });

        requestQueue.add(updateTransactionRequest);
    }

    /**
     * Builds {session: {username, token}, transaction: {id, duration}}. On a JSONException the
     * partly filled object is still returned and sent.
     */
    private JSONObject formatUpdateTransactionRequest(int transactionDuration) {
        JSONObject jsonRequest = new JSONObject();
        JSONObject sessionObj = new JSONObject();
        JSONObject transactionObj = new JSONObject();

        try {
            sessionObj.put("username", username);
            sessionObj.put("token", sessionToken);

            transactionObj.put("id", transactionId);
            transactionObj.put("duration", transactionDuration);

            jsonRequest.put("session", sessionObj);
            jsonRequest.put("transaction", transactionObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonRequest;
    }

    private void getUpdateTransactionResponse(JSONObject response) {
        try {
            // A missing status or error field raises a JSONException, which is caught and printed,
            // and the stored duration stays unchanged.
            if (response.getString("status").equals("OK")) {
                JSONObject transaction = response.getJSONObject("transaction");
                stateManager.setTransactionDuration(transaction.getInt("duration"));
            } else {
                Log.d("DeviceListActivity", "Failed to update transaction: " + response.getString("error"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
