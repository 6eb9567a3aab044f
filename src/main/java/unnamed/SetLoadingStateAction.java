/*
 * Kotlin one-argument callback that takes an Animator, writes 5 into the loading button's g field
 * and returns Unit.
 */
package unnamed;

import android.animation.Animator;

import com.dx.dxloadingbutton.lib.LoadingButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class SetLoadingStateAction extends Lambda implements Function1 {
    public final LoadingButton button;

    @Override
    public Object invoke(Object p1) {
        // An argument that is not an Animator fails here with ClassCastException.
        Animator animator = (Animator) p1;
        this.button.g = 5;
        return Unit.INSTANCE;
    }

    public SetLoadingStateAction(LoadingButton button) {
        // 1 is the lambda's arity, matching Function1.
        super(1);
        this.button = button;
    }
}
