/*
 * Builds the two intents used for authentication: a plain one for the normal login screen, and one
 * that re-authenticates through the corporate web login screen. The reauth intent carries its
 * settings as extras whose keys are strings prefixed with that activity's class name, so the keys
 * written here must match the ones that activity looks up.
 */
package com.lantanix.android.branding.hightail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lantanix.android.Common;
import com.lantanix.android.branding.LoginProvider;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.ui.LoginActivity;
import com.lantanix.android.ui.onboarding.CorporateWebLoginActivity;

import org.jetbrains.annotations.NotNull;

public class HightailLoginProvider implements LoginProvider {
    @NotNull
    @Override
    public Intent getLoginIntent(@NotNull Activity context) {
        return new Intent(context, LoginActivity.class);
    }

    @NotNull
    @Override
    public Intent getReauthIntent(@NotNull Activity context) {
        Intent intent = new Intent(context, CorporateWebLoginActivity.class);

        // A capacity of 5 matches the five extras put below; it only sizes the bundle and does not
        // limit it.
        Bundle extras = new Bundle(5);
        extras.putString("com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.AUTH_SERVER_URL", "");
        extras.putString("com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.AUTH_COMPLETE_URL", "");
        extras.putString("com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.USERNAME",
                Common.getLoggedInUsername(context));
        extras.putSerializable("com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.AUTH_MODE",
                MobCom.AuthMode.AUTH_SAML);
        extras.putBoolean("com.lantanix.android.ui.onboarding.CorporateWebLoginActivity.IS_REAUTH", true);
        intent.putExtras(extras);

        return intent;
    }
}
