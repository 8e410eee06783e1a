/*
 * Shows a web page in a WebView with JavaScript enabled. The page URL comes from the arguments and
 * gets the app id, theme colours, device id and style appended as query parameters. The
 * WebViewClient opens mailto and sip links in other apps or shows an error dialog, lets the
 * WebView load all other URLs, and posts progress events when a page starts and finishes.
 * Pull-to-refresh reloads the page, and onResume logs an analytics event naming the URL.
 */
package com.valrorio.appviewer.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.events.ChangeToolbarEvent;
import com.valrorio.appviewer.events.ProgressEvent;
import com.valrorio.appviewer.user.UserSession;
import com.valrorio.appviewer.utils.views.DialogUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.util.Strings;
import com.transguardgroup.portal.R;

import java.util.List;

public class WebViewFragment extends BaseFragment {

    private static final String PAGE_URL = "PAGE_URL";

    private WebView webView;
    private SwipeRefreshLayout refreshLayout;

    public static WebViewFragment newInstance(String pageUrl) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(PAGE_URL, pageUrl);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected ChangeToolbarEvent getToolbarEvent() {
        // Builds a new event on each call; BaseFragment.onResume calls this twice.
        return ChangeToolbarEvent.withStyle(ChangeToolbarEvent.ToolbarStyle.SOLID);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        webView = rootView.findViewById(R.id.fwv_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            // Returning true tells the WebView not to load the URL itself. A null or empty URL is
            // swallowed, mailto and sip are handed to other apps, and any other URL returns false
            // so the WebView loads it.
            private boolean handleUrl(WebView view, String url) {

                if (Strings.isNullOrEmpty(url)) {
                    return true;
                }

                // With no app that sends mail, the same error dialog as for a sip link is shown.
                if (url.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    try {
                        // ACTION_SENDTO is started directly, and the absence of a mail app shows
                        // up as ActivityNotFoundException.
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        DialogUtils.createMessageDialog(view.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                    }
                    return true;
                }

                if (url.startsWith("sip:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Unlike mailto, sip is checked before starting: with no matching activity,
                    // the dialog is shown and startActivity is never called.
                    List<ResolveInfo> resolveInfoList = view.getContext().getPackageManager().queryIntentActivities(intent, 0);
                    if (resolveInfoList != null && !resolveInfoList.isEmpty()) {
                        startActivity(intent);
                    } else {
                        DialogUtils.createMessageDialog(view.getContext(), getString(R.string.wl_error), getString(R.string.wl_error_opening_link)).show();
                    }
                    return true;
                }

                return false;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Pairs with the show posted in onPageStarted. BaseFragment.onDetach also hides
                // the indicator if the page never finishes.
                ProgressEvent.hide().post();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ProgressEvent.show().post();
            }

            // The String overload is the one older Android versions call, and the request overload
            // is used on newer ones. Both go through handleUrl so links behave the same on every
            // version.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }

        });
        // The base URL keeps any query it already has, and the six parameters are appended after
        // it with their values encoded by Uri.Builder. For example, a page URL ending in "?x=1"
        // becomes "?x=1&appid=...&primary_color=..." and so on.
        Uri.Builder builder = Uri.parse(getArguments() != null ? getArguments().getString(PAGE_URL) : null).
                buildUpon().
                        appendQueryParameter("appid", MeridianApplication.getLocationId()).
                        appendQueryParameter("primary_color", MeridianApplication.getCurrentApp().getTheme().getPrimaryColor()).
                        appendQueryParameter("secondary_color", MeridianApplication.getCurrentApp().getTheme().getSecondaryColor()).
                        appendQueryParameter("app_level", "7").
                        appendQueryParameter("device_id", UserSession.getDeviceUuid(getActivity()).toString()).
                        appendQueryParameter("inner_style", MeridianApplication.getCurrentApp().getTheme().getInnerStyle());

        // Any Throwable from loading is logged, and the WebView stays empty.
        try {
            webView.loadUrl(builder.build().toString());
        } catch (Throwable e) {
            logger.error("Error encoding URL", e);
        }

        refreshLayout = rootView.findViewById(R.id.fwv_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once after the reload is requested; the progress
                // events from onPageStarted and onPageFinished show the reload itself.
                webView.reload();
                refreshLayout.setRefreshing(false);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        // Logged before super.onResume, so the analytics event comes before the toolbar and expand
        // events that BaseFragment posts.
        if (getArguments() != null) {
            MeridianAnalytics.logScreenEvent("url/" + getArguments().getString(PAGE_URL));
        }
        super.onResume();
    }

}
