package unnamed;

public class Result2<T> {
    public final T value;
    public final ResponseCache.Entry meta;
    public final RetryTimeoutException error;
    public boolean done = false;

    public interface ErrorCallback {
        void onError(RetryTimeoutException errorCallback);
    }

    public interface ResultCallback<T> {
        void onResult(T value);
    }

    public Result2(T value, ResponseCache.Entry meta) {
        this.value = value;
        this.meta = meta;
        this.error = null;
    }

    public Result2(RetryTimeoutException error) {
        this.value = null;
        this.meta = null;
        this.error = error;
    }
}
