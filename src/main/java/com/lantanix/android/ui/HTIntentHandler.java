/*
 * Turns the Intent that launched the app into the Intent of the activity that should open first. A
 * VIEW intent with a batch link, given directly or embedded in a web link, opens the tracker on
 * that batch. A SEND or SEND_MULTIPLE intent that carries one of the two boolean extras and at
 * least one content Uri opens the upload screen or the send composer. Every other case falls back
 * to Common.getInitialActivityIntent(), so the result is never null. The nested classes parse and
 * validate the two link formats.
 */
package com.lantanix.android.ui;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.ui.send.SendComposerActivity;
import com.lantanix.android.ui.tracker.TrackerActivity;
import com.lantanix.android.ui.upload.UploadActivity;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.UriUtils;
import com.lantanix.android.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"deprecation"})
public class HTIntentHandler {

    public static final String OUTPUT_KEY_BATCH_ID = "batchId";
    public static final String KEY_STARTING_INTENT = "startingIntent";
    public static final String INPUT_EXTRA_ACTION_HT_SEND = "action.ht.send";
    public static final String INPUT_EXTRA_ACTION_HT_SAVE = "action.ht.save";

    private static final String TAG = HTIntentHandler.class.getSimpleName();

    public static Intent createStartingActivityIntent(@NotNull Intent srcIntent) {
        Intent startingActivityIntent = null;
        Uri deepUrl = srcIntent.getData();


        String intentAction = srcIntent.getAction();
        if (intentAction != null) {

            if (intentAction.equals(Intent.ACTION_VIEW)) {
                if (deepUrl != null) {
                    // A null result here does not end the VIEW branch, because the same Uri is
                    // then tried as a web link with an embedded batch link.
                    HTCloudDeepUrl cloudDeepUrl = HTCloudDeepUrl.create(deepUrl);
                    if (cloudDeepUrl != null) {
                        startingActivityIntent = createShowBatchInTrackerIntent(cloudDeepUrl.getBatchId());

                    } else {
                        // not a batch url, but it may be a mobile recipient url that embeds a cloud deep url
                        MobileRecipientEmbeddedDeepUrl mobileRecipientDeepUrl = MobileRecipientEmbeddedDeepUrl.
                                create(deepUrl);
                        // The web link can match while its embedded link is not a valid batch
                        // link. In that case getHTCloudDeepUrl returns null and the fallback is
                        // used.
                        if (mobileRecipientDeepUrl != null) {
                            cloudDeepUrl = mobileRecipientDeepUrl.getHTCloudDeepUrl();
                            if (cloudDeepUrl != null) {
                                startingActivityIntent = createShowBatchInTrackerIntent(cloudDeepUrl.getBatchId());
                            }
                        }
                    }
                }
            } else if (intentAction.equals(Intent.ACTION_SEND) ||
                       intentAction.equals(Intent.ACTION_SEND_MULTIPLE)) {

                Log.i(TAG, "got ACTION_SEND! " +
                           INPUT_EXTRA_ACTION_HT_SEND + "=" + srcIntent.getBooleanExtra(INPUT_EXTRA_ACTION_HT_SEND, false)
                           + "; " +
                           INPUT_EXTRA_ACTION_HT_SAVE + "=" + srcIntent.getBooleanExtra(INPUT_EXTRA_ACTION_HT_SAVE, false)
                           + "; type=" + srcIntent.getType() + "; uri=" + deepUrl);

                // Both extras default to false. A share intent without them, for example one sent
                // by the system chooser, falls through to the initial activity.
                boolean saveToHighTail = srcIntent.getBooleanExtra(INPUT_EXTRA_ACTION_HT_SAVE, false);
                boolean sendWithHightTail = srcIntent.getBooleanExtra(INPUT_EXTRA_ACTION_HT_SEND, false);


                List<Uri> contentUris = getContentUrisFromSendActionIntent(srcIntent);
                Log.i(TAG, "contentUri:" + contentUris);

                // A null list and an empty list are handled the same way: no upload or send screen
                // is opened.
                if ((saveToHighTail || sendWithHightTail) &&
                    contentUris != null && !contentUris.isEmpty()) {

                    if (saveToHighTail) {
                        startingActivityIntent = createSaveContentIntent(contentUris);
                    }
                    // When both extras are true, the send intent replaces the save intent built
                    // just above, so send takes priority.
                    if (sendWithHightTail) {
                        startingActivityIntent = createSendContentIntent(contentUris);
                    }

                }
            }
        }

        // fall back to the regular entry point
        if (startingActivityIntent == null) {
            // This fallback covers a null action, an unrecognised action, an unparsable link and a
            // share without usable content.
            startingActivityIntent = Common.getInitialActivityIntent();
        }

        return startingActivityIntent;
    }

