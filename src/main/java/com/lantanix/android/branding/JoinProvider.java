package com.lantanix.android.branding;

import android.app.Activity;
import android.content.Intent;

import org.jetbrains.annotations.NotNull;

/** Interface for providing a join activity for a specific white label app. It allows each app to
 * decide to use our join workflow activity, or another activity built for logging in or signing up
 * for their service. */
public interface JoinProvider {

    /** Gets an Intent for launching an Activity that should handle joining or signing up for the
     * service.
     *
     * @param context a non-null Activity used for creating the Intent
     * @return the non-null Intent to launch an Activity with
     */
    @NotNull
    public Intent getJoinIntent(@NotNull Activity context);
}
