// Stand-in for androidx.transition's Transition with its running-animator list reachable (there
// mCurrentAnimators is package-private). TransitionAnimatorListener adds and removes animators here.
package unnamed;

import android.animation.Animator;

import java.util.ArrayList;

public abstract class Transition extends androidx.transition.Transition {
    /**
     * This list is separate from the base Transition's own animator list, which never sees these
     * entries.
     */
    public final ArrayList<Animator> mCurrentAnimators = new ArrayList<>();
}
