package com.lantanix.android.ui.tracker;

import com.lantanix.android.HTApplication;
import com.lantanix.android.R;

/**
 * This class represents the reply email that the user sends to the sender
 * of a received file tile.
 */
public class ContactSenderEmail extends ReplyEmail {

    /**
     * Reads the title through the application context, so no Activity is needed.
     */
    public static String getIntentTitle() {
        return HTApplication.getAppContext().getResources().getString(R.string.contact_sender_email_action_title);
    }
}
