/*
 * Looks up the one subscription product with Google Play when subscribe is clicked, launches the
 * purchase flow for the first match, and reports any non-OK billing answer in the status text. The
 * billing client belongs to a CheckPurchaseRequest built in onCreate from the username and token
 * extras and the user id in StateManager. The intent must therefore carry both extras, and login
 * must already have stored the id.
 */
package com.app.nexgame.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetailsParams;
import com.app.nexgame.R;
import com.app.nexgame.request.CheckPurchaseRequest;
import com.app.nexgame.state.StateManager;

import java.util.Collections;

/**
 * Shows the NexGame subscription and starts its Google Play purchase. The purchase goes through
 * CheckPurchaseRequest's billing client, whose listener sends it to the transaction service and
 * acknowledges it.
 */
public class SubscriptionActivity extends AppCompatActivity {

    // Google Play product id of the monthly subscription
    static final String SUBSCRIPTION_SKU = "nexgame_subscription";

    private TextView statusText;
    CheckPurchaseRequest checkPurchaseRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        statusText = findViewById(R.id.subscription_status);
        Button subscribeButton = findViewById(R.id.subscribe_button);

        // getExtras returns null for an intent without extras, and the next line would then throw.
        Bundle extras = getIntent().getExtras();
        checkPurchaseRequest = new CheckPurchaseRequest(this, extras.getString("username"),
                extras.getString("token"), StateManager.getInstance().getUserId());

        subscribeButton.setOnClickListener(view -> startPurchase());
    }

    private void startPurchase() {
        BillingClient billingClient = checkPurchaseRequest.getBillingClient();
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Collections.singletonList(SUBSCRIPTION_SKU))
                .setType(BillingClient.SkuType.SUBS)
                .build();

        // showBillingResult posts its update with runOnUiThread, so it works from whichever thread
        // this callback runs on.
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // An OK code with a null or empty list still takes the else branch, where
            // showBillingResult writes nothing because the code is OK.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && skuDetailsList != null && !skuDetailsList.isEmpty()) {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetailsList.get(0))
                        .build();
                // launchBillingFlow returns at once with whether the flow could start; the result
                // of the purchase itself comes later through the client's purchase listener.
                showBillingResult(billingClient.launchBillingFlow(this, flowParams));
            } else {
                showBillingResult(billingResult);
            }
        });
    }

    private void showBillingResult(BillingResult billingResult) {
        // An OK result leaves the status text unchanged. A failure with, say, code 3 writes
        // "Google Play billing answered 3: " followed by the debug message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            runOnUiThread(() -> statusText.setText("Google Play billing answered "
                    + billingResult.getResponseCode() + ": " + billingResult.getDebugMessage()));
        }
    }
}
