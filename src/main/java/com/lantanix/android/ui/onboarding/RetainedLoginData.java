/*
 * Runs one login or account-link request inside a retained fragment and turns its asynchronous
 * results into UI work on the hosting activity. A factory builds the argument bundle. onCreate
 * reads it and starts a LoginOperation with this object as the callback. The inner LoginHandler
 * packs each callback into a Message. It is paused in onPause and given the current activity again
 * in onResume, so results are handled against whichever activity is attached. processMessage sends
 * a login result to handleCompletedLogin and an auth-server result to handleUseAuthServerComplete,
 * and each of these removes this fragment from the activity before acting.
 */
package com.lantanix.android.ui.onboarding;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.analytics.AnalyticsManager;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.SRTBatch;
import com.lantanix.android.operation.LoginOperation;
import com.lantanix.android.operation.RefreshSRTBatchPageOperation;
import com.lantanix.android.operation.UserInfoOperation;
import com.lantanix.android.ui.LoginActivity;
import com.lantanix.android.util.HTServerException;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.PauseHandler;
import com.lantanix.android.util.RetainedData;
import com.lantanix.android.util.Util;

/**
 * Acts as its own LoginOperation.LoginCB, so both onLoginComplete and onLoginUseAuthServer arrive
 * here rather than at the activity directly.
 */
public class RetainedLoginData extends RetainedData implements LoginOperation.LoginCB {

    public static final String LOGIN_DATA_TAG = "com.lantanix.android.ui.onboarding.RetainedLoginData.LOGIN_DATA_TAG";
    public static final String SSO_DATA_TAG = "com.lantanix.android.ui.onboarding.RetainedLoginData.SSO_DATA_TAG";

    public static final String ARG_USERNAME = "username";
    public static final String ARG_PASSWORD = "password";
    public static final String ARG_LINK_ACCOUNT = "link_account";
    /**
     * Kept private because only the three-argument factory writes it; onCreate reads it with
     * Bundle's default of false when it is absent.
     */
    private static final String ARG_SSO_LOGIN = "sso_login";

    private static final String TAG = RetainedLoginData.class.getSimpleName();

    /**
     * Set in onCreate from the arguments and cancelled in onDestroy.
     */
    private LoginOperation loginOperation;
    /**
     * One handler per fragment instance; onPause and onResume swap its activity reference rather
     * than recreating the handler.
     */
    private LoginHandler loginHandler = new LoginHandler();

    /**
     * Plain login: neither the SSO flag nor the link flag is set, so onCreate reads both as false
     * and logs in with AUTH_MAN.
     */
    public static RetainedLoginData createWithArguments(String username, String password) {
        RetainedLoginData newData = new RetainedLoginData();
        Bundle args = createRetainedDataArguments(username, password);
        newData.setArguments(args);
        return newData;
    }

    /**
     * Sets the link flag to true, which makes onCreate call linkAccount instead of login; the SSO
     * flag plays no part on that path.
     */
    public static RetainedLoginData createWithArgumentsForMergeAccount(String username,
            String password) {
        RetainedLoginData newData = new RetainedLoginData();
        Bundle args = createRetainedDataArguments(username, password);
        args.putBoolean(ARG_LINK_ACCOUNT, true);
        newData.setArguments(args);
        return newData;
    }

    /**
     * With isSSOLogin true, onCreate requests AUTH_SAML; with false it gives AUTH_MAN, the same as
     * the two-argument factory.
     */
    public static RetainedLoginData createWithArguments(String username, String password,
            boolean isSSOLogin) {
        RetainedLoginData newData = new RetainedLoginData();
        Bundle args = createRetainedDataArguments(username, password);
        args.putBoolean(ARG_SSO_LOGIN, isSSOLogin);
        newData.setArguments(args);
        return newData;
    }

