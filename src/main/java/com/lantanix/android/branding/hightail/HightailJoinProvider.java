/*
 * Supplies the intent that starts the sign-up flow: each call returns a new explicit intent for
 * JoinFlowActivity, built from the caller's activity and carrying no extras.
 */
package com.lantanix.android.branding.hightail;

import android.app.Activity;
import android.content.Intent;

import com.lantanix.android.branding.JoinProvider;
import com.lantanix.android.ui.onboarding.JoinFlowActivity;

import org.jetbrains.annotations.NotNull;

public class HightailJoinProvider implements JoinProvider {
    @NotNull
    @Override
    public Intent getJoinIntent(@NotNull Activity context) {
        return new Intent(context, JoinFlowActivity.class);
    }
}
