/*
 * Connects the MobCom engine to Android by implementing the callbacks it uses for device details,
 * secure preference storage, HTTP transport, file encryption, date parsing and reauthentication.
 * One lazily created instance owns the MobCom object and a single pooled HTTP client that every
 * request shares; getMobComInst reaches the engine through that instance. makeRequest maps a
 * MobCom.NetworkRequest to a GET, POST/PUT or DELETE and can stream a download into a file or
 * upload a file as multipart. During streaming it reports progress through
 * mobcom.updateRequestProgress, and a non-zero reply aborts the transfer. encryptFile and
 * decryptFile both run cryptFile, which uses a cached AES key derived from stored credentials and
 * a persisted salt, and which another thread can stop with cancelCryptoOperation.
 */
package com.lantanix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;

import com.lantanix.android.branding.LoginProvider;
import com.lantanix.android.branding.LoginProviderFactory;
import com.lantanix.android.branding.PartnerParamProvider;
import com.lantanix.android.branding.PartnerParamProviderFactory;
import com.lantanix.android.db.HTFileDBHelper;
import com.lantanix.android.mobcom.MobCom;
import com.lantanix.android.model.HTFile;
import com.lantanix.android.service.DownloadService;
import com.lantanix.android.ui.HTIntentHandler;
import com.lantanix.android.util.FileOffsetBody;
import com.lantanix.android.util.Log;
import com.lantanix.android.util.UriUtils;
import com.lantanix.android.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDeleteHC4;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBaseHC4;
import org.apache.http.client.methods.HttpGetHC4;
import org.apache.http.client.methods.HttpPostHC4;
import org.apache.http.client.methods.HttpPutHC4;
import org.apache.http.client.methods.HttpRequestBaseHC4;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapperHC4;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtilsHC4;
import org.jetbrains.annotations.NotNull;

public class MobComHolder implements MobCom.MCClientCB {
    /**
     * Chunk size for copying download bodies into the target file, and the buffer size handed to
     * FileOffsetBody for uploads.
     */
    private final static int BUFFER_SIZE = 8192;

    /**
     * 1 MiB read chunk for cryptFile; the output buffer is sized from it, and cancellation is
     * checked once per chunk.
     */
    private final static int CRYPT_BUFFER_SIZE = 0x100000;
    final private String TAG = MobComHolder.class.getSimpleName();

    /**
     * Resolved once, when the class loads, from the brand current at that moment; getPartnerParams
     * only delegates to it.
     */
    private final static PartnerParamProvider paramProvider =
            PartnerParamProviderFactory.getProvider(Common.getCurrentBrand());
    private MobCom mobcom;
    private Context context;
    /**
     * Built once in the constructor with at most 5 connections per route and shared by all
     * requests; it is closed only in finalize.
     */
    private CloseableHttpClient httpClient;

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed object.
     */
    private volatile static MobComHolder instance = null;
    /**
     * Integer keys that MobCom passes to getSecureObject and setSecureObject; both methods map
     * them to the same preference names and must stay in step.
     */
    public static final int SECURE_KEY_VAL_USER_NAME = 0;
    public static final int SECURE_KEY_VAL_PASSWORD = 1;
    public static final int SECURE_KEY_VAL_AUTH_SERVER_TOKEN = 2;
    public static final int SECURE_KEY_VAL_AUTH_MODE = 3;

    /**
     * Guards cryptingFile and the reset of cancelCrypt together, so a cancel cannot land between
     * one crypt operation ending and the next starting.
     */
    final private Object cryptCancelLock = new Object();
    /**
     * Set by cancelCryptoOperation, polled after each chunk in cryptFile, and cleared in
     * cryptFile's finally block.
     */
    final private AtomicBoolean cancelCrypt = new AtomicBoolean(false);
    private File cryptingFile;
    /**
     * Derived key cached by getKey; once it is set, every later call returns it unchanged even if
     * the stored credentials change.
     */
    private SecretKeySpec key;

