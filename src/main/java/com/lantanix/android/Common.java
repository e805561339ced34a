/*
 * Static helpers for app-wide state kept in one private SharedPreferences file: workspace id,
 * server URL, device UUID, user and passcode values, language and view settings. Secret values
 * such as the user name and passcode go through ObscuredSharedPreferences wrapped around that same
 * file. It also builds navigation intents for login, logout and closing the app, and launches the
 * passcode screen with its mode doubling as the request code. It derives locale codes for the
 * Accept-Language header, and several helpers read HTApplication.getAppContext(), so the
 * application context must be available before they are called.
 */
package com.lantanix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.Settings;
import com.lantanix.android.branding.Brand;
import com.lantanix.android.operation.LoginOperation;
import com.lantanix.android.service.DownloadService;
import com.lantanix.android.service.SendService;
import com.lantanix.android.service.UploadService;
import com.lantanix.android.ui.Passcode.PasscodeDialog;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;
import com.lantanix.android.ui.onboarding.ChoiceActivity;
import com.lantanix.android.util.ObscuredSharedPreferences;
import com.lantanix.android.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

public class Common {
    /**
     * Name of the single preferences file that every helper here reads and writes.
     */
    public static final String SHARED_PREF_NAME = "com.lantanix.android_preferences";

    /**
     * Preference key names; the three ACCOUNT_TYPE_ constants are stored account type codes, and
     * isLiteAccount compares against the BAS one.
     */
    public static class Preferences {
        static final String NAME = "LantaNix";
        public static final String KEY_HOST_URL = "LantaNix.host_url";
        public static final String KEY_USER_ID = "LantaNix.userId";
        public static final String KEY_SALT = "LantaNix.keysalt";
        public static final String KEY_UUID = "LantaNix.uuid";
        public static final String KEY_PASSCODE = "LantaNix.passcode";
        public static final String KEY_PASSCODE_LOCK = "LantaNix.passcode_lock";
        public static final String KEY_PASSCODE_FAIL = "LantaNix.passFail";
        public static final String KEY_LANGUAGE = "LantaNix.language";
        public static final String KEY_LAST_FORCED_VERSION = "LantaNix.last_forced_version";
        public static final String KEY_WORKSPACE_ID = "LantaNix.workspaceId";
        public static final String KEY_MAX_STORAGE = "LantaNix.maxStorage";
        public static final String KEY_UPGRADABLE = "LantaNix.upgradable";
        public static final String KEY_ACCOUNT_TYPE = "LantaNix.accountType";
        public static final String KEY_ACCOUNT_TYPE_NAME = "LantaNix.accountTypeName";
        public static final String ACCOUNT_TYPE_BASIC = "BAS";
        public static final String ACCOUNT_TYPE_PRO = "PRO";
        public static final String ACCOUNT_TYPE_ENTERPRISE = "ENT";
    }

    /* intent keys */
    public static final String INTENT_KEY_FINISH = "finish";

    /* marketplace */
    // Keys from Flurry developer site
    public static final String FLURRY_APPLICATION_KEY = "FLURRY_APPLICATION_KEY_PLACEHOLDER";

    /* SharePreference keys */
    public static final String SECURE_KEY_STR_AUTH_MODE = "PREF_AUTH_MODE";
    public static final String SECURE_KEY_STR_AUTH_SERVER_TOKEN = "PREF_SAML_BLOB";
    private static final String REGION_SEPARATOR = "_"; // example fr_FR

    public static final String SHOW_TUTORIAL = "SHOW_TUTORIAL";
    public static final String PREF_LAST_USERNAME = "PREF_LAST_USERNAME";

    public static final String SECURE_KEY_STR_PASSWORD = "PREF_PASSWORD";
    /**
     * Read and written only through getSecurePref and setSecurePref; the user-name key backs
     * getLoggedInUsername and isLoggedIn.
     */
    public static final String SECURE_KEY_STR_USER_NAME = "PREF_USER";
    public static final String FIRST_LAUNCH = "FIRST_LAUNCH";
    public static final String PREF_LAST_CORP_USERNAME = "PREF_LAST_CORP_USERNAME";
    public static final String NOLOGIN_NOSIGNUP = "nologin_nosigup";
    public static final String USE_SAML = "PREF_USE_SAML";
    public static final String PREF_FOLDER_VIEW_TYPE = "PREF_FOLDER_VIEW_TYPE";
    public static final String TAG = "HIGHTAIL";

