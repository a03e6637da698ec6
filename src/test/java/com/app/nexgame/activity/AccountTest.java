/*
 * Drives the account screens against NexGameServices: registration, login, email verification and
 * email change. Each test fills EditTexts, clicks the real buttons and uses waitFor until the
 * screen either starts another activity or shows an error. It then checks the started intent, the
 * error text or the account state the services hold. Names come from unique, so tests do not
 * collide on accounts in the shared services.
 */
package com.app.nexgame.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.app.nexgame.NexGameTestBase;
import com.app.nexgame.R;
import com.app.nexgame.state.StateManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends NexGameTestBase {

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * This overload takes an Activity, while the inherited text takes a View plus an id; both read
     * the TextView's current text.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call builds a fresh RegisterActivity and clicks at once, so local validation has
     * already run on return, while any network request may still be pending.
     */
    private RegisterActivity fillRegistration(String username, String email, String password, String again) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(activity, R.id.register_username, username);
        type(activity, R.id.register_email, email);
        type(activity, R.id.register_password, password);
        type(activity, R.id.register_verify_password, again);
        activity.findViewById(R.id.register_button).performClick();
        return activity;
    }

    private RegisterActivity registerAndWait(String username, String email) {
        // Taking the count first lets the wait recognise a request sent by this call rather than
        // by earlier tests.
        int before = services.requestCount("/api/register");
        RegisterActivity activity = fillRegistration(username, email, "password1", "password1");
        // The count check keeps a local validation message from ending the wait. The second part
        // waits until the reply has opened login or written a server message.
        waitFor(() -> services.requestCount("/api/register") > before
                && (shadowOf(activity).peekNextStartedActivity() != null || !text(activity, R.id.register_error).isEmpty()));
        return activity;
    }

    @Test
    public void registerOpensLoginAndRefusesTakenUsernameOrEmail() {
        String name = unique("reg");
        // getNextStartedActivity consumes the intent, while the wait above only peeked at it.
        Intent next = shadowOf(registerAndWait(name, name + "@mail.test")).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        // The second attempt repeats only the name and the third repeats only the email, so each
        // refusal comes from exactly one duplicate field.
        assertEquals("That Username is Taken - Try Another.",
                text(registerAndWait(name, unique("other") + "@mail.test"), R.id.register_error));
        assertEquals("That email is already in use. Try Logging In?",
                text(registerAndWait(unique("reg"), name + "@mail.test"), R.id.register_error));
    }

    @Test
    public void invalidRegistrationShowsItsRuleAndSendsNothing() {
        int before = services.requestCount("/api/register");
        // Each row holds username, email, password, confirmation and expected message. It breaks
        // only the rule it expects, for example "ab" is too short as a username while "a@b" passes
        // as an email.
        String[][] cases = {
                {"ab", "a@b", "password1", "password1", "Username must be at least 3 characters."},
                {"abc", "ab", "password1", "password1", "Please enter a valid email address."},
                {"abc", "a@b", "short", "short", "Password must be at least 8 characters."},
                {"abc", "a@b", "password1", "password2", "Passwords do not match."},
        };
        for (String[] c : cases) {
            RegisterActivity activity = fillRegistration(c[0], c[1], c[2], c[3]);
            assertEquals(c[4], text(activity, R.id.register_error));
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        // An unchanged count across all rows shows that validation failures send nothing.
        assertEquals(before, services.requestCount("/api/register"));
    }

    private LoginActivity login(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.login_username, username);
        type(activity, R.id.login_password, password);
        activity.findViewById(R.id.login_button).performClick();
        // Both a refused login and a network failure set the error text, so the wait ends in
        // either case.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || !text(activity, R.id.login_error).isEmpty());
        return activity;
    }

    @Test
    public void loginOfVerifiedUserOpensGameListWithSession() throws Exception {
        String name = unique("login");
        // newUser registers, verifies and logs in at the services directly, so the account exists
        // before the screen's own login.
        long userId = newUser(name, true).getLong("userId");

        Intent next = shadowOf(login(name, "password1")).getNextStartedActivity();
        assertEquals(GameListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(name, next.getStringExtra("username"));
        // The token extra must equal the token the services now hold for this user.
        assertEquals(services.token(name), next.getStringExtra("token"));
        // StateManager is a process-wide singleton, so this reads the value the screen's login
        // just wrote.
        assertEquals(Long.valueOf(userId), StateManager.getInstance().getUserId());
    }

    @Test
    public void loginSendsUnverifiedUserToVerificationAndRefusesWrongPassword() throws Exception {
        String name = unique("login");
        // With false, the email stays unverified, so the login payload reports verified false.
        newUser(name, false);

        Intent next = shadowOf(login(name, "password1")).getNextStartedActivity();
        assertEquals(VerifyEmailActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity refused = login(name, "wrong-password");
        assertEquals("Incorrect username or password", text(refused, R.id.login_error));
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    /**
     * Opens the verification screen for a new unverified user and waits until it has loaded and
     * shown the address.
     */
    private VerifyEmailActivity openVerify(String name) throws Exception {
        JSONObject session = newUser(name, false);
        Intent intent = new Intent().putExtra("username", name).putExtra("token", session.getString("token"));
        VerifyEmailActivity activity = Robolectric.buildActivity(VerifyEmailActivity.class, intent).setup().get();
        waitFor(() -> !text(activity, R.id.emailText).isEmpty());
        return activity;
    }

    @Test
    public void verifyEmailShowsAddressAndAcceptsOnlyTheMailedCode() throws Exception {
        String name = unique("verify");
        VerifyEmailActivity activity = openVerify(name);
        assertEquals(name + "@mail.test", text(activity, R.id.emailText));

        type(activity, R.id.verificationCode, "not-the-code");
        activity.findViewById(R.id.verifyButton).performClick();
        waitFor(() -> !text(activity, R.id.error).isEmpty());
        assertEquals("Failed to verify email. Please try again", text(activity, R.id.error));

        // The services hand out the mailed code, so only this second attempt may open the game
        // list.
        type(activity, R.id.verificationCode, services.verificationCode(name));
        activity.findViewById(R.id.verifyButton).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(GameListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void verifyScreenReportsFailedRequestsAndClosesItsDialog() throws Exception {
        String name = unique("fail");
        newUser(name, false);
        // The wrong token makes the initial user-data load fail, so the load error appears without
        // any click.
        Intent intent = new Intent().putExtra("username", name).putExtra("token", "wrong-token");
        VerifyEmailActivity activity = Robolectric.buildActivity(VerifyEmailActivity.class, intent).setup().get();
        waitFor(() -> text(activity, R.id.error).equals("Failed to load user data. Please try again"));
        // The dialog must have been dismissed once the failure is reported, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Nothing listens on port 1, so the next requests fail to connect
        activity.userServiceAddress = "http://127.0.0.1:1";
        // From here each request goes to the unreachable address, so each click must end in its
        // own failure message with the dialog closed.
        activity.findViewById(R.id.verifyButton).performClick();
        waitFor(() -> text(activity, R.id.error).equals("Failed to verify email. Please try again"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // This click switches the screen into change mode, so the following verifyButton click
        // sends a change-email request.
        activity.findViewById(R.id.changeEmailButton).performClick();
        activity.findViewById(R.id.verifyButton).performClick();
        waitFor(() -> text(activity, R.id.error).equals("Failed to change email. Please try again"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changeEmailHoldsNewUnverifiedAddressAndRefusesOneInUse() throws Exception {
        String name = unique("change");
        String other = unique("taken");
        newUser(other, true);
        VerifyEmailActivity activity = openVerify(name);
        // The code is saved before the change so the test can show that a successful change issues
        // a new one.
        String oldCode = services.verificationCode(name);

        activity.findViewById(R.id.changeEmailButton).performClick();
        assertEquals("Change Email", text(activity, R.id.verifyButton));

        // This address already belongs to the other user, so the change must be refused.
        type(activity, R.id.emailText, other + "@mail.test");
        activity.findViewById(R.id.verifyButton).performClick();
        waitFor(() -> !text(activity, R.id.error).isEmpty());
        assertEquals("Failed to change email. Please try again", text(activity, R.id.error));

        type(activity, R.id.emailText, name + "@new.test");
        activity.findViewById(R.id.verifyButton).performClick();
        // A successful change shows as the labels swapping back: verifyButton reads "Verify Email"
        // again and the change button reads "Change Email".
        waitFor(() -> text(activity, R.id.verifyButton).equals("Verify Email"));
        assertEquals("Change Email", text(activity, R.id.changeEmailButton));

        assertEquals(name + "@new.test", services.email(name));
        assertNotEquals(oldCode, services.verificationCode(name));
        // A fresh login at the services must report the new address as unverified.
        assertFalse(services.login(name, "password1").getJSONObject("payload").getBoolean("verified"));
    }
}
