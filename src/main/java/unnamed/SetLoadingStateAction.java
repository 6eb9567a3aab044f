package unnamed;

import android.animation.Animator;

import com.dx.dxloadingbutton.lib.LoadingButton;

public final class SetLoadingStateAction extends FunctionBase implements AnimatorCallback<Animator, Unit> {
    public final LoadingButton button;

    @Override
    public Object invoke(Object p1) {
        Animator animator = (Animator) p1;
        this.button.g = 5;
        return Unit.a;
    }

    public SetLoadingStateAction(LoadingButton button) {
        super(1);
        this.button = button;
    }
}
