/*
 * Builds its screen in code rather than from a layout. The title comes from one intent extra, then
 * a WebView is made the content view and loads the URL from another.
 */
package app.zendanex.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Opened from the news notification: shows the page at the extra "news_url" under the title
 * "news_title".
 */
public class NewsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("news_title"));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("news_url"));
    }
}
