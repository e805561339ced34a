/*
 * Runs a corporate single sign-on login inside a WebView. It loads the auth server page, either
 * from intent extras or after asking LoginOperation for the server and completion URLs, and
 * watches page loads until the completion URL is reached. At that page a JavaScript bridge hands
 * the page's HTML back to Java, which posts a Runnable to the main thread that passes the HTML to
 * LoginOperation.doAuthServerLogin. The result arrives in onLoginComplete and is queued as a
 * Message in a PauseHandler whose activity reference is set in onResume and cleared in onPause.
 * Success either ends a reauthentication or starts background refreshes and the next activity;
 * failures show a dialog, a toast or the account merge screen.
 */
package com.lantanix.android.ui.onboarding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.operation.LoginOperation;
import com.lantanix.android.operation.RefreshSRTBatchPageOperation;
import com.lantanix.android.operation.UserInfoOperation;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.PauseHandler;
import com.lantanix.android.util.Util;

import java.util.Map;

public class CorporateWebLoginActivity extends Activity implements LoginOperation.LoginCB {

    public static final String TAG = CorporateWebLoginActivity.class.getSimpleName();

    /**
     * Intent extra keys read in readArguments; a missing or empty AUTH_SERVER_URL makes onCreate
     * fetch the URLs from the server instead of loading one directly.
     */
    public static final String AUTH_SERVER_URL = "com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.AUTH_SERVER_URL";
    public static final String AUTH_COMPLETE_URL = "com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.AUTH_COMPLETE_URL";
    public static final String USERNAME = "com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.USERNAME";
    public static final String AUTH_MODE = "com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.AUTH_MODE";
    public static final String IS_REAUTH = "com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.IS_REAUTH";
    public static final String IS_SIGNUP = "com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.IS_SIGNUP";

    /**
     * Name under which HTMLReader is exposed to page JavaScript as window.HTMLREADER; the
     * javascript: URLs built in onPageFinished must use this same name.
     */
    private static final String HTMLREADER = "HTMLREADER";

