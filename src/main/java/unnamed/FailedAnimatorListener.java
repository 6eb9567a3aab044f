/*
 * Kotlin function object run when a loading button's failure animation ends. If the button resets
 * after a failure, a reset is posted for one second later; otherwise the button's end action, when
 * set, receives FAILED.
 */
package unnamed;

import android.animation.Animator;
import android.animation.ValueAnimator;

import com.dx.dxloadingbutton.lib.LoadingButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class FailedAnimatorListener extends Lambda<Unit> implements Function1<Animator, Unit> {
    public final LoadingButton button;

    @Override
    public Unit invoke(Animator animator) {
        if (button.getResetAfterFailed()) {
            // The end action is not invoked on this branch; the posted HolderRunnable wraps this
            // listener.
            button.postDelayed(new HolderRunnable(this), 1000);
        } else {
            Function1<OperationResult, Unit> animationEndAction = button.getAnimationEndAction();
            if (animationEndAction != null) {
                animationEndAction.invoke(OperationResult.FAILED);
            }
        }
        return Unit.INSTANCE;
    }
    public FailedAnimatorListener(LoadingButton loadingButton, ValueAnimator valueAnimator, ValueAnimator valueAnimator2, ValueAnimator valueAnimator3) {
        // Arity one matches the single Animator argument of invoke.
        super(1);
        button = loadingButton;
    }
}
