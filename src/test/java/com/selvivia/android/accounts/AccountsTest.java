/*
 * Robolectric tests that drive the signed-out account screens end to end against a stub API
 * server. Each test builds activities, types through Screens.type, clicks buttons, then waits with
 * TestServer.idleUntil until the app's network work shows in the UI, the server or the shared
 * preferences. The server is fetched once per class into a static field, so tests create their own
 * users and numbers. Screen changes are read from Robolectric's record of started activities and
 * services, and a test starts the next screen itself from the recorded intent.
 */
package com.selvivia.android.accounts;

import static com.selvivia.android.testsupport.Screens.fragment;
import static com.selvivia.android.testsupport.Screens.type;
import static com.selvivia.android.testsupport.TestServer.lastCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selvivia.android.App;
import com.selvivia.android.R;
import com.selvivia.android.host.AppHost;
import com.selvivia.android.service.FetchFolloweesSvc;
import com.selvivia.android.testsupport.TestServer;
import com.selvivia.android.ui.activity.LocationActivity;
import com.selvivia.android.ui.activity.MainActivity;
import com.selvivia.android.ui.activity.RecoverUsernameActivity;
import com.selvivia.android.ui.activity.ResetPasswordActivity;
import com.selvivia.android.ui.findfriends.SuggestedFriendsActivity;
import com.selvivia.android.ui.fragment.EnterCodeFragment;
import com.selvivia.android.ui.fragment.VerifyProfileFragment;
import com.selvivia.android.ui.fragment.dialog.CountryDialog;
import com.selvivia.android.ui.fragment.dialog.EnvironmentSwitcherDialog;
import com.selvivia.android.ui.login.LoginActivity;
import com.selvivia.android.ui.login.SignUpActivity;
import com.selvivia.android.ui.login.WelcomeActivity;
import com.selvivia.android.utils.SharedPrefsManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import stubserver.ApiServer;

