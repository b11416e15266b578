/*
 * Stand-in, not the real product: the key and policy server that the SDK enrolls with, in both
 * kinds. On-premises: OAuth 1.0a (HMAC-SHA1 signatures checked) under /cloud, device activation,
 * identity certificate, policy, keys, inventory, audit and server properties. SaaS: the global
 * config server (/cloud/config/getAuthenticationConfig) and the tenant's core server under
 * /cloud/jwt, device registration with Basic auth, then calls signed with the device JWT. It keeps
 * what it is given (users, devices, escrowed keys, access requests, inventories, audit events) and
 * hands back what it made (keys, certificates, device ids). Payloads to a device are encrypted to
 * its client key as {key: RSA-OAEP(AES key), payload: AES-ECB}. The tenant mask is encrypted by the
 * AWS stand-in's KMS.
 */
package com.selnenia.standin.keyserver;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.selnenia.standin.StandInServer;
import com.selnenia.standin.aws.AwsServer;
import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

public class KeyServer extends StandInServer {

    public static class User {
        public final String id = UUID.randomUUID().toString();
        public final String email, password, tenant;
        public final boolean external;
        public volatile boolean blacklisted;

        User(String email, String password, boolean external, String tenant) {
            this.email = email;
            this.password = password;
            this.external = external;
            this.tenant = tenant;
        }
    }

    public static class Device {
        public final String uid = UUID.randomUUID().toString();
        public String deviceId, user, tenant;
        public byte[] clientPublicKey;
        public X509Certificate cert;
    }

    public static class Key {
        public String id, owner, validTtl, validFrom = "", validTo = "";
        public byte[] data;
        public int type, restriction;
        public boolean escrowed;
        // who else may open documents of this key: principal id -> grant; empty = everyone
        public final Map<String, Grant> acl = new LinkedHashMap<>();
    }

    /** A user's or a group's access to a key. */
    public static class Grant {
        public String id, type, name, access;
    }

    public static class Tenant {
        public String name, domain, installId, apiKey, tenantId, cmkId, cmkArn, maskId, userPoolId, clientId;
        public byte[] cipherMask;
        public volatile boolean suspended;
    }

    /** The caller of a request, as its credentials name it. */
    private static class Caller {
        User user;
        Device device;
        Tenant tenant;
    }

    private static final String XML_DATA = "<AgentPoliciesV2 Sequence=\"%d\" UserSequence=\"%d\"><Plugins>"
            + "<Plugin Guid=\"9868B7FE-858A-4F7D-AEBC-3D1527B4961E\"><User><Data>%s</Data></User></Plugin>"
            + "</Plugins></AgentPoliciesV2>";

    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Tenant> mTenants = new LinkedHashMap<>();
    private final Map<String, Device> mDevices = new LinkedHashMap<>();
    private final Map<String, Key> mKeys = new LinkedHashMap<>();
    private final Map<String, String> mPolicy = new LinkedHashMap<>();
    private final Map<String, String> mGroups = new LinkedHashMap<>();
    private final Map<String, List<String>> mGroupMembers = new LinkedHashMap<>();
    private final Map<String, String> mConsumers = new LinkedHashMap<>();
    // OAuth: token -> secret, token -> user, verifier -> request token, access token -> device
    private final Map<String, String> mTokenSecrets = new LinkedHashMap<>();
    private final Map<String, String> mTokenUsers = new LinkedHashMap<>();
    private final Map<String, String> mVerifiers = new LinkedHashMap<>();
    private final Map<String, Device> mTokenDevices = new LinkedHashMap<>();

    public final List<String> auditEvents = Collections.synchronizedList(new ArrayList<>());
    public final List<String> inventories = Collections.synchronizedList(new ArrayList<>());
    public final List<String> accessRequests = Collections.synchronizedList(new ArrayList<>());
    public final List<String> permissionResets = Collections.synchronizedList(new ArrayList<>());
    public volatile boolean cotEnabled;
    public volatile String supportText = "Call the help desk of the stand-in server.";
    public volatile int keyTtlDays = 30;

