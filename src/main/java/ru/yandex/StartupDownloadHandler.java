/*
 * Builds the startup request and passes its response to the StartupController. onCreateDownloadJob
 * forms the URL from ApiHosts.getHost() and fixed query parameters, plus the manufacturer, model
 * and OS release, each passed through Utils.a. onFinishDownload runs handleResponse and returns
 * true when it succeeds, otherwise the downloader's own success flag. onStartDownload does
 * nothing.
 */
package ru.yandex;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import ru.yandex.yandexmapkit.StartupController;
import ru.yandex.yandexmapkit.net.DownloadHandler;
import ru.yandex.yandexmapkit.net.DownloadJob;
import ru.yandex.yandexmapkit.utils.Utils;

public class StartupDownloadHandler implements DownloadHandler {
    public StartupDownloadHandler(StartupController controller) {
        this.startupController = controller;
    }

    public StartupController startupController;

    @Override
    public DownloadJob onCreateDownloadJob(int requestId) {
        // The job id is Integer.MIN_VALUE and this handler is passed as the callback. Screen width
        // and height are sent as the fixed values 400 and 800 rather than read from the device.
        return new DownloadJob(-2147483648, (ApiHosts.getHost() + "/startup/?") + "ymk_version=200&app_platform=android&screen_w=400&screen_h=800&manufacturer=" + Utils.a(Utils.a()) + "&model=" + Utils.a(Build.MODEL) + "&os_version=" + Utils.a(Build.VERSION.RELEASE) + "&utf", this);
    }

    /**
     * Only an HTTP 200 with a body counts as success. The body is gunzipped when Utils.isGzip reports
     * it as compressed, and the stream is closed on both paths.
     */
    public boolean handleResponse(DownloadJob job) {
        if (job.getResponseCode() != 200 || job.getData() == null) {
            return false;
        }
        InputStream inputStream = null;
        InputStream input = new ByteArrayInputStream(job.getData());
        try {
            if (job.getData() != null) {
                inputStream = Utils.isGzip(job.getData()) ? new GZIPInputStream(input) : input;
                startupController.onStartupReady(inputStream);
            }
        } catch (Throwable th) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            return false;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    @Override
    public boolean onFinishDownload(DownloadJob job, boolean success) {
        if (handleResponse(job)) {
            return true;
        }
        return success;
    }

    @Override
    public void onStartDownload(int requestId) {
    }
}
