/*
 * Clears the activity's order form, hides the progress indicator and toggles the soft keyboard. It
 * then shows content in a message titled with the message string resource.
 */
package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import telsanix.isq.R;
import telsanix.spectehnika.CreateOrderActivity;

public class SendMessageTask implements Runnable {

    public final CreateOrderActivity activity;
    public final String content;

    public SendMessageTask(CreateOrderActivity activity, String content) {
        this.activity = activity;
        this.content = content;
    }

    @Override
    public void run() {
        CreateOrderActivity.clearForm(activity);
        String message = activity.app.getStr(R.string.message);
        activity.app.hideProgress();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
            Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown, so
        // the result depends on the current keyboard state.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        activity.app.showMessage(message, this.content, activity.activity);
    }

}
