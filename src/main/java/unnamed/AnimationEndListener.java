/*
 * Adapts a Kotlin one-argument function into an Animator listener that calls the function with the
 * animator when it ends; cancel, repeat and start are ignored.
 */
package unnamed;

import android.animation.Animator;

import kotlin.jvm.functions.Function1;

public final class AnimationEndListener implements Animator.AnimatorListener {
   public final Function1 callback;

   public AnimationEndListener(Function1 callback) {
      this.callback = callback;
   }

   @Override
   public void onAnimationCancel(Animator animator) {
   }

   @Override
   public void onAnimationEnd(Animator animator) {
      this.callback.invoke(animator);
   }

   @Override
   public void onAnimationRepeat(Animator animator) {
   }

   @Override
   public void onAnimationStart(Animator animator) {
   }
}
