/*
 * Drives PayActivity end to end under Robolectric against the payment controller on the test
 * classpath. Each test saves sign-in credentials to the default shared preferences and launches
 * the activity with an intent from payIntent. It then polls the screen with Screen.until until the
 * expected image, message or hint appears. The helpers read views by id and turn a button tap into
 * the result Bundle the activity finishes with. Some tests also call the activity's callbacks,
 * such as onError and onCancellationTimeout, directly to check what the screen shows.
 */
package info.ralteria.ibox_profsouz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ibox.pro.sdk.external.PaymentController;

import info.ralteria.ibox_profsouz.PasswordCipher;
import info.ralteria.ibox_profsouz.R;
import info.ralteria.ibox_profsouz.Screen;
import info.ralteria.ibox_profsouz.StandIn;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void setUp() {
        // The tests expect "cashier"/"secret" to be accepted; tests that need a refusal overwrite
        // the password with "outdated" before starting the activity.
        saveCredentials("cashier", "secret");
    }

    static void saveCredentials(String login, String password) {
        // Stores the password through PasswordCipher.encrypt under the keys LoginActivity defines,
        // and uses commit so the values are written before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString(LoginActivity.LOGIN_KEY, login).putString(LoginActivity.PASSWORD_KEY, PasswordCipher.encrypt(password)).commit();
    }

    /**
     * Builds the launch intent with a fixed phone number and description. The end date is the
     * first day of the month monthsAhead from now, at midnight, so monthsAhead 0 puts it on the
     * first of the current month.
     */
    private static Intent payIntent(int monthsAhead, int day, double amount) {
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.MONTH, monthsAhead);
        // Fixing the day and zeroing every field below it makes two calls in the same month give
        // equal Calendars, which the end-date check in the success test relies on.
        endDate.set(Calendar.DATE, 1);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);
        return new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
            .putExtra(PayActivity.EXTRA_PHONE_NUMBER, "+79001234567")
            .putExtra(PayActivity.EXTRA_END_DATE, endDate)
            .putExtra(PayActivity.EXTRA_DAY, day)
            .putExtra(PayActivity.EXTRA_AMOUNT, amount)
            .putExtra(PayActivity.EXTRA_DESCRIPTION, "dues");
    }

    private static PayActivity start(Intent intent) {
        // setup() runs create, start and resume and makes the activity visible before the activity
        // is returned.
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(Activity activity) {
        // Robolectric's drawable shadow records the resource id the image was created from, so the
        // screen's image can be compared with R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Taps the button, then checks that the activity is finishing with RESULT_OK. Calling this
     * twice on one activity reads the result set by the second tap, as the success test does.
     */
    private static Bundle resultOf(Activity activity, int button) {
        Screen.tap(activity.findViewById(button));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getExtras();
    }

    private static void assertFailedWith(Activity activity, String message) {
        // Waits for the error buttons first, since the failure arrives asynchronously. The hint is
        // then the payment_failed text with the message on a second line.
        Screen.until(() -> shown(activity, R.id.lay_error_buttons));
        assertEquals(R.drawable.img_sad, image(activity));
        assertEquals(activity.getString(R.string.payment_failed) + "\n" + message, text(activity, R.id.text_hint));
    }

    @Test
    public void paymentRunsThroughAutoConfigToSuccess() {
        PayActivity activity = start(payIntent(3, 28, 150));
        // The hint first shows the reader's auto-config progress, ending at "100%".
        Screen.until(() -> text(activity, R.id.text_hint).equals("100%"));
        Screen.until(() -> shown(activity, R.id.img) && image(activity) == R.drawable.img_card_inserting
            && text(activity, R.id.text_message).equals(activity.getString(R.string.reader_state_ready_swipeonly)));
        // The transaction id varies, so only the prefix is compared.
        Screen.until(() -> text(activity, R.id.text_hint).startsWith("Payment started, transaction "));
        Screen.until(() -> shown(activity, R.id.lay_success_buttons));
        assertEquals(R.drawable.img_thumbs_up, image(activity));
        assertEquals(activity.getString(R.string.payment_finished), text(activity, R.id.text_message));
        // The hint reports the schedule number taken from the finished payment's result.
        assertEquals("Monthly payment number 1", text(activity, R.id.text_hint));
        // The controller reports the finished auto-config as its default one, which the activity
        // announces in a toast.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.auto_config_default)));

        // btn_success_new hands back only the day and amount; btn_success_added hands back the
        // phone and end date instead.
        Bundle result = resultOf(activity, R.id.btn_success_new);
        assertEquals(2, result.size());
        assertEquals(28, result.getInt(PayActivity.EXTRA_DAY));
        assertEquals(150, result.getDouble(PayActivity.EXTRA_AMOUNT), 0);
        result = resultOf(activity, R.id.btn_success_added);
        assertEquals(2, result.size());
        assertEquals("+79001234567", result.getString(PayActivity.EXTRA_PHONE_NUMBER));
        // These are equal only because payIntent zeroes the time below the month and both calls
        // fall in the same month.
        assertEquals(payIntent(3, 28, 150).getSerializableExtra(PayActivity.EXTRA_END_DATE), result.getSerializable(PayActivity.EXTRA_END_DATE));
    }

    @Test
    public void serverRefusalAndPaymentExceptionShowTheErrorScreen() {
        // A password that doesn't match the account makes the controller refuse the payment.
        saveCredentials("cashier", "outdated");
        PayActivity refused = start(payIntent(3, 28, 150));
        assertFailedWith(refused, "Wrong login or password");
        // Editing hands back all four payment extras: phone, day, amount and end date.
        Bundle result = resultOf(refused, R.id.btn_edit_pay);
        assertEquals(4, result.size());
        assertEquals("+79001234567", result.getString(PayActivity.EXTRA_PHONE_NUMBER));
        assertEquals(28, result.getInt(PayActivity.EXTRA_DAY));
        assertEquals(150, result.getDouble(PayActivity.EXTRA_AMOUNT), 0);
        assertTrue(result.getSerializable(PayActivity.EXTRA_END_DATE) instanceof Calendar);

        // The outdated password is still saved here, yet the amount error is the one shown, so the
        // amount check must come before any credential refusal.
        PayActivity noAmount = start(payIntent(3, 28, 0));
        assertFailedWith(noAmount, "The amount must be above zero");
        // A new payment after a failure hands back two extras.
        assertEquals(2, resultOf(noAmount, R.id.btn_new_pay).size());
    }

    @Test
    public void endDateBeforeTheFirstChargeShowsTheScheduleError() {
        // monthsAhead 0 ends the schedule on the first of this month at midnight, so this month's
        // charge on the 28th comes after the end.
        PayActivity activity = start(payIntent(0, 28, 150));
        Screen.until(() -> shown(activity, R.id.lay_error_buttons));
        // The schedule error uses error_schedule_creation as a format string filled with the
        // controller's message, without the payment_failed prefix.
        assertEquals(String.format(activity.getString(R.string.error_schedule_creation),
            "no monthly charge falls between the start and the end date"), text(activity, R.id.text_hint));
    }

    @Test
    public void withoutSavedCredentialsTheScreenOpensTheSignIn() {
        // Clearing the preferences removes the credentials setUp saved.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        PayActivity activity = start(payIntent(3, 28, 150));
        // With no credentials, the activity finishes at once and starts LoginActivity in its
        // place.
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void retryRereadsTheCredentialsAndStartsThePaymentAgain() {
        saveCredentials("cashier", "outdated");
        // The test keeps the controller because retrying replaces the activity, and
        // controller.get() then returns the new instance.
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, payIntent(3, 28, 150)).setup();
        PayActivity failed = controller.get();
        assertFailedWith(failed, "Wrong login or password");
        // The good password is saved before retry is tapped, so the new attempt can read the
        // updated credentials.
        saveCredentials("cashier", "secret");
        Screen.tap(failed.findViewById(R.id.btn_retry_pay));
        // Waits until the activity has been replaced; from here on, the test reads the new one's
        // views.
        Screen.until(() -> controller.get() != failed);
        Screen.until(() -> text(controller.get(), R.id.text_message).equals(failed.getString(R.string.reader_state_ready_swipeonly)));
        assertFalse(shown(controller.get(), R.id.text_hint));
        // The retried payment runs through to the success buttons.
        Screen.until(() -> shown(controller.get(), R.id.lay_success_buttons));
    }

    @Test
    public void errorsAreShownInLocalWords() {
        // Amount 0 leaves the activity on its error screen with no payment running, so only the
        // onError calls below change the hint.
        PayActivity activity = start(payIntent(3, 28, 0));
        assertFailedWith(activity, "The amount must be above zero");
        // Each error maps to its own string resource. SERVER_ERROR shows the message passed with
        // it, and a null error shows "null".
        Object[][] cases = {
            {PaymentController.PaymentError.CONNECTION_ERROR, activity.getString(R.string.error_no_response)},
            {PaymentController.PaymentError.SERVER_ERROR, "server says no"},
            {PaymentController.PaymentError.EMV_NOT_ALLOWED, activity.getString(R.string.EMV_NOT_ALLOWED)},
            {PaymentController.PaymentError.EMV_CANCEL, activity.getString(R.string.EMV_TRANSACTION_CANCELED)},
            {PaymentController.PaymentError.EMV_DECLINED, activity.getString(R.string.EMV_TRANSACTION_DECLINED)},
            {PaymentController.PaymentError.EMV_TERMINATED, activity.getString(R.string.EMV_TRANSACTION_TERMINATED)},
            {PaymentController.PaymentError.EMV_CARD_ERROR, activity.getString(R.string.EMV_CARD_ERROR)},
            {PaymentController.PaymentError.EMV_DEVICE_ERROR, activity.getString(R.string.EMV_READER_ERROR)},
            {PaymentController.PaymentError.EMV_CARD_BLOCKED, activity.getString(R.string.EMV_CARD_BLOCKED)},
            {PaymentController.PaymentError.EMV_CARD_NOT_SUPPORTED, activity.getString(R.string.EMV_CARD_NOT_SUPPORTED)},
            {PaymentController.PaymentError.NO_SUCH_TRANSACTION, activity.getString(R.string.error_no_such_transaction)},
            {null, "null"},
        };
        for (Object[] c : cases) {
            // Called on the test's thread, with the server message passed only for non-null
            // errors.
            activity.onError((PaymentController.PaymentError) c[0], c[0] == null ? null : "server says no");
            Screen.until(() -> text(activity, R.id.text_hint).equals(activity.getString(R.string.payment_failed) + "\n" + c[1]));
            // Lets the screen's delayed repeat of a hint shown mid-animation run out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    @Test
    public void cancellationTimeoutPromptAnswersYesOrNo() {
        PayActivity activity = start(payIntent(3, 28, 0));
        assertFailedWith(activity, "The amount must be above zero");
        int[] answers = {R.id.btn_yes, R.id.btn_no};
        for (int answer : answers) {
            // onCancellationTimeout returns only after an answer is tapped, so it runs on another
            // thread while the test taps on this one.
            CompletableFuture<Boolean> reply = CompletableFuture.supplyAsync(activity::onCancellationTimeout);
            Screen.until(() -> shown(activity, R.id.lay_yes_no_buttons));
            assertEquals(activity.getString(R.string.error_cancellation_timeout), text(activity, R.id.text_message));
            Screen.tap(activity.findViewById(answer));
            Screen.until(reply::isDone);
            // Yes answers true and No answers false.
            assertEquals(answer == R.id.btn_yes, reply.join());
            // The prompt's buttons must hide again before the next round asks anew.
            Screen.until(() -> !shown(activity, R.id.lay_yes_no_buttons));
        }
    }
}
