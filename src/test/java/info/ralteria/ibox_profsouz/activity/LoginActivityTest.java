/*
 * Signs in through LoginActivity's form against the account that StandIn sets, cashier with
 * password secret, and checks each outcome: empty fields, a refused password, a refusal that
 * returns before the button's fade-out, an accepted sign-in and credentials saved in advance.
 * Screen.until waits for the background sign-in and its toast or finish to reach the main thread.
 * Because StandIn installs an empty key store before each test, a password saved with
 * PasswordCipher can be decrypted only within the test that saved it.
 */
package info.ralteria.ibox_profsouz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;

import info.ralteria.ibox_profsouz.PasswordCipher;
import info.ralteria.ibox_profsouz.R;
import info.ralteria.ibox_profsouz.Screen;
import info.ralteria.ibox_profsouz.StandIn;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final StandIn standIn = new StandIn();

    /** Starts the launcher, types the login and password and presses the button. */
    static LoginActivity signIn(String login, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inp_login)).setText(login);
        ((EditText) activity.findViewById(R.id.inp_password)).setText(password);
        // Screen.tap also runs the main looper once, so the click handler and anything it posts
        // without delay have run on return.
        Screen.tap(activity.findViewById(R.id.btn_login));
        return activity;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndAskNothing() {
        LoginActivity activity = signIn("", "");
        assertEquals(activity.getString(R.string.login_error), ((TextInputLayout) activity.findViewById(R.id.lay_login)).getError());
        assertEquals(activity.getString(R.string.password_error), ((TextInputLayout) activity.findViewById(R.id.lay_password)).getError());
        // Three seconds of looper time let any delayed or animated step run before the checks that
        // nothing changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        assertTrue(activity.findViewById(R.id.inp_login).isEnabled());
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedSignInToastsTheServiceMessageAndClearsThePassword() {
        LoginActivity activity = signIn("cashier", "wrong");
        Screen.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the login_invalid text and the refusal message with a newline.
        assertEquals(activity.getString(R.string.login_invalid) + "\nWrong login or password", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) activity.findViewById(R.id.inp_password)).getText().toString());
        Screen.until(() -> activity.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
        // A refused sign-in stores no login.
        assertNull(preferences().getString(LoginActivity.LOGIN_KEY, null));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusalBeforeTheButtonHasFadedOutKeepsTheButton() throws InterruptedException {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inp_login)).setText("cashier");
        ((EditText) activity.findViewById(R.id.inp_password)).setText("wrong");
        // AsyncTask's shared pool is a ThreadPoolExecutor, so its completed-task count rising
        // above done shows the background sign-in has finished.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = tasks.getCompletedTaskCount();
        // performClick rather than Screen.tap, since tap idles the main looper and would let the
        // fade-out start before the refusal arrives.
        activity.findViewById(R.id.btn_login).performClick();
        // The refusal comes back before the screen has drawn a frame of the button's fade-out.
        while (tasks.getCompletedTaskCount() == done) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_login).getVisibility());
        // Both hold after three more seconds, so no later step of the fade-out hid the button or
        // left the progress bar showing.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void acceptedSignInSavesTheCredentialsAndOpensTheForm() {
        LoginActivity activity = signIn("cashier", "secret");
        Screen.until(activity::isFinishing);
        assertEquals("cashier", preferences().getString(LoginActivity.LOGIN_KEY, null));
        String savedPassword = preferences().getString(LoginActivity.PASSWORD_KEY, null);
        // The stored value is not the password in plain text, yet PasswordCipher decrypts it back
        // with the key the sign-in created in this test's key store.
        assertFalse(savedPassword.contains("secret"));
        assertEquals("secret", PasswordCipher.decrypt(savedPassword));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void savedCredentialsForwardAtOnce() {
        // Credentials stored before launch make the activity finish inside setup and start
        // MainActivity, without any typing.
        PayActivityTest.saveCredentials("cashier", "secret");
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
