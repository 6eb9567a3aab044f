/*
 * Implementations receive either a finished pick or a cancel from either dialog.
 */
package unnamed;

import java.util.Date;

/** What a DatePickerHelper reports: the chosen date and time, or that the choice was cancelled. */
public interface DateSelectListener {

	void onDateSelected(Date date);

	void goBack();
}
