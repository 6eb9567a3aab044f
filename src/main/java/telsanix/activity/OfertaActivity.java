package telsanix.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/** The user agreement, a page of the chosen firm's web server. */
public class OfertaActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without a WebViewClient the WebView hands link taps to an outside browser; with it,
        // links in the agreement open inside this screen.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl("http://" + getIntent().getStringExtra("webServerAdress") + "/oferta.html");
    }
}
