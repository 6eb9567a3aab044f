/*
 * Callers set the public fields and then call show. The fields are read when show and the dialog
 * callbacks run, not copied, so later changes still take effect. One Calendar carries the chosen
 * date from the date dialog into the time dialog, and dateListener must be set before either
 * dialog finishes.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * A date dialog opened at selectedDate and limited to minDate..maxDate (null = no limit); with
 * showTime and timeEnabled a 24-hour time dialog follows, opened at startHour:startMinute.
 * The result goes to dateListener.onDateSelected, a cancel to dateListener.goBack.
 */
public class DatePickerHelper {

	public final Context context;
	public DateSelectListener dateListener;
	public Date selectedDate;
	public Date minDate;
	public Date maxDate;
	public boolean showTime;
	public boolean timeEnabled;
	public int startHour;
	public int startMinute;

	public DatePickerHelper(Context context) {
		this.context = context;
	}

	public void show() {
		final Calendar calendar = Calendar.getInstance();
		if (selectedDate != null) {
			calendar.setTime(selectedDate);
		}
		DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The time starts at startHour:startMinute with zero seconds, so without a time
				// dialog the result is the picked date at that start time.
				calendar.set(year, month, day, startHour, startMinute, 0);
				if (showTime && timeEnabled) {
					showTimeDialog(calendar);
				} else {
					dateListener.onDateSelected(calendar.getTime());
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		if (minDate != null) {
			dialog.getDatePicker().setMinDate(minDate.getTime() - 1000);
		}
		if (maxDate != null) {
			dialog.getDatePicker().setMaxDate(maxDate.getTime());
		}
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				dateListener.goBack();
			}
		});
		dialog.show();
	}

	public void showTimeDialog(final Calendar calendar) {
		TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				// Only the hour and minute change; the date and the zero seconds set in onDateSet
				// stay.
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				dateListener.onDateSelected(calendar.getTime());
			}
		}, startHour, startMinute, true);
		// Cancelling the time dialog also calls goBack, so the date already picked is dropped.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				dateListener.goBack();
			}
		});
		dialog.show();
	}
}
