// Stand-in for androidx.activity's package-private Cancellable: something registered for a callback
// that can be cancelled (ListenerBase, the OnBackPressedCallback copy, keeps a list of them).
package unnamed;

public interface Listener {
    void cancel();
}
