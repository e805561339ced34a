// Stands in for the file-sharing server that libMobCom talks to (the app's api_url + "/ypi"): a small
// HTTP server on the JDK's com.sun.net.httpserver. It keeps accounts, the corporate sign-in page,
// folders and files, links, uploads, sends as batches, folder shares, policies, in-app products and
// update information in memory and in <dataFolder>/state.json, and answers JSON computed from what
// it holds. The API is the one that
// ShadowMobCom uses; README.md in this folder lists it.
package com.lantanix.android.libmobcom;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.BiPredicate;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {
    // The server's error codes (the numbers libMobCom hands on to the app)
    static final int MISSING_PASSWORD = 11, AUTH_USER_NO_MATCH = 13, NEED_TO_LOGIN = 25,
            BAD_REQUEST = 27, NO_WRITE_PERMISSION = 9, INVALID_EMAIL = 6003, ACCOUNT_EXISTS = 6004,
            USER_NOT_FOUND = 6025, FOLDER_NOT_FOUND = 16042, FILE_NOT_FOUND = 16043,
            EXPIRED_SAML = 6315, INVALID_SAML = 16342, MERGE_PARTNER_ACCOUNT = 6328, NO_READ_PERMISSION = 10,
            INVALID_EMAIL_FOUND = 24, BATCH_PASSWORD_WRONG = 158, BATCH_PASSWORD_MISSING = 359;
    static final long GB = 1024L * 1024 * 1024;
    private static final Pattern EMAIL = Pattern.compile("^[A-Z0-9._+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final File folder;
    private final JSONObject state;
    /** The store's word on a purchase (its JSON, its signature): null, none, unless a test sells. */
    public volatile BiPredicate<String, String> store;

    /** Usage: StandInServer PORT DATA_FOLDER */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Stand-in server listening at " + server.getUrl() + "/ypi, data in " + server.folder);
    }

    /**
     * Starts on the port (0: a free one) with the state kept in dataFolder (null: a new temporary
     * folder, so it starts empty).
     */
    public StandInServer(int port, File dataFolder) throws IOException, JSONException {
        folder = dataFolder != null ? dataFolder : Files.createTempDirectory("standin-server").toFile();
        new File(folder, "files").mkdirs();
        File stateFile = new File(folder, "state.json");
        state = stateFile.exists() ? new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        for (String key : new String[] {"accounts", "items", "tokens", "links", "directory", "update", "uploads", "batches"}) {
            if (!state.has(key)) state.put(key, new JSONObject());
        }
        for (String key : new String[] {"ssoDomains", "products", "mail"}) {
            if (!state.has(key)) state.put(key, new JSONArray());
        }
        if (!state.has("nextId")) state.put("nextId", 1000);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/ypi", this);
        // The terms page (the app's tos_url when the server runs by itself on port 8080)
        http.createContext("/tos", ex -> {
            byte[] page = "<html><body><h1>Terms of Service</h1><p>This page stands in for the service's terms.</p></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, page.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(page);
            }
        });
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** The address to give the app (Common.setAPIServerURL); the API is under it at /ypi. */
    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The whole state, for a test or a data folder to fill in (corporate directory, policies, products, update). */
    public synchronized JSONObject state() {
        return state;
    }

    /** Adds a file with its content to an account's folder (0 = its root); its item id. Uploads come the same way. */
    public synchronized long addFile(String email, long parent, String name, byte[] content) throws Exception {
        JSONObject account = accounts().getJSONObject(email);
        JSONObject file = newItem("file", name, folderOf(account, parent).getLong("id"), email);
        file.put("size", content.length).put("fileID", "p" + file.getLong("id"));
        Files.write(new File(folder, "files/" + file.getLong("id")).toPath(), content);
        save();
        return file.getLong("id");
    }

    /** Adds a folder to an account's folder (0 = its root); its id. */
    public synchronized long addFolder(String email, long parent, String name) throws Exception {
        JSONObject account = accounts().getJSONObject(email);
        long id = newItem("folder", name, folderOf(account, parent).getLong("id"), email).getLong("id");
        save();
        return id;
    }

    /** The last mail the server "sent" to an address (password resets), or null. */
    public synchronized JSONObject lastMail(String to) throws JSONException {
        JSONArray mail = state.getJSONArray("mail");
        for (int i = mail.length() - 1; i >= 0; i--) {
            if (mail.getJSONObject(i).getString("to").equalsIgnoreCase(to)) return mail.getJSONObject(i);
        }
        return null;
    }

    static class ApiError extends Exception {
        final int status, code;
        final JSONObject extra;

        ApiError(int status, int code, String message) {
            this(status, code, message, new JSONObject());
        }

        ApiError(int status, int code, String message, JSONObject extra) {
            super(message);
            this.status = status;
            this.code = code;
            this.extra = extra;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/ypi".length());
        String method = ex.getRequestMethod();
        byte[] body = readBody(ex.getRequestBody());
        int status = 200;
        String type = "application/json";
        byte[] out;
        try {
            synchronized (this) {
                if (path.startsWith("/sso")) {
                    type = "text/html; charset=utf-8";
                    out = signInPage(ex, path, method, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    if (ex.getResponseHeaders().containsKey("Location")) status = 303;
                } else if (path.startsWith("/l/")) {
                    JSONObject file = items().optJSONObject(String.valueOf(state.getJSONObject("links").optLong(path.substring(3))));
                    if (file == null) throw new ApiError(404, FILE_NOT_FOUND, "This link does not exist");
                    type = "application/octet-stream";
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getString("name") + "\"");
                    out = Files.readAllBytes(new File(folder, "files/" + file.getLong("id")).toPath());
                } else if (path.startsWith("/content/")) {
                    // A download: all of it, or from the offset of a Range "bytes=N-" on.
                    String range = ex.getRequestHeaders().getFirst("Range");
                    // All non-digits of the Range header are dropped and what is left is read as
                    // the start offset, so bytes=100- starts at 100, while bytes=10-19 would be
                    // read as 1019. The 206 answer here also carries no Content-Range header,
                    // unlike a partial response under HTTP, which names the range it returns.
                    int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                    byte[] all = Files.readAllBytes(content(caller(ex, true), path.substring(9), from == 0).toPath());
                    type = "application/octet-stream";
                    status = from == 0 ? 200 : 206;
                    out = Arrays.copyOfRange(all, from, all.length);
                } else {
                    String text = new String(body, StandardCharsets.UTF_8).trim();
                    boolean multipart = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
                    out = api(ex, method, path, text.isEmpty() || multipart ? new JSONObject() : new JSONObject(text), body)
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
                save();
            }
        } catch (ApiError e) {
            status = e.status;
            out = errorJson(e).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            out = errorJson(new ApiError(400, BAD_REQUEST, "Bad request: " + e.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String errorJson(ApiError e) {
        try {
            return e.extra.put("code", e.code).put("message", e.getMessage()).toString();
        } catch (JSONException je) {
            throw new IllegalStateException(je);
        }
    }

    /** Reads a request's body; what came before the client broke off counts (an upload it paused). */
    private static byte[] readBody(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // the client stopped sending
        }
        return out.toByteArray();
    }

    private JSONObject api(HttpExchange ex, String method, String path, JSONObject in, byte[] raw) throws Exception {
        String[] p = path.substring(1).split("/");
        String route = method + " " + p[0] + (p.length > 2 ? "/" + p[2] : "");
        long id = p.length > 1 && p[1].matches("\\d+") ? Long.parseLong(p[1]) : 0;
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        switch (route) {
            case "POST users": return createUser(in);
            case "POST login": return p.length > 1 && p[1].equals("token") ? tokenLogin(in) : login(ex, in);
            case "POST link": return link(ex, in);
            case "POST logout": return logout(ex);
            case "POST password": return resetPassword(in);
            case "GET update": return state.getJSONObject("update");
            case "GET products": return new JSONObject().put("products", state.getJSONArray("products"));
            default: break;
        }
        JSONObject account = caller(ex, true);
        switch (route) {
            case "GET user": return userInfo(account);
            case "GET folders": return folderJson(account, folderOf(account, id), true);
            case "POST folders": return createFolder(account, in);
            case "PUT folders": return updateFolder(account, folderOf(account, id), in);
            case "DELETE folders": return deleteItem(account, folderOf(account, id));
            case "GET files": return fileJson(account, fileOf(account, id));
            case "PUT files": return updateFile(account, fileOf(account, id), in);
            case "DELETE files": return deleteItem(account, fileOf(account, id));
            case "POST files/link": return fileLink(ex, fileOf(account, id));
            case "GET policies": return policies(account, query.get("types"));
            case "POST uploads": return id == 0 ? createUpload(account, in)
                    : uploadData(account, uploadOf(account, id), Long.parseLong(query.get("offset")), ex.getRequestHeaders().getFirst("Content-Type"), raw);
            case "GET uploads": return uploadOf(account, id);
            case "POST batches": return createBatch(account, in);
            case "GET batches": return id == 0 ? page(batchesJson(account, query.getOrDefault("kind", "all")), "batches", query)
                    : batchJson(account, openBatch(account, id, ex.getRequestHeaders().getFirst("X-Batch-Password")));
            case "POST batches/store": return storeBatch(account, openBatch(account, id, in.optString("password")), in);
            case "GET shares": return page(listShares(account, query.get("kind")), "shares", query);
            case "POST folders/shares": return shareFolder(folderOf(account, id), in);
            case "GET folders/shares": return new JSONObject().put("participants", participants(folderOf(account, id)));
            case "PUT folders/shares": return participantOf(folderOf(account, id), in.optString("email")).put("readOnly", in.optBoolean("readOnly"));
            case "DELETE folders/shares": return removeParticipant(folderOf(account, id), query.get("email"));
            case "POST purchases": return purchase(account, in);
            default: throw new ApiError(404, BAD_REQUEST, "Unknown request " + route);
        }
    }

    // ---- accounts ----

    private JSONObject accounts() throws JSONException {
        return state.getJSONObject("accounts");
    }

    private JSONObject createUser(JSONObject in) throws Exception {
        String email = in.optString("email").trim().toLowerCase(Locale.US);
        if (!EMAIL.matcher(email).matches()) throw new ApiError(400, INVALID_EMAIL, "Please enter a valid email address");
        if (accounts().has(email)) throw new ApiError(409, ACCOUNT_EXISTS, "An account with this email already exists");
        if (in.optString("password").isEmpty()) throw new ApiError(400, MISSING_PASSWORD, "Please enter a password");
        newAccount(email, in.optString("firstName"), in.optString("lastName"), "BAS", false);
        setPassword(accounts().getJSONObject(email), in.getString("password"));
        return new JSONObject();
    }

    private JSONObject newAccount(String email, String firstName, String lastName, String type, boolean sso) throws JSONException {
        long id = nextId();
        JSONObject account = new JSONObject().put("id", id).put("email", email).put("firstName", firstName)
                .put("lastName", lastName).put("type", type).put("sso", sso).put("policies", new JSONObject())
                .put("created", System.currentTimeMillis());
        accounts().put(email, account);
        JSONObject root = newItem("folder", "My Files", -1, email);
        account.put("root", root.getLong("id"));
        return account;
    }

    private void setPassword(JSONObject account, String password) throws JSONException {
        String salt = Long.toHexString(RANDOM.nextLong());
        account.put("salt", salt).put("hash", hash(salt + password));
    }

    private static boolean passwordMatches(JSONObject account, String password) {
        return account.has("hash") && hash(account.optString("salt") + password).equals(account.optString("hash"));
    }

    private static String hash(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isCorporate(String email) throws JSONException {
        JSONArray domains = state.getJSONArray("ssoDomains");
        for (int i = 0; i < domains.length(); i++) {
            if (email.endsWith("@" + domains.getString(i).toLowerCase(Locale.US))) return true;
        }
        return false;
    }

    private JSONObject login(HttpExchange ex, JSONObject in) throws Exception {
        String email = in.optString("email").trim().toLowerCase(Locale.US);
        JSONObject account = accounts().optJSONObject(email);
        boolean corporate = isCorporate(email) || (account != null && account.getBoolean("sso"));
        if (corporate) {
            // Company accounts sign in at the company's page; the app opens it and hands its
            // answer to POST /login/token.
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/ypi";
            return new JSONObject().put("authMode", "AUTH_SAML").put("email", email)
                    .put("url", base + "/sso?email=" + java.net.URLEncoder.encode(email, "UTF-8"))
                    .put("complete", base + "/sso/complete");
        }
        if (in.optBoolean("signup") || "AUTH_SAML".equals(in.optString("authMode"))) throw new ApiError(400, BAD_REQUEST, "There is no company sign-in for " + email);
        if (in.optString("password").isEmpty()) throw new ApiError(401, MISSING_PASSWORD, "Please enter your password");
        if (account == null || !passwordMatches(account, in.getString("password"))) {
            throw new ApiError(401, USER_NOT_FOUND, "The email or password is incorrect");
        }
        if (account.optBoolean("deactivated")) throw new ApiError(403, USER_NOT_FOUND, "This account has been deactivated");
        return new JSONObject().put("email", email).put("authMode", "AUTH_MAN");
    }

    private String signInPage(HttpExchange ex, String path, String method, String body) throws Exception {
        if (path.equals("/sso/complete")) {
            String token = query(ex.getRequestURI().getRawQuery()).get("SAMLResponse");
            return "<html><body><p>Signed in.</p><div id=\"samlStatusCode\">Success</div>"
                    + "<form><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + token + "\"/></form></body></html>";
        }
        Map<String, String> form = query("POST".equals(method) ? body : ex.getRequestURI().getRawQuery());
        String email = form.getOrDefault("email", "").trim().toLowerCase(Locale.US);
        String error = "";
        if ("POST".equals(method)) {
            String password = state.getJSONObject("directory").optString(email, null);
            if (password != null && password.equals(form.get("password"))) {
                // The SAMLResponse handed back is this random hex token, which /login/token and
                // caller look up in the tokens state. Under SAML, by contrast, the response is a
                // base64-encoded XML assertion signed by the identity provider.
                String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
                state.getJSONObject("tokens").put(token, new JSONObject().put("email", email).put("session", false)
                        .put("expires", System.currentTimeMillis() + state.optLong("tokenMinutes", 480) * 60000));
                ex.getResponseHeaders().set("Location", "/ypi/sso/complete?SAMLResponse=" + token);
                return "";
            }
            error = "<p>The company email or password is incorrect.</p>";
        }
        return "<html><body><h1>Company sign-in</h1>" + error + "<form method=\"post\" action=\"/ypi/sso\">"
                + "<input name=\"email\" value=\"" + email.replace("\"", "") + "\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
    }

    private JSONObject tokenLogin(JSONObject in) throws Exception {
        JSONObject token = state.getJSONObject("tokens").optJSONObject(in.optString("token"));
        if (token == null) throw new ApiError(401, INVALID_SAML, "The company sign-in did not succeed");
        if (token.getLong("expires") < System.currentTimeMillis()) throw new ApiError(401, EXPIRED_SAML, "Your company sign-in has expired");
        String email = token.getString("email");
        if (!in.optString("email").isEmpty() && !in.getString("email").equalsIgnoreCase(email)) {
            throw new ApiError(401, AUTH_USER_NO_MATCH, "You signed in as " + email + ", not as " + in.getString("email"));
        }
        JSONObject account = accounts().optJSONObject(email);
        if (account == null) {
            account = newAccount(email, "", "", "ENT", true);
        } else if (!account.getBoolean("sso")) {
            // A personal account with this address exists: it has to be linked first (POST /link).
            throw new ApiError(409, MERGE_PARTNER_ACCOUNT, "Enter the password of your existing account to link it",
                    new JSONObject().put("email", email));
        }
        token.put("session", true);
        return new JSONObject().put("email", email).put("authMode", "AUTH_SAML");
    }

    private JSONObject link(HttpExchange ex, JSONObject in) throws Exception {
        JSONObject token = state.getJSONObject("tokens").optJSONObject(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")));
        if (token == null) throw new ApiError(401, NEED_TO_LOGIN, "Sign in with your company first");
        JSONObject account = accounts().optJSONObject(in.optString("email").trim().toLowerCase(Locale.US));
        if (account == null || !account.getString("email").equals(token.getString("email")) || !passwordMatches(account, in.optString("password"))) {
            throw new ApiError(401, USER_NOT_FOUND, "The email or password is incorrect");
        }
        account.put("sso", true).put("type", "ENT");
        token.put("session", true);
        return new JSONObject().put("email", account.getString("email")).put("authMode", "AUTH_SAML");
    }

    private JSONObject logout(HttpExchange ex) throws JSONException {
        state.getJSONObject("tokens").remove(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")));
        return new JSONObject();
    }

    private JSONObject resetPassword(JSONObject in) throws Exception {
        JSONObject account = accounts().optJSONObject(in.optString("email").trim().toLowerCase(Locale.US));
        if (account == null) throw new ApiError(404, USER_NOT_FOUND, "There is no account with this email");
        String password = Long.toString(Math.abs(RANDOM.nextLong()), 36);
        setPassword(account, password);
        state.getJSONArray("mail").put(new JSONObject().put("to", account.getString("email")).put("subject", "Your new password")
                .put("password", password).put("body", "Your password has been reset. Your new password is: " + password));
        return new JSONObject();
    }

    /** The account that sent the request: by its company sign-in token or by Basic email:password. */
    private JSONObject caller(HttpExchange ex, boolean session) throws Exception {
        String tokenId = ex.getRequestHeaders().getFirst("X-Auth-Token");
        if (tokenId != null) {
            JSONObject token = state.getJSONObject("tokens").optJSONObject(tokenId);
            if (token == null || (session && !token.getBoolean("session"))) throw new ApiError(401, NEED_TO_LOGIN, "Please log in");
            if (token.getLong("expires") < System.currentTimeMillis()) throw new ApiError(401, EXPIRED_SAML, "Your company sign-in has expired");
            return accounts().getJSONObject(token.getString("email"));
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            JSONObject account = accounts().optJSONObject(up[0].toLowerCase(Locale.US));
            if (account != null && up.length == 2 && passwordMatches(account, up[1]) && !account.optBoolean("deactivated")) return account;
        }
        throw new ApiError(401, NEED_TO_LOGIN, "Please log in");
    }

    private JSONObject userInfo(JSONObject account) throws JSONException {
        String type = account.getString("type");
        return new JSONObject().put("userID", String.valueOf(account.getLong("id"))).put("accountType", type)
                .put("accountTypeName", type.equals("BAS") ? "Lite" : type.equals("PRO") ? "Pro" : "Enterprise")
                .put("maxStorage", quota(account)).put("upgradable", type.equals("BAS"))
                .put("firstName", account.optString("firstName")).put("lastName", account.optString("lastName"));
    }

    private static long quota(JSONObject account) {
        String type = account.optString("type");
        return type.equals("BAS") ? 2 * GB : type.equals("PRO") ? 100 * GB : 1024 * GB;
    }

    /**
     * A purchase report counts only when the store that sold it vouches for its JSON and signature;
     * this server has no store key to check a Play signature with, so with no store given (as when
     * it runs by itself) every report is refused and the account stays as it is. A counted purchase
     * makes the account a Pro one.
     */
    private JSONObject purchase(JSONObject account, JSONObject in) throws Exception {
        if (store == null || !store.test(in.optString("product"), in.optString("signature"))) {
            throw new ApiError(403, BAD_REQUEST, "The purchase could not be verified");
        }
        account.put("type", "PRO").append("purchases", new JSONObject(in.getString("product")));
        return new JSONObject();
    }

    private JSONObject policies(JSONObject account, String types) throws JSONException {
        JSONArray out = new JSONArray();
        JSONObject held = account.getJSONObject("policies");
        for (Iterator<String> it = held.keys(); it.hasNext(); ) {
            String id = it.next();
            String type = id.startsWith("Send") ? "SendControlsPolicy" : id.startsWith("Share") ? "ShareControlsPolicy" : "PinPolicy";
            if (types == null || types.contains(type)) out.put(new JSONObject(held.getJSONObject(id).toString()).put("id", id));
        }
        return new JSONObject().put("policies", out);
    }

    // ---- folders and files ----

    private JSONObject items() throws JSONException {
        return state.getJSONObject("items");
    }

    private long nextId() throws JSONException {
        long id = state.getLong("nextId");
        state.put("nextId", id + 1);
        return id;
    }

    /** A new item in a folder, owned by the folder's owner; owner is the new root's when parent is -1. */
    private JSONObject newItem(String kind, String name, long parent, String owner) throws JSONException {
        long id = nextId(), now = System.currentTimeMillis();
        JSONObject item = new JSONObject().put("id", id).put("kind", kind).put("name", name).put("parent", parent)
                .put("owner", parent == -1 ? owner : items().getJSONObject(String.valueOf(parent)).getString("owner")).put("created", now).put("updated", now).put("revision", 1).put("size", 0);
        items().put(String.valueOf(id), item);
        return item;
    }

    private static void touch(JSONObject item) throws JSONException {
        item.put("updated", System.currentTimeMillis()).put("revision", item.getLong("revision") + 1);
    }

    /** The account's folder, or one shared with it; 0 stands for its root. */
    private JSONObject folderOf(JSONObject account, long id) throws Exception {
        JSONObject item = items().optJSONObject(String.valueOf(id == 0 ? account.getLong("root") : id));
        if (item == null || !item.getString("kind").equals("folder") || !sees(account, item)) {
            throw new ApiError(404, FOLDER_NOT_FOUND, "The folder was not found");
        }
        return item;
    }

    private JSONObject fileOf(JSONObject account, long id) throws Exception {
        JSONObject item = items().optJSONObject(String.valueOf(id));
        if (item == null || !item.getString("kind").equals("file") || !sees(account, item)) {
            throw new ApiError(404, FILE_NOT_FOUND, "The file was not found");
        }
        return item;
    }

    /** The item and the folders above it, up to its owner's root. */
    private List<JSONObject> path(JSONObject item) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f = item; f != null; f = items().optJSONObject(String.valueOf(f.getLong("parent")))) out.add(f);
        return out;
    }

    /** The share that gives the account the item: its entry as a participant of the item or of a folder above it; null if none. */
    private JSONObject access(JSONObject account, JSONObject item) throws JSONException {
        for (JSONObject f : path(item)) {
            JSONObject p = participant(f, account.getString("email"));
            if (p != null) return p;
        }
        return null;
    }

    /** Whether someone else's item is itself shared with the account (a folder its root lists). */
    private static boolean sharedIn(JSONObject account, JSONObject item) throws JSONException {
        return !item.getString("owner").equals(account.getString("email")) && participant(item, account.getString("email")) != null;
    }

    private boolean sees(JSONObject account, JSONObject item) throws JSONException {
        return item.getString("owner").equals(account.getString("email")) || access(account, item) != null;
    }

    /** A file's size, or a folder's: the total of the files below it. */
    private long size(JSONObject item) throws JSONException {
        if (item.getString("kind").equals("file")) return item.getLong("size");
        long total = 0;
        for (String key : items().keySet()) {
            JSONObject child = items().getJSONObject(key);
            if (child.getLong("parent") == item.getLong("id")) total += size(child);
        }
        return total;
    }

    private static String time(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    /**
     * An item as the client sees it: the parent of the account's root is -1, and the root itself is
     * 0 as a parent, also of a folder shared with the account.
     */
    private JSONObject itemJson(JSONObject account, JSONObject item) throws JSONException {
        long parent = item.getLong("parent");
        return new JSONObject().put("id", item.getLong("id")).put("kind", item.getString("kind")).put("name", item.getString("name"))
                .put("parent", parent == account.getLong("root") || sharedIn(account, item) ? 0 : parent).put("status", "ACTIVE")
                .put("createdOn", time(item.getLong("created"))).put("updatedOn", time(item.getLong("updated")))
                .put("revision", item.getLong("revision")).put("size", size(item));
    }

    private JSONObject fileJson(JSONObject account, JSONObject file) throws JSONException {
        return itemJson(account, file).put("fileID", file.getString("fileID"));
    }

    /**
     * A folder as the account sees it: "shared" when it or a folder above it has participants, and
     * writeable by its owner and by participants who may edit. The account's root also lists the
     * folders shared with it.
     */
    private JSONObject folderJson(JSONObject account, JSONObject folder, boolean withChildren) throws JSONException {
        boolean root = folder.getLong("parent") == -1, mine = folder.getString("owner").equals(account.getString("email"));
        boolean shared = false;
        for (JSONObject f : path(folder)) shared |= !list(f.optJSONArray("participants")).isEmpty();
        boolean writeable = mine || !access(account, folder).getBoolean("readOnly");
        JSONObject owner = accounts().getJSONObject(folder.getString("owner"));
        JSONObject out = itemJson(account, folder).put("storageQuota", quota(owner)).put("ownedByUserID", owner.getLong("id"))
                .put("ownedByWorkspace", owner.getLong("root")).put("type", shared ? "shared" : "private").put("deletable", !root && writeable)
                .put("requiresLogin", folder.optBoolean("requiresLogin")).put("writeable", writeable).put("canBeShared", !root && mine)
                .put("cannotShareCode", 0);
        if (withChildren) {
            JSONArray children = new JSONArray();
            for (Iterator<String> it = items().keys(); it.hasNext(); ) {
                JSONObject item = items().getJSONObject(it.next());
                if (item.getLong("parent") == folder.getLong("id") || (root && mine && sharedIn(account, item))) {
                    children.put(item.getString("kind").equals("folder") ? folderJson(account, item, false) : fileJson(account, item));
                }
            }
            out.put("children", children);
        }
        return out;
    }

    private JSONObject createFolder(JSONObject account, JSONObject in) throws Exception {
        JSONObject parent = folderOf(account, in.optLong("parent"));
        if (in.optString("name").trim().isEmpty()) throw new ApiError(400, BAD_REQUEST, "Please enter a name");
        JSONObject folder = newItem("folder", in.getString("name").trim(), parent.getLong("id"), account.getString("email"));
        touch(parent);
        return folderJson(account, folder, true);
    }

    /** Renames (name), moves (parent) or sets the require-login flag (requiresLogin) of a folder. */
    private JSONObject updateFolder(JSONObject account, JSONObject folder, JSONObject in) throws Exception {
        if (folder.getLong("parent") == -1 && (in.has("name") || in.has("parent"))) {
            throw new ApiError(403, NO_WRITE_PERMISSION, "The root folder cannot be renamed or moved");
        }
        if (in.has("parent")) {
            JSONObject target = folderOf(account, in.getLong("parent"));
            for (JSONObject f = target; f != null; f = items().optJSONObject(String.valueOf(f.getLong("parent")))) {
                if (f.getLong("id") == folder.getLong("id")) throw new ApiError(400, BAD_REQUEST, "A folder cannot be moved into itself");
            }
        }
        if (in.has("requiresLogin")) folder.put("requiresLogin", in.getBoolean("requiresLogin"));
        return folderJson(account, update(account, folder, in), true);
    }

    private JSONObject updateFile(JSONObject account, JSONObject file, JSONObject in) throws Exception {
        return fileJson(account, update(account, file, in));
    }

    private JSONObject update(JSONObject account, JSONObject item, JSONObject in) throws Exception {
        if (in.has("name")) {
            if (in.getString("name").trim().isEmpty()) throw new ApiError(400, BAD_REQUEST, "Please enter a name");
            item.put("name", in.getString("name").trim());
        }
        if (in.has("parent")) {
            touch(items().getJSONObject(String.valueOf(item.getLong("parent"))));
            item.put("parent", folderOf(account, in.getLong("parent")).getLong("id"));
            touch(items().getJSONObject(String.valueOf(item.getLong("parent"))));
        }
        touch(item);
        return item;
    }

    private JSONObject deleteItem(JSONObject account, JSONObject item) throws Exception {
        if (item.getLong("parent") == -1) throw new ApiError(403, NO_WRITE_PERMISSION, "The root folder cannot be deleted");
        // A folder shared with the caller only leaves his files: the owner keeps it, with its files and other participants.
        if (sharedIn(account, item)) return removeParticipant(item, account.getString("email"));
        touch(items().getJSONObject(String.valueOf(item.getLong("parent"))));
        remove(item.getLong("id"));
        return new JSONObject();
    }

    private void remove(long id) throws JSONException {
        JSONObject item = (JSONObject) items().remove(String.valueOf(id));
        new File(folder, "files/" + id).delete();
        if (item.has("link")) state.getJSONObject("links").remove(item.getString("link"));
        for (String key : new ArrayList<>(items().keySet())) {
            JSONObject child = items().optJSONObject(key);
            if (child != null && child.getLong("parent") == id) remove(child.getLong("id"));
        }
    }

    private JSONObject fileLink(HttpExchange ex, JSONObject file) throws JSONException {
        if (!file.has("link")) {
            String code = Long.toString(Math.abs(RANDOM.nextLong()), 36);
            file.put("link", code);
            state.getJSONObject("links").put(code, file.getLong("id"));
        }
        return new JSONObject().put("link", "http://" + ex.getRequestHeaders().getFirst("Host") + "/ypi/l/" + file.getString("link"));
    }

    // ---- uploads and downloads ----

    private JSONObject uploads() throws JSONException {
        return state.getJSONObject("uploads");
    }

    /** Opens an upload of a file (name, size) into a folder (parent) or, without a parent, for a send. */
    private JSONObject createUpload(JSONObject account, JSONObject in) throws Exception {
        long parent = in.has("parent") ? folderOf(account, in.getLong("parent")).getLong("id") : -1;
        JSONObject upload = new JSONObject().put("id", nextId()).put("owner", account.getString("email")).put("name", in.getString("name"))
                .put("size", in.getLong("size")).put("offset", 0).put("parent", parent);
        uploads().put(String.valueOf(upload.getLong("id")), upload);
        return upload;
    }

    private JSONObject uploadOf(JSONObject account, long id) throws Exception {
        JSONObject upload = uploads().optJSONObject(String.valueOf(id));
        if (upload == null || !upload.getString("owner").equals(account.getString("email"))) {
            throw new ApiError(404, FILE_NOT_FOUND, "The upload was not found");
        }
        return upload;
    }

    /**
     * Writes the file part of a multipart body at the offset the request names, keeping what an
     * interrupted request brought, so that the upload resumes at the offset it answers. A finished
     * upload into a folder becomes a file there (with "file" in the answer); a send's stays for its batch.
     */
    private JSONObject uploadData(JSONObject account, JSONObject upload, long offset, String contentType, byte[] raw) throws Exception {
        if (upload.optBoolean("done")) return upload;
        byte[] data = multipartFile(contentType, raw);
        int length = (int) Math.min(data.length, upload.getLong("size") - offset);
        File blob = new File(folder, "files/u" + upload.getLong("id"));
        try (RandomAccessFile f = new RandomAccessFile(blob, "rw")) {
            f.seek(offset);
            f.write(data, 0, length);
        }
        upload.put("offset", offset + length);
        if (offset + length < upload.getLong("size")) return upload;
        upload.put("done", true);
        if (upload.getLong("parent") == -1) return upload;
        uploads().remove(String.valueOf(upload.getLong("id")));
        JSONObject file = putFile(account.getString("email"), upload.getLong("parent"), upload.getString("name"), blob.toPath(), true);
        return new JSONObject(upload.toString()).put("file", fileJson(account, file));
    }

    /** The bytes of the body's file part ("fname"), up to its closing boundary or to where the body broke off. */
    private static byte[] multipartFile(String contentType, byte[] raw) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"fname\"");
        if (part < 0) return new byte[0];
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9), start);
        return Arrays.copyOfRange(raw, start, end < 0 ? raw.length : end);
    }

    /** Puts content into the folder as the file of that name: a new file, or a new revision of the one there. */
    private JSONObject putFile(String owner, long parent, String name, Path content, boolean move) throws Exception {
        JSONObject file = null;
        for (String key : items().keySet()) {
            JSONObject item = items().getJSONObject(key);
            if (item.getLong("parent") == parent && item.getString("kind").equals("file") && item.getString("name").equals(name)) file = item;
        }
        if (file == null) {
            file = newItem("file", name, parent, owner);
            file.put("fileID", "p" + file.getLong("id"));
        } else {
            touch(file);
        }
        Path target = new File(folder, "files/" + file.getLong("id")).toPath();
        if (move) {
            Files.move(content, target, StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
        }
        file.put("size", Files.size(target));
        touch(items().getJSONObject(String.valueOf(parent)));
        return file;
    }

    /**
     * The stored bytes behind a physical file id: "p" and an item id for the caller's own file, "u"
     * and an upload id for a file of a batch the caller sent or received (counted as a download).
     */
    private File content(JSONObject account, String physicalId, boolean count) throws Exception {
        if (physicalId.startsWith("p")) return new File(folder, "files/" + fileOf(account, Long.parseLong(physicalId.substring(1))).getLong("id"));
        for (JSONObject batch : listBatches(account, "all")) {
            for (JSONObject file : list(batch.getJSONArray("files"))) {
                if (!file.getString("id").equals(physicalId)) continue;
                if (count) download(account, batch, file);
                return new File(folder, "files/" + physicalId);
            }
        }
        throw new ApiError(404, FILE_NOT_FOUND, "The file was not found");
    }

    // ---- sends ----

    private JSONObject batches() throws JSONException {
        return state.getJSONObject("batches");
    }

    /**
     * Sends the caller's finished uploads (uploads) or copies of workspace files (items) as a batch
     * to the recipients, with subject, message, allowed downloads and the send controls: expiration
     * in minutes (-1: never), password, returnReceipt, vri.
     */
    private JSONObject createBatch(JSONObject account, JSONObject in) throws Exception {
        JSONArray files = new JSONArray(), recipients = new JSONArray();
        JSONArray uploads = in.optJSONArray("uploads"), items = in.optJSONArray("items");
        for (int i = 0; uploads != null && i < uploads.length(); i++) {
            JSONObject upload = uploadOf(account, uploads.getLong(i));
            if (!upload.optBoolean("done")) throw new ApiError(400, BAD_REQUEST, upload.getString("name") + " has not been uploaded");
            files.put(new JSONObject().put("id", "u" + upload.getLong("id")).put("name", upload.getString("name")).put("size", upload.getLong("size")));
        }
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject file = fileOf(account, items.getLong(i));
            String copy = "u" + nextId();
            Files.copy(new File(folder, "files/" + file.getLong("id")).toPath(), new File(folder, "files/" + copy).toPath());
            files.put(new JSONObject().put("id", copy).put("name", file.getString("name")).put("size", file.getLong("size")));
        }
        for (int i = 0; i < in.getJSONArray("recipients").length(); i++) {
            String email = in.getJSONArray("recipients").getString(i).trim().toLowerCase(Locale.US);
            if (!EMAIL.matcher(email).matches()) throw new ApiError(400, INVALID_EMAIL_FOUND, email + " is not a valid email address");
            recipients.put(new JSONObject().put("email", email).put("downloads", 0).put("last", 0));
        }
        for (int i = 0; i < files.length(); i++) files.getJSONObject(i).put("downloads", 0);
        long now = System.currentTimeMillis(), minutes = in.optLong("expiration", -1);
        JSONObject batch = new JSONObject().put("id", nextId()).put("sender", account.getString("email")).put("recipients", recipients)
                .put("files", files).put("subject", in.optString("subject")).put("message", in.optString("message"))
                .put("allowedDownloads", in.optInt("allowedDownloads")).put("returnReceipt", in.optBoolean("returnReceipt"))
                .put("vri", in.optBoolean("vri")).put("created", now).put("expires", minutes == -1 ? 0 : now + minutes * 60000);
        if (!in.optString("password").isEmpty()) setPassword(batch, in.getString("password"));
        batches().put(String.valueOf(batch.getLong("id")), batch);
        return batchJson(account, batch);
    }

    private static JSONObject recipient(JSONObject batch, String email) throws JSONException {
        for (JSONObject r : list(batch.getJSONArray("recipients"))) {
            if (r.getString("email").equals(email)) return r;
        }
        return null;
    }

    private static boolean expired(JSONObject batch) throws JSONException {
        return batch.getLong("expires") != 0 && batch.getLong("expires") < System.currentTimeMillis();
    }

    /** The caller's batches, newest first: those it sent, received or all. */
    private List<JSONObject> listBatches(JSONObject account, String kind) throws JSONException {
        String email = account.getString("email");
        List<JSONObject> found = new ArrayList<>();
        for (String key : batches().keySet()) {
            JSONObject batch = batches().getJSONObject(key);
            boolean sent = batch.getString("sender").equals(email), received = recipient(batch, email) != null;
            if (kind.equals("sent") ? sent : kind.equals("received") ? received : sent || received) found.add(0, batch);
        }
        return found;
    }

    private List<JSONObject> batchesJson(JSONObject account, String kind) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject batch : listBatches(account, kind)) out.add(batchJson(account, batch));
        return out;
    }

    /**
     * A batch the caller sent or received. A recipient of one with a password gives it once; a
     * wrong one is refused whenever it is given.
     */
    private JSONObject openBatch(JSONObject account, long id, String password) throws Exception {
        JSONObject batch = batches().optJSONObject(String.valueOf(id));
        if (batch == null || !listBatches(account, "all").contains(batch)) throw new ApiError(404, FILE_NOT_FOUND, "This send was not found");
        JSONObject me = recipient(batch, account.getString("email"));
        if (me != null && batch.has("hash")) {
            boolean given = password != null && !password.isEmpty();
            if (given && !passwordMatches(batch, password)) throw new ApiError(401, BATCH_PASSWORD_WRONG, "The password is incorrect");
            if (!given && !me.optBoolean("unlocked")) throw new ApiError(401, BATCH_PASSWORD_MISSING, "Please enter the password of this send");
            me.put("unlocked", true);
        }
        return batch;
    }

    /** A batch as the caller sees it; a recipient sees its files but cannot take them before it has given the password. */
    private JSONObject batchJson(JSONObject account, JSONObject batch) throws JSONException {
        JSONObject me = recipient(batch, account.getString("email"));
        boolean sent = batch.getString("sender").equals(account.getString("email"));
        boolean locked = !sent && batch.has("hash") && !me.optBoolean("unlocked");
        JSONArray files = new JSONArray(), recipients = new JSONArray();
        int downloads = 0, allowed = batch.getInt("allowedDownloads");
        for (JSONObject file : list(batch.getJSONArray("files"))) {
            downloads += file.getInt("downloads");
            // Whether download() lets the caller take it
            boolean canView = me == null || (!expired(batch) && (allowed == 0 || file.getInt("downloads") < allowed) && !locked);
            files.put(new JSONObject(file.toString()).put("downloadsAllowed", allowed).put("canView", canView));
        }
        for (JSONObject r : list(batch.getJSONArray("recipients"))) {
            recipients.put(new JSONObject().put("email", r.getString("email")).put("name", nameOf(r.getString("email")))
                    .put("downloads", r.getInt("downloads")).put("last", r.getLong("last") == 0 ? "" : time(r.getLong("last"))));
        }
        return new JSONObject().put("id", String.valueOf(batch.getLong("id"))).put("kind", sent ? "sent" : "received")
                .put("sender", batch.getString("sender")).put("senderName", nameOf(batch.getString("sender"))).put("recipients", recipients)
                .put("subject", batch.getString("subject")).put("message", batch.getString("message"))
                .put("created", time(batch.getLong("created"))).put("expires", batch.getLong("expires") == 0 ? "" : time(batch.getLong("expires")))
                .put("expired", expired(batch)).put("requiresPassword", batch.has("hash")).put("locked", locked)
                .put("downloadCount", downloads).put("downloaded", sent ? downloads > 0 : me.getInt("downloads") > 0)
                .put("files", files).put("totalFileCount", batch.getJSONArray("files").length());
    }

    /**
     * A recipient takes a file of a batch: refused once the batch has expired, its downloads are
     * used up or while its password has not been given; otherwise counted for the file and the
     * recipient, and with a return receipt the sender is mailed.
     */
    private void download(JSONObject account, JSONObject batch, JSONObject file) throws Exception {
        JSONObject me = recipient(batch, account.getString("email"));
        if (me == null) return;
        int allowed = batch.getInt("allowedDownloads");
        if (expired(batch)) throw new ApiError(410, NO_READ_PERMISSION, "This send has expired");
        if (allowed > 0 && file.getInt("downloads") >= allowed) throw new ApiError(403, NO_READ_PERMISSION, "This file cannot be downloaded any more");
        if (batch.has("hash") && !me.optBoolean("unlocked")) throw new ApiError(401, BATCH_PASSWORD_MISSING, "Please enter the password of this send");
        file.put("downloads", file.getInt("downloads") + 1);
        me.put("downloads", me.getInt("downloads") + 1).put("last", System.currentTimeMillis());
        if (batch.getBoolean("returnReceipt")) {
            state.getJSONArray("mail").put(new JSONObject().put("to", batch.getString("sender")).put("subject", "Your file was downloaded")
                    .put("body", me.getString("email") + " downloaded " + file.getString("name")));
        }
    }

    /** Copies the batch's files, or those named (files: ids joined by commas), into the caller's folder, as downloads. */
    private JSONObject storeBatch(JSONObject account, JSONObject batch, JSONObject in) throws Exception {
        long target = folderOf(account, in.optLong("folder")).getLong("id");
        List<String> only = in.has("files") ? Arrays.asList(in.getString("files").split(",")) : null;
        for (JSONObject file : list(batch.getJSONArray("files"))) {
            if (only != null && !only.contains(file.getString("id"))) continue;
            download(account, batch, file);
            putFile(account.getString("email"), target, file.getString("name"), new File(folder, "files/" + file.getString("id")).toPath(), false);
        }
        return new JSONObject();
    }

    // ---- folder shares ----

    /** Shares the folder with each address (emails), readOnly or not, with a message; one already there gets the new access and message. */
    private JSONObject shareFolder(JSONObject folder, JSONObject in) throws Exception {
        if (folder.getLong("parent") == -1) throw new ApiError(403, NO_WRITE_PERMISSION, "The root folder cannot be shared");
        if (!folder.has("participants")) folder.put("participants", new JSONArray());
        for (int i = 0; i < in.getJSONArray("emails").length(); i++) {
            String email = in.getJSONArray("emails").getString(i).trim().toLowerCase(Locale.US);
            if (!EMAIL.matcher(email).matches()) throw new ApiError(400, INVALID_EMAIL_FOUND, email + " is not a valid email address");
            JSONObject p = participant(folder, email);
            if (p == null) folder.getJSONArray("participants").put(p = new JSONObject().put("email", email).put("shared", System.currentTimeMillis()));
            p.put("readOnly", in.optBoolean("readOnly")).put("message", in.optString("message"));
        }
        return new JSONObject();
    }

    private static JSONObject participant(JSONObject folder, String email) throws JSONException {
        for (JSONObject p : list(folder.optJSONArray("participants"))) {
            if (p.getString("email").equalsIgnoreCase(email)) return p;
        }
        return null;
    }

    private static JSONObject participantOf(JSONObject folder, String email) throws Exception {
        JSONObject p = participant(folder, email);
        if (p == null) throw new ApiError(404, USER_NOT_FOUND, email + " does not share this folder");
        return p;
    }

    private JSONObject removeParticipant(JSONObject folder, String email) throws Exception {
        JSONObject p = participantOf(folder, email);
        JSONArray participants = folder.getJSONArray("participants");
        for (int i = participants.length() - 1; i >= 0; i--) {
            if (participants.getJSONObject(i) == p) participants.remove(i);
        }
        return new JSONObject();
    }

    /** A folder's participants; one with an account has accepted, when it had both the share and the account. */
    private JSONArray participants(JSONObject folder) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject p : list(folder.optJSONArray("participants"))) {
            JSONObject account = accounts().optJSONObject(p.getString("email"));
            out.put(new JSONObject().put("id", account == null ? "" : String.valueOf(account.getLong("id"))).put("email", p.getString("email"))
                    .put("name", nameOf(p.getString("email"))).put("readOnly", p.getBoolean("readOnly")).put("message", p.getString("message"))
                    .put("shared", time(p.getLong("shared"))).put("accepted", account != null)
                    .put("acceptedAt", account == null ? "" : time(Math.max(p.getLong("shared"), account.optLong("created")))));
        }
        return out;
    }

    /** The folders the caller shares (out) or that are shared with it (in), newest share first. */
    private List<JSONObject> listShares(JSONObject account, String kind) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String key : items().keySet()) {
            JSONObject folder = items().getJSONObject(key);
            boolean mine = folder.getString("owner").equals(account.getString("email"));
            if (list(folder.optJSONArray("participants")).isEmpty() || (kind.equals("out") ? !mine : participant(folder, account.getString("email")) == null)) continue;
            JSONObject owner = accounts().getJSONObject(folder.getString("owner"));
            long shared = 0;
            for (JSONObject p : list(folder.getJSONArray("participants"))) shared = Math.max(shared, p.getLong("shared"));
            found.add(new JSONObject().put("type", kind.toUpperCase(Locale.US)).put("sharerEmail", owner.getString("email"))
                    .put("sharerName", nameOf(owner.getString("email"))).put("sharerUserID", String.valueOf(owner.getLong("id")))
                    .put("folderID", String.valueOf(folder.getLong("id"))).put("folderName", folder.getString("name"))
                    .put("workspaceID", String.valueOf(owner.getLong("root"))).put("participants", participants(folder)).put("time", shared));
        }
        found.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        for (JSONObject share : found) share.put("timestamp", time(share.getLong("time")));
        return found;
    }

    /** One page of a list (offset, limit) with the list's total. */
    private static JSONObject page(List<JSONObject> all, String key, Map<String, String> query) throws JSONException {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0")), limit = Integer.parseInt(query.getOrDefault("limit", "25"));
        return new JSONObject().put("total", all.size()).put(key, new JSONArray(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))));
    }

    private String nameOf(String email) throws JSONException {
        JSONObject account = accounts().optJSONObject(email);
        return account == null ? "" : (account.optString("firstName") + " " + account.optString("lastName")).trim();
    }

    // ---- helpers ----

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private void save() throws IOException, JSONException {
        Files.write(new File(folder, "state.json").toPath(), state.toString(1).getBytes(StandardCharsets.UTF_8));
    }
}
