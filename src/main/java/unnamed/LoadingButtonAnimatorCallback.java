package unnamed;

import android.animation.Animator;

import com.dx.dxloadingbutton.lib.LoadingButton;

public final class LoadingButtonAnimatorCallback extends FunctionBase implements AnimatorCallback<Animator, Unit> {

  public final LoadingButton button;

  @Override
  public Object invoke(Object value) {
    Animator animator = (Animator) value;
    LoadingButton loadingButton = this.button;
    // Sets the button's g field to 2 before calling a(true) when the animator callback fires.
    loadingButton.g = 2;
    loadingButton.a(true);
    return Unit.INSTANCE;
  }

  public LoadingButtonAnimatorCallback(LoadingButton button) {
    super(1);
    this.button = button;
  }
}
