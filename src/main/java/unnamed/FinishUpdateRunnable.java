/*
 * Takes the activity from the update task when it is built and, when run, chooses between the two
 * display states using firmItems. A null list is treated like an empty one.
 */
package unnamed;

import com.example.listviewfilter.ui.FirmsActivity;

/** The list is filled: it shows, or the "nothing found" text when it is empty. */
public class FinishUpdateRunnable implements Runnable {
    public final FirmsActivity activity;

    public FinishUpdateRunnable(FirmsActivity.ItemsUpdateTask task) {
        this.activity = task.getActivity();
    }

    @Override
    public void run() {
        if (activity.firmItems == null || activity.firmItems.isEmpty()) {
            activity.showEmpty(activity.listView, activity.loadingView, activity.emptyView);
        } else {
            activity.showList(activity.listView, activity.loadingView, activity.emptyView);
        }
    }
}
