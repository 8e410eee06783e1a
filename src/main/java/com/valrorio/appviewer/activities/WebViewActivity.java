/*
 * Shows a web page inside the app: after creation it loads the "URL" intent extra with JavaScript
 * enabled and puts the "TITLE" extra in the toolbar title view.
 */
package com.valrorio.appviewer.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.transguardgroup.portal.R;

public class WebViewActivity extends BaseActivity {
	WebView webView;
	TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MeridianApplication.runApplicationHooks(WebViewActivity.this);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		webView = (WebView) findViewById(R.id.aweb_webview);
		// Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("URL"));

		titleView = (TextView) findViewById(R.id.aweb_toolbar_title);

		titleView.setText(getIntent().getStringExtra("TITLE"));
	}
}
