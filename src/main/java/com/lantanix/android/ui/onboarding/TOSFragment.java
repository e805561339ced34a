/*
 * Shows the terms-of-service page in a WebView and lets navigation happen inside the fragment only
 * until that first page has loaded. The view is inflated, the WebView and progress bar are looked
 * up, and the page is loaded with extra HTTP headers from Common. While a page loads, the progress
 * bar replaces the WebView. After the first page finishes, every further link is sent to another
 * app as a browsable intent. A load error blanks the WebView and shows an alert, and confirming
 * the alert sends the activity back.
 */
package com.lantanix.android.ui.onboarding;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.SimpleAlertDialog;
import com.lantanix.android.util.Util;

import java.net.URISyntaxException;
import java.util.Map;

public class TOSFragment extends Fragment implements SimpleAlertDialog.AlertDialogCallback {
    public static final String TAG = TOSFragment.class.getSimpleName();
    private static final String ARGUMENTS = "com.lantanix.android.ui.onboarding.TOSFragment.ARGUMENTS";

    /**
     * Request code registered with setTargetFragment when the error dialog is shown.
     */
    private static final int ALERT_DIALOG = 0;

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Nests the caller's bundle inside a new one instead of using it directly as the fragment
     * arguments.
     */
    public static TOSFragment newInstance(Bundle arguments) {
        TOSFragment fragment = new TOSFragment();
        Bundle data = new Bundle();
        data.putBundle(ARGUMENTS, arguments);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tos, container, false);

        // setUpViews must run first because setUpWebView dereferences webView.
        setUpViews(view);
        setUpWebView();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("ConstantConditions")
    private void setUpWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        // Overview mode and wide viewport are applied only below KitKat.
        if (!Util.hasApiLevel(Build.VERSION_CODES.KITKAT)) {
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        }
        webView.setWebViewClient(new WebViewClient() {
            // Stays false until the first onPageFinished and decides whether navigation stays
            // inside the WebView.
            boolean pageLoaded;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean override;
                // Before the first page completes, redirects get the default WebViewClient
                // behaviour and load in place; afterwards every URL leaves as an intent and the
                // WebView itself never navigates.
                if (pageLoaded) {
                    try {
                        Intent action = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        // Links from the page may only open browsable targets
                        action.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component, and the selector where the API has it, stops an
                        // intent: URL from naming an explicit target, so resolution goes through
                        // the browsable category.
                        action.setComponent(null);
                        if (Util.hasApiLevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
                            action.setSelector(null);
                        }
                        startActivity(action);
                        override = true;
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No activity found for url: " + url);
                        override = true;
                    } catch (URISyntaxException e) {
                        Log.e(TAG, "Problem parsing url: " + url);
                        override = true;
                    }
                } else {
                    override = super.shouldOverrideUrlLoading(view, url);
                }
                return override;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each load start hides the WebView behind the progress bar, and onPageFinished
                // reverses that.
                showWebView(false);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showWebView(true);
                pageLoaded = true;
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.w(TAG, "Error occured: "
                                + "errorCode = [" + errorCode + "], "
                                + "description = [" + description + "], "
                                + "failingUrl = [" + failingUrl + "]"
                );
                // Loading empty plain text replaces whatever error content the WebView would show
                // before the alert appears.
                view.stopLoading();
                view.loadData("", "text/plain", "utf-8");
                showAlertDialog();
            }
        });

        // The extra headers are sent with this initial request.
        Map<String, String> headers = Common.createAdditionalHttpHeaders(getResources());
        webView.loadUrl(getString(R.string.tos_url), headers);
    }

    private void showAlertDialog() {
        SimpleAlertDialog dialog = SimpleAlertDialog.newInstance(
                getString(R.string.error_default_title),
                getString(R.string.internet_connection_missing),
                android.R.string.ok,
                false
        );
        dialog.setTargetFragment(this, ALERT_DIALOG);
        dialog.show(getFragmentManager(), TAG);
    }

    private void setUpViews(View view) {
        webView = (WebView) view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
    }

    /**
     * Exactly one of the two views is visible, and the hidden one uses GONE so it takes no layout
     * space.
     */
    private void showWebView(boolean show) {
        webView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Cancelling leaves the blank WebView in place.
     */
    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        // Confirming the error leaves the screen as if the user had pressed Back.
        getActivity().onBackPressed();
    }
}
