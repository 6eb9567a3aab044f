// Stand-in for the Facebook SDK's LikeActionController: the like state of one object and the
// broadcasts that tell the screen about it. There is no server here, so a refresh only notifies.
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class ActionController {
    public static final String ACTION_UPDATED = "com.facebook.sdk.LikeActionController.UPDATED";

    public final Context context;
    public final String objectId;
    public boolean isObjectLiked;
    /** The state the user asked for last; publishAgainIfNeeded compares it with isObjectLiked. */
    public boolean wantsLiked;
    public boolean isPendingLikeOrUnlike;
    public String unlikeToken;

    public ActionController(Context context, String objectId) {
        this.context = context;
        this.objectId = objectId;
    }

    public AppEventsLogger getAppEventsLogger() {
        return AppEventsLogger.getInstance(context);
    }

    public void updateLikeState(boolean forceRefresh) {
        broadcastAction(this, ACTION_UPDATED, null);
    }

    public static void broadcastAction(ActionController controller, String action, Bundle extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("com.facebook.sdk.LikeActionController.OBJECT_ID", controller.objectId);
        // Sent system-wide through the context, whereas the SDK sends this broadcast only inside
        // the app through LocalBroadcastManager.
        controller.context.sendBroadcast(intent);
    }

    /** Publishes again when the user changed their mind while the last request was running. */
    public static void publishAgainIfNeeded(ActionController controller, Bundle analyticsParams) {
        if (controller.wantsLiked != controller.isObjectLiked && !controller.isPendingLikeOrUnlike) {
            // Nothing is published here, unlike the SDK; the wanted state is just adopted.
            controller.isObjectLiked = controller.wantsLiked;
            controller.updateLikeState(true);
        }
    }

    public static class ActionRequest {
        /** Set when the request failed. */
        public BaseException error;
    }
}
