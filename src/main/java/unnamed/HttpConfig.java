package unnamed;

public class HttpConfig {

    public boolean allowCache = false;

    public boolean autoRetry = true;

    /**
     * Connect timeout of 15 000 ms; reads get 30 000 ms.
     */
    public int connectTimeoutMs = 15 * 1000;

    public int readTimeoutMs = 30 * 1000;

}
