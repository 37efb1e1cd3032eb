/*
 * Robolectric tests of the settings screens for a signed-in user, run against the stub server.
 * Each test makes a user, signs in with TestServer.signInAs, builds SettingsActivity and works
 * through its fragments. It then checks the outcome in up to three places: the server's copy of
 * the account (read as JSON by account), the values in SharedPrefsManager, and what the screen
 * shows. Profile edits go out when the user leaves, so those tests take the activity through
 * pause, stop and destroy before they wait.
 */
package com.selvivia.android.accounts;

import static com.selvivia.android.testsupport.Screens.fragment;
import static com.selvivia.android.testsupport.Screens.type;
import static com.selvivia.android.testsupport.TestServer.lastCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.model.User;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.NotificationSettingsActivity;
import com.selvivia.android.ui.activity.ResetPasswordActivity;
import com.selvivia.android.ui.activity.SettingsActivity;
import com.selvivia.android.ui.fragment.ChangePwdFragment;
import com.selvivia.android.ui.fragment.EnterCodeFragment;
import com.selvivia.android.ui.fragment.SettingsFragment;
import com.selvivia.android.ui.login.WelcomeActivity;
import com.selvivia.android.utils.SharedPrefsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;


import stubserver.ApiServer;

/**
 * Settings as a signed-in user reaches them from the profile: edits, notifications, phone number,
 * password, deleting the account and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        // Fetched once for the class and shared by every test.
        server = TestServer.get();
    }

    @Test
    public void editsReachTheServerAsTypedWhenTheUserLeaves() {
        String me = TestServer.newUser("edit");
        // Upper case checks that the name reaches the server exactly as typed.
        String renamed = TestServer.unique("renamed").toUpperCase();
        TestServer.signInAs(me);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = settings.get();

        type(screen, R.id.settings__username, renamed);
        type(screen, R.id.settings__realname, "Jo Ann");
        type(screen, R.id.settings__email, "jo+ann@example.com");
        type(screen, R.id.settings__socialLink, "example.com/jo");
        screen.findViewById(R.id.btnBack).performClick();
        // Leaving takes the lifecycle down to destroy, which is what sends the edits.
        settings.pause().stop().destroy();
        // Polls until the new name is stored locally and every edited field is on the server.
        TestServer.idleUntil(() -> renamed.equals(SharedPrefsManager.getInstance(App.getInstance()).getUserName())
                && account(renamed).has("email") && account(renamed).has("display_name")
                && account(renamed).getAsJsonObject("profile").has("link"));

        JsonObject user = account(renamed);
        assertEquals("Jo Ann", user.get("display_name").getAsString());
        assertEquals("jo+ann@example.com", user.get("email").getAsString());
        assertEquals("example.com/jo", user.getAsJsonObject("profile").get("link").getAsString());
    }

    @Test
    public void aRealNameClearedIsSentEmptyWhenTheUserLeaves() {
        String me = TestServer.newUser("named");
        TestServer.signInAs(me);
        // First sets a real name, then clears it on a new screen, and each round waits for the
        // local value to match before the next one starts.
        for (String name : new String[] {"Jo Ann", ""}) {
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            type(settings.get(), R.id.settings__realname, name);
            settings.pause().stop().destroy();
            TestServer.idleUntil(() -> name.equals(SharedPrefsManager.getInstance(App.getInstance()).getUserRealName()));
        }
        // The server holds an empty display name, not the earlier one.
        assertEquals("", account(me).get("display_name").getAsString());
    }

    @Test
    public void aNotificationLevelPickedIsSentWhenTheUserLeaves() {
        String me = TestServer.newUser("notify");
        TestServer.signInAs(me);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = settings.get();
        String all = screen.getString(R.string.notification_setting_all); // a new account's level
        // Waits for the loaded level to show before changing it.
        TestServer.idleUntil(() -> all.equals(text(screen, R.id.notification_setting_text)));

        screen.findViewById(R.id.notification_container).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The options screen is built from the recorded intent, and its result is handed back by
        // hand below.
        NotificationSettingsActivity options = Robolectric.buildActivity(NotificationSettingsActivity.class, pick).setup().get();
        options.findViewById(R.id.friends_only).performClick();
        shadowOf(screen).receiveResult(pick, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
        assertEquals(screen.getString(R.string.notification_setting_follow), text(screen, R.id.notification_setting_text));
        screen.findViewById(R.id.btnBack).performClick();
        settings.pause().stop().destroy();

        // Picking friends_only must store level 2 both locally and on the server.
        TestServer.idleUntil(() -> SharedPrefsManager.getInstance(App.getInstance()).getNotificationSettings() == 2);
        assertEquals(2, account(me).getAsJsonObject("profile").get("notification_settings").getAsInt());
    }

    @Test
    public void changingThePhoneNumberTakesTheCodeSentToTheNewNumber() {
        String me = TestServer.newUser("phone");
        TestServer.signInAs(me);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        screen.findViewById(R.id.settings__phoneNumber).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new number goes through the same verify flow as sign-up.
        type(screen, R.id.nbr, "+1 650 253 0041");
        screen.findViewById(R.id.continue_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("verify")).getDialog()
                .findViewById(R.id.verify_txt).performClick();
        TestServer.idleUntil(() -> fragment(screen) instanceof EnterCodeFragment);
        // Types the code the server sent to the new number.
        type(screen, R.id.code, lastCode("+16502530041"));
        screen.findViewById(R.id.continue_btn).performClick();
        TestServer.idleUntil(() -> fragment(screen) instanceof SettingsFragment);

        assertEquals("+16502530041", server.phoneOf(me));
        // The confirmation shows the number formatted, with +16502530041 shown as +1(650)
        // 253-0041.
        assertEquals(screen.getString(R.string.label_ok) + " +1(650) 253-0041", text(screen, R.id.info_message));
    }

    @Test
    public void changingThePasswordTakesTheCurrentOneThenTheNewOneTwice() {
        String me = TestServer.newUser("pwd");
        TestServer.signInAs(me);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // Goes through the current password and then the new one, and the return to the settings
        // fragment marks success.
        changePassword(screen, "secret1", "secret22");
        TestServer.idleUntil(() -> fragment(screen) instanceof SettingsFragment);

        assertTrue(server.hasPassword(me, "secret22"));
        assertEquals(screen.getString(R.string.change_pwd_success), text(screen, R.id.info_message));
    }

    @Test
    public void aWrongPasswordNeitherChangesNorDeletesTheAccount() {
        String me = TestServer.newUser("keep");
        TestServer.signInAs(me);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The current password given is wrong.
        changePassword(screen, "guessed1", "secret22");
        TestServer.idleUntil(() -> screen.findViewById(R.id.error_message).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.incorrect_password), text(screen, R.id.error_message));
        assertTrue(fragment(screen) instanceof ChangePwdFragment);
        assertTrue(server.hasPassword(me, "secret1"));

        // Goes back to settings, then tries to delete the account with the same wrong password.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.delete_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.deleteAcct__password, "guessed1");
        screen.findViewById(R.id.deleteAcct__deleteBtn).performClick();
        // The emptied password field marks the refused attempt.
        TestServer.idleUntil(() -> text(screen, R.id.deleteAcct__password).isEmpty());
        // The user stays signed in and on the screen.
        assertEquals(server.userId(me), SharedPrefsManager.getInstance(App.getInstance()).getUserId());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aForgottenCurrentPasswordIsResetForThisAccount() {
        String me = TestServer.unique("forgetful");
        // Created with a phone so the reset can be texted there.
        server.createUser(me, "secret1", "+16502530051");
        TestServer.signInAs(me);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        screen.findViewById(R.id.settings__password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only part of the password is typed before the reset is asked for.
        type(screen, R.id.changePwd__password, "secr");
        screen.findViewById(R.id.changePwd___resetPassword).performClick();

        // The reset screen opens with this account's name filled in.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals(me, text(reset, R.id.resetPwd__username));
        type(reset, R.id.resetPwd__phonenumber, "650 253 0051");
        reset.findViewById(R.id.resetPwd__okBtn).performClick();
        // Waits until settings are back on their main fragment.
        TestServer.idleUntil(() -> fragment(screen) instanceof SettingsFragment);
        // Exactly one text went to the account's number.
        assertEquals(1, server.messagesTo("+16502530051").size());
    }

    @Test
    public void deletingTheAccountSignsOutToTheWelcomeScreen() {
        String me = TestServer.newUser("leaving");
        TestServer.signInAs(me);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        screen.findViewById(R.id.delete_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.deleteAcct__password, "secret1");
        screen.findViewById(R.id.deleteAcct__deleteBtn).performClick();
        // Waits for the screen to close after the deletion.
        TestServer.idleUntil(screen::isFinishing);

        assertThrows(IllegalArgumentException.class, () -> server.userId(me));
        assertFalse(SharedPrefsManager.getInstance(App.getInstance()).isUserLoggedIn());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signingOutEmptiesTheLocalDatabaseAndShowsTheWelcomeScreen() {
        String me = TestServer.newUser("bye");
        TestServer.signInAs(me);
        long id = server.userId(me);
        // Stores the user in the local database so the sign-out wipe can be seen.
        App.getDatabaseHelper().insertUser(new Gson().fromJson(server.userJson(me), User.class));
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        screen.findViewById(R.id.settings__LogoutBtn).performClick();
        // Polls until the local user row is gone.
        TestServer.idleUntil(() -> App.getDatabaseHelper().getUser(id) == null);

        assertFalse(SharedPrefsManager.getInstance(App.getInstance()).isUserLoggedIn());
        assertTrue(screen.isFinishing());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** The current password, then the new one twice. */
    private static void changePassword(SettingsActivity screen, String current, String next) {
        // Each step opens a new fragment, so the main looper is idled before typing.
        screen.findViewById(R.id.settings__password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.changePwd__password, current);
        screen.findViewById(R.id.changePwd__current_okBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        type(screen, R.id.changePwd__new_password, next);
        type(screen, R.id.changePwd__confirm_new_password, next);
        screen.findViewById(R.id.changePwd__new_okBtn).performClick();
    }

    /** The account as the server keeps it (model.User JSON), or null when no account has the name. */
    private static JsonObject account(String username) {
        try {
            // Parses into a generic JsonObject, so tests can read nested fields such as
            // profile.link without a model class.
            return new Gson().fromJson(server.userJson(username), JsonObject.class);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String text(Activity activity, int id) {
        // Reads the text of a view as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
