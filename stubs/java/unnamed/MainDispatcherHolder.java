// Stand-in for kotlinx-coroutines' main dispatcher on the main Looper.
package unnamed;

import android.os.Handler;
import android.os.Looper;

/** Holds the main-thread dispatcher: it posts blocks to the main Looper. */
public final class MainDispatcherHolder {
    public static final MainDispatcherBase mainDispatcher = new LooperDispatcher(false);

    static final class LooperDispatcher extends MainDispatcherBase {
        final Handler handler = new Handler(Looper.getMainLooper());
        /** The immediate variant runs a block at once when already on the main thread. */
        final boolean immediate;
        final LooperDispatcher immediateDispatcher;

        LooperDispatcher(boolean immediate) {
            this.immediate = immediate;
            this.immediateDispatcher = immediate ? this : new LooperDispatcher(true);
        }

        @Override
        public void dispatch(Runnable block) {
            // Runs the block inline here; kotlinx's HandlerContext.dispatch always posts and
            // leaves the inline case to isDispatchNeeded.
            if (immediate && Looper.myLooper() == handler.getLooper()) {
                block.run();
            } else {
                handler.post(block);
            }
        }

        @Override
        public MainDispatcherBase immediate() {
            return immediateDispatcher;
        }
    }
}
