/*
 * Writes a secure preference, reads it and an unset one back, then searches the raw shared
 * preferences for the plain value.
 */
package com.lantanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecurePreferencesTest {

    @Test
    public void securePreferencesGiveBackWhatTheyStoredWithoutKeepingTheValueInTheClear() {
        Context context = RuntimeEnvironment.getApplication();
        Common.setSecurePref(context, Common.SECURE_KEY_STR_PASSWORD, "s3cret pass");

        assertEquals("s3cret pass", Common.getSecurePref(context, Common.SECURE_KEY_STR_PASSWORD));
        assertEquals("", Common.getSecurePref(context, Common.SECURE_KEY_STR_USER_NAME));
        String stored = Common.getSharedPreferences(context).getAll().toString();
        // Searching the text of the whole map catches the plain value under any key, not only the
        // password's, and the dump itself becomes the failure message.
        assertFalse(stored, stored.contains("s3cret pass"));
    }
}
