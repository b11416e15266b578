/*
 * Stand-in: the file store that the cloud-drive stand-ins keep their accounts in (the Dropbox and
 * Google Drive stand-in servers and the OneDrive and Box SDK replacements). Not part of any
 * service. Each account is a folder <standin.dir>/<service>/<account> (standin.dir defaults to
 * <java.io.tmpdir>/standin) holding index.json (id, parent, name, folder flag, dates, revision)
 * and blobs/<id> with each file's bytes. The system property standin.quota (bytes) caps each
 * account's total size.
 */
package com.selnenia.standin.store;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class ItemStore {

    /** Why a store call failed; the front ends turn it into their service's own error. */
    public static final class StoreException extends IOException {
        public enum Kind { NOT_FOUND, CONFLICT, QUOTA, BAD_REQUEST }
        public final Kind kind;

        public StoreException(Kind kind, String message) {
            super(kind + ": " + message);
            this.kind = kind;
        }
    }

    public enum Conflict { REPLACE, RENAME, FAIL }

    public static final class Entry {
        public String id;
        public String parent;
        public String name;
        public boolean folder;
        public long size;
        public long created;
        public long modified;
        public int rev;

        public Entry copy() {
            Entry e = new Entry();
            e.id = id; e.parent = parent; e.name = name; e.folder = folder;
            e.size = size; e.created = created; e.modified = modified; e.rev = rev;
            return e;
        }
    }

    private static final Map<String, ItemStore> OPEN = new HashMap<>();

    public final String account;
    public final String rootId;
    private final File dir;
    private final File blobs;
    private final Map<String, Entry> items = new LinkedHashMap<>();

    private ItemStore(File dir, String account, String rootId) throws IOException {
        this.dir = dir;
        this.account = account;
        this.rootId = rootId;
        this.blobs = new File(dir, "blobs");
        blobs.mkdirs();
        File index = new File(dir, "index.json");
        if (index.exists()) {
            List<Entry> list = new Gson().fromJson(new String(Files.readAllBytes(index.toPath()),
                    StandardCharsets.UTF_8), new TypeToken<List<Entry>>() { }.getType());
            for (Entry e : list) {
                items.put(e.id, e);
            }
        }
        if (!items.containsKey(rootId)) {
            Entry root = new Entry();
            root.id = rootId;
            root.name = "";
            root.folder = true;
            root.created = root.modified = System.currentTimeMillis();
            items.put(rootId, root);
            save();
        }
    }

    public static File baseDir() {
        return new File(System.getProperty("standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "standin").getPath()));
    }

    /** The store of one account of one service, created empty on first use. */
    public static synchronized ItemStore open(String service, String account, String rootId) {
        File d = new File(new File(baseDir(), service), account);
        String key = d.getAbsolutePath();
        ItemStore s = OPEN.get(key);
        if (s == null) {
            try {
                s = new ItemStore(d, account, rootId);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            OPEN.put(key, s);
        }
        return s;
    }

    private void save() throws IOException {
        Files.write(new File(dir, "index.json").toPath(),
                new Gson().toJson(new ArrayList<>(items.values())).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized Entry get(String id) throws StoreException {
        Entry e = items.get(id);
        if (e == null) {
            throw new StoreException(StoreException.Kind.NOT_FOUND, id);
        }
        return e;
    }

    public synchronized List<Entry> children(String id) throws StoreException {
        if (!get(id).folder) {
            throw new StoreException(StoreException.Kind.BAD_REQUEST, "not a folder: " + id);
        }
        List<Entry> out = new ArrayList<>();
        for (Entry e : items.values()) {
            if (id.equals(e.parent)) {
                out.add(e);
            }
        }
        return out;
    }

    public synchronized Entry child(String parent, String name) {
        for (Entry e : items.values()) {
            if (parent.equals(e.parent) && e.name.equalsIgnoreCase(name)) {
                return e;
            }
        }
        return null;
    }

    /** Resolves "/a/b" (or "" for the root), ignoring case like the services do. */
    public synchronized Entry byPath(String path) throws StoreException {
        Entry cur = get(rootId);
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            cur = child(cur.id, part);
            if (cur == null) {
                throw new StoreException(StoreException.Kind.NOT_FOUND, path);
            }
        }
        return cur;
    }

    public synchronized String pathOf(Entry e) {
        StringBuilder sb = new StringBuilder();
        while (e != null && !rootId.equals(e.id)) {
            sb.insert(0, "/" + e.name);
            e = items.get(e.parent);
        }
        return sb.toString();
    }

    private String freeName(String parent, String name, Conflict conflict, String self)
            throws StoreException {
        Entry existing = child(parent, name);
        if (existing == null || existing.id.equals(self)) {
            return name;
        }
        if (conflict == Conflict.FAIL || (conflict == Conflict.REPLACE && existing.folder)) {
            throw new StoreException(StoreException.Kind.CONFLICT, name);
        }
        if (conflict == Conflict.REPLACE) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String n = base + " (" + i + ")" + ext;
            if (child(parent, n) == null) {
                return n;
            }
        }
    }

    private Entry newEntry(String parent, String name, boolean folder) {
        Entry e = new Entry();
        e.id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        e.parent = parent;
        e.name = name;
        e.folder = folder;
        e.created = e.modified = System.currentTimeMillis();
        e.rev = 1;
        return e;
    }

    public synchronized Entry createFolder(String parent, String name, Conflict conflict)
            throws IOException {
        get(parent);
        Entry e = newEntry(parent, freeName(parent, name, conflict, null), true);
        items.put(e.id, e);
        save();
        return e;
    }

    public synchronized long used() {
        long n = 0;
        for (Entry e : items.values()) {
            n += e.size;
        }
        return n;
    }

    private void checkQuota(long adding, long freeing) throws StoreException {
        String quota = System.getProperty("standin.quota");
        if (quota != null && used() - freeing + adding > Long.parseLong(quota)) {
            throw new StoreException(StoreException.Kind.QUOTA, "insufficient space");
        }
    }

    private void writeBlob(Entry e, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(blobs, e.id))) {
            out.write(data);
        }
        e.size = data.length;
        e.modified = System.currentTimeMillis();
    }

    /** Stores a file under parent; with REPLACE an existing file of that name gets a new revision. */
    public synchronized Entry putFile(String parent, String name, byte[] data, Conflict conflict)
            throws IOException {
        if (!get(parent).folder) {
            throw new StoreException(StoreException.Kind.BAD_REQUEST, "not a folder: " + parent);
        }
        String n = freeName(parent, name, conflict, null);
        Entry e = child(parent, n);
        checkQuota(data.length, e == null ? 0 : e.size);
        if (e == null) {
            e = newEntry(parent, n, false);
            items.put(e.id, e);
        } else {
            e.rev++;
        }
        writeBlob(e, data);
        save();
        return e;
    }

    /** Replaces the bytes of an existing file (a new version). */
    public synchronized Entry update(String id, byte[] data) throws IOException {
        Entry e = get(id);
        checkQuota(data.length, e.size);
        e.rev++;
        writeBlob(e, data);
        save();
        return e;
    }

    public synchronized InputStream read(String id) throws IOException {
        Entry e = get(id);
        if (e.folder) {
            throw new StoreException(StoreException.Kind.BAD_REQUEST, "not a file: " + id);
        }
        return new FileInputStream(new File(blobs, id));
    }

    public synchronized void delete(String id) throws IOException {
        remove(get(id));
        save();
    }

    /** The item and, for a folder, everything below it; the index is saved by the caller. */
    private void remove(Entry e) throws IOException {
        if (e.folder) {
            for (Entry c : children(e.id)) {
                remove(c);
            }
        }
        items.remove(e.id);
        new File(blobs, e.id).delete();
    }

    /** Moves and/or renames; a null parent or name keeps the current one. */
    public synchronized Entry move(String id, String newParent, String newName, Conflict conflict)
            throws IOException {
        Entry e = get(id);
        String parent = newParent == null ? e.parent : newParent;
        if (!get(parent).folder) {
            throw new StoreException(StoreException.Kind.BAD_REQUEST, "not a folder: " + parent);
        }
        for (Entry p = items.get(parent); p != null; p = items.get(p.parent)) {
            if (p.id.equals(id)) {
                throw new StoreException(StoreException.Kind.BAD_REQUEST, "into itself");
            }
        }
        String name = freeName(parent, newName == null ? e.name : newName, conflict, id);
        Entry old = child(parent, name);
        if (old != null && !old.id.equals(id)) {
            delete(old.id);
        }
        e.parent = parent;
        e.name = name;
        e.modified = System.currentTimeMillis();
        e.rev++;
        save();
        return e;
    }

    /** Copies a file or a whole folder under newParent. */
    public synchronized Entry copy(String id, String newParent, String newName, Conflict conflict)
            throws IOException {
        Entry src = get(id);
        String name = newName == null ? src.name : newName;
        if (src.folder) {
            Entry f = createFolder(newParent, freeName(newParent, name, conflict, null), Conflict.FAIL);
            for (Entry c : children(id)) {
                copy(c.id, f.id, null, Conflict.FAIL);
            }
            return f;
        }
        try (InputStream in = read(id)) {
            return putFile(newParent, name, readAll(in), conflict);
        }
    }

    /** Files and folders whose name holds text, ignoring case. */
    public synchronized List<Entry> search(String text) {
        List<Entry> out = new ArrayList<>();
        String t = text.toLowerCase(Locale.ROOT);
        for (Entry e : items.values()) {
            if (!rootId.equals(e.id) && e.name.toLowerCase(Locale.ROOT).contains(t)) {
                out.add(e);
            }
        }
        return out;
    }

    /** A PNG of an image file scaled to fit w x h, or null when the file is no image. */
    public byte[] thumbnail(String id, int w, int h) throws IOException {
        BufferedImage src;
        try (InputStream in = read(id)) {
            src = ImageIO.read(in);
        }
        if (src == null) {
            return null;
        }
        double scale = Math.min(1.0, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
        int tw = Math.max(1, (int) (src.getWidth() * scale));
        int th = Math.max(1, (int) (src.getHeight() * scale));
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        out.getGraphics().drawImage(src.getScaledInstance(tw, th, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    /** The thumbnail PNG file of an image file, written once per revision; null when no image. */
    public synchronized File thumbnailFile(String id, int w, int h) throws IOException {
        File f = new File(dir, "thumbs/" + id + "-" + get(id).rev + "-" + w + "x" + h + ".png");
        if (!f.exists()) {
            byte[] png = thumbnail(id, w, h);
            if (png == null) {
                return null;
            }
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), png);
        }
        return f;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
