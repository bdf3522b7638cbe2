/*
 * Shows the page named by the "url" extra inside a WebView with JavaScript, DOM storage and pinch
 * zoom. It adds a progress bar and pull-to-refresh. WebClient records each page's URL as it starts
 * loading, and reloadPage uses that record. When a page finishes, WebClient hides both indicators.
 * Back moves through the WebView's history before closing the activity.
 */
package com.brimenia.myaccount.activities;

import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.brimenia.myaccount.R;
import com.brimenia.myaccount.framework.BaseActivity;
import com.brimenia.myaccount.helpers.NetworkHelper;

public class WebViewActivity extends BaseActivity {

    private ProgressBar progressBar;
    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * This is set by onPageStarted, so it holds the page most recently begun, including pages
     * reached by links.
     */
    private String currentUrl;

    @Override
    public void onBackPressed() {
        // Back goes through the page history first and closes the screen only when no earlier page
        // is left.
        if(webView.canGoBack()){
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar=findViewById(R.id.tabanim_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A "title" extra names the toolbar; otherwise the app name is used.
        if(getIntent().hasExtra("title")){
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        } else{
            getSupportActionBar().setTitle(getString(R.string.app_name));
        }

        progressBar = findViewById(R.id.progress);

        webView=findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        // Pinch zoom works with no on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebClient());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // Content debugging is turned on only when the app is built debuggable.
            if((getApplicationInfo().flags &  ApplicationInfo.FLAG_DEBUGGABLE) != 0){
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        swipeRefresh = findViewById(R.id.refreshLayout);
        swipeRefresh.setColorSchemeResources(R.color.primary, R.color.colorAccent);
        swipeRefresh.setOnRefreshListener(this::reloadPage);

        final String url = getIntent().getStringExtra("url");
        // The match ignores case, so ".../SetRegistry" becomes ".../SetRegistry?webview=true". Any
        // other URL loads unchanged.
        webView.loadUrl(url + ((url.toLowerCase().contains("setregistry")) ? "?webview=true" : ""));
    }

    private void reloadPage(){
        // A pull reloads the last page started, which may differ from the URL in the extra.
        webView.loadUrl(currentUrl);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any NetworkHelper requests made under this tag.
        NetworkHelper.cancelPendingRequests(this, "WebviewActivity");
    }

    private class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Both indicators end here, whether the load came from a pull, a link or the first
            // page.
            progressBar.setVisibility(View.GONE);
            swipeRefresh.setRefreshing(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            currentUrl = url;
            // The progress bar appears on every navigation; the refresh spinner shows only when
            // the user pulls.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning the default result keeps link navigation inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
