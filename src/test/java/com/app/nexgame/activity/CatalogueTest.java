/*
 * Covers the game list, image caching, the Steam credential popup, the device list and its tap
 * rules, and billing, using the catalogue NexGameServices serves. That catalogue has two games,
 * StarForge from Steam with app id 1001 and TankRun from NexGame with id 2002, and four devices.
 * Screens are built from session intents made by the base class. Tests wait on the services'
 * request counts and on view contents before checking results.
 */
package com.app.nexgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.nexgame.NexGameTestBase;
import com.app.nexgame.R;
import com.app.nexgame.adapter.GameListAdapter;
import com.app.nexgame.request.AESKeyRequest;
import com.app.nexgame.request.GameImageRequest;
import com.app.nexgame.storage.ImageFile;
import com.app.nexgame.storage.SteamFile;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CatalogueTest extends NexGameTestBase {

    private GameListActivity openGameList(Intent session) {
        GameListActivity activity = Robolectric.buildActivity(GameListActivity.class, session).setup().get();
        RecyclerView games = activity.getRecyclerView();
        // Two children means both games are bound, so later reads of rows are safe.
        waitFor(() -> games.getChildCount() == 2);
        return activity;
    }

    /**
     * This returns true for an empty list, so callers first wait for the children to appear.
     */
    private static boolean imagesShown(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ImageView) list.getChildAt(i).findViewById(R.id.game_image)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The popup must already be showing, because its fields are read from the latest popup window.
     */
    private static void fillPopupAndOk(String username, String password) {
        View popup = latestPopup();
        ((EditText) popup.findViewById(R.id.usernameTextInput)).setText(username);
        ((EditText) popup.findViewById(R.id.passwordTextInput)).setText(password);
        popup.findViewById(R.id.okButton).performClick();
    }

    /**
     * This consumes the next started intent and returns its class name, or null when nothing was
     * started.
     */
    private static String nextActivity(android.app.Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void gameListShowsGamesTwoToARowWithImagesFetchedOnce() throws Exception {
        String name = unique("browse");
        newUser(name, true);
        // Logging in through the screen gives the game list the exact intent that login hands on.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        ((EditText) login.findViewById(R.id.login_password)).setText("password1");
        login.findViewById(R.id.login_button).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        // Counts are taken before the list opens, so the later checks measure only this test's
        // fetches.
        int steamFetches = services.requestCount("/steam/apps/1001/header.jpg");
        int imageFetches = services.requestCount("/images/TankRun.jpg");
        GameListActivity activity = openGameList(shadowOf(login).getNextStartedActivity());
        RecyclerView games = activity.getRecyclerView();
        // A span count of 2 puts two games in each row.
        assertEquals(2, ((GridLayoutManager) games.getLayoutManager()).getSpanCount());
        assertEquals("StarForge", text(games.getChildAt(0), R.id.top_right_text));
        assertEquals("Steam", text(games.getChildAt(0), R.id.bottom_right_text));
        assertEquals("TankRun", text(games.getChildAt(1), R.id.top_right_text));
        assertEquals("NexGame", text(games.getChildAt(1), R.id.bottom_right_text));
        waitFor(() -> imagesShown(games));
        // The Steam image is cached under its app id and the NexGame image under its game name.
        assertTrue(new ImageFile(activity, "1001.jpg").exists());
        assertTrue(new ImageFile(activity, "TankRun.jpg").exists());

        // Rebinding both rows must reuse the cached files, so each fetch count stays exactly one
        // above its start value.
        games.getAdapter().notifyDataSetChanged();
        waitFor(() -> games.getChildCount() == 2 && imagesShown(games));
        assertEquals(steamFetches + 1, services.requestCount("/steam/apps/1001/header.jpg"));
        assertEquals(imageFetches + 1, services.requestCount("/images/TankRun.jpg"));
    }

    @Test
    public void badImageAddressLeavesTheGameWithoutAnImage() throws Exception {
        GameListActivity activity = openGameList(sessionIntent(unique("badimage")));
        RecyclerView games = activity.getRecyclerView();
        waitFor(() -> imagesShown(games));
        GameListAdapter.GameViewHolder holder = (GameListAdapter.GameViewHolder) games.getChildViewHolder(games.getChildAt(1));
        // The address is not a URL at all; the request must still finish normally and leave the
        // holder's drawable with a null bitmap.
        GameImageRequest request = new GameImageRequest(activity, holder, "2002", "not an address", "Broken");
        // The thread pool keeps this task from queuing behind other AsyncTasks on the default
        // serial executor.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> request.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(request.isCancelled());
        assertNull(((BitmapDrawable) holder.imageView.getDrawable()).getBitmap());
    }

    @Test
    public void settingsButtonStoresSteamCredentialsEncrypted() throws Exception {
        GameListActivity activity = openGameList(sessionIntent(unique("steam")));
        activity.findViewById(R.id.game_list_settings_button).performClick();
        assertEquals("Steam Login", text(latestPopup(), R.id.popup_title));
        fillPopupAndOk("steamuser", "s3cret-password");

        // ISO-8859-1 maps every byte to one char, so the search cannot fail on decoding, and the
        // password must not appear in readable form.
        byte[] stored = Files.readAllBytes(new File(activity.getFilesDir(), "steam.json").toPath());
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains("s3cret-password"));
        // Reading the password back through SteamFile shows that the stored form can be decrypted
        // again.
        SteamFile steamFile = new SteamFile(activity);
        steamFile.readData();
        assertEquals("steamuser", steamFile.getUsername());
        assertEquals("s3cret-password", steamFile.getPassword());

        // A second save must replace both the username and the password.
        activity.findViewById(R.id.game_list_settings_button).performClick();
        fillPopupAndOk("otheruser", "new-password");
        steamFile.readData();
        assertEquals("otheruser", steamFile.getUsername());
        assertEquals("new-password", steamFile.getPassword());
    }

    @Test
    public void steamGameAsksForCredentialsOnceOtherGamesOpenDevicesDirectly() throws Exception {
        GameListActivity activity = openGameList(sessionIntent(unique("tap")));
        RecyclerView games = activity.getRecyclerView();

        // The first tap on the Steam game must open the popup and start nothing until credentials
        // are given.
        games.getChildAt(0).performClick();
        assertNull(nextActivity(activity));
        fillPopupAndOk("steamuser", "password");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("StarForge", next.getStringExtra("gameName"));
        assertTrue(new SteamFile(activity).exists());

        // Keeping the popup reference shows that the later taps open no new popup, because
        // latestPopup stays the same object.
        View popupBefore = latestPopup();
        games.getChildAt(0).performClick();
        assertEquals(DeviceListActivity.class.getName(), nextActivity(activity));
        games.getChildAt(1).performClick();
        assertEquals(DeviceListActivity.class.getName(), nextActivity(activity));
        assertTrue(popupBefore == latestPopup());
    }

    private DeviceListActivity openDeviceList(Intent session) {
        return openDeviceList(session, "TankRun");
    }

    private DeviceListActivity openDeviceList(Intent session, String gameName) {
        // These extras match the NexGame game with id 2002; the wait below expects all four
        // devices.
        session.putExtra("gameName", gameName).putExtra("gameProvider", "NexGame").putExtra("gameId", 2002L);
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class, session).setup().get();
        waitFor(() -> activity.getRecyclerView().getChildCount() == 4);
        return activity;
    }

    @Test
    public void deviceListShowsOnlineDevicesFirstTheWalletAndHoldsTheAesKey() throws Exception {
        String name = unique("devices");
        services.setBalance(name, 7);
        DeviceListActivity activity = openDeviceList(sessionIntent(name));
        RecyclerView devices = activity.getRecyclerView();
        // The online devices 12, 13 and 14 come first and the offline device 11 last.
        String[] expected = {"GPU: GPU 12", "GPU: GPU 13", "GPU: GPU 14", "GPU: GPU 11"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(devices.getChildAt(i), R.id.first_row));
        }
        assertEquals("Status:  Offline", text(devices.getChildAt(3), R.id.fourth_row));
        // The wallet button shows the balance followed by one space.
        waitFor(() -> text(activity.getWindow().getDecorView(), R.id.wallet_button).equals("7 "));

        // The key arrives asynchronously, so each attempt starts a game screen and compares its
        // aesKey extra with the services' key until they match.
        waitFor(() -> {
            activity.startPlayGameActivity(12L, "127.0.0.1", 1, "127.0.0.1", 2);
            return services.aesKey(name).equals(shadowOf(activity).getNextStartedActivity().getStringExtra("aesKey"));
        });
    }

    @Test
    public void deviceListLoadsForAGameNameWithASpaceAndOutlivesARefusedKey() throws Exception {
        String name = unique("spaced");
        // A name with a space checks that the device list still loads when the game name needs
        // encoding in a request.
        DeviceListActivity activity = openDeviceList(sessionIntent(name), "Tank Run");
        waitFor(() -> services.aesKey(name).equals(aesKey(activity)));

        // A refused key request must finish without replacing the key the activity already holds.
        AESKeyRequest refused = new AESKeyRequest(name, "wrong-token", activity);
        refused.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waitFor(() -> refused.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(services.aesKey(name), aesKey(activity));
    }

    @Test
    public void deviceTapRulesForOfflineBusyAndTooSmallBalance() throws Exception {
        String name = unique("rules");
        DeviceListActivity activity = openDeviceList(sessionIntent(name));
        RecyclerView devices = activity.getRecyclerView();

        // Position 3 is the offline device and position 1 a busy one. Each tap must show its popup
        // and lead to exactly one more /api/container request.
        int[] positions = {3, 1};
        String[] titles = {"Device is Offline", "Device is Busy"};
        for (int i = 0; i < positions.length; i++) {
            int listRequests = services.requestCount("/api/container");
            devices.getChildAt(positions[i]).performClick();
            assertEquals(titles[i], text(latestPopup(), R.id.popup_title));
            waitFor(() -> services.requestCount("/api/container") == listRequests + 1);
        }

        // Position 0 is online and free, but this user has no balance set, so the tap shows
        // Insufficient Balance, and OK opens SubscriptionActivity with the session extras.
        devices.getChildAt(0).performClick();
        View popup = latestPopup();
        assertEquals("Insufficient Balance", text(popup, R.id.popup_title));
        assertNull(nextActivity(activity));
        popup.findViewById(R.id.okButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, next.getStringExtra("username"));
        assertEquals(services.token(name), next.getStringExtra("token"));
    }

    @Test
    public void unavailableBillingSendsNoSubscriptionAndDoesNotBlockDevices() throws Exception {
        // No step below may post to /api/subscription, neither opening the game list nor a failed
        // subscribe click.
        int subscriptions = services.requestCount("/api/subscription");
        Intent session = sessionIntent(unique("billing"));
        GameListActivity activity = openGameList(session);
        assertNotNull(activity.checkPurchaseRequest.getBillingClient());
        // The purchase check never completes here, yet tapping a game must still open its device
        // list.
        assertFalse(activity.checkPurchaseRequest.getComplete());
        activity.getRecyclerView().getChildAt(1).performClick();
        assertEquals(DeviceListActivity.class.getName(), nextActivity(activity));
        assertEquals(subscriptions, services.requestCount("/api/subscription"));

        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, session).setup().get();
        subscription.findViewById(R.id.subscribe_button).performClick();
        // The status text stays empty until billing answers, and a failed answer must use the
        // message format of showBillingResult.
        waitFor(() -> !text(subscription.getWindow().getDecorView(), R.id.subscription_status).isEmpty());
        assertTrue(text(subscription.getWindow().getDecorView(), R.id.subscription_status).startsWith("Google Play billing answered"));
        assertEquals(subscriptions, services.requestCount("/api/subscription"));
    }
}