    private final AwsServer mAws;
    private final KeyPair mServerKeys;
    private final String mEntUid = UUID.randomUUID().toString();
    private int mSequence = 1, mUserSequence = 1;

    /** @param aws the AWS stand-in whose KMS encrypts tenant masks, null for on-premises only */
    public KeyServer(AwsServer aws) throws Exception {
        mAws = aws;
        mServerKeys = rsaKeyPair();
        // the consumer key pair that the SDK's OAuth client is built with
        mConsumers.put("YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
        // the policy values the SDK reads, as an administrator would set them
        mPolicy.put("D2DB1141-9D57-42F4-971D-548A33220A18", "360");   // server polling interval (min)
        mPolicy.put("E4AC4BFB-A74B-44D6-A58F-F21FC203F420", "true");  // audit log master switch
        mPolicy.put("CF4E4706-33DF-489E-9A56-B3DC74A55FC3", "false"); // geo location audit
        mPolicy.put("7879D8DD-5488-48AD-B276-3103D937BDA0", "false"); // on-screen watermark
    }

    public synchronized User addUser(String email, String password, boolean external) {
        return addTenantUser(null, email, password, external);
    }

    /** A user of a SaaS tenant; an external one is also put into the tenant's Cognito pool. */
    public synchronized User addTenantUser(String tenant, String email, String password, boolean external) {
        User u = new User(email.toLowerCase(Locale.US), password, external, tenant);
        mUsers.put(u.email, u);
        if (tenant != null && external) mAws.addCognitoUser(mTenants.get(tenant).userPoolId, u.email, password);
        return u;
    }

    public synchronized User user(String email) {
        return mUsers.get(email.toLowerCase(Locale.US));
    }

    /** A SaaS tenant; its mask is a fresh random key encrypted under a new KMS key. */
    public synchronized Tenant addTenant(String name, String domain) {
        Tenant t = new Tenant();
        t.name = name;
        t.domain = domain;
        t.installId = randomId().substring(0, 12).toUpperCase(Locale.US);
        t.apiKey = randomId();
        t.tenantId = "T" + randomId();
        t.cmkId = mAws.createKmsKey();
        t.cmkArn = "arn:aws:kms:" + AwsServer.REGION + ":000000000000:key/" + t.cmkId;
        t.cipherMask = mAws.kmsEncrypt(t.cmkId, randomBytes(32));
        t.maskId = UUID.randomUUID().toString();
        t.userPoolId = AwsServer.REGION + "_" + name;
        t.clientId = mAws.createUserPool(t.userPoolId);
        mTenants.put(name, t);
        return t;
    }

    public synchronized Tenant tenant(String name) {
        return mTenants.get(name);
    }

    /** A group of users (by e-mail) that keys can be shared with; returns its id. */
    public synchronized String addGroup(String name, String... members) {
        String id = UUID.randomUUID().toString();
        mGroups.put(id, name);
        List<String> list = new ArrayList<>();
        for (String m : members) list.add(m.toLowerCase(Locale.US));
        mGroupMembers.put(id, list);
        return id;
    }

    /** Sets a policy value (by GUID) and raises the policy sequence, as a policy change does. */
    public synchronized void setPolicy(String guid, String value) {
        mPolicy.put(guid.toUpperCase(Locale.US), value);
        mSequence++;
    }

    public synchronized Map<String, Device> devices() {
        return new LinkedHashMap<>(mDevices);
    }

    public synchronized Map<String, Key> keys() {
        return new LinkedHashMap<>(mKeys);
    }

    /** Unwraps a key that the server sent to a device: the key bytes it made. */
    public synchronized byte[] keyData(String keyId) {
        Key k = mKeys.get(keyId);
        return k == null ? null : k.data;
    }

    @Override
    protected void handle(HttpExchange ex, String path) throws Exception {
        if (path.equals("/endpointsvc/public/serverProperties")) {
            send(ex, HttpURLConnection.HTTP_OK, Json.object().add("custom.support.dialog", supportText).toString());
        } else if (path.startsWith("/cloud/oauth/")) {
            oauth(ex, path.substring("/cloud/oauth/".length()));
        } else if (path.equals("/cloud/config/getAuthenticationConfig")) {
            authenticationConfig(ex);
        } else if (path.equals("/cloud/jwt/config/getRegistrationConfig")) {
            registrationConfig(ex);
        } else if (path.equals("/cloud/device/register")) {
            registerDevice(ex);
        } else {
            // every other call names its caller: OAuth access token, or device JWT
            boolean jwt = path.startsWith("/cloud/jwt/") || path.equals("/audit/events/add");
            Caller c = jwt ? jwtCaller(ex) : oauthCaller(ex);
            if (c == null) {
                sendError(ex, HttpURLConnection.HTTP_UNAUTHORIZED, 401, "Not authorized");
            } else if (c.tenant != null && c.tenant.suspended) {
                sendError(ex, HttpURLConnection.HTTP_UNAUTHORIZED, 196, "Tenant suspended");
            } else if (c.user != null && c.user.blacklisted) {
                sendError(ex, HttpURLConnection.HTTP_UNAUTHORIZED, 175, "User blacklisted");
            } else {
                api(ex, jwt && !path.startsWith("/audit") ? path.substring("/cloud/jwt".length())
                        : path.replaceFirst("^/cloud", ""), c);
            }
        }
    }

    private void api(HttpExchange ex, String path, Caller c) throws Exception {
        switch (path) {
            case "/activate/device/2": {
                JsonObject req = readJson(ex).asObject();
                Device d = newDevice(req, c.user.email, null);
                synchronized (this) {
                    mTokenDevices.put(oauthParams(ex).get("oauth_token"), d);
                }
                send(ex, HttpURLConnection.HTTP_OK, Json.object().add("ent_uid", mEntUid).add("device_uid", d.uid)
                        .add("user_type", c.user.external ? "External" : "Internal")
                        .add("server_public_key", seal(mServerKeys.getPublic().getEncoded(), d)).toString());
                break;
            }
            case "/activate/idcert": {
                if (c.device == null) {
                    sendError(ex, HttpURLConnection.HTTP_BAD_REQUEST, 400, "Device not activated");
                    break;
                }
                c.device.cert = issue(readJson(ex).asObject().getString("csr", ""));
                send(ex, HttpURLConnection.HTTP_OK, Json.object().add("cert", pem(c.device.cert)).toString());
                break;
            }
            case "/user/activate":
                readText(ex);
                send(ex, HttpURLConnection.HTTP_OK, Json.object().add("userId", c.user.email)
                        .add("userType", c.user.external ? "external" : "internal").toString());
                break;
            case "/policy/status/2": {
                JsonObject req = readJson(ex).asObject();
                synchronized (this) {
                    boolean available = req.getInt("cur_policy_rev", -1) < mSequence
                            || req.getInt("cur_user_policy_rev", -1) < mUserSequence;
                    send(ex, HttpURLConnection.HTTP_OK, Json.object().add("available", available).add("suspended", false).toString());
                }
                break;
            }
            case "/policy/retrieve/2":
                readText(ex);
                send(ex, HttpURLConnection.HTTP_OK, seal(policyDocument().getBytes(StandardCharsets.UTF_8), c.device));
                break;
            case "/inventory/upload":
                inventories.add(readText(ex));
                send(ex, HttpURLConnection.HTTP_OK, "");
                break;
            case "/key/create_batch":
                createKeys(ex, c);
                break;
            case "/key/retrieve_batch":
                retrieveKeys(ex, c);
                break;
            case "/key/upload_batch":
                escrowKeys(ex, c);
                break;
            case "/key/request_access":
                requestAccess(ex, c);
                break;
            case "/key/check_access":
            case "/key/reset_permission":
            case "/acl/query":
            case "/acl/update":
                permissions(ex, path, c);
                break;
            case "/acl/groups": {
                readText(ex);
                JsonArray groups = new JsonArray();
                synchronized (this) {
                    mGroups.forEach((id, name) -> groups.add(Json.object().add("id", id).add("name", name)));
                }
                send(ex, HttpURLConnection.HTTP_OK, groups.toString());
                break;
            }
            case "/key/getMask":
                send(ex, HttpURLConnection.HTTP_OK, Json.object().add("mask", Base64.getEncoder().encodeToString(c.tenant.cipherMask))
                        .add("maskId", c.tenant.maskId).add("maskVersion", "1").toString());
                break;
            case "/key/getTemporaryToken": {
                if (!c.tenant.maskId.equals(params(ex.getRequestURI().getRawQuery()).get("maskId"))) {
                    sendError(ex, HttpURLConnection.HTTP_BAD_REQUEST, 400, "Unknown mask");
                    break;
                }
                String[] cred = mAws.issueCredentials(c.tenant.cmkId);
                send(ex, HttpURLConnection.HTTP_OK, Json.object().add("accessKeyId", cred[0]).add("secretAccessKey", cred[1])
                        .add("sessionToken", cred[2]).add("cmkArn", c.tenant.cmkArn).add("cmkId", c.tenant.cmkId)
                        .add("maskId", c.tenant.maskId).toString());
                break;
            }
            case "/audit/events/add": {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(readBody(ex)))) {
                    in.transferTo(out);
                }
                auditEvents.add(out.toString(StandardCharsets.UTF_8));
                send(ex, HttpURLConnection.HTTP_OK, "");
                break;
            }
            default:
                sendError(ex, HttpURLConnection.HTTP_NOT_FOUND, 404, "No such call: " + path);
        }
    }

    // ---- keys

    private void createKeys(HttpExchange ex, Caller c) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonValue v : readJson(ex).asArray()) {
            Key k = new Key();
            k.id = UUID.randomUUID().toString();
            k.data = randomBytes(32);
            k.type = v.asObject().getInt("key_type", 0);
            k.restriction = v.asObject().getInt("key_restriction", 0);
            k.owner = c.user.email;
            k.validTtl = date(new Date(System.currentTimeMillis() + keyTtlDays * 86400000L));
            synchronized (this) {
                mKeys.put(k.id, k);
            }
            out.add(keyJson(k, c.device));
        }
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("keys", out).toString());
    }

    private void retrieveKeys(HttpExchange ex, Caller c) throws Exception {
        JsonArray keys = new JsonArray(), errors = new JsonArray();
        for (JsonValue v : readJson(ex).asArray()) {
            String id = v.asObject().getString("key_id", "");
            Key k;
            synchronized (this) {
                k = mKeys.get(id);
            }
            if (k == null) {
                errors.add(Json.object().add("key_id", id).add("code", "111").add("message", "Key not found"));
            } else if (!allowed(k, c.user)) {
                errors.add(Json.object().add("key_id", id).add("code", "177").add("message", "Not shared with this user"));
            } else {
                keys.add(keyJson(k, c.device));
            }
        }
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("keys", keys).add("errors", errors).toString());
    }

    /** Keys made offline by a device: unwrapped with the server key and kept. */
    private void escrowKeys(HttpExchange ex, Caller c) throws Exception {
        JsonArray stored = new JsonArray();
        for (JsonValue v : readJson(ex).asArray()) {
            JsonObject o = v.asObject();
            Key k = new Key();
            k.id = o.getString("key_id", "");
            k.data = open(o.getString("key_data", ""), mServerKeys.getPrivate());
            k.type = o.getInt("key_type", 0);
            k.restriction = o.getInt("key_restriction", 0);
            k.validFrom = o.getString("valid_from", "");
            k.validTo = o.getString("valid_to", "");
            k.validTtl = k.validTo;
            k.owner = c.user.email;
            k.escrowed = true;
            synchronized (this) {
                mKeys.put(k.id, k);
            }
            stored.add(Json.object().add("key_id", k.id));
        }
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("keys", stored).toString());
    }

    private void requestAccess(HttpExchange ex, Caller c) throws Exception {
        JsonArray ok = new JsonArray(), failed = new JsonArray();
        for (JsonValue v : readJson(ex).asObject().get("file_key_list").asArray()) {
            String id = v.asObject().getString("encryption_key_id", "");
            accessRequests.add(c.user.email + ":" + id + ":" + v.asObject().getString("file_name", ""));
            boolean known;
            synchronized (this) {
                known = mKeys.containsKey(id);
            }
            (known ? ok : failed).add(Json.object().add("encryption_key_id", id));
        }
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("success", ok).add("error", failed).toString());
    }

    /** Key access check, permission reset and the sharing lists (ACLs) of keys. */
    private synchronized void permissions(HttpExchange ex, String path, Caller c) throws Exception {
        JsonObject req = readJson(ex).asObject();
        JsonObject denied = new JsonObject();
        JsonArray cleared = new JsonArray(), acls = new JsonArray(), errors = new JsonArray();
        for (JsonValue v : req.get("key_ids").asArray()) {
            Key k = mKeys.get(v.asString());
            if (k == null) {
                denied.add(v.asString(), "Key not found");
                errors.add(Json.object().add("key_id", v.asString()).add("code", "111").add("message", "Key not found"));
            } else if (path.equals("/key/check_access")) {
                if (!allowed(k, c.user)) denied.add(k.id, "Not shared with this user");
            } else if (path.equals("/key/reset_permission")) {
                permissionResets.add(c.user.email + ":" + k.id);
                cleared.add(k.id);
            } else if (path.equals("/acl/query")) {
                acls.add(Json.object().add("key_id", k.id).add("acl", aclJson(k)));
            } else if (!k.owner.equals(c.user.email)) {
                errors.add(Json.object().add("key_id", k.id).add("code", "403").add("message", "Only the owner shares a key"));
            } else {
                JsonArray applied = new JsonArray();
                for (JsonValue e : req.get("acl").asArray()) {
                    JsonObject o = e.asObject();
                    Grant g = new Grant();
                    g.type = o.getString("type", "user");
                    User u = g.type.equals("user") && o.get("username") != null ? mUsers.get(
                            o.getString("username", "").toLowerCase(Locale.US)) : null;
                    g.id = u != null ? u.id : o.getString("id", "");
                    g.name = u != null ? u.email : g.type.equals("group") ? mGroups.get(g.id) : nameOf(g.id);
                    g.access = o.get("access") == null || o.get("access").isNull() ? "full" : o.getString("access", "");
                    String action = o.getString("action", "add");
                    if (g.name == null) {
                        errors.add(Json.object().add("key_id", k.id).add("code", "404").add("message", "No such " + g.type)
                                .add("id", g.id).add("name", o.getString("username", "")).add("type", g.type)
                                .add("action", action));
                        continue;
                    }
                    if (action.equals("delete")) k.acl.remove(g.id); else k.acl.put(g.id, g);
                    applied.add(Json.object().add("id", g.id).add("username", g.name).add("type", g.type)
                            .add("access", g.access).add("action", action));
                }
                acls.add(Json.object().add("key_id", k.id).add("acl", applied));
            }
        }
        JsonObject out = path.equals("/key/check_access") ? Json.object().add("denied", denied)
                : path.equals("/key/reset_permission") ? Json.object().add("cot_enabled", cotEnabled).add("key_ids", cleared)
                : Json.object().add("acls", acls).add("errors", errors);
        send(ex, HttpURLConnection.HTTP_OK, out.toString());
    }

    private boolean allowed(Key k, User u) {
        if (k.acl.isEmpty() || k.owner.equals(u.email) || k.acl.containsKey(u.id)) return true;
        for (Grant g : k.acl.values()) {
            if (g.type.equals("group") && mGroupMembers.getOrDefault(g.id, Collections.emptyList()).contains(u.email)) {
                return true;
            }
        }
        return false;
    }

    private JsonArray aclJson(Key k) {
        User owner = mUsers.get(k.owner);
        JsonArray acl = new JsonArray().add(Json.object().add("id", owner.id).add("type", "user")
                .add("name", owner.email).add("access", "full").add("owner", true));
        for (Grant g : k.acl.values()) {
            acl.add(Json.object().add("id", g.id).add("type", g.type).add("name", g.name).add("access", g.access)
                    .add("owner", false));
        }
        return acl;
    }

    private String nameOf(String userId) {
        for (User u : mUsers.values()) {
            if (u.id.equals(userId)) return u.email;
        }
        return null;
    }

    private JsonObject keyJson(Key k, Device d) throws Exception {
        JsonObject o = Json.object().add("key_id", k.id).add("key_data", seal(k.data, d))
                .add("valid_ttl", k.validTtl).add("key_restriction", k.restriction);
        if (k.restriction == 1) o.add("valid_from", k.validFrom).add("valid_to", k.validTo);
        return o;
    }

    private synchronized String policyDocument() {
        JsonArray policies = new JsonArray();
        for (Map.Entry<String, String> e : mPolicy.entrySet()) {
            policies.add(Json.object().add("guid", e.getKey()).add("value", e.getValue()));
        }
        String data = Json.object().add("policies", policies).toString()
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return String.format(Locale.US, XML_DATA, mSequence, mUserSequence, data);
    }

    // ---- on-premises: OAuth 1.0a

    private void oauth(HttpExchange ex, String step) throws Exception {
        String body = readText(ex);
        if (step.equals("authorize")) {
            Map<String, String> form = params(body);
            User u = user(form.getOrDefault("username", ""));
            synchronized (this) {
                if (!mTokenSecrets.containsKey(form.get("requestToken"))) {
                    sendError(ex, HttpURLConnection.HTTP_BAD_REQUEST, 400, "Unknown request token");
                } else if (u == null || !u.password.equals(form.get("password")) || u.tenant != null) {
                    sendError(ex, HttpURLConnection.HTTP_BAD_REQUEST, 400, "Invalid user name or password");
                } else if (u.blacklisted) {
                    sendError(ex, HttpURLConnection.HTTP_UNAUTHORIZED, 401, "Account locked");
                } else {
                    String verifier = randomId();
                    mVerifiers.put(verifier, form.get("requestToken"));
                    mTokenUsers.put(form.get("requestToken"), u.email);
                    send(ex, HttpURLConnection.HTTP_OK, "oauth_verifier=" + verifier);
                }
            }
            return;
        }
        Map<String, String> oa = oauthParams(ex);
        String token = oa.getOrDefault("oauth_token", "");
        synchronized (this) {
            if (step.equals("request_token") && token.isEmpty() && verified(ex, oa, body, "")) {
                send(ex, HttpURLConnection.HTTP_OK, newToken(null) + "&oauth_callback_confirmed=true");
            } else if (step.equals("access_token") && mVerifiers.containsKey(oa.get("oauth_verifier"))
                    && token.equals(mVerifiers.remove(oa.get("oauth_verifier")))
                    && verified(ex, oa, body, mTokenSecrets.get(token))) {
                mTokenSecrets.remove(token);
                send(ex, HttpURLConnection.HTTP_OK, newToken(mTokenUsers.remove(token)));
            } else {
                sendError(ex, HttpURLConnection.HTTP_UNAUTHORIZED, 401, "Bad OAuth request");
            }
        }
    }

    private String newToken(String user) {
        String token = randomId(), secret = randomId();
        mTokenSecrets.put(token, secret);
        if (user != null) mTokenUsers.put(token, user);
        return "oauth_token=" + token + "&oauth_token_secret=" + secret;
    }

    private synchronized Caller oauthCaller(HttpExchange ex) throws Exception {
        Map<String, String> oa = oauthParams(ex);
        String token = oa.get("oauth_token");
        String user = token == null ? null : mTokenUsers.get(token);
        if (user == null || !verified(ex, oa, "", mTokenSecrets.get(token))) return null;
        Caller c = new Caller();
        c.user = mUsers.get(user);
        c.device = mTokenDevices.get(token);
        return c;
    }

    private static Map<String, String> oauthParams(HttpExchange ex) {
        Map<String, String> m = new TreeMap<>();
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("OAuth ")) return m;
        for (String part : h.substring(6).split(",")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2) m.put(kv[0], params("x=" + kv[1].replace("\"", "")).get("x"));
        }
        return m;
    }

    /** Checks the HMAC-SHA1 signature of a request (RFC 5849 base string, header parameters). */
    private boolean verified(HttpExchange ex, Map<String, String> oa, String body, String tokenSecret)
            throws Exception {
        String consumerSecret = mConsumers.get(oa.get("oauth_consumer_key"));
        if (consumerSecret == null || tokenSecret == null || !"HMAC-SHA1".equals(oa.get("oauth_signature_method"))) {
            return false;
        }
        Map<String, String> all = new TreeMap<>(oa);
        all.remove("oauth_signature");
        all.putAll(params(ex.getRequestURI().getRawQuery()));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) all.putAll(params(body));
        StringBuilder norm = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            norm.append(norm.length() == 0 ? "" : "&").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        String url = "https://" + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI().getPath();
        String base = ex.getRequestMethod() + "&" + enc(url) + "&" + enc(norm.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8),
                "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                String.valueOf(oa.get("oauth_signature")).getBytes(StandardCharsets.UTF_8));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A")
                .replace("%7E", "~");
    }

    // ---- SaaS

    private void authenticationConfig(HttpExchange ex) throws Exception {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String installId = q.get("installId"), email = q.getOrDefault("emailAddress", "").toLowerCase(Locale.US);
        List<Tenant> found = new ArrayList<>();
        synchronized (this) {
            User u = mUsers.get(email);
            for (Tenant t : mTenants.values()) {
                if (installId != null ? t.installId.equalsIgnoreCase(installId)
                        : (u != null && t.name.equals(u.tenant)) || email.endsWith("@" + t.domain)) {
                    found.add(t);
                }
            }
        }
        if (found.isEmpty()) {
            sendError(ex, HttpURLConnection.HTTP_BAD_REQUEST, 301, "Tenant or user not found");
        } else if (found.size() > 1) {
            sendError(ex, HttpURLConnection.HTTP_BAD_REQUEST, 302, "Several tenants match; give the installation id");
        } else {
            Tenant t = found.get(0);
            send(ex, HttpURLConnection.HTTP_OK, Json.object().add("tenantName", t.name).add("coreServer", url())
                    .add("serverAppResource", url() + "/cloud").add("tenantDomain", t.domain)
                    .add("appId", t.clientId).add("nativeAppRedirectUri", url() + "/redirect")
                    .add("cognitoLoginUrl", mAws.url() + "/login/" + AwsServer.REGION)
                    .add("cognitoDomain", t.name).add("cognitoWebAppId", t.clientId)
                    .add("cognitoUserPoolId", t.userPoolId).add("dgPortalServerName", "127.0.0.1:" + port())
                    .toString());
        }
    }

    private void registrationConfig(HttpExchange ex) throws Exception {
        Tenant t = tenant(params(ex.getRequestURI().getRawQuery()).getOrDefault("tenantName", ""));
        User u = identityUser(bearer(ex));
        if (t == null || u == null || !t.name.equals(u.tenant)) {
            sendError(ex, HttpURLConnection.HTTP_FORBIDDEN, 403, "Not signed in to this tenant");
            return;
        }
        String payload = Json.object().add("apiKey", t.apiKey).add("dgPortalServerName", "127.0.0.1:" + port())
                .add("installId", t.installId).toString();
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("agentConfigBundle", Json.object().add("payload",
                Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)))).toString());
    }

    private void registerDevice(HttpExchange ex) throws Exception {
        String basic = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String[] cred = basic.startsWith("Basic ")
                ? new String(Base64.getMimeDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        Tenant t = cred.length == 2 ? tenant(cred[0]) : null;
        if (t == null || !t.apiKey.equals(cred[1])) {
            sendError(ex, HttpURLConnection.HTTP_UNAUTHORIZED, 401, "Bad tenant credentials");
            return;
        }
        JsonObject req = readJson(ex).asObject();
        Device d = newDevice(req, null, t.name);
        d.cert = issue(req.getString("csr", ""));
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("cert", pem(d.cert)).add("tenant_id", t.tenantId).add("device_uid", d.uid)
                .add("server_public_key", seal(mServerKeys.getPublic().getEncoded(), d)).toString());
    }

    /** A call signed with a device JWT: RS256 with the key of the certificate named by x5t or kid. */
    private Caller jwtCaller(HttpExchange ex) throws Exception {
        String[] parts = bearer(ex).split("\\.");
        if (parts.length != 3) return null;
        JsonObject header = Json.parse(b64url(parts[0])).asObject();
        JsonObject claims = Json.parse(b64url(parts[1])).asObject();
        String thumb = header.getString("kid", null);
        if (thumb == null) {
            thumb = hex(Base64.getUrlDecoder().decode(header.getString("x5t", "")));
        }
        Device d = null;
        synchronized (this) {
            for (Device each : mDevices.values()) {
                if (each.cert != null && hex(MessageDigest.getInstance("SHA-1").digest(each.cert.getEncoded()))
                        .equalsIgnoreCase(thumb)) d = each;
            }
        }
        if (d == null || claims.getLong("exp", 0) * 1000 < System.currentTimeMillis()) return null;
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(d.cert.getPublicKey());
        sig.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!sig.verify(Base64.getUrlDecoder().decode(parts[2]))) return null;
        Caller c = new Caller();
        c.device = d;
        c.tenant = d.tenant == null ? null : tenant(d.tenant);
        if (d.user == null && c.tenant != null) {
            // SaaS: the device learns its user from the sign-in token inside the JWT
            User u = identityUser(claims.getString("idToken", ""));
            if (u == null || !c.tenant.name.equals(claims.getString("sub", ""))) return null;
            d.user = u.email;
        }
        c.user = d.user == null ? null : user(d.user);
        return c.user == null ? null : c;
    }

    /**
     * The user a sign-in token names. The token is a JWT from the sign-in stand-ins; its claims
     * (email, upn, unique_name or cognito:username) are read, not verified.
     */
    private User identityUser(String token) {
        String[] parts = token.split("\\.");
        if (parts.length < 2) return null;
        try {
            JsonObject claims = Json.parse(b64url(parts[1])).asObject();
            for (String name : new String[]{"email", "upn", "unique_name", "cognito:username"}) {
                JsonValue v = claims.get(name);
                if (v != null && v.isString() && user(v.asString()) != null) return user(v.asString());
            }
        } catch (RuntimeException e) {
            // not a JWT
        }
        return null;
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    // ---- devices, certificates and payloads

    private Device newDevice(JsonObject req, String user, String tenant) {
        Device d = new Device();
        d.deviceId = req.getString("device_id", "");
        d.clientPublicKey = Base64.getMimeDecoder().decode(req.getString("client_public_key", ""));
        d.user = user;
        d.tenant = tenant;
        synchronized (this) {
            mDevices.put(d.uid, d);
        }
        return d;
    }

    /** Issues the device's identity certificate for its CSR (PEM). */
    private static X509Certificate issue(String csrPem) throws Exception {
        String b64 = csrPem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                new PKCS10CertificationRequest(Base64.getDecoder().decode(b64)));
        return sign(new JcaX509v3CertificateBuilder(X500Name.getInstance(certificate().getSubjectX500Principal()
                .getEncoded()), new BigInteger(64, RANDOM), new Date(System.currentTimeMillis() - 3600000L),
                new Date(System.currentTimeMillis() + 365L * 86400000L), csr.getSubject(), csr.getPublicKey()));
    }

    private static String pem(X509Certificate cert) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getEncoder().encodeToString(cert.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** Encrypts data to a device's client key: {key: RSA-OAEP-SHA1(AES key), payload: AES-ECB}. */
    private static String seal(byte[] data, Device d) throws Exception {
        byte[] aes = randomBytes(32);
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(d.clientPublicKey));
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, pub, OAEP);
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aes, "AES"));
        return Json.object().add("key", Base64.getEncoder().encodeToString(rsa.doFinal(aes)))
                .add("payload", Base64.getEncoder().encodeToString(c.doFinal(data))).toString();
    }

    private static byte[] open(String sealed, PrivateKey key) throws Exception {
        JsonObject o = Json.parse(sealed).asObject();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, key, OAEP);
        byte[] aes = rsa.doFinal(Base64.getMimeDecoder().decode(o.getString("key", "")));
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aes, "AES"));
        return c.doFinal(Base64.getMimeDecoder().decode(o.getString("payload", "")));
    }

    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1,
            PSource.PSpecified.DEFAULT);

    private static String date(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String b64url(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }
}
