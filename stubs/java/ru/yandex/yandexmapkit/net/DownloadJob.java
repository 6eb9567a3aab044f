package ru.yandex.yandexmapkit.net;

/**
 * Stand-in for Yandex MapKit's DownloadJob: one request run by ru.yandex.DownloadWorker. The job
 * with id Integer.MIN_VALUE is the startup request; it goes first and may run while downloads are
 * paused. The answer is handed to the handler the first time isFinished is asked after an attempt.
 */
public class DownloadJob {
    public static final int MAX_ATTEMPTS = 4;

    private final int jobId;
    private final String url;
    private final DownloadHandler handler;
    private long nextRunTime;
    private int attempts;
    private byte[] postData;
    private int responseCode;
    private byte[] data;
    private Object tag;
    private boolean finished;
    private boolean answered;

    public DownloadJob(int jobId, String url, DownloadHandler handler) {
        this.jobId = jobId;
        this.url = url;
        this.handler = handler;
    }

    public int getJobId() {
        return jobId;
    }

    public long getNextRunTime() {
        return nextRunTime;
    }

    public void setNextRunTime(long time) {
        nextRunTime = time;
    }

    public boolean isAllowedWhilePaused() {
        return jobId == Integer.MIN_VALUE;
    }

    public boolean allowsDuplicates() {
        return false;
    }

    /** 1 puts the job at the head of the queue. */
    public int getPriority() {
        return jobId == Integer.MIN_VALUE ? 1 : 0;
    }

    public int getAttempts() {
        return attempts;
    }

    public void incrementAttempts() {
        attempts++;
        answered = false;
        responseCode = 0;
        data = null;
    }

    public String getUrl() {
        return url;
    }

    /** 1 is POST (when there is post data), 0 is GET. */
    public int getMethod() {
        return postData != null ? 1 : 0;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setResponseCode(int code) {
        responseCode = code;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isFinished() {
        if (!answered && !finished) {
            answered = true;
            finished = handler == null || handler.onFinishDownload(this, attempts >= MAX_ATTEMPTS);
        }
        return finished;
    }

    /** One second more for each failed attempt. */
    public long getRetryDelay() {
        return 1000L * attempts;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    /** Jobs with the same id are the same request, so a new one replaces the queued one. */
    @Override
    public boolean equals(Object o) {
        return o instanceof DownloadJob && ((DownloadJob) o).jobId == jobId;
    }

    @Override
    public int hashCode() {
        return jobId;
    }
}
