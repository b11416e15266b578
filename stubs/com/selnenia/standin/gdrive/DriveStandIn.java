/*
 * Stand-in: a small Google Drive REST v3 storage server on this machine, for the
 * google-api-services-drive client. It answers files list (q: "'<id>' in parents",
 * "trashed = false", "sharedWithMe", "name contains '<text>'"), get (also alt=media, under /download too), create
 * (folders, and files through resumable or multipart upload), update (rename, addParents /
 * removeParents, new content), copy and delete, plus thumbnailLink images, from an ItemStore per
 * account. "root" names the account's root. Sign-in is Google's account service: tokens come from
 * issueToken(account), which the test's sign-in stand-in calls. start() routes www.googleapis.com
 * here (LoopbackRoutes). Not part of Google Drive.
 */
package com.selnenia.standin.gdrive;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnenia.standin.HttpStandIn;
import com.selnenia.standin.StandInServer;
import com.selnenia.standin.store.ItemStore;
import com.selnenia.standin.store.ItemStore.Conflict;
import com.selnenia.standin.store.ItemStore.Entry;
import com.selnenia.standin.store.ItemStore.StoreException;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class DriveStandIn extends HttpStandIn {

    public static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String API = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final int PAGE = 1000;

    /** Resumable upload sessions: id -> {file id or null, metadata, bytes so far}. */
    private final Map<String, Object[]> sessions = new HashMap<>();

    public DriveStandIn() {
        super("gdrive");
    }

    public DriveStandIn begin() throws IOException {
        start("www.googleapis.com");
        return this;
    }

    public static ItemStore store(String account) {
        // Every account's root gets the same fixed id here, whereas each Google Drive account has
        // its own root folder id.
        return ItemStore.open("gdrive", account, "0AstandinRoot");
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        // Media downloads come as /download/drive/v3/files/<id>?alt=media.
        String path = ex.getRequestURI().getPath().replaceFirst("^/download/", "/");
        Map<String, String> q = StandInServer.params(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        method = method != null ? method : ex.getRequestMethod();
        String account = account(ex);
        if (account == null && !path.startsWith("/thumb/")) {
            error(ex, HttpURLConnection.HTTP_UNAUTHORIZED, "authError", "Invalid Credentials");
            return;
        }
        byte[] body = body(ex);
        try {
            if (path.startsWith("/thumb/")) {
                String[] p = path.split("/");
                byte[] png = store(p[2]).thumbnail(p[3], 220, 220);
                send(ex, png == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, "image/png", png == null ? new byte[0] : png);
                return;
            }
            ItemStore store = store(account);
            if (path.startsWith(UPLOAD)) {
                upload(ex, store, path, q, body);
                return;
            }
            String rest = path.startsWith(API) ? path.substring(API.length()) : null;
            if (rest == null) {
                error(ex, HttpURLConnection.HTTP_NOT_FOUND, "notFound", path);
            } else if (rest.isEmpty() && "GET".equals(method)) {
                list(ex, store, q);
            } else if (rest.isEmpty() && "POST".equals(method)) {
                JsonObject meta = parse(body);
                Entry parent = parent(store, meta);
                String name = str(meta, "name");
                // Any mimeType other than the folder type is dropped: the new file is empty and
                // its reported type is later guessed from its name, whereas Drive keeps the
                // mimeType given at creation.
                Entry e = FOLDER.equals(str(meta, "mimeType"))
                        ? store.createFolder(parent.id, name, Conflict.RENAME)
                        : store.putFile(parent.id, name, new byte[0], Conflict.RENAME);
                json(ex, HttpURLConnection.HTTP_OK, file(store, e));
            } else if (rest.endsWith("/copy")) {
                Entry src = find(store, rest.substring(1, rest.length() - 5));
                JsonObject meta = parse(body);
                Entry parent = meta.has("parents") ? parent(store, meta) : store.get(src.parent);
                json(ex, HttpURLConnection.HTTP_OK, file(store, store.copy(src.id, parent.id, str(meta, "name"), Conflict.RENAME)));
            } else {
                Entry e = find(store, rest.substring(1));
                if ("DELETE".equals(method)) {
                    store.delete(e.id);
                    send(ex, HttpURLConnection.HTTP_NO_CONTENT, null, new byte[0]);
                } else if ("PATCH".equals(method)) {
                    json(ex, HttpURLConnection.HTTP_OK, file(store, patch(store, e, parse(body), q)));
                } else if ("media".equals(q.get("alt"))) {
                    try (InputStream in = store.read(e.id)) {
                        send(ex, HttpURLConnection.HTTP_OK, mime(e), ItemStore.readAll(in));
                    }
                } else {
                    json(ex, HttpURLConnection.HTTP_OK, file(store, e));
                }
            }
        } catch (StoreException e) {
            switch (e.kind) {
                case NOT_FOUND:
                    error(ex, HttpURLConnection.HTTP_NOT_FOUND, "notFound", "File not found: " + e.getMessage());
                    break;
                case QUOTA:
                    error(ex, HttpURLConnection.HTTP_FORBIDDEN, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.");
                    break;
                default:
                    error(ex, HttpURLConnection.HTTP_BAD_REQUEST, "invalid", e.getMessage());
            }
        }
    }

    private Entry patch(ItemStore store, Entry e, JsonObject meta, Map<String, String> q)
            throws IOException {
        // Only the first id in addParents is used, and the item is moved there. removeParents is
        // ignored, unlike Drive, which applies both parameters.
        String to = q.get("addParents");
        if (to != null) {
            e = store.move(e.id, find(store, to.split(",")[0]).id, null, Conflict.RENAME);
        }
        if (meta.has("name")) {
            e = store.move(e.id, null, str(meta, "name"), Conflict.RENAME);
        }
        return e;
    }

    private void upload(HttpExchange ex, ItemStore store, String path,
                        Map<String, String> q, byte[] body) throws IOException {
        String fileId = path.length() > UPLOAD.length() ? path.substring(UPLOAD.length() + 1) : null;
        String session = q.get("upload_id");
        if (session != null) {
            Object[] s;
            synchronized (sessions) {
                s = sessions.get(session);
            }
            if (s == null) {
                error(ex, HttpURLConnection.HTTP_NOT_FOUND, "notFound", "upload session");
                return;
            }
            ((ByteArrayOutputStream) s[2]).write(body);
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            long total = -1;
            if (range != null && !range.endsWith("/*")) {
                total = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
            }
            long have = ((ByteArrayOutputStream) s[2]).size();
            if (total < 0 || have < total) {
                if (have > 0) {
                    ex.getResponseHeaders().set("Range", "bytes=0-" + (have - 1));
                }
                send(ex, 308, null, new byte[0]);
                return;
            }
            synchronized (sessions) {
                sessions.remove(session);
            }
            finish(ex, store, (String) s[0], (JsonObject) s[1], ((ByteArrayOutputStream) s[2]).toByteArray());
        } else if ("resumable".equals(q.get("uploadType"))) {
            String id = UUID.randomUUID().toString();
            synchronized (sessions) {
                sessions.put(id, new Object[]{fileId, parse(body), new ByteArrayOutputStream()});
            }
            ex.getResponseHeaders().set("Location", "https://www.googleapis.com" + path + "?uploadType=resumable&upload_id=" + id);
            send(ex, HttpURLConnection.HTTP_OK, null, new byte[0]);
        } else if ("multipart".equals(q.get("uploadType"))) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String[] parts = text.split(java.util.regex.Pattern.quote(boundary));
            JsonObject meta = parse(parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).getBytes(StandardCharsets.ISO_8859_1));
            String media = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
            media = media.substring(0, media.length() - 2);
            finish(ex, store, fileId, meta, media.getBytes(StandardCharsets.ISO_8859_1));
        } else {
            finish(ex, store, fileId, new JsonObject(), body);
        }
    }

    private void finish(HttpExchange ex, ItemStore store, String fileId, JsonObject meta, byte[] data)
            throws IOException {
        Entry e;
        if (fileId != null) {
            e = store.update(find(store, fileId).id, data);
            if (meta.has("name")) {
                e = store.move(e.id, null, str(meta, "name"), Conflict.RENAME);
            }
        } else {
            e = store.putFile(parent(store, meta).id, str(meta, "name"), data, Conflict.RENAME);
        }
        json(ex, HttpURLConnection.HTTP_OK, file(store, e));
    }

    private void list(HttpExchange ex, ItemStore store, Map<String, String> q) throws IOException {
        List<Entry> all = new ArrayList<>();
        String parent = null;
        String contains = null;
        boolean shared = false;
        for (String clause : q.getOrDefault("q", "").split("\\s+and\\s+")) {
            String c = clause.trim();
            if (c.isEmpty() || c.matches("trashed\\s*=\\s*false")) {
                continue;
            } else if (c.equals("sharedWithMe")) {
                // sharedWithMe always yields an empty list here, unlike Drive, which returns the
                // items others have shared with the account.
                shared = true;
            } else if (c.endsWith("in parents")) {
                parent = c.substring(c.indexOf('\'') + 1, c.lastIndexOf('\''));
            } else if (c.startsWith("name contains")) {
                contains = c.substring(c.indexOf('\'') + 1, c.lastIndexOf('\''));
            } else {
                // Query terms beyond these four forms, such as a mimeType test or trashed = true,
                // get 400 here, though Drive accepts them.
                error(ex, HttpURLConnection.HTTP_BAD_REQUEST, "invalid", "Invalid Value: " + c);
                return;
            }
        }
        if (!shared) {
            if (parent != null) {
                all.addAll(store.children(find(store, parent).id));
            } else {
                all.addAll(store.search(contains == null ? "" : contains));
            }
        }
        if (contains != null) {
            String t = contains.toLowerCase(Locale.ROOT);
            all.removeIf(e -> !e.name.toLowerCase(Locale.ROOT).contains(t));
        }
        int size = q.containsKey("pageSize") ? Math.min(PAGE, Integer.parseInt(q.get("pageSize"))) : 100;
        int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int end = Math.min(all.size(), from + size);
        JsonArray files = new JsonArray();
        for (Entry e : all.subList(from, end)) {
            files.add(file(store, e));
        }
        JsonObject r = new JsonObject();
        r.addProperty("kind", "drive#fileList");
        if (end < all.size()) {
            r.addProperty("nextPageToken", String.valueOf(end));
        }
        r.add("files", files);
        json(ex, HttpURLConnection.HTTP_OK, r);
    }

    private static Entry find(ItemStore store, String id) throws StoreException {
        return store.get("root".equals(id) ? store.rootId : id);
    }

    private static Entry parent(ItemStore store, JsonObject meta) throws StoreException {
        return find(store, meta.has("parents") ? meta.getAsJsonArray("parents").get(0).getAsString() : "root");
    }

    private static String mime(Entry e) {
        if (e.folder) {
            return FOLDER;
        }
        String m = URLConnection.guessContentTypeFromName(e.name);
        return m == null ? "application/octet-stream" : m;
    }

    /**
     * The same full set of fields is returned whatever the fields parameter asks for, whereas
     * Drive v3 returns only the requested fields or a small default set. The owner, the single
     * owner permission, canEdit and trashed = false are fixed values here.
     */
    private JsonObject file(ItemStore store, Entry e) {
        JsonObject f = new JsonObject();
        f.addProperty("kind", "drive#file");
        f.addProperty("id", e.id);
        f.addProperty("name", e.name);
        f.addProperty("mimeType", mime(e));
        if (e.parent != null) {
            JsonArray parents = new JsonArray();
            parents.add(e.parent);
            f.add("parents", parents);
        }
        f.addProperty("trashed", false);
        f.addProperty("createdTime", time(e.created));
        f.addProperty("modifiedTime", time(e.modified));
        f.addProperty("modifiedByMeTime", time(e.modified));
        f.addProperty("version", String.valueOf(e.rev));
        f.addProperty("headRevisionId", e.id + "-" + e.rev);
        if (!e.folder) {
            f.addProperty("size", String.valueOf(e.size));
        }
        JsonObject owner = new JsonObject();
        owner.addProperty("kind", "drive#user");
        owner.addProperty("displayName", store.account.split("@")[0]);
        owner.addProperty("emailAddress", store.account);
        owner.addProperty("me", true);
        JsonArray owners = new JsonArray();
        owners.add(owner);
        f.add("owners", owners);
        JsonObject permission = new JsonObject();
        permission.addProperty("kind", "drive#permission");
        permission.addProperty("role", "owner");
        permission.addProperty("type", "user");
        JsonArray permissions = new JsonArray();
        permissions.add(permission);
        f.add("permissions", permissions);
        JsonObject caps = new JsonObject();
        caps.addProperty("canEdit", true);
        f.add("capabilities", caps);
        boolean image = mime(e).startsWith("image/");
        f.addProperty("hasThumbnail", image);
        if (image) {
            f.addProperty("thumbnailLink", "http://127.0.0.1:" + port() + "/thumb/" + store.account + "/" + e.id);
        }
        return f;
    }

    private static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static JsonObject parse(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JsonObject() : new JsonParser().parse(s).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("domain", code == 403 ? "usageLimits" : "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject err = new JsonObject();
        err.add("errors", errors);
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonObject r = new JsonObject();
        r.add("error", err);
        json(ex, code, r);
    }
}
