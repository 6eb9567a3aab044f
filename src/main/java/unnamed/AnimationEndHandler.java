/*
 * Kotlin one-argument function run when an animation ends: it reports a successful result to the
 * button's end action and returns Unit.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.dx.dxloadingbutton.lib.LoadingButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class AnimationEndHandler extends Lambda<Unit> implements Function1<Animator, Unit> {

    public final LoadingButton button;

    public AnimationEndHandler(LoadingButton loadingButton, ValueAnimator valueAnimator, ValueAnimator valueAnimator2) {
        super(1);
        this.button = loadingButton;
    }

    @Override
    public Unit invoke(Animator animator) {
        // The action is read at call time, so one set on the button after construction is still
        // used; null means nothing is reported.
        Function1<OperationResult, Unit> animationEndAction = this.button.getAnimationEndAction();
        if (animationEndAction != null) {
            animationEndAction.invoke(OperationResult.SUCCESSFUL);
        }
        return Unit.INSTANCE;
    }
}
