package com.lantanix.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ListView;

import com.lantanix.android.Common;
import com.lantanix.android.R;
import com.lantanix.android.StandInServerRule;
import com.lantanix.android.db.HTFolderDBHelper;
import com.lantanix.android.libmobcom.StandInServer;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.ui.ChangeServerDialog;
import com.lantanix.android.ui.SettingsActivity;
import com.lantanix.android.ui.SplashActivity;
import com.lantanix.android.ui.folders.FoldersActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Rule
    public StandInServerRule rule = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** From the start to the settings screen through the drawer of the folders screen, once that has stored the workspace. */
    static ActivityController<SettingsActivity> openSettings() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Waits up to 15000 ms of wall time, idling the main thread in 10 ms steps, for the root
        // folder with id 0 to be stored; on time out it goes on rather than failing.
        for (long end = System.currentTimeMillis() + 15000; HTFolderDBHelper.getHTFolder(0L) == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        DrawerLayout drawer = folders.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
        // Gives the drawer a second to open before its settings item is clicked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        folders.findViewById(R.id.nav_item_settings).performClick();
        // The drawer starts its pick with startActivityIfNeeded once closed, which Robolectric does
        // not record; the pick is read where the drawer keeps it until then.
        Intent settings = ReflectionHelpers.getField(folders, "nextActivity");
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup();
    }

    /** Taps the settings entry with this key. */
    static void click(SettingsActivity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        // Scans every row and clicks each one with the key, then runs the posted work.
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // The click goes through the list with no row view, using the position as both
                // position and id.
                list.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static Dialog serverDialog(SettingsActivity settings) {
        click(settings, "pref_server");
        // The dialog fragment is looked up by its class name, the tag it is shown under.
        return ((ChangeServerDialog) settings.getFragmentManager().findFragmentByTag(ChangeServerDialog.class.getName())).getDialog();
    }

    private static Preference entry(SettingsActivity settings, int position) {
        return (Preference) ((ListView) settings.findViewById(android.R.id.list)).getItemAtPosition(position);
    }

    @Test
    public void settingsShowTheAccountKeepANewServerAndChangeTheLanguage() throws Exception {
        rule.signUpAndLogIn("ann@example.com", "secret");
        // Folder 0 is the root, so Trips is created inside it.
        long trips = rule.server.addFolder("ann@example.com", 0, "Trips");
        rule.server.addFile("ann@example.com", 0, "a.bin", new byte[150000]);
        rule.server.addFile("ann@example.com", trips, "b.bin", new byte[2600000]);
        ActivityController<SettingsActivity> controller = openSettings();
        SettingsActivity settings = controller.get();
        assertEquals("ann@example.com", entry(settings, 0).getTitle());
        assertEquals("Lite", entry(settings, 0).getSummary());
        // 150000 + 2600000 bytes is 2750000, shown as 2.75 MB, so the total counts files in every
        // folder and uses units of 1000000 bytes.
        assertEquals("2.75 MB of 2.15 GB used", entry(settings, 1).getSummary());

        // The log goes to the mail app as a content Uri that it is granted to read.
        click(settings, "pref_email_log");
        // The mail intent is wrapped as the extra of the intent that was actually started.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The same Uri is put in the clip data as well as the stream extra, so the read grant
        // covers it.
        assertEquals(log, mail.getClipData().getItemAt(0).getUri());
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading one byte through the content resolver shows the log can be opened and is not
        // empty.
        try (InputStream in = app.getContentResolver().openInputStream(log)) {
            assertTrue(in.read() != -1);
        }

        // An address that is no server's: calls fail as with a server that can't be reached.
        Dialog server = serverDialog(settings);
        ((EditText) server.findViewById(R.id.editText)).setText("not a server address");
        server.findViewById(R.id.positive_button).performClick();
        // After the bad address is saved, creating a user fails with the unreachable error.
        assertEquals(MobCom.ERROR_SERVER_UNREACHABLE, StandInServerRule.createUser("Bob", "Ray", "bob@example.com", "pw").getErrorCode());

        StandInServer other = new StandInServer(0, null);
        server = serverDialog(settings);
        // The dialog's export button writes the log and reports the exported path in a toast.
        server.findViewById(R.id.export_log).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("log file exported to "));
        ((EditText) server.findViewById(R.id.editText)).setText(other.getUrl());
        server.findViewById(R.id.positive_button).performClick();
        assertEquals(other.getUrl(), Common.getAPIServerURL(app));
        // The stored address is used for new calls: the user is created on the second server, not
        // the rule's.
        assertEquals(0, StandInServerRule.createUser("Bob", "Ray", "bob@example.com", "pw").getErrorCode());
        assertTrue(other.state().getJSONObject("accounts").has("bob@example.com"));
        other.stop();

        // Position 3 holds the language entry, which shows English before any choice.
        assertEquals("English", entry(settings, 3).getSummary());
        // Until one is chosen, none is stored, so the app follows the device's language.
        assertFalse(Common.getSharedPreferences(app).contains(Common.Preferences.KEY_LANGUAGE));
        click(settings, Common.Preferences.KEY_LANGUAGE);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is French, as the titles checked below show.
        shadowOf(languages).clickOnItem(1);
        // The list posts its dismiss to a layout pass that Robolectric does not run.
        languages.dismiss();
        ShadowLooper.idleMainLooper();
        // The screen is read from the controller again, after the language change.
        settings = controller.get();
        assertEquals("Paramètres", settings.getActionBar().getTitle());
        assertEquals("Langue", entry(settings, 3).getTitle());
        assertEquals("Français", entry(settings, 3).getSummary());

        // After a restart HTApplication.loadLanguage applies the stored choice again.
        Common.setLocale("en", app.getResources());
        app.onConfigurationChanged(app.getResources().getConfiguration());
        // A configuration change carrying English still leaves the French string, so the stored
        // choice takes precedence over the locale just set.
        assertEquals("Paramètres", app.getString(R.string.activity_settings_title));
    }
}
