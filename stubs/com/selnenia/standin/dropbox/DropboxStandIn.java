/*
 * Stand-in: a small Dropbox API v2 storage server on this machine, for the dropbox-core-sdk
 * client. It answers files/{get_metadata, list_folder, list_folder/continue, create_folder,
 * delete, move, copy, search, upload, download, get_thumbnail} and users/get_current_account from
 * an ItemStore per account, and stands in for Dropbox's sign-in page (oauth2/authorize approves
 * nextAccount at once and redirects with a token). start() routes api.dropboxapi.com,
 * content.dropboxapi.com and www.dropbox.com here (LoopbackRoutes). Not part of Dropbox.
 */
package com.selnenia.standin.dropbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnenia.standin.HttpStandIn;
import com.selnenia.standin.StandInServer;
import com.selnenia.standin.store.ItemStore;
import com.selnenia.standin.store.ItemStore.Conflict;
import com.selnenia.standin.store.ItemStore.Entry;
import com.selnenia.standin.store.ItemStore.StoreException;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * For each request, account(ex) resolves the account, and a null result gives 401. Otherwise the
 * account's ItemStore serves the route. The argument JSON comes from the Dropbox-API-Arg header on
 * the upload, download and thumbnail routes, and from the body on every other route. Each
 * StoreException becomes a 409 carrying the route's error union. Listing pages hold 500 entries,
 * and the cursor is only the base64 of the next offset and the folder path, not an opaque server
 * token as on Dropbox.
 */
public class DropboxStandIn extends HttpStandIn {

    private static final int PAGE = 500;

    public DropboxStandIn() {
        super("dropbox");
    }

    public DropboxStandIn begin() throws IOException {
        start("api.dropboxapi.com", "content.dropboxapi.com", "www.dropbox.com");
        return this;
    }

