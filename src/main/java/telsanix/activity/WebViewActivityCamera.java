/*
 * Hosts the dispatcher video call page in a WebView with JavaScript and DOM storage on and media
 * allowed to play without a tap, so the call can start by itself. When the page asks for devices,
 * only camera and microphone capture are granted; any other resource it named is left out, and a
 * request for nothing but other resources is denied. The WebView is destroyed together with the
 * screen.
 */
package telsanix.activity;

import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The video call with the dispatcher: the page of extra "url" (from a "call_prinyat" dialog) in a
 * WebView that grants the page the camera and the microphone, which the work screen checked the
 * app holds before opening it.
 */
public class WebViewActivityCamera extends AppCompatActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Without this the page's video and audio elements would wait for a touch before playing.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The answer to the page is given on the activity's UI thread through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        java.util.ArrayList<String> granted = new java.util.ArrayList<>();
                        // Of the resources the page asked for, only video and audio capture are
                        // kept: a request for the camera plus another resource grants just the
                        // camera.
                        for (String resource : request.getResources()) {
                            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) || resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                                granted.add(resource);
                            }
                        }
                        // Nothing allowed was asked for, so the whole request is refused rather
                        // than granted empty.
                        if (granted.isEmpty()) {
                            request.deny();
                        } else {
                            request.grant(granted.toArray(new String[0]));
                        }
                    }
                });
            }
        });
        setContentView(webView);
        String url = getIntent().getStringExtra("url");
        // A missing "url" extra loads an empty address instead of passing null.
        webView.loadUrl(url == null ? "" : url);
    }

    @Override
    public void onDestroy() {
        // destroy releases the WebView's page and its media before the activity itself is torn
        // down.
        webView.destroy();
        super.onDestroy();
    }
}
