package unnamed;

import android.animation.Animator;

import com.dx.dxloadingbutton.lib.LoadingButton;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class LoadingButtonAnimatorCallback extends Lambda implements Function1 {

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
