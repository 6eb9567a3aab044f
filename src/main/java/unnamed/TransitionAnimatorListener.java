/*
 * Keeps a transition's list of running animators current. An animator is added when it starts;
 * when it ends, it is dropped from that list and from the animator map passed in.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.collection.ArrayMap;

public class TransitionAnimatorListener extends AnimatorListenerAdapter {
    public final ArrayMap<Animator, ?> animators;
    public final Transition transition;

    public TransitionAnimatorListener(Transition transition, ArrayMap<Animator, ?> animators) {
        this.transition = transition;
        this.animators = animators;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        this.transition.mCurrentAnimators.add(animator);
    }

    @Override // android.animation.AnimatorListenerAdapter
    public void onAnimationEnd(Animator animator) {
        this.animators.remove(animator);
        this.transition.mCurrentAnimators.remove(animator);
    }
}