    private ProgressBar progressBar;
    private WebView webView;
    private String authServerUrl;
    private String authCompleteUrl;
    private String username;
    private MobCom.AuthMode authMode;
    private boolean isReauth;
    private boolean isSignup;
    /**
     * Cleared by loadAuthServerUrl and set by the first onPageFinished after it, so the bridge is
     * installed and the WebView revealed on that first page, while later page loads are checked
     * against the completion URL.
     */
    private boolean firstPageLoaded = false;
    /**
     * Volatile because WebViewClient callbacks write it on the UI thread while HTMLReader methods,
     * which WebView calls on a background thread, read it through isAtAuthCompleteUrl.
     */
    private volatile String currentPageUrl;
    private final LoginOperation loginOperation = new LoginOperation();
    private final Handler handler = new Handler();
    /**
     * Holds the last runnable posted by HTMLReader so cancelLogin can remove it from handler if it
     * has not run yet.
     */
    private Runnable ssoLoginRunnable;
    /**
     * Routes login results to handleCompletedLogin; see onPause and onResume for when its activity
     * is attached.
     */
    private CorporateWebLoginHandler loginHandler = new CorporateWebLoginHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.corporate_sso_web_fragment);

        // Must run before configureWebView and the URL load, because both use the webView field
        // that findViews assigns.
        setUpViews();
        configureWebView(savedInstanceState);
        readArguments();

        // URLs passed in the intent are loaded at once; otherwise fetchServerUrls asks the server,
        // and the answer comes back through onLoginUseAuthServer, which then loads the page.
        if (authServerUrl != null && !authServerUrl.isEmpty()) {
            loadAuthServerUrl();
        } else {
            fetchServerUrls();
        }

        // On reauthentication a dialog says the auth server session expired; it only informs, and
        // the page load started above carries on behind it.
        if (isReauth) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name)
                .setMessage(R.string.auth_server_session_expired)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void fetchServerUrls() {
        Log.d(TAG, "Fetching server urls");
        // Both calls pass an empty password and this activity as callback, so the reply arrives in
        // onLoginUseAuthServer or onLoginComplete; the overload with true is used only when
        // IS_SIGNUP was set.
        if (isSignup) {
            Log.d(TAG, "Requesting sign-up url");
            loginOperation.login(username, "", true, authMode, this);
        } else {
            loginOperation.login(username, "", authMode, this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; only when the WebView is hidden or has no history
        // does it cancel pending work, log out and close the screen with a fade.
        if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            cancelLogin();
            loginOperation.logout();
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops page loading, removes any queued HTMLReader runnable and cancels loginOperation.
        cancelLogin();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // With the activity detached, processMessage finds it null and skips the message, so login
        // results are not handled while paused.
        loginHandler.pause();
        loginHandler.setActivity(null);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The activity is attached before resume() so that messages processed after resuming see a
        // non-null activity.
        loginHandler.setActivity(this);
        loginHandler.resume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView history so configureWebView can restore it when the activity is
        // recreated.
        webView.saveState(outState);
    }

    @Override
    public void onLoginComplete(final HTServerException ex) {
        // Only the code and message are forwarded, wrapped in a Message, so handleCompletedLogin
        // runs through loginHandler rather than inside this callback.
        loginHandler.submitOnLoginComplete(ex.getErrorCode(), ex.getMessage());
    }

    /**
     * Error code 0 is success. A reauthentication just finishes; a first login requests user info,
     * starts refreshes of sent and received batches, saves the username, and replaces the task
     * with the startingIntent extra or, without one, the default initial activity.
     */
    public void handleCompletedLogin(int errorCode, String errorMsg) {
        Log.d(TAG, "handleCompletedLogin: " + errorCode + ", " + errorMsg);
        if (errorCode == 0) {
            if (isReauth) {
                finish();
            } else {
                UserInfoOperation userInfoOp = new UserInfoOperation();
                userInfoOp.getUserInfo(null);
                new RefreshSRTBatchPageOperation(SRTBatch.BatchType.SENT, null).start();
                new RefreshSRTBatchPageOperation(SRTBatch.BatchType.RECEIVED, null).start();
                saveLastCorporateUser();

                Intent intent = null;
                Intent initialIntent = getIntent();
                if (initialIntent != null) {
                    intent = initialIntent.getParcelableExtra("startingIntent");
                    if (intent == null) {
                        intent = Common.getInitialActivityIntent();
                    }
                }
                // NEW_TASK with CLEAR_TASK starts the target in a fresh task, so this login screen
                // and everything beneath it leave the back stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        } else if (errorCode == ERROR_CODE_MISSING_PASSWORD) {
            Toast.makeText(this, R.string.enter_password, Toast.LENGTH_LONG).show();
        } else if (errorCode == MobCom.ERROR_MERGE_PARTNER_ACCOUNT) {
            username = loginOperation.getReturnedInfo();
            handleMergeAccount(errorMsg);
        } else {
            // on a user mismatch, give the user a chance to try again
            final boolean exitAfterError = errorCode != MobCom.ERROR_AUTH_SERVER_USER_NO_MATCH;
            // For example, ERROR_AUTH_SERVER_USER_NO_MATCH leaves exitAfterError false, so OK
            // reloads the auth page with cookies cleared; any other code makes OK act as back,
            // which logs out and finishes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CorporateWebLoginActivity.this);
                    builder.setTitle(R.string.login_failed)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (exitAfterError) {
                                    onBackPressed();
                                } else {
                                    // reload the auth server
                                    loadAuthServerUrl();
                                }
                            }
                        });
                    // A deactivated account gets a fixed message instead of the server's text.
                    if (Util.isAccountDeactivated(errorCode, errorMsg))
                        builder.setMessage(R.string.account_deactivated);
                    else
                        builder.setMessage(errorMsg);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    /**
     * errorMsg is not used; only the username taken from loginOperation is passed on as the EMAIL
     * extra.
     */
    private void handleMergeAccount(String errorMsg) {
        Intent intent = new Intent(this, MergeAccountActivity.class);
        intent.putExtra("EMAIL", username);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void onLoginUseAuthServer(final MobCom.AuthMode authMode, final String authServerUrl, final String authCompleteUrl) {
        Log.d(TAG, "onLoginUseAuthServer: " + authMode + ", " + authServerUrl + ", " + authCompleteUrl);
        handleServerUrls(authServerUrl, authCompleteUrl);
    }

    /**
     * The fields are set on the calling thread and the load is posted to the UI thread, since
     * WebView methods must be called there.
     */
    private void handleServerUrls(final String authServerUrl, final String authCompleteUrl) {
        Log.d(TAG, "Auth server url: " + authServerUrl);
        Log.d(TAG, "Auth complete url: " + authCompleteUrl);
        this.authServerUrl = authServerUrl;
        this.authCompleteUrl = authCompleteUrl;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadAuthServerUrl();
            }
        });
    }

    /**
     * Stores the username as a secure preference under PREF_LAST_CORP_USERNAME; a null username
     * writes nothing.
     */
    private void saveLastCorporateUser() {
        if (username != null) {
            Common.setSecurePref(HTApplication.getAppContext(), "PREF_LAST_CORP_USERNAME", username);
        }
    }

    private void cancelLogin() {
        webView.stopLoading();
        handler.removeCallbacks(ssoLoginRunnable);
        loginOperation.cancel();
    }

    /**
     * Used for the first load, after URLs arrive from the server, and to retry after a user
     * mismatch. Each call re-arms the first-page logic and clears every cookie in the shared
     * CookieManager, not only the auth server's.
     */
    private void loadAuthServerUrl() {
        firstPageLoaded = false; // reset, so that a reload works
        CookieManager.getInstance().removeAllCookie(); // don't use any cached data so that reload works
        Map<String, String> headers = Common.createAdditionalHttpHeaders(getResources());
        Log.d(TAG, "Loading URL: " + authServerUrl);
        webView.loadUrl(authServerUrl, headers);
    }

    /**
     * JavaScript is enabled because the completion step reads the page through javascript: URLs
     * and the HTMLReader bridge.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "Loading started for URL: " + url);
                super.onPageStarted(view, url, favicon);
                // Recorded so HTMLReader, running on another thread, can check which page it was
                // called from.
                currentPageUrl = url;

                boolean isFinished = false;
                // hide the web view once the auth complete url (or, without one, the SAML response handler) is reached
                if (!authCompleteUrl.isEmpty()) {
                    if (url.startsWith(authCompleteUrl)) {
                        isFinished = true;
                    }
                } else if (authMode == MobCom.AuthMode.AUTH_SAML && url.contains("subAction=handleSamlResponse")) {
                    isFinished = true;
                }
                if (isFinished) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webView.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            // The first finished page after loadAuthServerUrl reveals the WebView and installs the
            // bridge. Later pages that match the completion URL get a javascript: call that sends
            // the html element's inner HTML to readSAMLHTML in SAML mode or readBody in partner
            // mode; other modes send nothing.
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Loading finished for URL: " + url);
                super.onPageFinished(view, url);
                currentPageUrl = url;

                if (!firstPageLoaded) { // the first page is not treated as completed
                    firstPageLoaded = true;
                    progressBar.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    // add the javascript class for accessing the HTML content
                    webView.addJavascriptInterface(new HTMLReader(), HTMLREADER);

                } else { // at the matching page, extract the login info and then log in
                    // With an empty authCompleteUrl every URL matches this prefix test;
                    // isAtAuthCompleteUrl in HTMLReader then accepts only SAML pages whose URL
                    // contains subAction=handleSamlResponse.
                    if (url.startsWith(authCompleteUrl)) {
                        // pass the HTML content to the javascript interface
                        if (authMode == MobCom.AuthMode.AUTH_SAML) {
                            webView.loadUrl("javascript:window." + HTMLREADER + ".readSAMLHTML(document.getElementsByTagName('html')[0].innerHTML);");
                        } else if (authMode == MobCom.AuthMode.AUTH_PARTNER) {
                            webView.loadUrl("javascript:window." + HTMLREADER + ".readBody(document.getElementsByTagName('html')[0].innerHTML);");
                        }
                    }
                }
            }

        });
    }

    /**
     * Reads the arguments from the intent.
     */
    private void readArguments() {
        // Without extras every field keeps its default: null strings and authMode, false flags. A
        // null authServerUrl then sends onCreate to fetchServerUrls.
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            authServerUrl = arguments.getString(AUTH_SERVER_URL);
            authCompleteUrl = arguments.getString(AUTH_COMPLETE_URL);
            username = arguments.getString(USERNAME);
            authMode = (MobCom.AuthMode)arguments.getSerializable(AUTH_MODE);
            isReauth = arguments.getBoolean(IS_REAUTH);
            isSignup = arguments.containsKey(IS_SIGNUP) && arguments.getBoolean(IS_SIGNUP);
        }
    }

    /**
     * Sets up the views.
     */
    private void setUpViews() {
        findViews();
        setUpListeners();
    }

    /**
     * Finds the views.
     */
    private void findViews() {
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        webView = (WebView)findViewById(R.id.webview);
    }

    /**
     * Sets up the listeners.
     */
    private void setUpListeners() {
    }

    /**
     * Reads currentPageUrl once into a local so a page change cannot alter it between checks. It
     * applies the same rules as onPageStarted: a prefix match on a non-empty authCompleteUrl, or,
     * when that is empty, SAML mode with subAction=handleSamlResponse in the URL. A null URL or
     * completion URL gives false.
     */
    private boolean isAtAuthCompleteUrl() {
        final String url = currentPageUrl;
        if (url == null || authCompleteUrl == null) {
            return false;
        }
        if (!authCompleteUrl.isEmpty()) {
            return url.startsWith(authCompleteUrl);
        }
        return authMode == MobCom.AuthMode.AUTH_SAML && url.contains("subAction=handleSamlResponse");
    }

    /**
     * Methods called by page JavaScript on a WebView background thread. Each rechecks the current
     * page so calls made from any other page are ignored, then posts the login to the main thread
     * through handler.
     */
    private class HTMLReader {

        @JavascriptInterface
        public void readSAMLHTML(final String html) {
            if (!isAtAuthCompleteUrl()) {
                return;
            }

            // Only HTML containing samlStatusCode starts a login; any other content at the
            // completion URL is dropped without a reply.
            if (html.contains("samlStatusCode")) { // content from response
                // return to the UI thread
                ssoLoginRunnable = new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        Log.d(TAG, "Logging in");
                        loginOperation.doAuthServerLogin(username, authMode, html, CorporateWebLoginActivity.this);
                    }
                };
                // handler was created on the main thread along with the activity, so this runnable
                // runs there and may change views and start the login.
                handler.post(ssoLoginRunnable);
            }
        }

        /**
         * Unlike readSAMLHTML, any content from the completion page starts the login.
         */
        @JavascriptInterface
        public void readBody(final String body) {
            if (!isAtAuthCompleteUrl()) {
                return;
            }
            // return to the UI thread
            ssoLoginRunnable = new Runnable() {
                @Override
                public void run() {
                    webView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    Log.d(TAG, "Logging in");
                    loginOperation.doAuthServerLogin(username, authMode, body, CorporateWebLoginActivity.this);
                }
            };
            handler.post(ssoLoginRunnable);
        }
    }

    /**
     * storeMessage returns true for every message. processMessage uses the attached activity only
     * as a presence check and then calls handleCompletedLogin on the enclosing activity.
     */
    class CorporateWebLoginHandler extends PauseHandler {
        /**
         * Marks login-result messages; processMessage ignores messages with any other what value.
         */
        private static final int LOGIN_MSG = 256;
        private static final String TAG_ERROR_CODE = "errorCode";
        private static final String TAG_ERROR_MSG = "errorMsg";
        protected Activity activity;

        final void setActivity(Activity activity)
        {
            this.activity = activity;
        }

        @Override
        final protected boolean storeMessage(Message message)
        {
            return true; // we'll use all the messages
        }

        @Override
        final protected void processMessage(Message msg)
        {
            Activity activity = this.activity;
            if (activity != null) {
                switch (msg.what) {
                case LOGIN_MSG:
                    // handle login
                    Bundle data = msg.getData();
                    if (data != null) {
                        // A missing error code reads as -1, which is not the success code 0.
                        CorporateWebLoginActivity.this.handleCompletedLogin(data.getInt(TAG_ERROR_CODE, -1), data.getString(TAG_ERROR_MSG));
                    }
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Packs the result into a Bundle so it can wait in the handler queue and reach
         * handleCompletedLogin later.
         */
        private void submitOnLoginComplete(int errorCode, String errorMsg) {
            Bundle bundle = new Bundle();
            bundle.putInt(TAG_ERROR_CODE, errorCode);
            bundle.putString(TAG_ERROR_MSG, errorMsg);
            Message msg = new Message();
            msg.what = LOGIN_MSG;
            msg.setData(bundle);
            this.sendMessage(msg);
        }
    };
}
