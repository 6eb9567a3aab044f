/*
 * Runs a continuation against a source task and settles the holder's resultTask in one of three
 * ways. It is canceled when the source was canceled, gets the continuation's result on success, or
 * gets the thrown exception.
 */
package unnamed;

public final class FetchRunnable implements Runnable {
    public final ContinuationTask holder;
    public final GmsTask task;

    public FetchRunnable(ContinuationTask context, GmsTask fetchRequest) {
        this.holder = context;
        this.task = fetchRequest;
    }


    @Override
    public final void run() {
        // The cast requires the task to be an EventImpl; any other type makes run throw
        // ClassCastException.
        if (((EventImpl) this.task).canceled) {
            this.holder.resultTask.setCanceled();
            return;
        }

        Object result;
        try {
            result = this.holder.continuation.then(this.task);
        } catch (WrappedRuntimeException e) {
            // A wrapped Exception is unwrapped, so the result carries the original. A cause that
            // is not an Exception, such as an Error, keeps the wrapper.
            if (e.getCause() instanceof Exception) {
                this.holder.resultTask.setException((Exception) e.getCause());
            } else {
                this.holder.resultTask.setException(e);
            }
            return;
        } catch (Exception e) {
            this.holder.resultTask.setException(e);
            return;
        }
        this.holder.resultTask.setResult(result);
    }
}
