/*
 * Click handler holding a number string. It passes the string to callPhone, with the worksheet
 * itself as the activity, and logs any exception instead of letting it reach the click dispatch.
 */
package unnamed;

import android.view.View;

import telsanix.activity.Worksheet;

/**
 * The phone button of a server dialog on the work screen: its number (or comma-separated numbers
 * to choose from) is called through {@link Worksheet#callPhone(String, android.app.Activity)}.
 */
public class PhoneClickListener implements View.OnClickListener {
    public final Worksheet worksheet;
    public final String number;

    public PhoneClickListener(Worksheet worksheet, String number) {
        this.worksheet = worksheet;
        this.number = number;
    }

    @Override
    public void onClick(View view) {
        try {
            worksheet.callPhone(number, worksheet);
        } catch (Exception e) {
            worksheet.app.logError(e);
        }
    }
}
