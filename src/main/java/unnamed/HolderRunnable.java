package unnamed;

import com.dx.dxloadingbutton.lib.LoadingButton;

/**
 * Runnable that hands the holder's defaultDrawable to LoadingButton.a when run.
 */
public final class HolderRunnable implements Runnable {
    public final FailedAnimatorListener holder;

    public HolderRunnable(FailedAnimatorListener l) {
        this.holder = l;
    }

    @Override
    public final void run() {
        LoadingButton.a(this.holder.defaultDrawable);
    }
}