    /**
     * Files may be passed as the intent data, in EXTRA_STREAM, or as ClipData items. The ClipData API
     * may be called only if API level is <b>16+</b>
     * @param intent that received from other app
     * @return List of Uri pointing to files. null if no usable content Uris are found
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static List<Uri> getContentUrisFromSendActionIntent(Intent intent) {
        // Sources are tried in priority order: the intent data Uri, then EXTRA_STREAM, then
        // ClipData. The first source present decides the result, even when later ones also hold
        // Uris.
        List<Uri> out = new LinkedList<Uri>();
        Uri dataUri = intent.getData();
        if (dataUri != null) {
            out.add(dataUri);
        } else {
            boolean forMultipleSending = Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction());
            if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                if (forMultipleSending) {
                    // For SEND_MULTIPLE the stream extra is a list. That list replaces the
                    // LinkedList created above and is returned as it is.
                    out = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                } else {
                    Uri streamExtraUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    out.add(streamExtraUri);
                }
            } else {
                // Below API 16 this block is skipped, so an intent whose files exist only as
                // ClipData gives null on older devices.
                if (Util.hasApiLevel(Build.VERSION_CODES.JELLY_BEAN)) {
                    // files to be sent may be stored as ClipData items
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        List<Uri> extractedUris = Util.getUrisFromClipData(clipData);
                        // Only a non-null result from Util.getUrisFromClipData ends the method
                        // here. Otherwise execution falls through to the null return below.
                        if (extractedUris != null) {
                            out = extractedUris;
                            return out;
                        }
                    }
                }
                // bail out - can't send/save plain text or other wrong selection
                Log.i(TAG, "uh oh. we have plain text uri. crap...");
                // Returning null tells createStartingActivityIntent that there is nothing to save
                // or send. An intent holding only text, with no stream or ClipData, reaches this
                // line.
                out = null;
            }
        }

        return out;
    }

    private static Intent createShowBatchInTrackerIntent(String batchId) {
        Intent startingActivityIntent = TrackerActivity.getLaunchIntent();
        startingActivityIntent.putExtra(OUTPUT_KEY_BATCH_ID, batchId);
        // The value 1 is stored under the key "tab" as a fixed int next to the batch id for
        // TrackerActivity to read.
        startingActivityIntent.putExtra("tab", 1);
        return startingActivityIntent;
    }

    // Requires a non-empty list because of get(0) below. createStartingActivityIntent checks this
    // before calling. Each Uri becomes a file path when UriUtils can resolve one, and otherwise
    // its string form. The default message takes the first file's path and the total count, so
    // three shared files give a message built from file one and the number 3.
    private static Intent createSendContentIntent(List<Uri> contentUris) {
        SendComposerActivity.Builder builder = new SendComposerActivity.Builder(HTApplication.getAppContext());


        for (Uri eachUri : contentUris){
            String path = UriUtils.getFilePathFromUri(HTApplication.getAppContext(), eachUri);
            if (path == null){
                // no file path resolved, use the Uri itself
                path = eachUri.toString();
            }
            builder.addFile(path);
        }
        // the message line contains the name of the file, which is taken from Uri/Path of the FIRST file
        Uri fileUri = contentUris.get(0);
        // The first Uri is resolved a second time here, because the path from the loop above is
        // not kept.
        String path = UriUtils.getFilePathFromUri(HTApplication.getAppContext(), fileUri);
        if (path == null){
            // no file path resolved, use the Uri itself
            path = fileUri.toString();
        }

        SendComposerActivity.SendMode sendMode = SendComposerActivity.SendMode.FromDevice;
        builder.setSendMode(sendMode);
        builder.setMessage(SendComposerActivity.Builder.createDefaultMessage(sendMode, path, contentUris.size()));

        return builder.getIntent();
    }

    // Builds the upload screen intent from the same path-or-Uri-string conversion as the send
    // path. Order is kept, so the upload list follows the order of the shared items.
    private static Intent createSaveContentIntent(List<Uri> contentUris) {
        ArrayList<String> contentUriStrings = new ArrayList<String>(contentUris.size());
        for (Uri eachUri : contentUris){
            String path = UriUtils.getFilePathFromUri(HTApplication.getAppContext(), eachUri);
            if (path == null){
                // no file path resolved, use the Uri itself
                path = eachUri.toString();
            }
            contentUriStrings.add(path);
        }
        Intent uploadActivityLaunchIntent = UploadActivity.getLaunchIntent();
        // UploadActivity must read the list under exactly the key "files_to_upload".
        uploadActivityLaunchIntent.putStringArrayListExtra("files_to_upload", contentUriStrings);
        return uploadActivityLaunchIntent;
    }

    // Copies the nested starting intent from one intent to another under KEY_STARTING_INTENT. When
    // srcIntent is null, dstIntent is left unchanged. When the extra is missing, null is stored
    // under the key.
    public static void passIntentAsExtra(Intent srcIntent, @NotNull Intent dstIntent) {
        if (srcIntent!=null) {
            Parcelable startingIntent = srcIntent.getParcelableExtra(KEY_STARTING_INTENT);
            dstIntent.putExtra(KEY_STARTING_INTENT, startingIntent);
        }
    }

    public static class HTCloudDeepUrl {

        public static final String HT_CLOUD_URI_SCHEME = "ht-cloud";

        public static final String HOST = "open";
        public static final String BATCH_ID_PARAM = "batchId";

        Uri data;
        String batchId;

        public static HTCloudDeepUrl create(Uri data) {
            HTCloudDeepUrl result= null;
            if (HT_CLOUD_URI_SCHEME.equalsIgnoreCase(data.getScheme()) &&
                HOST.equalsIgnoreCase(data.getHost())) {
                String batchId = data.getQueryParameter(BATCH_ID_PARAM);
                // An empty batchId value such as ?batchId= passes this check. Only a missing
                // parameter gives null.
                if (batchId != null) {
                    result = new HTCloudDeepUrl(data, batchId);
                }
            }
            return result;
        }

        private HTCloudDeepUrl(Uri data, String batchId) {
            this.data = data;
            this.batchId = batchId;
        }

        public String getBatchId() {
            return batchId;
        }
    }

    // A web link of the form <host>/mobile/deeplinkandroid?deepURL=<encoded batch link>. It only
    // carries the embedded link; getHTCloudDeepUrl decides whether that link is usable.
    public static class MobileRecipientEmbeddedDeepUrl {

        public static final String HOST = "hightail.com";
        public static final String HOST_ALT = "lantanix.com";
        public static final String PATH_CONTROLLER = "mobile";
        public static final String PATH_METHOD = "deeplinkandroid";
        public static final String DEEP_URL_PARAM = "deepURL";

        Uri data;
        Uri deepUrl;

        public static MobileRecipientEmbeddedDeepUrl create(Uri data) {

            MobileRecipientEmbeddedDeepUrl result = null;
            String host = data.getHost();
            if (host == null) {
                return result;
            } else {
                // The host is lowercased and tested with contains, so subdomains and any host
                // containing either constant as a substring also match.
                host = host.toLowerCase();
                if (!host.contains(HOST) &&
                    !host.contains(HOST_ALT)) {
                    return result;
                }
            }

            List<String> pathParts = data.getPathSegments();
            if (pathParts == null) {
                return result;
            } else if (pathParts.size() != 2) {
                return result;
            } else if (!pathParts.get(0).equals(PATH_CONTROLLER)) {
                return result;
            } else if (!pathParts.get(1).equals(PATH_METHOD)) {
                return result;
            }

            // getQueryParameter returns the value already decoded, so the percent-encoded batch
            // link can be parsed directly as a Uri.
            String decodedDeepUrlParam = data.getQueryParameter(DEEP_URL_PARAM);
            if (decodedDeepUrlParam == null) {
                return result;
            } else {
                Uri deepUrl = Uri.parse(decodedDeepUrlParam);
                result = new MobileRecipientEmbeddedDeepUrl(data, deepUrl);
            }

            return result;
        }

        private MobileRecipientEmbeddedDeepUrl(Uri data, Uri deepUrl) {
            this.data = data;
            this.deepUrl = deepUrl;
        }

        /**
         * Can return null when the embedded link has the wrong scheme or host, or has no batchId.
         */
        public HTCloudDeepUrl getHTCloudDeepUrl() {
            return HTCloudDeepUrl.create(deepUrl);
        }
    }
}
