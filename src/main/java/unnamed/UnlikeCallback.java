/*
 * Handles completion of an unlike request for an ActionController. It clears the pending flag,
 * then checks the request's error. On an error it calls updateLikeState(true) and broadcasts an
 * error description. Otherwise it clears the unlike token, marks the object unliked, logs the
 * unlike event and asks the controller to publish again if needed.
 */
package unnamed;

import android.os.Bundle;

public class UnlikeCallback implements Result.Listener {
    public final ActionController controller;
    public final Bundle analyticsParams;
    public final ActionController.ActionRequest request;

    public UnlikeCallback(ActionController actionController, ActionController.ActionRequest request, Bundle actionRequest) {
        super();

        this.controller = actionController;
        this.request = request;
        this.analyticsParams = actionRequest;

    }

    @Override
    public void onComplete(final Result result) {
        // The flag is cleared before either branch runs, so it is reset on failure as well as on
        // success.
        this.controller.isPendingLikeOrUnlike = false;
        if (this.request.error != null) {
            this.controller.updateLikeState(true);
            Bundle errorResult = new Bundle();
            errorResult.putString("com.facebook.platform.status.ERROR_DESCRIPTION", "Unable to publish the like/unlike action");
            ActionController.broadcastAction(this.controller, "com.facebook.sdk.LikeActionController.DID_ERROR", errorResult);

        } else {
            this.controller.unlikeToken = null;
            this.controller.isObjectLiked = false;
            this.controller.getAppEventsLogger().logSdkEvent("fb_like_control_did_unlike", null, this.analyticsParams);
            ActionController.publishAgainIfNeeded(this.controller, this.analyticsParams);
        }
    }
}
