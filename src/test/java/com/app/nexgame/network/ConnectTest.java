/*
 * Drives the connect step from the device list against the test services' host devices. A row
 * click should start PlayGameActivity carrying the host's addresses, ports and container id and
 * the user's AES key, and leave a PENDING transaction sent by that user. The failure tests silence
 * a host, remove the BC security provider or empty the balance; each then expects a failure popup
 * and no started activity. Every test uses its own unique user name.
 */
package com.app.nexgame.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.nexgame.NexGameTestBase;
import com.app.nexgame.R;
import com.app.nexgame.activity.DeviceListActivity;
import com.app.nexgame.activity.PlayGameActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import standin.HostDevice;
import standin.NexGameServices;

public class ConnectTest extends NexGameTestBase {

    private void assertPlayStarted(DeviceListActivity activity, String name, long containerId) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent play = shadowOf(activity).getNextStartedActivity();
        HostDevice host = services.host(containerId);
        assertEquals(PlayGameActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(containerId, play.getLongExtra("containerId", 0));
        assertEquals(services.aesKey(name), play.getStringExtra("aesKey"));
        // The hosts listen on the loopback address, so both the main and input endpoints point
        // there, with the ports taken from the host's sockets.
        assertEquals("127.0.0.1", play.getStringExtra("hostAddr"));
        assertEquals(host.main.getLocalPort(), play.getIntExtra("hostPort", 0));
        assertEquals("127.0.0.1", play.getStringExtra("inputAddr"));
        assertEquals(host.input.getLocalPort(), play.getIntExtra("inputPort", 0));
        NexGameServices.Transaction transaction = services.transaction(activity.getTransactionId());
        assertEquals(name, transaction.sender);
        assertEquals("PENDING", transaction.state);
    }

    /**
     * Waits until a popup exists and its title matches, since a popup may already show with
     * another title.
     */
    private static void waitForPopup(String title) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && text(latestPopup(), R.id.popup_title).equals(title));
    }

    @Test
    public void remoteDeviceConnectsThroughHolePunching() throws Exception {
        String name = unique("remote");
        DeviceListActivity activity = deviceList(name);
        activity.getRecyclerView().getChildAt(0).performClick();
        assertPlayStarted(activity, name, 12);
    }

    @Test
    public void lanDeviceConnectsThroughBroadcast() throws Exception {
        String name = unique("lan");
        DeviceListActivity activity = deviceList(name);
        activity.getRecyclerView().getChildAt(2).performClick();
        assertPlayStarted(activity, name, 14);
    }

    @Test
    public void silentHostFailsTheConnectionAndCancelsTheTransaction() throws Exception {
        String name = unique("silent");
        DeviceListActivity activity = deviceList(name);
        // The same host(12) object serves other tests, so answering is restored in finally even
        // when the wait fails.
        services.host(12).answering = false;
        try {
            activity.getRecyclerView().getChildAt(0).performClick();
            waitForPopup("Connection Failed");
        } finally {
            services.host(12).answering = true;
        }
        // After the failure, the pending transaction must become CANCELLED and no play screen may
        // start.
        waitFor(() -> services.transaction(activity.getTransactionId()).state.equals("CANCELLED"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingCipherProviderEndsInAFailurePopup() throws Exception {
        DeviceListActivity activity = deviceList(unique("nocipher"));
        Provider bouncyCastle = Security.getProvider("BC");
        // insertProviderAt counts from 1, so the 0-based index gets one added; if BC is third in
        // the list, indexOf gives 2 and it goes back at 3.
        int position = Arrays.asList(Security.getProviders()).indexOf(bouncyCastle) + 1;
        Security.removeProvider("BC");
        try {
            activity.getRecyclerView().getChildAt(0).performClick();
            // The transaction's answer may come after the failure, which then reads as a failed transaction
            waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                    && text(latestPopup(), R.id.popup_title).endsWith(" Failed"));
        } finally {
            Security.insertProviderAt(bouncyCastle, position);
        }
        // The last dialog shown must be closed once the failure popup is up.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedTransactionStopsTheConnection() throws Exception {
        String name = unique("refused");
        DeviceListActivity activity = deviceList(name);
        // With a zero balance the transaction is refused, and afterwards the activity holds no
        // transaction id.
        services.setBalance(name, 0);
        activity.getRecyclerView().getChildAt(0).performClick();
        waitForPopup("Transaction Failed");
        assertNull(activity.getTransactionId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
