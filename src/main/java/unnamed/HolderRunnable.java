package unnamed;

import com.dx.dxloadingbutton.lib.LoadingButton;

/**
 * Runnable that resets the holder's button when run (posted one second after a failure).
 */
public final class HolderRunnable implements Runnable {
    public final FailedAnimatorListener holder;

    public HolderRunnable(FailedAnimatorListener l) {
        this.holder = l;
    }

    @Override
    public final void run() {
        this.holder.button.reset();
    }
}
