// Stands in for the file-sharing server that libMobCom talks to (the app's api_url + "/ypi"): a small
// HTTP server on the JDK's com.sun.net.httpserver. It keeps accounts, the corporate sign-in page,
// folders and files, links, policies, in-app products and update information in memory and in
// <dataFolder>/state.json, and answers JSON computed from what it holds. The API is the one that
// ShadowMobCom uses; README.md in this folder lists it.
package com.lantanix.android.libmobcom;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class StandInServer implements HttpHandler {
    // The server's error codes (the numbers libMobCom hands on to the app)
    static final int MISSING_PASSWORD = 11, AUTH_USER_NO_MATCH = 13, NEED_TO_LOGIN = 25,
            BAD_REQUEST = 27, NO_WRITE_PERMISSION = 9, INVALID_EMAIL = 6003, ACCOUNT_EXISTS = 6004,
            USER_NOT_FOUND = 6025, FOLDER_NOT_FOUND = 16042, FILE_NOT_FOUND = 16043,
            EXPIRED_SAML = 6315, INVALID_SAML = 16342, MERGE_PARTNER_ACCOUNT = 6328;
    static final long GB = 1024L * 1024 * 1024;
    private static final Pattern EMAIL = Pattern.compile("^[A-Z0-9._+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final File folder;
    private final JSONObject state;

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
        for (String key : new String[] {"accounts", "items", "tokens", "links", "directory", "update"}) {
            if (!state.has(key)) state.put(key, new JSONObject());
        }
        for (String key : new String[] {"ssoDomains", "products", "mail"}) {
            if (!state.has(key)) state.put(key, new JSONArray());
        }
        if (!state.has("nextId")) state.put("nextId", 1000);
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/ypi", this);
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
        byte[] body = ex.getRequestBody().readAllBytes();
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
                } else {
                    String text = new String(body, StandardCharsets.UTF_8).trim();
                    out = api(ex, method, path, text.isEmpty() ? new JSONObject() : new JSONObject(text)).toString().getBytes(StandardCharsets.UTF_8);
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

    private JSONObject api(HttpExchange ex, String method, String path, JSONObject in) throws Exception {
        String[] p = path.substring(1).split("/");
        String route = method + " " + p[0];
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
            case "POST files": return fileLink(ex, fileOf(account, id));
            case "GET policies": return policies(account, query.get("types"));
            case "POST purchases":
                // The store's purchase signature cannot be checked here (no store key), so no
                // purchase is accepted and the account stays as it is.
                throw new ApiError(403, BAD_REQUEST, "The purchase could not be verified");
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
                .put("lastName", lastName).put("type", type).put("sso", sso).put("policies", new JSONObject());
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
        if (in.optBoolean("signup")) throw new ApiError(400, BAD_REQUEST, "There is no company sign-in for " + email);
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

    private JSONObject newItem(String kind, String name, long parent, String owner) throws JSONException {
        long id = nextId(), now = System.currentTimeMillis();
        JSONObject item = new JSONObject().put("id", id).put("kind", kind).put("name", name).put("parent", parent)
                .put("owner", owner).put("created", now).put("updated", now).put("revision", 1).put("size", 0);
        items().put(String.valueOf(id), item);
        return item;
    }

    private static void touch(JSONObject item) throws JSONException {
        item.put("updated", System.currentTimeMillis()).put("revision", item.getLong("revision") + 1);
    }

    /** The account's folder; 0 stands for its root. */
    private JSONObject folderOf(JSONObject account, long id) throws Exception {
        JSONObject item = items().optJSONObject(String.valueOf(id == 0 ? account.getLong("root") : id));
        if (item == null || !item.getString("kind").equals("folder") || !item.getString("owner").equals(account.getString("email"))) {
            throw new ApiError(404, FOLDER_NOT_FOUND, "The folder was not found");
        }
        return item;
    }

    private JSONObject fileOf(JSONObject account, long id) throws Exception {
        JSONObject item = items().optJSONObject(String.valueOf(id));
        if (item == null || !item.getString("kind").equals("file") || !item.getString("owner").equals(account.getString("email"))) {
            throw new ApiError(404, FILE_NOT_FOUND, "The file was not found");
        }
        return item;
    }

    private static String time(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    /** An item as the client sees it: the parent of the account's root is -1 and the root itself is 0 as a parent. */
    private JSONObject itemJson(JSONObject account, JSONObject item) throws JSONException {
        long parent = item.getLong("parent");
        return new JSONObject().put("id", item.getLong("id")).put("kind", item.getString("kind")).put("name", item.getString("name"))
                .put("parent", parent == account.getLong("root") ? 0 : parent).put("status", "ACTIVE")
                .put("createdOn", time(item.getLong("created"))).put("updatedOn", time(item.getLong("updated")))
                .put("revision", item.getLong("revision")).put("size", item.getLong("size"));
    }

    private JSONObject fileJson(JSONObject account, JSONObject file) throws JSONException {
        return itemJson(account, file).put("fileID", file.getString("fileID"));
    }

    private JSONObject folderJson(JSONObject account, JSONObject folder, boolean withChildren) throws JSONException {
        boolean root = folder.getLong("parent") == -1;
        JSONObject owner = accounts().getJSONObject(folder.getString("owner"));
        JSONObject out = itemJson(account, folder).put("storageQuota", quota(owner)).put("ownedByUserID", owner.getLong("id"))
                .put("ownedByWorkspace", owner.getLong("root")).put("type", "private").put("deletable", !root)
                .put("requiresLogin", folder.optBoolean("requiresLogin")).put("writeable", true).put("canBeShared", !root)
                .put("cannotShareCode", 0);
        if (withChildren) {
            JSONArray children = new JSONArray();
            for (Iterator<String> it = items().keys(); it.hasNext(); ) {
                JSONObject item = items().getJSONObject(it.next());
                if (item.getLong("parent") == folder.getLong("id")) {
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

    // ---- helpers ----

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