    /**
     * MODE_PRIVATE limits the file to this app; every other helper here goes through this method.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Memory cache of the workspace id. Null means not loaded; it is filled by getWorkspaceId or
     * setWorkspaceId and cleared by reset.
     */
    private static Long cachedWorkspaceId = null;

    /**
     * Returns -1 when no id is stored. That -1 is not cached, so each call rereads preferences
     * until an id is saved; after setWorkspaceId(42) it returns 42 without touching storage.
     */
    public static long getWorkspaceId() {
        long result = -1;

        if (cachedWorkspaceId == null) {
            SharedPreferences shrdPref = getSharedPreferences(HTApplication.getAppContext());
            long valInPref = shrdPref.getLong(Preferences.KEY_WORKSPACE_ID, -1);
            if (valInPref == -1) {
                return result;
            } else {
                cachedWorkspaceId = valInPref;
            }
        }

        if (cachedWorkspaceId != null)
            result = cachedWorkspaceId;

        return result;
    }

    public static void setWorkspaceId(long wsId) {
        SharedPreferences shrdPref = getSharedPreferences(HTApplication.getAppContext());
        // commit writes synchronously before the cache is updated, so the stored and cached values
        // agree when the method returns.
        shrdPref.edit().putLong(Preferences.KEY_WORKSPACE_ID, wsId).commit();
        cachedWorkspaceId = wsId;
    }

    /**
     * Builds a new obscuring wrapper on each call and returns "" when the key is absent, which
     * isLoggedIn and BaseActivity rely on instead of null.
     */
    public static String getSecurePref(Context context, String key) {
        ObscuredSharedPreferences pref = new ObscuredSharedPreferences(context, getSharedPreferences(context));
        String result = "";
        result = pref.getString(key, result);
        return result;
    }

    /**
     * commit is synchronous, so a getSecurePref right after sees the new value.
     */
    public static void setSecurePref(Context context, String key, String value) {
        ObscuredSharedPreferences pref = new ObscuredSharedPreferences(context, getSharedPreferences(context));
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Also repoints the shared network client to the base plus "/ypi", so base X gives X/ypi,
     * while getAPIServerURL returns X without the suffix.
     */
    public static void setAPIServerURL(Context context, String api_url) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(Preferences.KEY_HOST_URL, api_url);
        edit.commit();
        MobComHolder.getMobComInst().setServerURL(api_url + "/ypi");
    }

    public interface Regex {
        Pattern VALID_EMAIL_REGEX = Pattern.compile("^[A-Z0-9._+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
        /**
         * Any non-empty password passes.
         */
        Pattern VALID_PASSWORD_REGEX = Pattern.compile(".+");
    }

    public static class Passcode {
        /**
         * isSetPasscode treats a stored passcode as set only when it has exactly this many
         * characters.
         */
        public static final int PASSCODE_MAX_LENGTH = 4;
        public static final int VIBRATE_TIME = 200; // in mills
        // result code of the passcode screen that logs the user out
        public static final int KILL_APP = 333;
    }

    /**
     * Falls back to the built-in api_url resource when nothing is stored or the stored value
     * cannot be read as a string.
     */
    public static String getAPIServerURL(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        String api_url = context.getString(R.string.api_url);
        try {
            api_url = pref.getString(Preferences.KEY_HOST_URL, api_url);
        } catch (Exception e) {

        }
        return api_url;
    }

    // device unique identifier
    public static String getUUID(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        String uuid = "";
        try {
            uuid = pref.getString(Preferences.KEY_UUID, uuid);
        } catch (Exception e) {
        }
        // Generated once and persisted, so later calls return the same 32-character value; reset
        // does not remove this key.
        if (uuid.isEmpty()) {
            // generate uuid for device
            // 32 char
            uuid = UUID.randomUUID().toString().replace("-", "");
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(Preferences.KEY_UUID, uuid);
            edit.commit();
        }
        return uuid;
    }

    /**
     * A stored passcode of any length other than 4 counts as not set, e.g. "123" returns false.
     */
    public static boolean isSetPasscode(Context context) {
        String passcode_pref = getPasscode(context);
        if (passcode_pref != null && passcode_pref.length() == Passcode.PASSCODE_MAX_LENGTH)
            return true;
        return false;
    }