    /**
     * The capacity of 2 is only an initial size; the factories may add a third boolean key
     * afterwards and the Bundle grows as needed.
     */
    private static Bundle createRetainedDataArguments(String username, String password) {
        Bundle arguments = new Bundle(2);
        arguments.putString(ARG_USERNAME, username);
        arguments.putString(ARG_PASSWORD, password);
        return arguments;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments no login or link request is started.
        if (arguments != null) {
            String username = arguments.getString(ARG_USERNAME);
            String password = arguments.getString(ARG_PASSWORD);
            boolean isSSOLogin = arguments.getBoolean(ARG_SSO_LOGIN);
            boolean performLinkAccount = arguments.getBoolean(ARG_LINK_ACCOUNT);

            loginOperation = new LoginOperation();
            // Linking takes precedence: when the link flag is set, the SSO flag is not consulted.
            if (performLinkAccount) {
                loginOperation.linkAccount(username, password, this);
            } else {
                loginOperation.login(username, password, isSSOLogin ? MobCom.AuthMode.AUTH_SAML :
                        MobCom.AuthMode.AUTH_MAN, this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is paused before its activity is cleared, and processMessage does nothing
        // while the activity is null, so no result is applied to an activity that is going away.
        loginHandler.pause();
        loginHandler.setActivity(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity is set before resume so that, once the handler resumes, processMessage sees
        // a non-null activity.
        loginHandler.setActivity(getActivity());
        loginHandler.resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loginOperation.cancel();
    }

    /**
     * LoginOperation reports success and failure through the same exception object, with error
     * code 0 meaning success. The result is only forwarded through the handler here, not handled
     * directly.
     */
    @Override
    public void onLoginComplete(HTServerException ex) {
        Log.d(TAG, String.format("onLoginComplete: errorCode(%d), errorMsg(%s)",
                ex.getErrorCode(), ex.getMessage()));
        loginHandler.submitOnLoginComplete(ex.getErrorCode(), ex.getMessage());
    }

    /**
     * Runs inside postRunnable. If no activity is attached when it runs, the result is dropped.
     * Otherwise this fragment is removed and the parent activity is notified first. Code 0 then
     * fetches user info, refreshes both batch types, saves the username and marks the first login.
     * ERROR_CODE_MISSING_PASSWORD shows a toast, and any other code shows a dialog.
     */
    public void handleCompletedLogin(final int errorCode, final String errorMsg) {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, String.format("handleCompletedLogin: errorCode(%d), errorMsg(%s)",
                        errorCode, errorMsg));
                final Activity activity = getActivity();
                if (activity != null) {
                    removeRetainedData(activity, RetainedLoginData.this);

                    notifyParentActivityOnLoginComplete(errorCode, errorMsg);
                    if (errorCode == 0) {    // Login success
                        UserInfoOperation userInfoOp = new UserInfoOperation();
                        // The cast requires the hosting activity to implement
                        // UserInfoOperation.UserInfoCB; any other activity raises a
                        // ClassCastException here.
                        userInfoOp.getUserInfo((UserInfoOperation.UserInfoCB)activity);

                        // Sent and received batches are refreshed right after login, independently
                        // of the user info request.
                        new RefreshSRTBatchPageOperation(SRTBatch.BatchType.SENT, null).start();
                        new RefreshSRTBatchPageOperation(SRTBatch.BatchType.RECEIVED, null).start();

                        // Reached only for error code 0, so a failed login never stores the
                        // username or records the first-login event.
                        saveUserName();
                        markFirstLogin();
                    } else {
                        if (errorCode == ERROR_CODE_MISSING_PASSWORD) {
                            Toast.makeText(activity, R.string.enter_password, Toast.LENGTH_LONG).show();

                        } else { // Login fail
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.login_failed);
                            builder.setCancelable(true).setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            // A deactivated account gets a fixed localized message in place of the
                            // server's text; every other failure shows errorMsg exactly as
                            // received.
                            if (Util.isAccountDeactivated(errorCode, errorMsg)) {
                                builder.setMessage(R.string.account_deactivated);
                            } else {
                                builder.setMessage(errorMsg);
                            }
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * The flag is written only once: after the first successful login the stored true skips this
     * block, so first/login is tracked at most once per preference store.
     */
    private void markFirstLogin() {
        SharedPreferences pref = Common.getSharedPreferences(getActivity());
        // Set first login for analytics
        if (!pref.getBoolean("FIRST_LAUNCH", false)) {
            // commit() writes synchronously, so the flag is persisted before the analytics event
            // is tracked.
            pref.edit().putBoolean("FIRST_LAUNCH", true).commit();
            AnalyticsManager.getInstance().trackEvent("first/login");
        }
    }

    /**
     * Wraps the code and message in a new HTServerException so the activity receives the same
     * callback shape that LoginOperation used.
     */
    private void notifyParentActivityOnLoginComplete(int errorCode, String errorMsg) {
        Activity activity = getActivity();
        if (activity != null & activity instanceof LoginOperation.LoginCB) {
            LoginOperation.LoginCB callback = (LoginOperation.LoginCB)activity;
            callback.onLoginComplete(new HTServerException(errorCode, errorMsg));
        }
    }


    /**
     * Uses the application context rather than the activity, and writes nothing when the fragment
     * has no arguments.
     */
    private void saveUserName() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String username = arguments.getString(ARG_USERNAME);
            Common.setSecurePref(HTApplication.getAppContext(), "PREF_LAST_USERNAME", username);
        }
    }

    /**
     * Called when login must continue at an auth server URL; like onLoginComplete, it only posts
     * to the handler.
     */
    @Override
    public void onLoginUseAuthServer(MobCom.AuthMode authMode, String authServerUrl,
            String authCompleteUrl) {
        loginHandler.submitAuthServerLoginComplete(authMode, authServerUrl, authCompleteUrl);
    }

    /**
     * Hands the login over to CorporateWebLoginActivity with a fade transition and removes this
     * fragment. It then clears the in-progress flag on whichever of LoginActivity or
     * CorporateLoginActivity hosts it. With no activity attached, nothing happens.
     */
    private void handleUseAuthServerComplete(MobCom.AuthMode authMode, String authServerUrl,
            String authCompleteUrl) {
        Activity activity = getActivity();
        if (activity != null) {
            Bundle args = createWebSSOArguments(authMode, authServerUrl, authCompleteUrl);
            Intent webLogin = new Intent(activity, CorporateWebLoginActivity.class);
            webLogin.putExtras(args);
            activity.startActivity(webLogin);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            removeRetainedData(activity, this);

            if (activity instanceof LoginActivity) {
                ((LoginActivity)activity).setLoginOngoing(false);
            }

            if (activity instanceof CorporateLoginActivity) {
                ((CorporateLoginActivity)activity).setSSOOngoing(false);
            }
        }
    }

    private Bundle createWebSSOArguments(MobCom.AuthMode authMode, String authServerUrl,
            String authCompleteUrl) {
        Bundle args = new Bundle();
        // The auth mode goes in as a Serializable enum here, whereas the handler message carried
        // it as an ordinal.
        args.putSerializable("com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.AUTH_MODE", authMode);
        args.putString("com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.AUTH_SERVER_URL", authServerUrl);
        args.putString("com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.AUTH_COMPLETE_URL",
                authCompleteUrl);
        // The username is the empty string only when there are no arguments; otherwise it is
        // whatever ARG_USERNAME holds, which can be null.
        String username = "";
        if (getArguments() != null) {
            username = getArguments().getString(ARG_USERNAME);
        }
        args.putString("com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.USERNAME", username);
        return args;
    }

    /**
     * Carries the two LoginCB callbacks as Messages; the activity field is the only state it
     * checks before acting on them.
     */
    class LoginHandler extends PauseHandler {
        protected Activity activity;

        final void setActivity(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected final boolean storeMessage(Message message) {
            return true;
        }

        @Override
        protected final void processMessage(Message msg) {
            // When activity is null, this method discards the message without acting on it.
            if (activity != null) {
                Bundle data = msg.getData();
                switch (msg.what) {
                case LOGIN_MSG:
                    if (data != null) {
                        // -1 is used only if the key is missing; because it is non-zero, such a
                        // message would be handled as a failed login.
                        int errorCode = data.getInt(TAG_ERROR_CODE, -1);
                        String errorMsg = data.getString(TAG_ERROR_MSG);
                        handleCompletedLogin(errorCode, errorMsg);
                    }
                    break;
                case AUTH_MSG:
                    if (data != null) {
                        // The mode travels as its ordinal and is restored by indexing values();
                        // for example, ordinal 1 maps to the second declared constant.
                        MobCom.AuthMode authMode = MobCom.AuthMode.values()[data.getInt(TAG_AUTH_MODE)];
                        String authServerUrl = data.getString(TAG_AUTH_SERVER_URL);
                        String authCompleteUrl = data.getString(TAG_AUTH_COMPLETE_URL);
                        handleUseAuthServerComplete(authMode, authServerUrl, authCompleteUrl);
                    }
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Stores the code and message under TAG_ERROR_CODE and TAG_ERROR_MSG, the keys that
         * processMessage reads back.
         */
        private void submitOnLoginComplete(final int errorCode, final String errorMsg) {
            Bundle bundle = new Bundle();
            bundle.putInt(TAG_ERROR_CODE, errorCode);
            bundle.putString(TAG_ERROR_MSG, errorMsg);

            Message msg = new Message();
            msg.what = LOGIN_MSG;
            msg.setData(bundle);
            sendMessage(msg);
        }

        private void submitAuthServerLoginComplete(MobCom.AuthMode authMode, String authServerUrl,
                String authCompleteUrl) {
            Bundle bundle = new Bundle();
            // Only the ordinal fits putInt, and processMessage reverses it with values()[ordinal].
            bundle.putInt(TAG_AUTH_MODE, authMode.ordinal());
            bundle.putString(TAG_AUTH_SERVER_URL, authServerUrl);
            bundle.putString(TAG_AUTH_COMPLETE_URL, authCompleteUrl);

            Message msg = new Message();
            msg.what = AUTH_MSG;
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * These distinct what codes let processMessage tell the two callback kinds apart; any
         * other value is ignored.
         */
        private static final int LOGIN_MSG = 0x100;
        private static final int AUTH_MSG = 0x200;

        private static final String TAG_ERROR_CODE = "errorCode";
        private static final String TAG_ERROR_MSG = "errorMsg";

        private static final String TAG_AUTH_MODE = "auth_mode";
        private static final String TAG_AUTH_SERVER_URL = "auth_server_url";
        private static final String TAG_AUTH_COMPLETE_URL = "auth_complete_url";
    }
}