    public static ItemStore store(String account) {
        return ItemStore.open("dropbox", account, "root");
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath();
        if (route.endsWith("/oauth2/authorize")) {
            authorize(ex);
            return;
        }
        String account = account(ex);
        if (account == null) {
            json(ex, HttpURLConnection.HTTP_UNAUTHORIZED, error("invalid_access_token/", tag("invalid_access_token")));
            return;
        }
        ItemStore store = store(account);
        boolean content = route.equals("/2/files/upload") || route.equals("/2/files/download")
                || route.equals("/2/files/get_thumbnail");
        byte[] body = body(ex);
        String argText = content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg")
                : new String(body, StandardCharsets.UTF_8);
        JsonElement argJson = argText == null || argText.trim().isEmpty() ? JsonNull.INSTANCE
                : new JsonParser().parse(argText);
        JsonObject arg = argJson.isJsonObject() ? argJson.getAsJsonObject() : new JsonObject();
        try {
            switch (route) {
                case "/2/users/get_current_account":
                    json(ex, HttpURLConnection.HTTP_OK, account(account));
                    return;
                case "/2/files/get_metadata":
                    json(ex, HttpURLConnection.HTTP_OK, meta(store, find(store, str(arg, "path"))));
                    return;
                case "/2/files/list_folder":
                    // The recursive, limit and include_* arguments are not read, so only direct
                    // children are listed, unlike Dropbox, which lists every descendant when
                    // recursive is true.
                    list(ex, store, str(arg, "path"), 0);
                    return;
                case "/2/files/list_folder/continue": {
                    String[] c = new String(Base64.getUrlDecoder().decode(str(arg, "cursor")),
                            StandardCharsets.UTF_8).split("\n", 2);
                    list(ex, store, c[1], Integer.parseInt(c[0]));
                    return;
                }
                case "/2/files/create_folder": {
                    String path = str(arg, "path");
                    Entry parent = find(store, parentOf(path));
                    json(ex, HttpURLConnection.HTTP_OK, meta(store, store.createFolder(parent.id, nameOf(path),
                            bool(arg, "autorename") ? Conflict.RENAME : Conflict.FAIL)));
                    return;
                }
                case "/2/files/delete": {
                    Entry e = find(store, str(arg, "path"));
                    JsonObject m = meta(store, e);
                    store.delete(e.id);
                    json(ex, HttpURLConnection.HTTP_OK, m);
                    return;
                }
                case "/2/files/move":
                case "/2/files/copy": {
                    Entry from = find(store, str(arg, "from_path"));
                    String to = str(arg, "to_path");
                    Entry parent = find(store, parentOf(to));
                    Conflict c = bool(arg, "autorename") ? Conflict.RENAME : Conflict.FAIL;
                    Entry done = route.endsWith("move") ? store.move(from.id, parent.id, nameOf(to), c)
                            : store.copy(from.id, parent.id, nameOf(to), c);
                    json(ex, HttpURLConnection.HTTP_OK, meta(store, done));
                    return;
                }
                case "/2/files/search": {
                    JsonArray matches = new JsonArray();
                    String under = store.pathOf(find(store, str(arg, "path"))).toLowerCase(Locale.ROOT);
                    for (Entry e : store.search(str(arg, "query"))) {
                        if (store.pathOf(e).toLowerCase(Locale.ROOT).startsWith(under + "/")) {
                            JsonObject m = new JsonObject();
                            m.add("match_type", tag("filename"));
                            m.add("metadata", meta(store, e));
                            matches.add(m);
                        }
                    }
                    JsonObject r = new JsonObject();
                    r.add("matches", matches);
                    // Search results are never paged here: more is always false, and max_results
                    // and start are ignored, whereas Dropbox pages search results.
                    r.addProperty("more", false);
                    r.addProperty("start", matches.size());
                    json(ex, HttpURLConnection.HTTP_OK, r);
                    return;
                }
                case "/2/files/upload": {
                    String path = str(arg, "path");
                    Entry parent = find(store, parentOf(path));
                    String mode = arg.has("mode") ? (arg.get("mode").isJsonObject()
                            ? str(arg.getAsJsonObject("mode"), ".tag") : arg.get("mode").getAsString()) : "add";
                    // Every mode other than add replaces the file, so an update mode's rev is
                    // never compared, unlike Dropbox, which fails the upload when the current rev
                    // differs. The mute and client_modified arguments are not read either.
                    Conflict c = "add".equals(mode)
                            ? (bool(arg, "autorename") ? Conflict.RENAME : Conflict.FAIL) : Conflict.REPLACE;
                    json(ex, HttpURLConnection.HTTP_OK, meta(store, store.putFile(parent.id, nameOf(path), body, c)));
                    return;
                }
                case "/2/files/download": {
                    Entry e = find(store, str(arg, "path"));
                    byte[] data;
                    try (InputStream in = store.read(e.id)) {
                        data = ItemStore.readAll(in);
                    }
                    ex.getResponseHeaders().set("Dropbox-API-Result", ascii(meta(store, e).toString()));
                    send(ex, HttpURLConnection.HTTP_OK, "application/octet-stream", data);
                    return;
                }
                case "/2/files/get_thumbnail": {
                    Entry e = find(store, str(arg, "path"));
                    // The format and mode arguments are not read here, unlike Dropbox, which
                    // returns JPEG unless PNG is requested.
                    String size = arg.has("size") ? (arg.get("size").isJsonObject()
                            ? str(arg.getAsJsonObject("size"), ".tag") : arg.get("size").getAsString()) : "w64h64";
                    String[] wh = size.substring(1).split("h");
                    byte[] png = store.thumbnail(e.id, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
                    if (png == null) {
                        json(ex, HttpURLConnection.HTTP_CONFLICT, error("unsupported_image/", tag("unsupported_image")));
                        return;
                    }
                    ex.getResponseHeaders().set("Dropbox-API-Result", ascii(meta(store, e).toString()));
                    send(ex, HttpURLConnection.HTTP_OK, "application/octet-stream", png);
                    return;
                }
                default:
                    send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", ("no route " + route).getBytes(StandardCharsets.UTF_8));
            }
        } catch (StoreException e) {
            json(ex, HttpURLConnection.HTTP_CONFLICT, storeError(route, e));
        }
    }

    /** The sign-in stand-in: approves nextAccount at once. */
    private void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.params(ex.getRequestURI().getRawQuery());
        String account = nextAccount;
        String token = issueToken(account);
        String location = q.get("redirect_uri") + "#access_token=" + token + "&token_type=bearer&uid="
                + uid(account) + "&account_id=" + accountId(account) + "&state="
                + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Location", location);
        send(ex, HttpURLConnection.HTTP_MOVED_TEMP, null, new byte[0]);
    }

