/*
 * Builds a news page address from the firm's web server or, when none is stored, the central host,
 * adds one query parameter taken from the intent, and loads it into a full-screen WebView whose
 * back key walks the page history first.
 */
package telsanix.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import telsanix.driver.OsmandApplication;

/**
 * A news or rules page of the firm's web server (the central host until a firm is chosen), opened
 * by a dialog button: extra "id" shows /news.html?id=&lt;id&gt;, extra "action" (the button's whole
 * action, e.g. "rules") shows /news.html?action=&lt;action&gt;.
 */
public class WebViewActivity extends AppCompatActivity {
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OsmandApplication app = (OsmandApplication) getApplication();
        // An empty stored web server means no firm is chosen yet, so the page comes from
        // getServerHost() instead.
        String host = app.getWebServerAddress().equals("") ? app.getServerHost() : app.getWebServerAddress();
        Uri.Builder page = Uri.parse(host.startsWith("http") ? host : "http://" + host).buildUpon().appendPath("news.html");
        String id = getIntent().getStringExtra("id");
        // id wins over action: with both extras only id=<id> is added, and with neither the page
        // loads without a query.
        if (id != null) {
            page.appendQueryParameter("id", id);
        } else if (getIntent().getStringExtra("action") != null) {
            page.appendQueryParameter("action", getIntent().getStringExtra("action"));
        }
        webView = new WebView(this);
        // The WebViewClient keeps navigation inside this view, which is what gives onBackPressed a
        // history to walk.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(page.build().toString());
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the pages opened inside the WebView; only at the first page
        // does it close the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