    /**
     * Only getInstance calls this, passing the application context, so no Activity is retained;
     * the new MobCom gets this object as its callback.
     */
    private MobComHolder(final Context context) {
        this.context = context;

        mobcom = new MobCom(this);

        HttpClientBuilder builder = HttpClients.custom();
        builder.setMaxConnPerRoute(5);
        httpClient = builder.build();
    }

    /**
     * Double-checked locking: the local copy avoids a second volatile read on the fast path, and
     * the re-check inside the lock stops two threads from both constructing an instance.
     */
    public static MobComHolder getInstance() {
        MobComHolder inst = instance;
        if (inst == null) {
            synchronized (MobComHolder.class) {
                inst = instance;
                if (inst == null) {
                    instance = inst = new MobComHolder(HTApplication.getAppContext());
                }
            }
        }
        return inst;
    }

    public static MobCom getMobComInst() {
        return getInstance().getMobCom();
    }

    @Override
    // make sure that close() check on client as it can fail/throw Exception
    protected void finalize() throws Throwable {
        try {
            // Closing can throw; the exception is swallowed so that the finally block still runs
            // super.finalize.
            httpClient.close();
        } catch (IOException ignore) {
        } finally {
            super.finalize();
        }
    }

    public MobCom getMobCom() {
        return mobcom;
    }

    @Override
    public String getUserAgent() {
        return Util.getUserAgent(context);
    }

