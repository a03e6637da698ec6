package com.app.nexgame.request;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.nexgame.config.ConfigManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle checking for and sending all current and past Google Play purchases to
 * the NexGame transaction service to ensure all subscriptions are up to date.
 */

public class CheckPurchaseRequest {
    /**
     * Drives a chain of callbacks: connect the billing client, query subscriptions, then post each
     * one to the transaction service. Callers poll getComplete and then getSuccess.
     */
    String transactionServiceUrl;
    String username;
    String sessionToken;
    RequestQueue requestQueue;
    Activity parent;
    BillingClient billingClient;
    Long userId;
    /**
     * These flags are written from billing and Volley callbacks without synchronization.
     */
    Boolean connected = false;
    Boolean success = false;
    Boolean complete = false;
    Integer retryCounter = 0;
    Integer maxRetrys = 3;
    ConfigManager configManager;

    /**
     * PurchasesUpdatedListener for when a new purchase is made or when an unacknowledged
     * or pending purchase is acknowledged.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            // Every new purchase is sent to the service. Only the ones not yet acknowledged are
            // acknowledged.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) { //Successful purchase
                for (Purchase purchase : purchases) {
                    sendToNexGame(purchase);
                    if (!purchase.isAcknowledged()) {
                        acknowledgePurchase(purchase);
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d("CheckPurchaseActivity", "Purchase cancelled by user");
            } else { //Purchase failed
                Log.d("CheckPurchaseActivity", "Error with purchase: " + billingResult.getResponseCode());
            }
        }
    };

    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse (@NonNull BillingResult billingResult){
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d("SubscriptionActivity", "Purchase acknowledged successfully");
            } else {
                Log.d("SubscriptionActivity", "Failed to acknowledge purchase: " + billingResult.getDebugMessage());
            }
        }
    };

    /**
     * PurchasesResponseListener for the result of querying the user's current purchases.
     */
    private PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
            // Each purchase sends its own request. complete is set by whichever reply comes first,
            // so getSuccess reflects only that one reply.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !purchases.isEmpty()) {
                //User does have purchases
                Log.d("CheckPurchaseRequest", "Got PurchaseResponse: " + purchases.size());
                for (Purchase purchase : purchases) {
                    sendToNexGame(purchase);
                }
            } else if (purchases.isEmpty()) {
                //User has no purchases
                Log.d("CheckPurchaseRequest", "User has no purchases");
                success = true;
                complete = true;
            } else {
                Log.d("CheckPurchaseRequest", "Error fetching purchases: " + billingResult.getDebugMessage());
                complete = true;
            }

        }
    };

    /**
     * Constructor for when the NexGame application is openned and all current Google Play
     * subscriptions need to be checked.
     * @param parent The activity that is checking for new subscriptions
     * @param username The username of the current user
     * @param sessionToken The session token of the current user
     * @param userId The user ID of the current user
     */
    public CheckPurchaseRequest(Activity parent, String username, String sessionToken, Long userId) {
        this.parent = parent;
        this.username = username;
        this.sessionToken = sessionToken;
        this.userId = userId;
        requestQueue = Volley.newRequestQueue(parent);

        //Get billing client ready and connect it
        configManager = new ConfigManager(parent);
        transactionServiceUrl = configManager.getValue(ConfigManager.ConfigValues.TRANSACTION_SERVICE_URL);
        createBillingClient();
        connectBillingClient();
    }

    /**
     * Creates a new BillingClient object for checking for new purchases.
     */
    private void createBillingClient() {
        //Create billing client for future purchase to be sent to
        billingClient = BillingClient.newBuilder(parent)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Acknowledge a purchase. Acknowledging a purchase indicates to Google Play that the
     * purchase has been delivered.
     * @param purchase The completed or pending Google Play Purchase
     */
    void acknowledgePurchase(Purchase purchase) {
        // Pending purchases are skipped. They come back through purchasesUpdatedListener once they
        // complete.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        }
    }

    /**
     * Connect the BillingClient object.
     */
    private void connectBillingClient(){
        //Connect billing client to allow for purchase queries
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK setup result is only ignored, so complete stays false and pollers wait
                // forever.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The BillingClient is ready, query current subscriptions
                    Log.d("CheckPurchaseRequest", "Billing client connected");
                    connected = true;
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, purchasesResponseListener);
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Allows at most three reconnects. The counter is raised only after the new
                // attempt has been started.
                if(retryCounter < maxRetrys){
                    // Retry the connection
                    Log.d("CheckPurchaseRequest", "Billing client disconnected, retrying...");
                    connectBillingClient();
                    retryCounter++;
                }
                else{
                    Log.d("CheckPurchaseRequest", "Billing client failed to connect.");
                }
            }
        });
    }

    /**
     * Send the details of a subscription to the NexGame transaction service to update the details
     * in the database.
     * @param purchase The object of the purchase details to be updated to the database.
     */
    private void sendToNexGame(Purchase purchase) {
        // The order ID can be null for some purchase states, and it is sent unchanged.
        String orderId = purchase.getOrderId();
        Log.d("CheckPurchaseRequest", "Sending update for Order Id: " + orderId);
        sendSubscriptionRequest(orderId);
    }

    /**
     * Creates a compiles a subscription message to be sent to the NexGame transaction service to update
     * a user's information in the database.
     * @param orderId The confirmed order ID to be sent to the NexGame transaction service.
     */
    private void sendSubscriptionRequest(String orderId){
        //Create subscription request
        Log.d("SubscriptionActivity", "Sending subscription to NexGame transaction service...");
        String endpoint = "/api/subscription";
        String address = transactionServiceUrl + endpoint;

        //Send the request
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                address,
                formatSubscriptionRequest(orderId),
                response -> getSubscriptionResponse(response),
                error -> handleSubscriptionFailure()
        );
        requestQueue.add(request);
    }

    /**
     * Format a given orderId into a message and bundle it with the username, userID and session
     * token to send to the NexGame transaction service.
     * @param orderId The confirmed orderID used when the purchase was completed from Google Play
     * @return JSONObject containing NexGame credentials and Subscription ID to be sent.
     */
    private JSONObject formatSubscriptionRequest(String orderId) {
        JSONObject payload = new JSONObject();
        JSONObject session = new JSONObject();
        JSONObject subscription = new JSONObject();
        try {
            session.put("username", username);
            // userId is a Long, and JSONObject stores a null value as a removed key.
            session.put("userId", userId);
            session.put("token", sessionToken);
            subscription.put("username", username);
            subscription.put("orderId", orderId);
            payload.put("session", session);
            payload.put("subscription", subscription);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Parses the response from the NexGame transaction service and logs it.
     * @param response The response from the NexGame transaction service
     */
    private void getSubscriptionResponse(JSONObject response) {
        String status = null;
        try {
            status = response.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("OK".equals(status)) {
            Log.d("CheckPurchaseRequest", "Subscription updated successfully");
            success = true;
            complete = true;
        } else {
            try {
                // Reading "error" throws if the key is absent. The catch only logs it, and the
                // flags below are still set.
                Log.d("CheckPurchaseRequest", "Subscription request returned error: " + response.get("error"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            success = false;
            complete = true;
        }

    }

    /**
     * Handles the failure to send a subscription updated made with Google Play to the NexGame
     * transaction service.
     */
    private void handleSubscriptionFailure() {
        Log.d("CheckPurchaseRequest", "Error sending subscription request");
        success = false;
        complete = true;
    }

    public BillingClient getBillingClient() {
        return billingClient;
    }

    public Boolean getSuccess(){
        return success;
    }

    public Boolean getComplete(){
        return complete;
    }
}
