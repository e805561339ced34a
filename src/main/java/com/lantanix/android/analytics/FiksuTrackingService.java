/*
 * Reports one analytics event to the Fiksu library: trackEvent turns the signup event into a
 * registration upload using the stored Context and does nothing for other names.
 */
package com.lantanix.android.analytics;

import android.content.Context;

import com.fiksu.asotracking.FiksuTrackingManager;

import java.util.Map;

public class FiksuTrackingService implements ITrackingService {
    private static final String TAG = FiksuTrackingService.class.getSimpleName();

    private final Context context;

    public FiksuTrackingService(Context context) {
        this.context = context;
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> params) {
        // Switching on a null eventName throws NullPointerException.
        switch (eventName) {
            case Events.EVENT_SIGNUP:
                FiksuTrackingManager.uploadRegistrationEvent(context, "");
                break;
        }
    }
}