    public static boolean isTablet(Context context) {
        // Masks screenLayout down to its size bits; large or xlarge counts as a tablet, normal and
        // small do not.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * The flag is both the "mode" extra and the request code, which is how the base activities
     * tell setup results from lock-check results in onActivityResult.
     */
    public static void showPasscode(Activity context, int flag) {

        Intent intent = new Intent(context, (PasscodeDialog.class));
        intent.putExtra("mode", flag);
        context.startActivityForResult(intent, flag);

    }

    public static String getPasscode(Context context) {
        return getSecurePref(context, Preferences.KEY_PASSCODE);
    }

    public static void setPasscode(Context context, String value) {
        setSecurePref(context, Preferences.KEY_PASSCODE, value);
    }

    public static void resetPasscodeFails(Activity context) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(Preferences.KEY_PASSCODE_FAIL, 0);
        edit.commit();
    }

    /**
     * Reads, increments and writes back the persistent fail count and returns the new total, e.g.
     * 2 stored gives 3; resetPasscodeFails sets it back to 0.
     */
    public static int incrementFail(Activity context) {
        SharedPreferences pref = getSharedPreferences(context);
        int result = pref.getInt(Preferences.KEY_PASSCODE_FAIL, 0);
        result++;
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(Preferences.KEY_PASSCODE_FAIL, result);
        edit.commit();
        return result;

    }

    /**
     * Logged in means the obscured user-name value is non-empty.
     */
    public static boolean isLoggedIn(Context context) {
        String username = Common.getLoggedInUsername(context);
        return username.length() > 0;
    }

    public static String getLoggedInUsername(Context context) {
        return getSecurePref(context, Common.SECURE_KEY_STR_USER_NAME);
    }

    public static String getUserId(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        String user_id = "";
        try {
            user_id = pref.getString(Preferences.KEY_USER_ID, user_id);
        } catch (ClassCastException e) {
            // PreferenceManager will cast as String and blows up with a
            // ClassCastException when it is really an Integer
            final int userIdInt = pref.getInt(Preferences.KEY_USER_ID, 0);
            user_id = String.valueOf(userIdInt);

            // save back as string
            SharedPreferences.Editor edit = pref.edit();
            // Rewriting the value as a string replaces the int entry, so later calls take the
            // plain getString path.
            edit.putString(Preferences.KEY_USER_ID, user_id);
            edit.commit();
        }

        return user_id;
    }

    /**
     * Default destination after login, used by completeLogin when no starting intent was passed.
     */
    public static Intent getInitialActivityIntent() {
        return new Intent(HTApplication.getAppContext(), FoldersActivity.class);
    }

    public static Intent getLogoutIntent() {
        return new Intent(HTApplication.getAppContext(), ChoiceActivity.class);
    }

    /**
     * Uses the stored language if there is one, otherwise the device language when it appears in
     * languageAlias, otherwise "en".
     */
    public static String getSelectedLanguage(Context context) {
        String defaultLanguage = getDefaultLanguageCode(context);
        SharedPreferences pref = getSharedPreferences(context);
        String language = pref.getString(Preferences.KEY_LANGUAGE,
                defaultLanguage);

        return language;
    }


    /**
     * Defaults to true, so the tutorial shows until something stores false.
     */
    public static boolean getShowTutorial(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        return pref.getBoolean(Common.SHOW_TUTORIAL, true);
    }

    /**
     * The flag is stored inverted: the key defaults to true, meaning not completed, and this
     * writes false. wasLoginOrSignupCompleted negates it back.
     */
    public static void markLoginOrSignupCompleted(Context context) {

        SharedPreferences pref = getSharedPreferences(context);
        pref.edit().putBoolean(Common.NOLOGIN_NOSIGNUP, false).commit();
    }

    public static boolean wasLoginOrSignupCompleted(Context context) {

        SharedPreferences pref = getSharedPreferences(context);
        return !pref.getBoolean(Common.NOLOGIN_NOSIGNUP, true);
    }

