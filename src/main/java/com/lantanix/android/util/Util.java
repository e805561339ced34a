package com.lantanix.android.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lantanix.android.Common;
import com.lantanix.android.HTApplication;
import com.lantanix.android.R;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.model.HTItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers shared across the app. Times passed in are epoch seconds unless a name says
 * otherwise.
 */
public class Util {
    private static final String TAG = Util.class.getSimpleName();

    private static final Set<String> IMAGE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> VIDEO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "mp4", "m4v", "3gp", "3g2", "webm", "mkv"));
    private static final Set<String> AUDIO_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "mp3", "m4a", "aac", "wav", "ogg", "flac", "mid", "midi", "amr"));

    /**
     * 72 hours in seconds: the expiration warning starts three parts this long before expiry to
     * one part halfway through the batch lifetime, as in ExpireTimeIndicatorView.
     */
    private static final long CRUNCH_TIME = 72 * 60 * 60;

    private Util() {
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static boolean hasApiLevel(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }

    public static boolean isValidEmail(String email) {
        return Common.Regex.VALID_EMAIL_REGEX.matcher(email).matches();
    }

    /**
     * Checks every address in a comma separated recipient string. On the first invalid one the
     * field gets an error and IllegalArgumentException is thrown.
     */
    public static void validateEmailsStrings(Context context, EditText field, String emails) throws IllegalArgumentException {
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(emails)) {
            if (!isValidEmail(token.getAddress())) {
                field.setError(context.getString(R.string.recipient_invalid_email));
                throw new IllegalArgumentException("Invalid email: " + token.getAddress());
            }
        }
    }

    /**
     * True when the login error says the account was deactivated; the server reports this in the
     * message text only.
     */
    public static boolean isAccountDeactivated(int errorCode, String errorMsg) {
        return errorCode != 0 && errorMsg != null && errorMsg.toLowerCase(Locale.US).contains("deactivated");
    }

    /**
     * Compares dotted numeric versions part by part, missing parts counting as 0. Throws
     * IllegalArgumentException for null or non-numeric versions.
     */
    public static int compareVersionStrings(String version1, String version2) throws IllegalArgumentException {
        if (version1 == null || version2 == null)
            throw new IllegalArgumentException("Version is null");
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (p1 != p2)
                return p1 < p2 ? -1 : 1;
        }
        return 0;
    }

    public static String createDirPath(String... parts) {
        return TextUtils.join(File.separator, parts);
    }

    /**
     * Returns false, after logging, when the copy fails.
     */
    public static boolean copyFile(File source, File destination) {
        try {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(destination);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1)
                        out.write(buffer, 0, len);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Copy of " + source + " to " + destination + " failed: " + e);
            return false;
        }
    }

    /**
     * Deletes a copy made in the shared external temp directory.
     */
    public static void deleteExternalTempFile(Context context, String fileName) {
        String tempDir = Common.getExternalTempSharedDirectory(context);
        if (tempDir != null && fileName != null)
            new File(tempDir, fileName).delete();
    }

    /**
     * Lowercased extension of the file name in path, without the dot, or null when it has none.
     */
    public static String getExtension(String path) {
        return HTFile.generateFileExtension(new File(path).getName());
    }

    public static boolean isImage(String extension) {
        return IMAGE_EXTENSIONS.contains(extension);
    }

    public static boolean isImage(File file) {
        return isImage(getExtension(file.getPath()));
    }

    public static boolean isVideo(String extension) {
        return VIDEO_EXTENSIONS.contains(extension);
    }

    public static boolean isVideo(File file) {
        return isVideo(getExtension(file.getPath()));
    }

    /**
     * Audio or video that the media player can play.
     */
    public static boolean isMedia(String extension) {
        return AUDIO_EXTENSIONS.contains(extension) || VIDEO_EXTENSIONS.contains(extension);
    }

    public static boolean isMedia(File file) {
        return isMedia(getExtension(file.getPath()));
    }

    public static String formattedFileSize(long size) {
        if (size < 1024)
            return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /**
     * Percent (0 to 100) of progress against max; 0 when max is not positive.
     */
    public static int normalizeProgress(long progress, long max) {
        return max <= 0 ? 0 : (int) (progress * 100 / max);
    }

    /**
     * Format takes the file size and the modified date.
     */
    public static String getFileMetadataFormattedString(HTItem item, String format, SimpleDateFormat dateFormat) {
        return String.format(format, formattedFileSize(item.getSize()),
                dateFormat.format(new Date(item.getUpdatedOn() * 1000L)));
    }

    /**
     * Format takes the modified date.
     */
    public static String getFolderMetadataFormattedString(HTItem item, String format, SimpleDateFormat dateFormat) {
        return String.format(format, dateFormat.format(new Date(item.getUpdatedOn() * 1000L)));
    }

    /**
     * The date of time (epoch seconds) in the date_format pattern. With relativeDay, today and
     * yesterday are named instead.
     */
    public static String getFormattedDate(Context context, long time, boolean relativeDay) {
        long millis = time * 1000L;
        if (relativeDay && (DateUtils.isToday(millis) || DateUtils.isToday(millis + DateUtils.DAY_IN_MILLIS))) {
            return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
                    DateUtils.DAY_IN_MILLIS).toString();
        }
        Locale locale = context.getResources().getConfiguration().locale;
        return new SimpleDateFormat(context.getString(R.string.date_format), locale).format(new Date(millis));
    }

    /**
     * Whole days (rounded up) left until expiration once the expiration warning period has begun;
     * -1 before that, after expiry, or when the batch never expires (expirationTime of 0 or less).
     */
    public static int daysTillExpired(long expirationTime, long creationTime) {
        long now = System.currentTimeMillis() / 1000;
        long warnFrom = (3 * (expirationTime - CRUNCH_TIME) + (expirationTime + creationTime) / 2) / 4;
        if (expirationTime <= 0 || now > expirationTime || now < warnFrom)
            return -1;
        return (int) ((expirationTime - now + DateUtils.DAY_IN_MILLIS / 1000 - 1) / (DateUtils.DAY_IN_MILLIS / 1000));
    }

    /**
     * "Expired" for a batch past its expiration time, the expiration date and time while the
     * warning period lasts (see daysTillExpired), otherwise null.
     */
    public static String createFileExpirationText(long expirationTime, long creationTime, int fileCount) {
        Resources res = HTApplication.getAppContext().getResources();
        if (expirationTime > 0 && expirationTime < System.currentTimeMillis() / 1000)
            return res.getString(R.string.expired);
        if (daysTillExpired(expirationTime, creationTime) < 0)
            return null;
        Locale locale = res.getConfiguration().locale;
        Date date = new Date(expirationTime * 1000L);
        String dateString = new SimpleDateFormat(res.getString(R.string.date_format), locale).format(date);
        String timeString = new SimpleDateFormat(res.getString(R.string.time_format), locale).format(date).toLowerCase();
        return String.format(res.getQuantityString(R.plurals.these_files_expire_timestamp, fileCount),
                res.getString(R.string.date_time_combined_format, dateString, timeString));
    }

    /**
     * Fills an HTML format with the arguments, text ones HTML-escaped, and parses the result.
     */
    public static Spanned htmlFormat(String format, Object... args) {
        Object[] escaped = new Object[args.length];
        for (int i = 0; i < args.length; i++)
            escaped[i] = args[i] instanceof CharSequence ? TextUtils.htmlEncode(args[i].toString()) : args[i];
        return Html.fromHtml(String.format(format, escaped));
    }

    /**
     * Draws the bold parts of text with an extra fake-bold stroke, which stays visible on light
     * typefaces.
     */
    public static CharSequence doubleBold(Spanned text) {
        SpannableString result = new SpannableString(text);
        for (StyleSpan span : result.getSpans(0, result.length(), StyleSpan.class)) {
            if ((span.getStyle() & Typeface.BOLD) != 0) {
                result.setSpan(new CharacterStyle() {
                    @Override
                    public void updateDrawState(TextPaint tp) {
                        tp.setFakeBoldText(true);
                    }
                }, result.getSpanStart(span), result.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    public static void setCompoundDrawablesOnTextView(TextView textView, int start, int top, int end, int bottom) {
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);
    }

    public static void removeGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    public static void showKeyboard(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(View view) {
        hideKeyboard(view.getContext(), view);
    }

    /**
     * Short toast placed just above anchor, for example a long-pressed action button.
     */
    public static void showAnchoredToast(Context context, String text, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] - anchor.getHeight());
        toast.show();
    }

    /**
     * Shows the exception's title and message (defaults when missing) over the foreground
     * activity.
     */
    public static void showSimpleAlertDialogFragment(HTServerException ex) {
        Resources res = HTApplication.getAppContext().getResources();
        String title = ex.getTitle() != null ? ex.getTitle() : res.getString(R.string.error_default_title);
        String message = ex.getMessage() != null ? ex.getMessage() : res.getString(R.string.error_defualt_message);
        SimpleAlertDialog.newInstance(title, message, android.R.string.ok).showInForegroundAllowingStateLoss();
    }

    public static void showSimpleAlertDialogFragment(FragmentManager fragmentManager, int titleId, int messageId,
                                                     int buttonId, String tag) {
        Resources res = HTApplication.getAppContext().getResources();
        SimpleAlertDialog.newInstance(res.getString(titleId), res.getString(messageId), buttonId)
                .show(fragmentManager, tag);
    }

    public static String getDetailedExceptionString(HTServerException ex) {
        return String.format(Locale.US, "errorCode:%d title:%s message:%s cause:%s",
                ex.getErrorCode(), ex.getTitle(), ex.getMessage(), ex.getCause());
    }

    /**
     * The URIs of the clip's items, or null when it holds none.
     */
    public static List<Uri> getUrisFromClipData(ClipData clipData) {
        List<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < clipData.getItemCount(); i++) {
            Uri uri = clipData.getItemAt(i).getUri();
            if (uri != null)
                uris.add(uri);
        }
        return uris.isEmpty() ? null : uris;
    }

    /**
     * Decodes UTF-8 bytes and writes every non-ASCII character as a JSON style \\uXXXX escape.
     */
    public static String unicodeEscapeNonAscii(byte[] utf8Bytes) {
        String text = new String(utf8Bytes, Charset.forName("UTF-8"));
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80)
                builder.append(c);
            else
                builder.append(String.format("\\u%04x", (int) c));
        }
        return builder.toString();
    }

    /**
     * PBKDF2 (HMAC-SHA1) key of keyLength bits from the passphrase and salt.
     */
    public static SecretKeySpec generatePBEKey(String passphrase, byte[] salt, int iterations, int keyLength) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] key = factory.generateSecret(new PBEKeySpec(passphrase.toCharArray(), salt, iterations, keyLength)).getEncoded();
            return new SecretKeySpec(key, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Application name and version, then the Android version and device model.
     */
    public static String getUserAgent(Context context) {
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return context.getString(R.string.app_name) + "/" + version + " (Android " + Build.VERSION.RELEASE
                + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /**
     * The system HTTP proxy as "host:port", or "" when none is set.
     */
    public static String getHTTPProxy(Context context) {
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.isEmpty())
            return "";
        String port = System.getProperty("http.proxyPort");
        return (port == null || port.isEmpty()) ? host : host + ":" + port;
    }
}