    private void list(HttpExchange ex, ItemStore store, String path, int from) throws IOException {
        List<Entry> all = store.children(find(store, path).id);
        JsonArray entries = new JsonArray();
        int end = Math.min(all.size(), from + PAGE);
        for (Entry e : all.subList(from, end)) {
            entries.add(meta(store, e));
        }
        JsonObject r = new JsonObject();
        r.add("entries", entries);
        r.addProperty("cursor", Base64.getUrlEncoder().encodeToString(
                (end + "\n" + path).getBytes(StandardCharsets.UTF_8)));
        r.addProperty("has_more", end < all.size());
        json(ex, HttpURLConnection.HTTP_OK, r);
    }

    private static Entry find(ItemStore store, String path) throws StoreException {
        return store.byPath(path == null ? "" : path);
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash <= 0 ? "" : path.substring(0, slash);
    }

    private static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static JsonObject meta(ItemStore store, Entry e) {
        JsonObject m = new JsonObject();
        String path = store.pathOf(e);
        m.addProperty(".tag", e.folder ? "folder" : "file");
        m.addProperty("name", e.name);
        m.addProperty("id", "id:" + e.id);
        if (!e.folder) {
            m.addProperty("client_modified", time(e.modified));
            m.addProperty("server_modified", time(e.modified));
            m.addProperty("rev", String.format("%09x", e.rev) + e.id.replaceAll("[^0-9a-f]", ""));
            m.addProperty("size", e.size);
        }
        m.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        m.addProperty("path_display", path);
        return m;
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static JsonObject account(String account) {
        JsonObject name = new JsonObject();
        String given = account.contains("@") ? account.substring(0, account.indexOf('@')) : account;
        name.addProperty("given_name", given);
        name.addProperty("surname", "Stand-in");
        name.addProperty("familiar_name", given);
        name.addProperty("display_name", given + " Stand-in");
        name.addProperty("abbreviated_name", given.substring(0, 1).toUpperCase(Locale.ROOT) + "S");
        JsonObject root = new JsonObject();
        root.addProperty(".tag", "user");
        root.addProperty("root_namespace_id", uid(account));
        root.addProperty("home_namespace_id", uid(account));
        JsonObject a = new JsonObject();
        a.addProperty("account_id", accountId(account));
        a.add("name", name);
        a.addProperty("email", account);
        a.addProperty("email_verified", true);
        a.addProperty("disabled", false);
        a.addProperty("locale", "en");
        a.addProperty("referral_link", "http://127.0.0.1/referral");
        a.addProperty("is_paired", false);
        a.add("account_type", tag("basic"));
        a.add("root_info", root);
        return a;
    }

    private static String hex(String account) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(account.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String uid(String account) {
        return String.valueOf(Long.parseLong(hex(account).substring(0, 8), 16));
    }

    private static String accountId(String account) {
        return "dbid:AA" + hex(account) + "A";
    }

    /** The route's own error union for a store failure. */
    private static JsonObject storeError(String route, StoreException e) {
        String reason;
        JsonObject inner;
        switch (e.kind) {
            case NOT_FOUND:
                reason = "not_found";
                inner = tag("not_found");
                break;
            case CONFLICT:
                reason = "conflict";
                inner = tag("conflict");
                inner.add("conflict", tag("file"));
                break;
            case QUOTA:
                reason = "insufficient_space";
                inner = tag("insufficient_space");
                break;
            default:
                reason = "malformed_path";
                inner = tag("malformed_path");
                inner.add("malformed_path", JsonNull.INSTANCE);
        }
        String outer;
        JsonElement value = inner;
        if (route.endsWith("/delete")) {
            outer = "path_lookup";
        } else if (route.endsWith("/move") || route.endsWith("/copy")) {
            outer = e.kind == StoreException.Kind.NOT_FOUND ? "from_lookup" : "to";
        } else if (route.endsWith("/upload")) {
            outer = "path";
            JsonObject failed = tag("path");
            failed.add("reason", inner);
            failed.addProperty("upload_session_id", "none");
            return error("path/" + reason + "/", failed);
        } else {
            outer = "path";
        }
        JsonObject err = tag(outer);
        err.add(outer, value);
        return error(outer + "/" + reason + "/", err);
    }

    private static JsonObject error(String summary, JsonObject error) {
        JsonObject r = new JsonObject();
        r.addProperty("error_summary", summary);
        r.add("error", error);
        return r;
    }

    private static JsonObject tag(String tag) {
        JsonObject o = new JsonObject();
        o.addProperty(".tag", tag);
        return o;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).getAsBoolean();
    }

    private static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            sb.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