    @Override
    public String getAppVersion() {
        // Returns the manifest versionName, or an empty string if the package lookup fails.
        PackageInfo pinfo;
        String version = "";
        try {
            pinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(),
                    0
            );
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    @Override
    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getDocsDirPath() {
        return context.getFilesDir().getPath();
    }

    @Override
    public String getSecureObject(int key) {
        // An unknown key returns an empty string without touching preferences, and a
        // RuntimeException from the read also gives an empty string, so callers cannot tell a
        // missing value from a failed read.
        String keyStr;
        switch (key) {
            case SECURE_KEY_VAL_USER_NAME:
                keyStr = "PREF_USER";
                break;
            case SECURE_KEY_VAL_PASSWORD:
                keyStr = "PREF_PASSWORD";
                break;
            case SECURE_KEY_VAL_AUTH_SERVER_TOKEN:
                keyStr = "PREF_SAML_BLOB";
                break;
            case SECURE_KEY_VAL_AUTH_MODE:
                keyStr = "PREF_AUTH_MODE";
                break;
            default:
                return "";
        }
        String retVal;
        try {
            retVal = Common.getSecurePref(context, keyStr);
        } catch (RuntimeException e) {
            retVal = "";
        }

        return retVal;
    }

    @Override
    public boolean setSecureObject(int key, String value) {
        // Returns true only if Common.setSecurePref completed without a RuntimeException; an
        // unknown key returns false before anything is written.
        boolean retVal = false;
        String keyStr;
        switch (key) {
            case SECURE_KEY_VAL_USER_NAME:
                keyStr = "PREF_USER";
                break;
            case SECURE_KEY_VAL_PASSWORD:
                keyStr = "PREF_PASSWORD";
                break;
            case SECURE_KEY_VAL_AUTH_SERVER_TOKEN:
                keyStr = "PREF_SAML_BLOB";
                break;
            case SECURE_KEY_VAL_AUTH_MODE:
                keyStr = "PREF_AUTH_MODE";
                break;
            default:
                return false;
        }
        try {
            Common.setSecurePref(context, keyStr, value);
            retVal = true;
        } catch (RuntimeException e) {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public String getLicenseKey() {
        return "LICENSE_KEY_PLACEHOLDER";
    }

    @Override
    public String getServerURL() {
        // Reads the application context instead of the field, then appends the fixed API path to
        // the configured server URL.
        Context context = HTApplication.getAppContext();
        return Common.getAPIServerURL(context) + "/ypi";
    }

    @Override
    public void clearWebviewCacheCookies() {
        // The sync manager instance is created before the cookie manager is used; then all cookies
        // and saved WebView username/password data are removed.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().removeAllCookie();
        WebViewDatabase.getInstance(context).clearUsernamePassword();
    }

    @Override
    public String getAppStore() {
        // Fixed store identifier reported to MobCom.
        return "google";
    }

    private void setUpHttpRequest(MobCom.NetworkRequest request, HttpRequestBaseHC4 httpRequest) {
        // Builds the per-request config from the request's fields; it does not change the shared
        // client.
        RequestConfig.Builder builder = RequestConfig.custom();

        // connectionTimeout is in seconds and drives both the connect and the socket timeout; for
        // example, 30 becomes 30000 ms for each.
        builder.setConnectTimeout(1000 * request.connectionTimeout);
        builder.setSocketTimeout(1000 * request.connectionTimeout);
        builder.setStaleConnectionCheckEnabled(false);
        httpRequest.setConfig(builder.build());

        // setHeader replaces any earlier value with the same name, so duplicate keys cannot both
        // be sent.
        for (Map.Entry<String, String> entry : request.headers.entrySet())
            httpRequest.setHeader(entry.getKey(), entry.getValue());

        // Runs after the custom headers, so basic auth overrides any Authorization header supplied
        // in request.headers.
        if (request.useBasicAuth) {
            String authString = request.username + ":" + request.password;
            // NO_WRAP keeps the header on one line; for example, user "a" and password "b" give
            // "a:b" and the header "Basic YTpi". getBytes() uses the platform default charset.
            String basicString = Base64.encodeToString(authString.getBytes(), Base64.NO_WRAP);
            httpRequest.setHeader("Authorization", "Basic " + basicString);
        }
    }

    @Override
    public long makeRequest(final MobCom.NetworkRequest request) {
        // Stays as the result if no switch branch handles the method.
        int httpResponseCode = MAKE_REQUEST_RESPONSE_UNKNOWN_FAILURE;

        try {
            switch (request.httpMethod) {
                case HTTP_GET: {
                    HttpGetHC4 httpGet = new HttpGetHC4(request.url);
                    setUpHttpRequest(request, httpGet);
                    CloseableHttpResponse httpResponse = httpClient.execute(httpGet);
                    try {
                        httpResponseCode = httpResponse.getStatusLine().getStatusCode();

                        HttpEntity entity = httpResponse.getEntity();

                        // An empty downloadFilePath means the body is kept in memory in
                        // request.response; otherwise it is streamed to that file.
                        if (request.downloadFilePath.isEmpty()) {
                            request.response = (entity == null ?
                                    new byte[0] : EntityUtilsHC4.toByteArray(entity));
                        } else {
                            // Only 2xx bodies are written to the file: 206 / 100 = 2 is written,
                            // 404 / 100 = 4 is skipped, and in that case request.response ends up
                            // as the empty array set at the end.
                            if (httpResponseCode / 100 == 2) {
                                InputStream instream = entity.getContent();
                                try {
                                    // Can be -1 when the server sends no length, and that value is
                                    // passed on unchanged as the progress total.
                                    long totalLen = entity.getContentLength();
                                    try {
                                        // Append mode adds bytes after whatever the file already
                                        // holds, so an earlier partial file is extended rather
                                        // than overwritten.
                                        FileOutputStream f = new FileOutputStream(request.downloadFilePath, true /* append */);
                                        try {
                                            long writtenLen = 0;
                                            byte buffer[] = new byte[BUFFER_SIZE];
                                            int len;
                                            while ((len = instream.read(buffer)) != -1) {
                                                try {
                                                    f.write(buffer, 0, len);
                                                } catch (IOException e) {
                                                    httpResponseCode = MAKE_REQUEST_RESPONSE_FILE_ERROR;
                                                    break;
                                                }

                                                // Counts only the bytes from this response, not
                                                // bytes already in the file, so progress is relative
                                                // to this transfer.
                                                writtenLen += len;

                                                if (mobcom.updateRequestProgress(request.uniqueID, writtenLen, totalLen) != 0) {
                                                    // if updateRequestProgress returns non-zero we interrupt
                                                    // downloading and return RESPONSE_REQUEST_CANCELED
                                                    httpResponseCode = MAKE_REQUEST_RESPONSE_CANCELLED;
                                                    // Aborting drops the connection so closing the
                                                    // response does not first read the rest of the body.
                                                    httpGet.abort();
                                                    break;
                                                }
                                            }
                                        } finally {
                                            try {
                                                f.close();
                                            } catch (IOException e) {
                                                // A close failure turns the result into a file error
                                                // even after a complete copy.
                                                httpResponseCode = MAKE_REQUEST_RESPONSE_FILE_ERROR;
                                            }
                                        }
                                    } catch (FileNotFoundException fnfe) {
                                        // The target file could not be opened, for example because
                                        // its directory is missing; the body is then discarded
                                        // unread.
                                        httpResponseCode = MAKE_REQUEST_RESPONSE_FILE_ERROR;
                                    }
                                } finally {
                                    // Runs even when the output file could not be opened, so the
                                    // entity stream is always released.
                                    instream.close();
                                }
                            }
                        }
                    } finally {
                        // Closing the response returns or releases the pooled connection on every
                        // path, including early breaks.
                        httpResponse.close();
                    }

                    break;
                }
                case HTTP_POST:
                case HTTP_PUT:
                    HttpEntityEnclosingRequestBaseHC4 httpPostPut;
                    if (request.httpMethod == MobCom.HTTPRequestMethodType.HTTP_POST)
                        httpPostPut = new HttpPostHC4(request.url);
                    else
                        httpPostPut = new HttpPutHC4(request.url);

                    setUpHttpRequest(request, httpPostPut);

                    // A non-empty uploadFilePath sends a multipart file upload; otherwise
                    // request.body is sent as a string entity.
                    if (!request.uploadFilePath.isEmpty()) {
                        MultipartEntityBuilder builder = MultipartEntityBuilder.create();

                        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                        File f;
                        // The path may be a file URI or a plain path; new File(URI) accepts only
                        // absolute file-scheme URIs and throws IllegalArgumentException for
                        // anything else.
                        if (UriUtils.isUri(request.uploadFilePath)) {
                            URI picUri = URI.create(request.uploadFilePath);
                            f = new File(picUri);
                        } else {
                            f = new File(request.uploadFilePath);
                        }
                        // The file part is built from the request's fileOffset and uploadFileName
                        // and read with BUFFER_SIZE chunks.
                        FileOffsetBody fpb = new FileOffsetBody(f, ContentType.DEFAULT_BINARY, request.uploadFileName,
                                request.fileOffset, BUFFER_SIZE);
                        // The multipart body carries two parts: a "bid" text field with the batch
                        // ID and a "fname" file part.
                        builder.addTextBody("bid", request.uploadBatchID);
                        builder.addPart("fname", fpb);
                        HttpEntity entity = builder.build();

                        final HttpEntityEnclosingRequestBaseHC4 hpp = httpPostPut;
                        // The total is the length of the whole multipart entity, so it includes
                        // the boundaries and the "bid" field, not only the file bytes.
                        final long totalLen = entity.getContentLength();

                        // Wraps the entity so every chunk written to the connection passes through
                        // a counting stream that reports progress.
                        HttpEntityWrapperHC4 wrapped = new HttpEntityWrapperHC4(entity) {
                            @Override
                            public void writeTo(OutputStream out) throws IOException {
                                try {
                                    FilterOutputStream wrapped = new FilterOutputStream(out) {
                                        long writtenLen = 0;

                                        @Override
                                        public void write(@NotNull byte[] buffer, int offset, int count) throws IOException {
                                            // Writes straight to the wrapped stream, because
                                            // FilterOutputStream's own array write forwards byte
                                            // by byte; progress is also counted per chunk rather
                                            // than per byte.
                                            out.write(buffer, offset, count);

                                            writtenLen += count;

                                            // After abort, further writes fail with an
                                            // IOException, which execute rethrows; the handler
                                            // around execute then turns it into a cancelled
                                            // result.
                                            if (mobcom.updateRequestProgress(request.uniqueID, writtenLen, totalLen) != 0) {
                                                // if updateRequestProgress returns non-zero we interrupt
                                                // uploading and return RESPONSE_REQUEST_CANCELED
                                                hpp.abort();
                                            }
                                        }
                                    };
                                    super.writeTo(wrapped);
                                } finally {
                                    // The output stream is closed even when writing fails or is
                                    // aborted.
                                    out.close();
                                }
                            }
                        };

                        httpPostPut.setEntity(wrapped);
                    } else {
                        try {
                            // The body is converted to UTF-8 bytes and passed through
                            // Util.unicodeEscapeNonAscii before it is wrapped in a StringEntity
                            // with that entity's default content type.
                            String escapedUnicodeBody =
                                    Util.unicodeEscapeNonAscii(request.body.getBytes("UTF-8"));
                            StringEntity reqEntity = new StringEntity(escapedUnicodeBody);
                            httpPostPut.setEntity(reqEntity);
                        } catch (UnsupportedEncodingException uee) {
                        }
                    }

                    CloseableHttpResponse httpResponse;
                    try {
                        httpResponse = httpClient.execute(httpPostPut);
                    } catch (IOException e) {
                        // An IOException after our own abort means the upload was cancelled; any
                        // other IOException goes to the outer handlers.
                        if (!httpPostPut.isAborted())
                            throw e;
                        httpResponseCode = MAKE_REQUEST_RESPONSE_CANCELLED;
                        // Leaves the switch with no response, so request.response becomes the
                        // empty array below.
                        break;
                    }
                    try {
                        // The abort can happen during the upload while execute still returns a
                        // response; in that case its status and body are ignored.
                        if (httpPostPut.isAborted()) {
                            httpResponseCode = MAKE_REQUEST_RESPONSE_CANCELLED;
                        } else {
                            httpResponseCode = httpResponse.getStatusLine().getStatusCode();

                            HttpEntity httpEntity = httpResponse.getEntity();
                            request.response = (httpEntity == null ?
                                    new byte[0] : EntityUtilsHC4.toByteArray(httpEntity));
                        }
                    } finally {
                        httpResponse.close();
                    }

                    break;
                case HTTP_DELETE: {
                    HttpDeleteHC4 httpDelete = new HttpDeleteHC4(request.url);
                    setUpHttpRequest(request, httpDelete);
                    // Reuses the httpResponse variable declared in the POST/PUT branch, because
                    // all cases of a switch share one scope.
                    httpResponse = httpClient.execute(httpDelete);
                    try {
                        httpResponseCode = httpResponse.getStatusLine().getStatusCode();

                        HttpEntity entity = httpResponse.getEntity();
                        request.response = (entity == null ?
                                new byte[0] : EntityUtilsHC4.toByteArray(entity));
                    } finally {
                        httpResponse.close();
                    }

                    break;
                }
            }
        } catch (ConnectTimeoutException cte) {
            Log.d(TAG, "MakeRequest exception: " + cte.toString());
            httpResponseCode = -3; // RESPONSE_GENERAL_ERROR
        } catch (SocketTimeoutException ste) {
            Log.d(TAG, "MakeRequest exception: " + ste.toString());
            httpResponseCode = MAKE_REQUEST_RESPONSE_TIMEOUT_ERROR;
        } catch (IOException ce) {
            Log.d(TAG, "MakeRequest exception: " + ce.toString());
            httpResponseCode = -3; // RESPONSE_GENERAL_ERROR
        }

        // Keeps request.response non-null after any failure path, so callers can always read it.
        if (request.response == null)
            request.response = new byte[0];

        return httpResponseCode;
    }

    @Override
    public String getHTTPProxy() {
        return Util.getHTTPProxy(context);
    }

    @Override
    // getFileLocalVersion() should return revision ID of file
    // that was downloaded to local storage
    public long getFileLocalVersion(String uniqueFileID) {
        // uniqueFileID must be a decimal long, or parseLong throws NumberFormatException.
        HTFile fileObj = HTFileDBHelper.getHTFile(Long.parseLong(uniqueFileID));
        return fileObj.getDownloadedRevision();
    }

    @Override
    public String getPhysicalFileID(String uniqueFileID) {
        return DownloadService.getPhysicalFileId(Long.valueOf(uniqueFileID));
    }

    /**
     * Derives the AES key once and caches it; returns null if AES key generation or UTF8 encoding
     * is unavailable.
     */
    public SecretKeySpec getKey() {
        if (this.key != null)
            return this.key;

        String user = Common.getSecurePref(context, "PREF_USER");
        String pass = Common.getSecurePref(context, "PREF_PASSWORD");

        String thirdElement = "PASSPHRASE_SECRET_PLACEHOLDER";

        // The passphrase is the stored user name, then the stored password, then a fixed string.
        String passmsg = user + pass + thirdElement;

        SharedPreferences settings = Common.getSharedPreferences(context);

        // An empty value means no salt has been stored yet, so this call generates and saves one.
        String keysaltb64 = settings.getString("LantaNix.keysalt", "");
        byte[] keysalt;
        if (keysaltb64.isEmpty()) {
            SecureRandom r = new SecureRandom();
            SecretKey sK;
            try {
                // The encoded bytes of a freshly generated 64-bit AES key serve as random salt
                // bytes; they are never used as a cipher key.
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                keyGen.init(64, r);
                sK = keyGen.generateKey();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }
            keysalt = sK.getEncoded();
            // Flag 0 is Base64.DEFAULT, the same flag used for decoding below, so the stored salt
            // round-trips exactly.
            keysaltb64 = Base64.encodeToString(keysalt, 0);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LantaNix.keysalt", keysaltb64);
            // apply writes asynchronously, but the new value is already visible to later reads in
            // this process.
            editor.apply();
        } else {
            keysalt = Base64.decode(keysaltb64, Base64.DEFAULT);
        }

        // 10000 iterations and a 128-bit output, so the derived key is 16 bytes.
        SecretKeySpec pbeKey = Util.generatePBEKey(passmsg, keysalt, 10000, 128);

        // The raw key bytes are decoded with the platform charset and then re-encoded as UTF8, so
        // keyValue can differ in length from the 16 derived bytes.
        String pbeKeyString = new String(pbeKey.getEncoded());
        byte[] keyValue;
        try {
            keyValue = pbeKeyString.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        // Arrays.copyOf truncates or pads with zero bytes, so the final key is always 32 bytes
        // long.
        byte[] keyValue32 = Arrays.copyOf(keyValue, 32);

        this.key = new SecretKeySpec(keyValue32, "AES");

        return this.key;
    }

    @Override
    public MobCom.MCCryptoError encryptFile(File fileIn, File fileOut) {
        return cryptFile(fileIn, fileOut, Cipher.ENCRYPT_MODE);
    }

    @Override
    public MobCom.MCCryptoError decryptFile(File fileIn, File fileOut) {
        return cryptFile(fileIn, fileOut, Cipher.DECRYPT_MODE);
    }

    /**
     * Records which file is being processed so it can be cancelled, then streams it through
     * AES/CBC in 1 MiB chunks and returns the first error code hit, or CryptoErrorNone.
     */
    private MobCom.MCCryptoError cryptFile(File fileIn, File fileOut, int opmode) {
        synchronized (cryptCancelLock) {
            cryptingFile = fileIn;
        }


        try {
            SecretKeySpec thekey = getKey();
            Cipher cipher;
            try {
                cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                // With PKCS5 padding, encrypting rounds the length up to the next multiple of 16:
                // 20 bytes become 32, and 32 bytes become 48.
                cipher.init(opmode, thekey, new IvParameterSpec(new byte[16]));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
                return MobCom.MCCryptoError.CryptoErrorInitCryptFailed;
            }

            FileInputStream fin;
            try {
                fin = new FileInputStream(fileIn);
            } catch (FileNotFoundException e) {
                return MobCom.MCCryptoError.CryptoErrorOpenInFileFailed;
            }

            try {
                FileOutputStream fout;
                try {
                    fout = new FileOutputStream(fileOut);
                } catch (FileNotFoundException e) {
                    return MobCom.MCCryptoError.CryptoErrorOpenOutFileFailed;
                }

                try {
                    // Buffer used to transport the bytes from one stream to another
                    byte[] inbuf = new byte[CRYPT_BUFFER_SIZE];
                    // Sized so that neither update nor doFinal can run short; for encryption this
                    // is getOutputSize(1048576) = 1048592, plus 16, which is 1048608 bytes.
                    byte[] outbuf = new byte[cipher.getOutputSize(inbuf.length) + cipher.getBlockSize()];

                    int inbytes;
                    try {
                        while ((inbytes = fin.read(inbuf)) != -1) {
                            int outLength = cipher.update(inbuf, 0, inbytes, outbuf);

                            // Checked after each chunk, so a cancel takes effect within one 1 MiB
                            // chunk; whatever was already written stays in fileOut.
                            if (cancelCrypt.get())
                                return MobCom.MCCryptoError.CryptoErrorCancelled;

                            if (outLength > 0)
                                fout.write(outbuf, 0, outLength);
                        }
                    } catch (IOException | ShortBufferException e) {
                        return MobCom.MCCryptoError.CryptoErrorUpdateCryptFailed;
                    }

                    try {
                        // Writes the final padded block when encrypting; when decrypting it strips
                        // the padding, and a wrong key or corrupt input surfaces here as
                        // BadPaddingException.
                        int outLength = cipher.doFinal(outbuf, 0);
                        if (outLength > 0)
                            fout.write(outbuf, 0, outLength);
                    } catch (IllegalBlockSizeException | ShortBufferException | BadPaddingException | IOException e) {
                        return MobCom.MCCryptoError.CryptoErrorFinalizeCryptFailed;
                    }
                } finally {
                    try {
                        // A return inside finally replaces any earlier result, so a close failure
                        // wins even over a cancel or an update error.
                        fout.close();
                    } catch (IOException e) {
                        return MobCom.MCCryptoError.CryptoErrorFinalizeCryptFailed;
                    }
                }
            } finally {
                try {
                    fin.close();
                } catch (IOException e) {
                    return MobCom.MCCryptoError.CryptoErrorFinalizeCryptFailed;
                }
            }
        } finally {
            // Cleared under the lock so that a cancel for this file arriving after it finishes is
            // ignored and cannot carry over into the next operation.
            synchronized (cryptCancelLock) {
                cryptingFile = null;
                cancelCrypt.set(false);
            }
        }

        return MobCom.MCCryptoError.CryptoErrorNone;
    }

    @Override
    public void cancelCryptoOperation(File fileIn) {
        synchronized (cryptCancelLock) {
            // File.equals compares path strings, so the same file named by a different path does
            // not match and the cancel is ignored.
            if (fileIn.equals(cryptingFile))
                cancelCrypt.set(true);
        }
    }

    @Override
    public boolean createDirectoryForFile(String absoluteFilePath) {
        File fileWithDirs = new File(absoluteFilePath);
        // mkdirs treats the whole path as directories, so its last part also becomes a directory;
        // it returns false if that directory already exists or cannot be created.
        return fileWithDirs.mkdirs();
    }

    @Override
    public long getTimestampFromString(String timeStr) {
        // The pattern has no zone field, so the text is read as UTC; for example,
        // "1970-01-01T00:01:40" gives 100000 ms, which returns 100 seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsed;
        try {
            parsed = sdf.parse(timeStr);
        } catch (ParseException e) {
            e.printStackTrace();
            // A parse failure returns 0, which is the same value as the epoch timestamp.
            return 0;
        }

        return parsed.getTime() / 1000;
    }

    @Override
    public void needAuthServerReauth(MobCom.AuthMode authMode) {
        // Does nothing when no activity is in the foreground; the reauth screen is started only
        // from a visible activity.
        Activity activity = HTApplication.getForegroundActivity();
        if (activity != null) {
            LoginProvider loginProvider = LoginProviderFactory.getProvider(Common.getCurrentBrand());

            Intent intent = loginProvider.getReauthIntent(activity);

            // Attaches the current activity's intent to the reauth intent through HTIntentHandler
            // before starting it.
            HTIntentHandler.passIntentAsExtra(activity.getIntent(), intent);

            activity.startActivity(intent);

            // Replaces the default transition with a fade in and fade out.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public String getPartnerParams() {
        return paramProvider.getPartnerParams();
    }
}
