// Stand-in for Fiksu's com.fiksu.asotracking.FiksuTrackingManager (not served by Maven): it only
// keeps what it is given and sends nothing anywhere.
package com.fiksu.asotracking;

import android.app.Application;
import android.content.Context;

public class FiksuTrackingManager {
    private static Application sApplication;
    private static String sRegistrationUsername;

    public static void initialize(Application application) {
        sApplication = application;
    }

    public static void uploadRegistrationEvent(Context context, String username) {
        sRegistrationUsername = username;
    }
}
