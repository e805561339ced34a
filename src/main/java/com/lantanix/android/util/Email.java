package com.lantanix.android.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Builds an ACTION_SENDTO mailto intent and shows it through an app chooser.
 */
public class Email {

    private static final String FILE_PROVIDER_AUTHORITY = "com.lantanix.android.fileprovider";

    private Intent intent;
    private String recipient;
    private String subject;
    private String body;
    private String title;
    private Activity activity;
    private File attachment;

    private Email(EmailBuilder builder) {
        this.recipient = builder.recipient;
        this.subject = builder.subject;
        this.body = builder.body;
        this.title = builder.title;
        this.activity = builder.activity;
        this.attachment = builder.attachment;

        // The intent is fixed here. Builder changes made after build() do not reach this Email.
        createIntent();
        fillIntentWithData();
    }

    private void createIntent() {
        // A null recipient becomes an empty mailto address.
        this.intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", (recipient != null) ? recipient : "", null));
    }

    private void fillIntentWithData() {
        this.intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        this.intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        if (this.attachment != null) {
            // The attachment is passed as a content Uri that the chosen app is granted to read,
            // since it cannot open the app's private files by path. A SENDTO intent carries the
            // grant only through its ClipData.
            Uri stream = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, this.attachment);
            this.intent.putExtra(android.content.Intent.EXTRA_STREAM, stream);
            this.intent.setClipData(ClipData.newRawUri(null, stream));
            this.intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Shows the email activity list. This is the method to call to show the email intent
     */
    public void send() {
        // The chooser is started from the builder's activity, so that activity must not be null.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static class EmailBuilder {

        private File attachment;
        private String body;
        private final Activity activity;
        private String recipient;
        private String subject;
        private String title;

        /**
         * Constructor for the email object
         *
         * @param activity the current activity object
         */
        public EmailBuilder(Activity activity) {
            // The activity is required. send() starts the chooser from it.
            this.activity = activity;
        }

        /**
         * Sets the recipient address
         *
         * @param recipient address of the recipient
         */
        public EmailBuilder recipient(String recipient) {
            this.recipient = recipient;
            return this;
        }

        /**
         * Adds a subject message in Email
         *
         * @param subject to place in subject field
         */
        @NotNull
        public EmailBuilder subject(String subject) {
            this.subject = subject;
            return this;
        }

        /**
         * Adds a message in the email
         *
         * @param body message to add in the message body
         */
        @NotNull
        public EmailBuilder body(String body) {
            this.body = body;
            return this;
        }

        /**
         * Adds a title to the picker dialog
         *
         * @param pickerTitle text to change the title according to action
         */
        public EmailBuilder pickerTitle(String pickerTitle) {
            this.title = pickerTitle;
            return this;
        }

        /**
         * Sets the file you want to attach to this e-mail
         *
         * @param attachment file you want to attach to this email
         */
        public EmailBuilder attachment(File attachment) {
            this.attachment = attachment;
            return this;
        }

        /**
         * Each call creates a new Email with its own intent from the current builder values.
         */
        public Email build() {
            return new Email(this);
        }
    }


}