    /**
     * Takes the language from the mobile device. If this language is
     * contained in the supported language list, then use the mobile
     * device's language. Otherwise, use English.
     */
    private static String getDefaultLanguageCode(Context context) {
        String currentLangugageCode = "en";
        Resources res = context.getResources();

        // Get current locale from Android OS.
        Configuration conf = res.getConfiguration();
        String currentLocale = conf.locale.getLanguage();
        String[] arrLang = res.getStringArray(R.array.languageAlias);

        /*
         * Check if the application supports the current locale, then only
         * change the language in application. Otherwise use English.
         */

        for (String lang : arrLang) {
            // Compares only the bare language code, so device "fr" matches an entry "fr" but not
            // "fr_FR".
            if (lang.equals(currentLocale)) {
                currentLangugageCode = lang;
                break;
            }
        }
        return currentLangugageCode;
    }

    /**
     * A value containing the separator is split into language and region, e.g. "fr_FR" gives
     * Locale("fr", "FR"); anything else becomes a language-only Locale. The passed Resources are
     * updated in place.
     */
    public static void setLocale(String lang, Resources res) {
        Locale myLocale;
        if (lang.contains(REGION_SEPARATOR)) {
            String[] langRegion = lang.split(REGION_SEPARATOR);
            myLocale = new Locale(langRegion[0], langRegion[1]);
        } else {
            myLocale = new Locale(lang);
        }
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
    }

    //Example of locale: hi_IN
    public static String getLocaleCode(Resources res) {
        Locale locale = res.getConfiguration().locale;
        String languageCode = locale.getLanguage();
        // Builds "language-variant" and repeats the language when the variant is empty, so a plain
        // "en" locale gives "en-en".
        return languageCode + "-" + (locale.getVariant().equals("") ? languageCode : locale.getVariant());
    }

    public static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";

    /**
     * Returns a new map on each call that holds only the Accept-Language entry.
     */
    public static Map<String, String> createAdditionalHttpHeaders(Resources res) {
        Map<String, String> headers = new HashMap<String, String>();
        String localisationCode = getLocaleCode(res);
        headers.put(Common.ACCEPT_LANGUAGE_HEADER, localisationCode);
        return headers;
    }

    public static String getPrefLastForcedVersion(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        // Null when no forced version has been recorded.
        return pref.getString(Preferences.KEY_LAST_FORCED_VERSION, null);
    }

    public static void setPrefLastForcedVersion(Context context, String forcedVersion) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(Preferences.KEY_LAST_FORCED_VERSION, forcedVersion);
        edit.commit();
    }

    /**
     * Removes account, workspace, login and passcode entries in one commit, then drops the cached
     * workspace id so the next getWorkspaceId rereads storage. The UUID, language, tutorial and
     * last-username entries are kept.
     */
    public static void reset(Context context) {
        SharedPreferences pref = getSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(Preferences.KEY_USER_ID);

        edit.remove(Preferences.KEY_ACCOUNT_TYPE);
        edit.remove(Preferences.KEY_ACCOUNT_TYPE_NAME);
        edit.remove(Preferences.KEY_UPGRADABLE);
        edit.remove(Preferences.KEY_MAX_STORAGE);

        edit.remove(Preferences.KEY_WORKSPACE_ID);
        edit.remove(Preferences.KEY_SALT);

        edit.remove(Common.USE_SAML);
        edit.remove(SECURE_KEY_STR_USER_NAME);
        edit.remove(SECURE_KEY_STR_PASSWORD);
        edit.remove(SECURE_KEY_STR_AUTH_SERVER_TOKEN);

        // user's passcode settings
        edit.remove(Preferences.KEY_PASSCODE);
        edit.remove(Preferences.KEY_PASSCODE_LOCK);
        edit.remove(Preferences.KEY_PASSCODE_FAIL);
        edit.remove(Preferences.KEY_UPGRADABLE);

        edit.commit();
        cachedWorkspaceId = null;
    }

    /**
     * Optionally clears the remembered last user name first, then hands the logout itself to
     * LoginOperation.
     */
    public static void logoutAndClearAllData(Context context, boolean clearSavedUsername) {
        if (clearSavedUsername) {
            clearStoredUsername(context);
        }
        LoginOperation loginOperation = new LoginOperation();
        loginOperation.logout();
    }

