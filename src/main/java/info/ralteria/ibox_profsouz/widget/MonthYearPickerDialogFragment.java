/*
 * A dialog fragment for choosing a month and year with two number pickers. show copies the
 * caller's date. onCreateDialog pins that copy to the first day of its month at midnight and
 * builds the pickers. Each picker change writes straight into that one calendar, which the OK
 * button hands to the listener. The title and button texts fall back to string resources when left
 * null, so their setters only take effect if they are called before the dialog is created.
 */
package info.ralteria.ibox_profsouz.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;

import info.ralteria.ibox_profsouz.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class MonthYearPickerDialogFragment extends DialogFragment {

	private Calendar _currentDate;
	private String _title;
	private String _ok;
	private String _cancel;
	private OnSetListener _onDateSetListener;
	private NumberPicker _monthSpinner;
	private NumberPicker _yearSpinner;
	private final DateFormatSymbols _dateFormatSymbols = new DateFormatSymbols();

	public void setOnDateSetListener(OnSetListener onDateSetListener) {
		_onDateSetListener = onDateSetListener;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public void setOk(String ok) {
		_ok = ok;
	}

	public void setCancel(String cancel) {
		_cancel = cancel;
	}

	public void show(FragmentManager manager, Calendar curentDate, String tag) {
		if (curentDate != null) {
			_currentDate = Calendar.getInstance();
			// Copying keeps the caller's calendar untouched while the pickers edit this one.
			_currentDate.setTimeInMillis(curentDate.getTimeInMillis());
		}
		super.show(manager, tag);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// This must run before prepare, which reads the month and year of _currentDate. It also
		// covers a show without a date, in which case the current time is used.
		setDefaultCurrentDateIfNeed();
		final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_moth_year_picker, null);
		_monthSpinner = (NumberPicker) view.findViewById(R.id.month);
		_yearSpinner = (NumberPicker) view.findViewById(R.id.year);
		prepare();
		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(_title == null ? getString(R.string.select_date) : _title)
				.setPositiveButton(_ok == null ? getString(R.string.ok) : _ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (_onDateSetListener != null) {
							// The listener receives the fragment's own calendar, not a copy.
							_onDateSetListener.onDateSet(_currentDate);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(_cancel == null ? getString(R.string.cancel) : _cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.create();
	}

	private void prepare() {
		final Calendar minDate = Calendar.getInstance();
		minDate.set(Calendar.HOUR_OF_DAY, 0);
		minDate.set(Calendar.MINUTE, 0);
		minDate.set(Calendar.SECOND, 0);
		minDate.set(Calendar.MILLISECOND, 0);

		final Calendar maxDate = Calendar.getInstance();
		maxDate.set(Calendar.YEAR, 2100);
		maxDate.set(Calendar.MONTH, 0);
		// In a lenient calendar, day 0 of January 2100 rolls back to 31 December 2099, so the year
		// picker tops out at 2099.
		maxDate.set(Calendar.DATE, 0);
		maxDate.set(Calendar.HOUR_OF_DAY, 0);
		maxDate.set(Calendar.MINUTE, 0);
		maxDate.set(Calendar.SECOND, 0);
		maxDate.set(Calendar.MILLISECOND, 0);

		final String[] shortMonths = _dateFormatSymbols.getShortMonths();

		_monthSpinner.setMinValue(0);
		_monthSpinner.setMaxValue(11);
		_monthSpinner.setDisplayedValues(shortMonths);
		_monthSpinner.setOnLongPressUpdateInterval(200);
		_monthSpinner.setOnValueChangedListener(_onChangeListener);
		_monthSpinner.setValue(_currentDate.get(Calendar.MONTH));

		// The year range starts at the current year.
		_yearSpinner.setMinValue(minDate.get(Calendar.YEAR));
		_yearSpinner.setMaxValue(maxDate.get(Calendar.YEAR));
		_yearSpinner.setOnValueChangedListener(_onChangeListener);
		_yearSpinner.setValue(_currentDate.get(Calendar.YEAR));
	}

	private void setDefaultCurrentDateIfNeed() {
		if (_currentDate == null) {
			_currentDate = Calendar.getInstance();
		}
		// Day 1 keeps month changes from overflowing: on 31 January, setting the month to February
		// would roll a lenient calendar into March.
		_currentDate.set(Calendar.DATE, 1);
		_currentDate.set(Calendar.HOUR_OF_DAY, 0);
		_currentDate.set(Calendar.MINUTE, 0);
		_currentDate.set(Calendar.SECOND, 0);
		_currentDate.set(Calendar.MILLISECOND, 0);
	}

	public interface OnSetListener {
		void onDateSet(Calendar calendar);
	}

	private final NumberPicker.OnValueChangeListener _onChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (picker == _monthSpinner) {
				_currentDate.set(Calendar.MONTH, newVal);
			} else if (picker == _yearSpinner) {
				_currentDate.set(Calendar.YEAR, newVal);
			}
		}
	};

}
