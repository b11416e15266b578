/*
 * Stand-in, not a real service: the sharing part of the key server stand-in (KeyServer routes
 * /key/check_access and /acl/* here). It keeps who may open each key besides its owner - users by
 * e-mail and groups by id - and the tenant's groups with their members, and answers with what it
 * keeps.
 */
package com.selnenia.standin.keyserver;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Acl {
    /** One grant on a key: a user (id = e-mail) or a group. */
    public static class Entry {
        public final String id, type, name, access;

        Entry(String id, String type, String name, String access) {
            this.id = id;
            this.type = type;
            this.name = name;
            this.access = access;
        }
    }

    private final KeyServer mServer;
    private final Map<String, String> mGroupNames = new LinkedHashMap<>();
    private final Map<String, List<String>> mGroupMembers = new LinkedHashMap<>();
    private final Map<String, Map<String, Entry>> mGrants = new LinkedHashMap<>();

    Acl(KeyServer server) {
        mServer = server;
    }

    /** Adds a group of the given members; returns its id. */
    public synchronized String addGroup(String name, String... memberEmails) {
        String id = "g-" + UUID.randomUUID();
        mGroupNames.put(id, name);
        mGroupMembers.put(id, Arrays.asList(memberEmails));
        return id;
    }

    /** Lets a user open the key, as its owner's sharing does. */
    public synchronized void grant(String keyId, String email) {
        grants(keyId).put(email.toLowerCase(Locale.US), new Entry(email.toLowerCase(Locale.US), "user", email, "FULL"));
    }

    /** The grants on a key besides its owner, by user or group id. */
    public synchronized Map<String, Entry> grants(String keyId) {
        return mGrants.computeIfAbsent(keyId, k -> new LinkedHashMap<>());
    }

    synchronized JsonValue answer(String path, JsonObject body, KeyServer.User caller) {
        switch (path) {
            case "/key/check_access": {
                JsonObject denied = new JsonObject();
                for (JsonValue id : body.get("key_ids").asArray()) {
                    KeyServer.Key key = mServer.keys().get(id.asString());
                    if (key == null) {
                        denied.add(id.asString(), "Key not found");
                    } else if (!mayOpen(key, caller.email)) {
                        denied.add(id.asString(), "No permission");
                    }
                }
                return Json.object().add("denied", denied);
            }
            case "/acl/query": {
                JsonArray acls = new JsonArray(), errors = new JsonArray();
                for (JsonValue id : body.get("key_ids").asArray()) {
                    KeyServer.Key key = mServer.keys().get(id.asString());
                    if (key == null) {
                        errors.add(error(id.asString(), 50051, "Key not found"));
                        continue;
                    }
                    JsonArray acl = new JsonArray().add(Json.object().add("id", key.owner).add("type", "user")
                            .add("name", key.owner).add("access", "FULL").add("owner", true));
                    for (Entry e : grants(key.id).values()) {
                        acl.add(Json.object().add("id", e.id).add("type", e.type).add("name", e.name)
                                .add("access", e.access).add("owner", false));
                    }
                    acls.add(Json.object().add("key_id", key.id).add("acl", acl));
                }
                return errors.isEmpty() ? Json.object().add("acls", acls) : Json.object().add("errors", errors);
            }
            case "/acl/groups": {
                JsonArray groups = new JsonArray();
                mGroupNames.forEach((id, name) -> groups.add(Json.object().add("id", id).add("name", name)));
                return groups;
            }
            case "/acl/update":
                return update(body, caller);
            default:
                return null;
        }
    }

    private JsonObject update(JsonObject body, KeyServer.User caller) {
        JsonArray acls = new JsonArray(), errors = new JsonArray();
        for (JsonValue id : body.get("key_ids").asArray()) {
            KeyServer.Key key = mServer.keys().get(id.asString());
            if (key == null || !key.owner.equalsIgnoreCase(caller.email)) {
                errors.add(error(id.asString(), 50010, key == null ? "Key not found" : "Only the owner may share"));
                continue;
            }
            Map<String, Entry> grants = grants(key.id);
            JsonArray applied = new JsonArray();
            for (JsonValue v : body.get("acl").asArray()) {
                JsonObject change = v.asObject();
                String type = change.getString("type", "");
                String access = change.get("access") == null || change.get("access").isNull()
                        ? null : change.getString("access", null);
                if (type.equals("user") && change.getString("action", "").equals("add")) {
                    String email = change.getString("username", "").toLowerCase(Locale.US);
                    KeyServer.User user = mServer.user(email);
                    if (user != null && user.blacklisted) {
                        errors.add(error(key.id, 50009, "User blacklisted: " + email));
                        continue;
                    }
                    grants.put(email, new Entry(email, "user", email, "FULL"));
                    applied.add(Json.object().add("id", email).add("username", email).add("type", "user")
                            .add("access", "FULL").add("action", "add"));
                } else if (type.equals("user")) {
                    Entry removed = grants.remove(change.getString("id", ""));
                    if (removed != null) {
                        applied.add(Json.object().add("id", removed.id).add("username", removed.name)
                                .add("type", "user").add("action", "delete"));
                    }
                } else if (type.equals("group") && mGroupNames.containsKey(change.getString("id", ""))) {
                    String groupId = change.getString("id", "");
                    boolean add = access != null && !access.equalsIgnoreCase("NONE");
                    if (add) {
                        grants.put(groupId, new Entry(groupId, "group", mGroupNames.get(groupId), access));
                    } else {
                        grants.remove(groupId);
                    }
                    applied.add(Json.object().add("id", groupId).add("username", mGroupNames.get(groupId))
                            .add("type", "group").add("access", add ? access : "NONE")
                            .add("action", add ? "add" : "delete"));
                }
            }
            acls.add(Json.object().add("key_id", key.id).add("acl", applied));
        }
        return Json.object().add("acls", acls).add("errors", errors);
    }

    private boolean mayOpen(KeyServer.Key key, String email) {
        if (key.owner.equalsIgnoreCase(email)) {
            return true;
        }
        for (Entry e : grants(key.id).values()) {
            boolean granted = !"NONE".equalsIgnoreCase(e.access);
            if (granted && (e.type.equals("user") ? e.id.equalsIgnoreCase(email)
                    : mGroupMembers.getOrDefault(e.id, Arrays.asList()).contains(email))) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject error(String keyId, int code, String message) {
        return Json.object().add("key_id", keyId).add("code", code).add("message", message);
    }
}
