/*
 * Collects a phone number, a day, an amount and a month/year end date, and starts PayActivity with
 * them and a fixed description only once validate finds all four filled. The end date is set only
 * through setEndDate, called from MonthYearPickerDialogFragment's callback and from
 * onActivityResult, and it keeps _endDate and the field's text in step. When PayActivity finishes
 * with RESULT_OK and data, onActivityResult writes back into the four fields whatever extras came
 * back and empties the fields whose extras are absent.
 */
package info.ralteria.ibox_profsouz.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import info.ralteria.ibox_profsouz.R;
import info.ralteria.ibox_profsouz.widget.MonthYearPickerDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The payment form: it starts PayActivity with the values entered and takes back the values that
 * PayActivity's buttons return.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Sent with startActivityForResult and checked in onActivityResult, so results of any other
     * request are ignored.
     */
    private static final int PAY_REQUEST = 1;
    private static final String END_DATE_PICKER_TAG = "end_date_picker";

    private TextInputLayout _layPhone, _layDay, _layAmount, _layEndDate;
    private EditText _inpPhone, _inpDay, _inpAmount, _inpEndDate;
    private Button _btnPay;
    /**
     * The picked month as a Calendar, null until the first pick; it, not the field text, goes into
     * the intent, while validate checks only the text, which setEndDate keeps matching it.
     */
    private Calendar _endDate;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _layPhone = (TextInputLayout) findViewById(R.id.lay_phone);
        _inpPhone = (EditText) findViewById(R.id.inp_phone);
        _layDay = (TextInputLayout) findViewById(R.id.lay_day);
        _inpDay = (EditText) findViewById(R.id.inp_day);
        _layAmount = (TextInputLayout) findViewById(R.id.lay_amount);
        _inpAmount = (EditText) findViewById(R.id.inp_amount);
        _layEndDate = (TextInputLayout) findViewById(R.id.lay_end_date);
        _inpEndDate = (EditText) findViewById(R.id.inp_end_date);
        _btnPay = (Button) findViewById(R.id.btn_pay);

        // Runs after every view is found, since the listeners it sets read these fields.
        prepareControls();
    }

    private void prepareControls() {
        _inpEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MonthYearPickerDialogFragment picker = new MonthYearPickerDialogFragment();
                picker.setOnDateSetListener(new MonthYearPickerDialogFragment.OnSetListener() {
                    @Override
                    public void onDateSet(Calendar calendar) {
                        setEndDate(calendar);
                    }
                });
                // The current _endDate, null before any pick, goes to the dialog; the chosen
                // Calendar comes back through setEndDate.
                picker.show(getSupportFragmentManager(), _endDate, END_DATE_PICKER_TAG);
            }
        });

        _btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validate()) {
                    return;
                }

                Intent intent = new Intent(MainActivity.this, PayActivity.class);
                intent.putExtra(PayActivity.EXTRA_PHONE_NUMBER, _inpPhone.getText().toString());
                intent.putExtra(PayActivity.EXTRA_END_DATE, _endDate);
                // parseInt and parseDouble are reached only after validate has found each field
                // non-empty; the form's "28" and "150.5" go on as 28 and 150.5.
                intent.putExtra(PayActivity.EXTRA_DAY, Integer.parseInt(_inpDay.getText().toString()));
                intent.putExtra(PayActivity.EXTRA_AMOUNT, Double.parseDouble(_inpAmount.getText().toString()));
                intent.putExtra(PayActivity.EXTRA_DESCRIPTION, getString(R.string.payment_description));
                startActivityForResult(intent, PAY_REQUEST);
            }
        });
    }

    private void setEndDate(Calendar endDate) {
        _endDate = endDate;
        // Null empties the field; otherwise the month's full name and four-digit year in the
        // device's locale, so the text ends with the year.
        _inpEndDate.setText(endDate == null ? null
            : new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(endDate.getTime()));
    }

    private boolean validate() {
        boolean result = validateField(_layPhone, _inpPhone, R.string.phone_error);
        // &= rather than && so every field is still checked after one fails, and each shows or
        // clears its own error on the same tap.
        result &= validateField(_layDay, _inpDay, R.string.day_error);
        result &= validateField(_layAmount, _inpAmount, R.string.amount_error);
        result &= validateField(_layEndDate, _inpEndDate, R.string.end_date_error);
        return result;
    }

    private boolean validateField(TextInputLayout layout, EditText input, int errorId) {
        if (TextUtils.isEmpty(input.getText())) {
            layout.setErrorEnabled(true);
            layout.setError(getString(errorId));
            return false;
        }
        // A filled field drops any error left from an earlier tap.
        layout.setErrorEnabled(false);
        layout.setError(null);
        return true;
    }

    /**
     * Only the keys present tell which of PayActivity's buttons was pressed: each field takes its
     * returned value, and a field whose key is absent is emptied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back gives RESULT_CANCELED, and that, a result without data or another request code
        // leaves the form exactly as typed.
        if (requestCode != PAY_REQUEST || resultCode != RESULT_OK || data == null) {
            return;
        }

        _inpPhone.setText(data.getStringExtra(PayActivity.EXTRA_PHONE_NUMBER));
        setEndDate((Calendar) data.getSerializableExtra(PayActivity.EXTRA_END_DATE));
        // hasExtra is checked because getIntExtra and getDoubleExtra fall back to 0, which would
        // show "0" instead of an empty field; a returned amount of 0 shows as "0.0", as
        // String.valueOf gives for a double.
        _inpDay.setText(data.hasExtra(PayActivity.EXTRA_DAY)
            ? String.valueOf(data.getIntExtra(PayActivity.EXTRA_DAY, 0)) : null);
        _inpAmount.setText(data.hasExtra(PayActivity.EXTRA_AMOUNT)
            ? String.valueOf(data.getDoubleExtra(PayActivity.EXTRA_AMOUNT, 0)) : null);
    }
}
