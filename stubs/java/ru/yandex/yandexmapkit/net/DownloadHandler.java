package ru.yandex.yandexmapkit.net;

/**
 * Stand-in for Yandex MapKit's DownloadHandler: builds the job for a request type and takes its
 * answer. onFinishDownload returns true when the answer was used, so the job is not retried.
 */
public interface DownloadHandler {
    DownloadJob onCreateDownloadJob(int type);

    boolean onFinishDownload(DownloadJob job, boolean lastAttempt);

    void onStartDownload(int type);
}
