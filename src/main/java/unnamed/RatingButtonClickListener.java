/*
 * Click handler for one answer button: it records the button, its label and the command to send,
 * then asks the screen to close.
 */
package unnamed;

import android.view.View;

import telsanix.activity.RatingStarActivity;

/**
 * An answer button of the rating screen: its command, with the star ratings given so far, becomes
 * the answer, and the screen closes (closeRating sends "02:" + the answer).
 */
public class RatingButtonClickListener implements View.OnClickListener {
    public final RatingStarActivity activity;
    public final String text;
    public final String command;

    public RatingButtonClickListener(RatingStarActivity activity, String text, String command) {
        this.activity = activity;
        this.text = text;
        this.command = command;
    }

    @Override
    public void onClick(View v) {
        String ratings = activity.getRatingResult();
        activity.selectedButton = (android.widget.Button) v;
        activity.selectedLabel = text;
        // Ratings are appended only when something besides separators is present: for example,
        // ";;" gives the bare command, while "5;;3" gives command + ";5;;3".
        activity.selectedCommand = ratings.replace(";", "").length() > 0 ? command + ";" + ratings : command;
        activity.closeRating();
    }
}
