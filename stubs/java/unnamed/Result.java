// Stand-in for the result type of an outside SDK request (Facebook SDK style: a request reports
// completion to its Listener). UnlikeCallback, ResultAdapter and PendingResult only name it.
package unnamed;

public interface Result {

    /** Told once when the request that produced the result has finished. */
    interface Listener {
        void onComplete(Result result);
    }
}
