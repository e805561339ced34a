/*
 * Builds the settings screen from R.xml.preferences, sends clicks on the listed keys to a dialog
 * or to PreferenceActions, and switches the locale when the language list changes. onCreate wires
 * the listeners and fills the account, language and storage rows. onResume refreshes the passcode
 * box each time the screen is shown. updateAccountType reads values from shared preferences and
 * the folder database, and being public it can be called again to refresh those rows.
 */
package com.lantanix.android.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.format.Formatter;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.model.HTFolder;
import com.lantanix.android.ui.preferences.ProgressPreference;

/**
 * The settings screen: account and storage, passcode lock, language, server address, and the
 * entries handled by PreferenceActions.
 */
public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {

    /**
     * These keys must match android:key values in R.xml.preferences; findPreference returns null
     * for a key that is not there.
     */
    private static final String KEY_ACCOUNT = "pref_account";
    private static final String KEY_STORAGE = "pref_storage";
    private static final String KEY_SERVER = "pref_server";
    private static final String KEY_TUTORIAL = "pref_tutorial";
    private static final String KEY_TOS = "pref_tos";
    private static final String KEY_RATE = "pref_rate";
    private static final String KEY_FEEDBACK = "pref_feedback";
    private static final String KEY_EMAIL_LOG = "pref_email_log";
    private static final String KEY_EXPORT_LOG = "pref_export_log";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any findPreference call, because the preferences exist only once the XML
        // has been inflated.
        addPreferencesFromResource(R.xml.preferences);

        // A key listed here that has no branch in onPreferenceClick is still reported as handled,
        // but nothing happens.
        String[] clickableKeys = {Common.Preferences.KEY_PASSCODE_LOCK, KEY_SERVER, KEY_TUTORIAL, KEY_TOS,
                KEY_RATE, KEY_FEEDBACK, KEY_EMAIL_LOG, KEY_EXPORT_LOG};
        for (String key : clickableKeys) {
            findPreference(key).setOnPreferenceClickListener(this);
        }
        // The list stores the chosen code under KEY_LANGUAGE, which HTApplication.loadLanguage reads.
        findPreference(Common.Preferences.KEY_LANGUAGE).setOnPreferenceChangeListener(this);
        // Until one is chosen, the list shows the language in use.
        ListPreference languagePref = (ListPreference) findPreference(Common.Preferences.KEY_LANGUAGE);
        // With persistence off, setValue shows the current language without writing it to shared
        // preferences. Persistence is then turned back on, so a language the user picks is saved.
        languagePref.setPersistent(false);
        languagePref.setValue(Common.getSelectedLanguage(getActivity()));
        languagePref.setPersistent(true);
        // The account row's title is the logged-in username, and its summary is set in
        // updateAccountType.
        findPreference(KEY_ACCOUNT).setTitle(Common.getLoggedInUsername(getActivity()));
        updateAccountType();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also runs on return from the passcode screen, so the box shows whether a passcode is set.
        ((CheckBoxPreference) findPreference(Common.Preferences.KEY_PASSCODE_LOCK))
                .setChecked(Common.isSetPasscode(getActivity()));
    }

    /**
     * Shows the account type and storage use last stored by UserInfoOperation.
     */
    public void updateAccountType() {
        Activity activity = getActivity();
        SharedPreferences prefs = Common.getSharedPreferences(activity);
        findPreference(KEY_ACCOUNT).setSummary(prefs.getString(Common.Preferences.KEY_ACCOUNT_TYPE_NAME, ""));

        // Both values default to 0 when nothing is stored, which shows 0 B of 0 B.
        long total = prefs.getLong(Common.Preferences.KEY_MAX_STORAGE, 0);
        // The workspace root folder (id 0) holds the size of everything stored.
        HTFolder root = HTFolderDBHelper.getHTFolder(0L);
        // A missing root row counts as no storage used.
        long used = root != null ? root.getSize() : 0;
        ProgressPreference storage = (ProgressPreference) findPreference(KEY_STORAGE);
        storage.setSummary(getString(R.string.prefs_storage_summary, Formatter.formatFileSize(activity, used),
                Formatter.formatFileSize(activity, total)));
        // The bar gets the raw byte counts, not the formatted strings above.
        storage.setProgress(used, total);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Applied to the app's resources now, and the screen is built again in the new language.
        Common.setLocale((String) newValue, getActivity().getApplicationContext().getResources());
        // The locale was set on the application's resources, so the recreated activity loads its
        // strings in the new language.
        getActivity().recreate();
        // Returning true lets the ListPreference store the new code under KEY_LANGUAGE.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Activity activity = getActivity();
        String key = preference.getKey();
        if (Common.Preferences.KEY_PASSCODE_LOCK.equals(key)) {
            // Unlike the other actions, which take the activity, this one takes the fragment
            // itself.
            PreferenceActions.handlePasscodeLock(this);
        } else if (KEY_SERVER.equals(key)) {
            // The dialog is tagged with its class name so the fragment manager can find it.
            new ChangeServerDialog().show(getFragmentManager(), ChangeServerDialog.class.getName());
        } else if (KEY_TUTORIAL.equals(key)) {
            PreferenceActions.handleFRE(activity);
        } else if (KEY_TOS.equals(key)) {
            PreferenceActions.handleTOS(activity);
        } else if (KEY_RATE.equals(key)) {
            PreferenceActions.handleRate(activity);
        } else if (KEY_FEEDBACK.equals(key)) {
            PreferenceActions.handleFeedback(activity);
        } else if (KEY_EMAIL_LOG.equals(key)) {
            PreferenceActions.handleEmailLogFile(activity);
        } else if (KEY_EXPORT_LOG.equals(key)) {
            PreferenceActions.handleExportLog(activity);
        }
        // Returning true stops the preference from also starting any intent set for it in the XML.
        return true;
    }
}