    public static void openActivityOnLogout(Context context) {
        Intent intent = getLogoutIntent();
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TOP drops any
        // activities above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void clearStoredUsername(Context context) {
        SharedPreferences prefs = Common.getSharedPreferences(context);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PREF_LAST_USERNAME);
        edit.commit();
    }

    public static String getCurrentLanguage(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        return conf.locale.getLanguage();
    }

    public static String getCurrentLanguageFullString(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        return conf.locale.toString();
    }

    public static Brand getCurrentBrand() {
        // Fixed at build time.
        return BuildConfig.BRAND;
    }

    public static void setupFbSDK(final Context context) {
        try {
            // Passes the installed versionName to the SDK settings; if the package is not found,
            // only the stack trace is printed.
            Settings.setAppVersion(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the path of the app's external files directory
     */
    public static String getExternalFilesDirPath(final Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        String path = null;
        // When the platform gives no directory, the conventional Android/data/<package>/files path
        // under external storage is built by hand without being created. Null is returned only if
        // external storage is unavailable as well.
        if (externalFilesDir == null) {
            Log.e(Common.TAG, "Not Found external files dir. Trying with manual path.");
            final File externalPath = Environment.getExternalStorageDirectory();
            if (externalPath == null)
                return null;

            final String dirPath = Util.createDirPath(externalPath.getAbsolutePath(),
                    "Android", "data", context.getPackageName(), "files");
            externalFilesDir = new File(dirPath);
        }

        Log.d(Common.TAG, "External Files Dir path: " + externalFilesDir.getPath());
        path = externalFilesDir.getPath();

        return path;
    }

    /**
     * Returns the external temporary directory for shared files
     */
    public static String getExternalTempSharedDirectory(final Context context) {
        final File externalPath = Environment.getExternalStorageDirectory();
        String path = null;
        final String externalStorageState = Environment.getExternalStorageState();
        // Creates the temp folder only when storage is mounted; otherwise the method returns null.
        if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
            path = Util.createDirPath(externalPath.getAbsolutePath(),
                    context.getPackageName(), "temp");
            File folderPath = new File(path);
            if (!folderPath.exists())
                folderPath.mkdirs();
        }

        return path;
    }

    public static boolean isLiteAccount() {
        // Lite means the stored account type equals BAS; null or any other code is not lite.
        String accountType = getSharedPreferences(HTApplication.getAppContext()).getString(Preferences.KEY_ACCOUNT_TYPE, null);
        return Common.Preferences.ACCOUNT_TYPE_BASIC.equals(accountType);
    }

    /**
     * Returns "" if the package info cannot be read.
     */
    public static String getVersionName() {
        String vName = "";
        try {
            Context context = HTApplication.getAppContext();
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            vName = pinfo.versionName;
        } catch (final Exception e) {

        }
        return vName;
    }

    public enum FolderViewType {List, Grid}

    public static void setFolderViewType(Context context, FolderViewType viewType) {
        getSharedPreferences(context).edit().putString(PREF_FOLDER_VIEW_TYPE, viewType.name()).commit();
    }

    public static FolderViewType getFolderViewType(Context context) {
        // Stored as the enum name. A missing value falls back to List, and an unrecognised one
        // does the same with a warning.
        final String prefVal = getSharedPreferences(context).getString(PREF_FOLDER_VIEW_TYPE, null);
        FolderViewType viewType = FolderViewType.List;
        if (prefVal != null) {
            try {
                viewType = FolderViewType.valueOf(prefVal);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "FolderViewType read error: " + e);
            }
        }

        return viewType;
    }

    /**
     * Pauses the transfer services, then restarts the app at the splash screen.
     */
    public static void closeApp(@NotNull final Context context) {
        closeAllServices();
        closeAllActivities(context);
    }

    private static void closeAllServices() {
        SendService.pause();
        DownloadService.pause();
        UploadService.pause();
    }

    private static void closeAllActivities(@NotNull final Context context) {
        final Intent close = new Intent(context, SplashActivity.class);
        close.putExtra("force_close", true);
        // CLEAR_TASK together with NEW_TASK empties the task, so the splash activity carrying
        // force_close is the only one left.
        close.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(close);
    }

    /**
     * Continues to the intent in the startingIntent extra, or to the folders screen if there is
     * none, in a fresh task, then finishes the login activity.
     */
    public static void completeLogin(final Activity activity) {
        final Intent intent = activity.getIntent();
        Intent startingIntent = null;
        if (intent != null) {
            startingIntent = intent.getParcelableExtra("startingIntent");
            if (startingIntent == null) {
                startingIntent = Common.getInitialActivityIntent();
            }
        }
        startingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(startingIntent);
        activity.finish();
    }
}
