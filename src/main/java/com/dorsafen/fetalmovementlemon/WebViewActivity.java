/*
 * Shows the page named by the "uri" extra in a WebView, under a title bar filled from the "title"
 * extra, with cookies turned off and fixed font sizes. The on-screen back button and system back
 * both step back through the WebView's history first, and close the activity only when there is no
 * history left.
 */
package com.dorsafen.fetalmovementlemon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.xubo.statusbarutils.StatusBarUtils;

public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final CookieManager cookieManager = CookieManager.getInstance();
        // CookieManager is a single instance for the whole process, so this turns cookies off for
        // every WebView in the app, not only this one.
        cookieManager.setAcceptCookie(false);

        final Intent intent = getIntent();

        setContentView(R.layout.activity_web_view);

        final TextView title = findViewById(R.id.title);

        if (title != null) {
            // A missing title extra leaves the title empty.
            title.setText(intent.getStringExtra("title"));
        }

        final WebView webView = findViewById(R.id.webview);

        // Third-party cookie acceptance is set per WebView, so it needs its own call.
        cookieManager.setAcceptThirdPartyCookies(webView, false);

        final WebSettings settings = webView.getSettings();

        if (settings != null) {
            // Pins text zoom at 100 percent; the sizes below are in CSS pixels.
            settings.setTextZoom(100);
            settings.setDefaultFontSize(16); // 默认16px
            settings.setDefaultFixedFontSize(16);
            settings.setMinimumFontSize(14); // 最小字号14px
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
        }

        // Setting any WebViewClient makes links open inside this WebView instead of being handed
        // to another app.
        webView.setWebViewClient(new WebViewClient() {});

        webView.loadUrl(getIntent().getStringExtra("uri"));

        final View backBtn = findViewById(R.id.back_btn);

        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!webView.canGoBack()) {
                        finish();
                    } else {
                        webView.goBack();
                    }
                }
            });
        }

        try {
            StatusBarUtils.setStatusBarTransparenLight(this);
        } catch (Exception e) {
            Log.e("LaunchActivity", "setStatusBarError", e);
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the on-screen back button: step back in history while possible, otherwise
        // close.
        final WebView webView = findViewById(R.id.webview);

        if (!webView.canGoBack()) {
            finish();
        } else {
            webView.goBack();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
