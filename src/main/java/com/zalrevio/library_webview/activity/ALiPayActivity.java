/*
 * Opens the URL passed to start in a hidden WebView, hands control back through WebEvent.post with
 * code 5, and then finishes. The first navigation the page attempts is posted together with its
 * URL. A load error is posted with the code alone.
 */
package com.zalrevio.library_webview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrevio.library_webview.bean.WebEvent;

public class ALiPayActivity extends AppCompatActivity {
    private static final String ALiPayUrl = "ALiPayUrl";

    public static void start(Context context, String aliPayUrl) {
        Intent intent = new Intent(context, ALiPayActivity.class);
        intent.putExtra(ALiPayUrl, aliPayUrl);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //将跳转地址交给调用者
                WebEvent.post(5, url);
                ALiPayActivity.this.finish();
                // Returns the default, false, so the WebView still goes on to load the URL while
                // the activity finishes.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                //返回调用者
                WebEvent.post(5);
                ALiPayActivity.this.finish();
            }
        };
        webView.setWebViewClient(webViewClient);
        // Kept GONE so the page itself is never shown; only its navigations and errors are acted
        // on.
        webView.setVisibility(View.GONE);
        String url = getIntent().getStringExtra(ALiPayUrl);
        webView.loadUrl(url);
    }
}
