package com.lantanix.android.branding;

import android.app.Activity;
import android.content.Intent;

import org.jetbrains.annotations.NotNull;

/** Interface for providing a login activity for a specific white label app. It allows each app to
 * decide to use our login workflow activity, or another activity built for logging in or signing up
 * for their service. */
public interface LoginProvider {

    /** Gets an Intent for launching an Activity that should handle logging in or signing up for the
     * service.
     *
     * @param context a non-null Activity used for creating the Intent
     * @return the non-null Intent to launch an Activity with
     */
    @NotNull
    public Intent getLoginIntent(@NotNull Activity context);

    /** Gets an Intent for launching an Activity that should only handle re-login situations.
     *
     * @param context a non-null Activity used for creating the Intent
     * @return the non-null Intent to launch an Activity with
     */
    @NotNull
    public Intent getReauthIntent(@NotNull Activity context);
}