/**
 * Welcome, sign in, sign up by phone, recovery and the country pickers, as a signed-out user reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private static ApiServer server;

    @BeforeClass
    public static void startServer() {
        // Runs once before any test, and every test shares this server.
        server = TestServer.get();
    }

    @Test
    public void welcomeLeadsToSignUpAndSignIn() {
        // Clears any stored session so the launch lands on the welcome screen that the assert
        // expects.
        SharedPrefsManager.getInstance(App.getInstance()).logout();
        Activity welcome = AppHost.launch();
        assertEquals(WelcomeActivity.class, welcome.getClass());

        // A click only records the started activity, and next reads that record, so each button is
        // checked on its own.
        welcome.findViewById(R.id.new_profile_btn).performClick();
        assertEquals(SignUpActivity.class.getName(), next(welcome).getComponent().getClassName());
        welcome.findViewById(R.id.sign_in_btn).performClick();
        assertEquals(LoginActivity.class.getName(), next(welcome).getComponent().getClassName());
    }

    @Test
    public void drawingTheStagingStrokeOnTheWelcomeScreenOpensTheEnvironmentSwitcher() {
        SharedPrefsManager.getInstance(App.getInstance()).logout();
        Activity welcome = AppHost.launch();
        View overlay = welcome.findViewById(R.id.gestures);
        float[][] z = {{120, 90}, {480, 110}, {90, 470}, {510, 520}}; // a Z, drawn by hand
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, z[0][0], z[0][1], 0));
        // Each of the three segments is walked in ten moves 10 ms apart. Step i of segment c lies
        // i/10 of the way to the next corner: c=0, i=5 gives (300, 100), and i=10 lands exactly on
        // the corner.
        for (int c = 0; c < z.length - 1; c++) {
            for (int i = 1; i <= 10; i++) {
                overlay.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE,
                        z[c][0] + (z[c + 1][0] - z[c][0]) * i / 10, z[c][1] + (z[c + 1][1] - z[c][1]) * i / 10, 0));
            }
        }
        // The stroke ends with ACTION_UP 10 ms later at the last corner.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, z[3][0], z[3][1], 0));
        // Advances the main looper clock two seconds, so anything the gesture handling posted with
        // a delay has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(welcome.getFragmentManager().findFragmentByTag("") instanceof EnvironmentSwitcherDialog);
    }

    @Test
    public void signingInKeepsTheSessionFetchesFolloweesAndOpensTheFeed() {
        SharedPrefsManager prefs = SharedPrefsManager.getInstance(App.getInstance());
        prefs.logout();
        // One user follows the other, so the fetch should store exactly one followee.
        String me = TestServer.newUser("signin");
        String friend = TestServer.newUser("friend");
        server.follow(me, friend);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        type(login, R.id.login_username, me);
        type(login, R.id.login_password, "secret1");
        login.findViewById(R.id.login_ok_btn).performClick();
        // Waits for the sign-in round trip, which ends when the screen finishes.
        TestServer.idleUntil(login::isFinishing);

        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals(server.userId(me), prefs.getUserId());
        assertTrue(prefs.isUserLoggedIn());
        // The service start is only recorded, so the test builds the service from this intent and
        // runs it below.
        Intent fetch = shadowOf(App.getInstance()).getNextStartedService();
        assertEquals(FetchFolloweesSvc.class.getName(), fetch.getComponent().getClassName());
        // Database requests then run whole, so the followees are never read half stored.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildService(FetchFolloweesSvc.class, fetch).create().startCommand(0, 1);
        // Polls until the local database holds the single followee.
        TestServer.idleUntil(() -> App.getDatabaseHelper().getFollowees(server.userId(me)).size() == 1);
        assertEquals(friend, App.getDatabaseHelper().getFollowees(server.userId(me)).get(0).getUserName());
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldKeepsTheUserOnTheScreen() {
        SharedPrefsManager.getInstance(App.getInstance()).logout();
        String me = TestServer.newUser("wrong");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView header = login.findViewById(R.id.login_header);

        type(login, R.id.login_username, me);
        // The first attempt has no password typed.
        login.findViewById(R.id.login_ok_btn).performClick();
        // After the main looper settles, the header must still show its welcome text.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.login_header_welcome), header.getText().toString());

        type(login, R.id.login_password, "not-mine");
        login.findViewById(R.id.login_ok_btn).performClick();
        // Waits for any change to the header, then checks that it is the generic error and not
        // success.
        TestServer.idleUntil(() -> !header.getText().toString().equals(login.getString(R.string.login_header_welcome)));
        assertEquals(login.getString(R.string.login_generic_error2), header.getText().toString());
        assertFalse(login.isFinishing());
        // No screen is started and no session is stored.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(SharedPrefsManager.getInstance(App.getInstance()).isUserLoggedIn());
    }

    @Test
    public void signingUpByPhoneCreatesTheAccountThenSuggestsFriendsThenOpensTheFeed() {
        String name = TestServer.unique("newbie");
        String phone = "16502530011";
        // Stops at the code screen, after the server has been asked to text a code to the number.
        SignUpActivity signUp = reachCodeEntry(name, phone);

        // lastCode reads the code the server sent to that number.
        type(signUp, R.id.code, lastCode(phone));
        signUp.findViewById(R.id.continue_btn).performClick();
        TestServer.idleUntil(signUp::isFinishing);

        Intent suggested = next(signUp);
        assertEquals(SuggestedFriendsActivity.class.getName(), suggested.getComponent().getClassName());
        assertEquals(server.userId(name), SharedPrefsManager.getInstance(App.getInstance()).getUserId());
        // Checks only the ten digits after the leading 1, so the form in which the server stores
        // the prefix does not matter.
        assertTrue(server.phoneOf(name).endsWith("6502530011"));
        // Opens the suggestions screen from the recorded intent, and Done must go on to the feed.
        Activity friends = Robolectric.buildActivity(SuggestedFriendsActivity.class, suggested).setup().get();
        friends.findViewById(R.id.done_btn).performClick();
        assertEquals(MainActivity.class.getName(), next(friends).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "mcc310")
    public void onAPhoneWithASimContinueOffersATextOrACall() {
        String phone = "16502530013";
        SignUpActivity signUp = enterPhone(TestServer.unique("simcard"), phone);
        View choice = signUp.findViewById(R.id.auto_verify_dialog);
        assertEquals(View.VISIBLE, choice.getVisibility());

        // Choosing a text message leads to code entry, and the code sent has four characters.
        choice.findViewById(R.id.verify_txt).performClick();
        TestServer.idleUntil(() -> fragment(signUp) instanceof EnterCodeFragment);
        assertEquals(4, lastCode(phone).length());
    }

    @Test
    public void aWrongCodeIsRefusedAndCreatesNoAccount() {
        String name = TestServer.unique("wrongcode");
        String phone = "16502530012";
        SignUpActivity signUp = reachCodeEntry(name, phone);
        TextView error = signUp.findViewById(R.id.error_message);

        // Types a code that surely differs from the real one: 1111 if the real code is 0000,
        // otherwise 0000.
        type(signUp, R.id.code, lastCode(phone).equals("0000") ? "1111" : "0000");
        signUp.findViewById(R.id.continue_btn).performClick();
        TestServer.idleUntil(() -> error.getVisibility() == View.VISIBLE);

        assertEquals(signUp.getString(R.string.invalid_code), error.getText().toString());
        assertTrue(fragment(signUp) instanceof EnterCodeFragment);
        // userId throws IllegalArgumentException for a name with no account, so this proves that
        // no account was made.
        assertThrows(IllegalArgumentException.class, () -> server.userId(name));
    }

    @Test
    public void forgotPasswordTextsANewOneAndTheSignInScreenStartsAgain() {
        String name = TestServer.unique("forgot");
        // Stored with +1, while the reset screen gets the number without a country code. The text
        // must still reach +16502530021.
        String phone = "+16502530021";
        server.createUser(name, "secret1", phone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The user name typed here must reappear on the reset screen.
        type(login, R.id.login_username, name);
        login.findViewById(R.id.forgot_something_textview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the latest dialog is the recovery choice.
        ShadowDialog.getLatestDialog().findViewById(R.id.recover_password_btn).performClick();

        // The reset screen is started for a result, so its intent comes from the for-result
        // record.
        Intent reset = shadowOf(login).getNextStartedActivityForResult().intent;
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class, reset).setup().get();
        assertEquals(name, ((TextView) screen.findViewById(R.id.resetPwd__username)).getText().toString());
        type(screen, R.id.resetPwd__phonenumber, "650 253 0021");
        screen.findViewById(R.id.resetPwd__okBtn).performClick();
        // Waits for the confirmation dialog with its close button.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_close_btn) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_close_btn).performClick();

        assertTrue(server.messagesTo(phone).get(0).startsWith("Your new Selvivia password is "));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Hands the OK result back to the sign-in screen, which must then empty the user name
        // field.
        shadowOf(login).receiveResult(reset, Activity.RESULT_OK, null);
        assertEquals("", ((TextView) login.findViewById(R.id.login_username)).getText().toString());
    }

    @Test
    public void forgotUserNameTextsItToThePhone() {
        String name = TestServer.unique("lost");
        String phone = "+16502530031";
        server.createUser(name, "secret1", phone);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_something_textview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.recover_username_btn).performClick();

        // next(login) is the intent that the user name recovery button started.
        RecoverUsernameActivity screen = Robolectric.buildActivity(RecoverUsernameActivity.class, next(login)).setup().get();
        type(screen, R.id.number_edit_text, "+1 650 253 0031");
        screen.findViewById(R.id.continue_btn).performClick();
        TestServer.idleUntil(() -> server.messagesTo(phone).size() == 1);

        assertEquals("Your Selvivia user name: " + name, server.messagesTo(phone).get(0));
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_close_btn) != null);
        // The confirmation text is searched across every text in the dialog's view tree.
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("We sent it to your phone in a text message."));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_dialog_close_btn).performClick();
        // Closing the confirmation ends the recovery screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aPhoneWithNoAccountIsToldSo() {
        String name = TestServer.newUser("nophone");
        // The number typed belongs to no account in this test, so both recovery paths must show
        // their own error.
        ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class,
                new Intent().putExtra(ResetPasswordActivity.PRE_POPULATE_USERNAME, name)).setup().get();
        type(reset, R.id.resetPwd__phonenumber, "650 253 0049");
        reset.findViewById(R.id.resetPwd__okBtn).performClick();
        TextView resetError = reset.findViewById(R.id.error_message);
        TestServer.idleUntil(() -> resetError.getVisibility() == View.VISIBLE);
        assertEquals(reset.getString(R.string.reset_password_error_header), resetError.getText().toString());

        RecoverUsernameActivity recover = Robolectric.buildActivity(RecoverUsernameActivity.class).setup().get();
        type(recover, R.id.number_edit_text, "+1 650 253 0049");
        recover.findViewById(R.id.continue_btn).performClick();
        TextView recoverError = recover.findViewById(R.id.error_message);
        TestServer.idleUntil(() -> recoverError.getVisibility() == View.VISIBLE);
        assertEquals(recover.getString(R.string.no_account_found), recoverError.getText().toString());
    }

    @Test
    public void theCountryPickersReturnTheCodeOfTheRowPicked() {
        // The list screen starts with the United States preselected.
        LocationActivity location = Robolectric.buildActivity(LocationActivity.class,
                new Intent().putExtra("defaultCountry", "United States (+1)")).setup().get();
        tapRow(location.findViewById(R.id.locationListView), "Germany (+49)");
        // The picked row's country code comes back in the result intent.
        assertEquals("DE", shadowOf(location).getResultIntent().getStringExtra("countryCode"));

        RecoverUsernameActivity host = Robolectric.buildActivity(RecoverUsernameActivity.class).setup().get();
        String[] picked = new String[1];
        // A one-slot array lets the lambda hand the code out of its callback.
        CountryDialog.newInstance("United States (+1)", (code, description) -> picked[0] = code)
                .show(host.getFragmentManager(), "country");
        // Idles so the dialog fragment has created its view.
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(host.getFragmentManager().findFragmentByTag("country").getView().findViewById(R.id.locationListView), "Japan (+81)");
        assertEquals("JP", picked[0]);
    }

    /** Waits for the country list, then taps the row showing the text. */
    private static void tapRow(ListView list, String text) {
        // The list fills while the test waits, and more than 200 rows counts as fully loaded.
        TestServer.idleUntil(() -> list.getAdapter().getCount() > 200);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i))) {
                // Builds the row's view through the adapter and clicks its countryItem child, so
                // the row does not need to be on screen.
                list.getAdapter().getView(i, null, list).findViewById(R.id.countryItem).performClick();
                return;
            }
        }
        // No matching row fails the test and names the text that was searched for.
        throw new AssertionError("No row " + text);
    }

    /** Signs up as far as the code: user name and password, then the phone number, sent by text message. */
    private static SignUpActivity reachCodeEntry(String name, String phone) {
        // enterPhone leaves the verify dialog open, and its text option leads to code entry.
        SignUpActivity signUp = enterPhone(name, phone);
        ((DialogFragment) signUp.getSupportFragmentManager().findFragmentByTag("verify")).getDialog()
                .findViewById(R.id.verify_txt).performClick();
        TestServer.idleUntil(() -> fragment(signUp) instanceof EnterCodeFragment);
        return signUp;
    }

    /** Signs up with user name and password, then enters the phone number and taps Continue. */
    private static SignUpActivity enterPhone(String name, String phone) {
        // Signs out so the sign-up screen starts from a signed-out state.
        SharedPrefsManager.getInstance(App.getInstance()).logout();
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        View icon = signUp.findViewById(R.id.username_validation_icon);
        type(signUp, R.id.login_username, name);
        // Waits until the user name check shows the ok icon before going on.
        TestServer.idleUntil(() -> icon.getBackground() != null
                && shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.ic_username_ok);
        type(signUp, R.id.login_password, "secret1");
        signUp.findViewById(R.id.login_ok_btn).performClick();
        TestServer.idleUntil(() -> fragment(signUp) instanceof VerifyProfileFragment);

        // phone starts with the country digit 1, so 16502530011 is typed as +1 6502530011.
        type(signUp, R.id.nbr, "+1 " + phone.substring(1));
        signUp.findViewById(R.id.continue_btn).performClick();
        // Lets the screen react to Continue, which opens the verify choice.
        shadowOf(Looper.getMainLooper()).idle();
        return signUp;
    }

    private static Intent next(Activity activity) {
        // Robolectric hands out each started intent once, so successive calls return successive
        // screens.
        return shadowOf(activity).getNextStartedActivity();
    }
}
