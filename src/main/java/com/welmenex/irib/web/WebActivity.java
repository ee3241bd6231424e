package com.welmenex.irib.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welmenex.filmaa.Firouzeh.R;

import ir.yrajabi.BetterActivity;

/**
 * Shows the page given in the "url" extra in a WebView, titled with the optional "caption" extra.
 */
public class WebActivity extends BetterActivity {

    public static void open(Context context, String url, boolean javaScript, boolean newTask) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("javaScript", javaScript);
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        String caption = getIntent().getStringExtra("caption");
        if (caption != null) setTitle(caption);
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(getIntent().getBooleanExtra("javaScript", false));
        // Links open inside this page instead of in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
