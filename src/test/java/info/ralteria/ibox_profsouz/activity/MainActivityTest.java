/*
 * Runs MainActivity's form end to end: fills it, picks the end date in the month/year dialog by
 * dragging its wheels, starts PayActivity and feeds the result of a button there back through
 * ShadowActivity.receiveResult. The tests check the extras PayActivity receives, which fields each
 * button's result refills or empties, that a cancel leaves the form alone, that an empty form
 * starts nothing, and the phone field's clear icon. StandIn gives each test the account and an
 * empty key store; a sign-in or saved credentials come first wherever PayActivity runs.
 */
package info.ralteria.ibox_profsouz.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import info.ralteria.ibox_profsouz.R;
import info.ralteria.ibox_profsouz.Screen;
import info.ralteria.ibox_profsouz.StandIn;
import info.ralteria.ibox_profsouz.widget.ClearableEditText;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final StandIn standIn = new StandIn();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Compares the four fields as one list, in the order phone, end date, day, amount, so a
     * failure shows them all.
     */
    private static void assertForm(Activity activity, String phone, String endDate, String day, String amount) {
        assertEquals(Arrays.asList(phone, endDate, day, amount), Arrays.asList(text(activity, R.id.inp_phone),
            text(activity, R.id.inp_end_date), text(activity, R.id.inp_day), text(activity, R.id.inp_amount)));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the form and picks the month after this one, a year on, in the month/year dialog. */
    private static Calendar fillForm(MainActivity activity, String amount) {
        type(activity, R.id.inp_phone, "+79001234567");
        type(activity, R.id.inp_day, "28");
        type(activity, R.id.inp_amount, amount);
        Screen.tap(activity.findViewById(R.id.inp_end_date));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.month, R.id.year}) {
            View picker = dialog.findViewById(id);
            // The picker has to be laid out first, since the drag distance comes from its height.
            Screen.until(() -> picker.getHeight() > 0);
            // Turns the wheel on by one and a half of its three rows: one value on.
            Screen.drag(picker, -picker.getHeight() / 2f);
        }
        // Confirms the dialog; the callers then read the end date field it filled.
        Screen.tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        Calendar now = Calendar.getInstance(), expected = Calendar.getInstance();
        // clear zeroes every field, so after set only year, month and day 1 are given and the time
        // is 0:00; when the current month is 11, (11 + 1) % 12 gives 0, the first month, while the
        // year is still this year plus one, since each wheel moves on its own.
        expected.clear();
        expected.set(now.get(Calendar.YEAR) + 1, (now.get(Calendar.MONTH) + 1) % 12, 1);
        return expected;
    }

    private static Intent pay(MainActivity activity) {
        Screen.tap(activity.findViewById(R.id.btn_pay));
        // Null when validation kept the button from starting anything.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void returnResult(MainActivity main, Intent payIntent, Activity pay, int button) {
        Screen.tap(pay.findViewById(button));
        // Hands PayActivity's result code and intent to MainActivity as if it had finished, which
        // runs onActivityResult.
        shadowOf(main).receiveResult(payIntent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }

    @Test
    public void signedInCashierPaysFromTheFormAndGetsBackWhatTheButtonReturns() {
        LoginActivity login = LoginActivityTest.signIn("cashier", "secret");
        Screen.until(login::isFinishing);
        // MainActivity starts with the very intent that the finished sign-in launched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        Calendar endDate = fillForm(main, "150.5");
        String endDateText = text(main, R.id.inp_end_date);
        assertTrue(endDateText.endsWith(String.valueOf(endDate.get(Calendar.YEAR))));

        Intent payIntent = pay(main);
        assertEquals(PayActivity.class.getName(), payIntent.getComponent().getClassName());
        assertEquals("+79001234567", payIntent.getStringExtra(PayActivity.EXTRA_PHONE_NUMBER));
        // The Calendar from the dialog arrives equal field by field to the expected month.
        assertEquals(endDate, payIntent.getSerializableExtra(PayActivity.EXTRA_END_DATE));
        assertEquals(28, payIntent.getIntExtra(PayActivity.EXTRA_DAY, 0));
        assertEquals(150.5, payIntent.getDoubleExtra(PayActivity.EXTRA_AMOUNT, 0), 0);
        assertEquals(main.getString(R.string.payment_description), payIntent.getStringExtra(PayActivity.EXTRA_DESCRIPTION));

        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
        // Waits until the payment has gone through and the success buttons are on screen.
        Screen.until(() -> pay.findViewById(R.id.lay_success_buttons).isShown());
        // btn_success_added returns only the phone and end date, so day and amount are emptied;
        // btn_success_new then returns only day and amount, so phone and end date are emptied.
        returnResult(main, payIntent, pay, R.id.btn_success_added);
        assertForm(main, "+79001234567", endDateText, "", "");
        returnResult(main, payIntent, pay, R.id.btn_success_new);
        assertForm(main, "", "", "28", "150.5");
    }

    @Test
    public void editReturnsTheWholeFormAndBackLeavesItAsItWas() {
        PayActivityTest.saveCredentials("cashier", "secret");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fillForm(main, "0");
        String endDateText = text(main, R.id.inp_end_date);
        Intent payIntent = pay(main);
        // Emptied after launching, so the check below shows that the edit result refilled them.
        type(main, R.id.inp_phone, "");
        type(main, R.id.inp_day, "");

        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent).setup().get();
        // With an amount of 0 the pay screen ends on its error buttons.
        Screen.until(() -> pay.findViewById(R.id.lay_error_buttons).isShown());
        returnResult(main, payIntent, pay, R.id.btn_edit_pay);
        // The amount comes back as a double, so the typed "0" reads "0.0".
        assertForm(main, "+79001234567", endDateText, "28", "0.0");

        type(main, R.id.inp_amount, "99");
        // A cancel without data, as Back gives, keeps the 99 just typed.
        shadowOf(main).receiveResult(payIntent, Activity.RESULT_CANCELED, null);
        assertForm(main, "+79001234567", endDateText, "28", "99");
    }

    @Test
    public void emptyFormShowsTheErrorsAndStartsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(pay(main));
        int[][] errors = {
            {R.id.lay_phone, R.string.phone_error}, {R.id.lay_day, R.string.day_error},
            {R.id.lay_amount, R.string.amount_error}, {R.id.lay_end_date, R.string.end_date_error},
        };
        // Every layout shows its own error, not only the first empty field's.
        for (int[] error : errors) {
            assertEquals(main.getString(error[1]), ((TextInputLayout) main.findViewById(error[0])).getError());
        }
    }

    @Test
    public void phoneClearIconShowsWhileFocusedAndNotEmptyAndClearsOnTap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClearableEditText phone = (ClearableEditText) main.findViewById(R.id.inp_phone);
        // Focus goes to the day field first so the phone field starts unfocused.
        main.findViewById(R.id.inp_day).requestFocus();
        phone.setText("+7900");
        // Index 2 is the drawable to the right of the text: absent while unfocused, shown once
        // focused and non-empty, gone again when emptied.
        assertNull(phone.getCompoundDrawables()[2]);
        phone.requestFocus();
        assertNotNull(phone.getCompoundDrawables()[2]);
        phone.setText("");
        assertNull(phone.getCompoundDrawables()[2]);
        phone.setText("+7900");
        int iconWidth = phone.getCompoundDrawables()[2].getIntrinsicWidth();

        // A tap 5 pixels left of the icon keeps the text; the next tap, on the icon's middle,
        // iconWidth / 2 in from its right edge inside the padding, clears it.
        Screen.tap(phone, phone.getWidth() - phone.getPaddingRight() - iconWidth - 5, phone.getHeight() / 2f);
        assertEquals("+7900", phone.getText().toString());
        Screen.tap(phone, phone.getWidth() - phone.getPaddingRight() - iconWidth / 2f, phone.getHeight() / 2f);
        assertEquals("", phone.getText().toString());
    }
}
