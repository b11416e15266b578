/*
 * Stand-in, not the real service: the two AWS services that the SDK's served AWS libraries call,
 * on one local HTTPS port, in their JSON protocol (X-Amz-Target).
 * - Cognito user pools: InitiateAuth (USER_SRP_AUTH) and RespondToAuthChallenge
 *   (PASSWORD_VERIFIER). The SRP-6a proof is checked against the user's password, and the
 *   tokens handed back are JWTs naming the user.
 * - KMS: Decrypt of ciphertexts that this stand-in encrypted (kmsEncrypt), allowed only with the
 *   temporary credentials it issued for that key.
 * The AWS libraries reach it through a regions file (regionsFile()) given to them with the system
 * property com.amazonaws.regions.RegionUtils.fileOverride; their endpoint names must end in
 * ".amazonaws.com", so the file names this server as "127.0.0.1:port/<service>.amazonaws.com".
 */
package com.selnenia.standin.aws;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.selnenia.standin.StandInServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps pools, users, KMS keys and issued credentials in memory, all set through the public
 * methods. The AWS libraries' Cognito and KMS calls land in handle(), which picks an operation
 * from X-Amz-Target. SRP state from an InitiateAuth is stored under a random secret block, and the
 * first RespondToAuthChallenge that names that block removes it, so each challenge can be answered
 * only once. Any target other than the three handled gets UnknownOperationException.
 */
public class AwsServer extends StandInServer {
    public static final String REGION = "us-east-1";

    // SRP group and generator that the Cognito client uses (RFC 5054, 3072 bit)
    private static final BigInteger N = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
            + "29024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
            + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2"
            + "007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C"
            + "354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCB"
            + "F6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB8504"
            + "58DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D9"
            + "8A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD"
            + "108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));

    private static class Pool {
        String clientId;
        final Map<String, String> passwords = new HashMap<>();
    }

    /** One SRP exchange between InitiateAuth and RespondToAuthChallenge. */
    private static class Challenge {
        String poolId, user;
        BigInteger a, b, bigB, v;
    }

    private final Map<String, Pool> mPools = new HashMap<>();
    private final Map<String, Challenge> mChallenges = new HashMap<>();
    private final Map<String, byte[]> mKmsKeys = new HashMap<>();
    // access key id -> {secret, session token, key id}
    private final Map<String, String[]> mCredentials = new HashMap<>();
    private final byte[] mTokenKey = randomBytes(32);

    /** Makes a user pool and returns its app client id. */
    public synchronized String createUserPool(String poolId) {
        Pool p = new Pool();
        p.clientId = randomId().substring(0, 26);
        mPools.put(poolId, p);
        return p.clientId;
    }

    public synchronized void addCognitoUser(String poolId, String user, String password) {
        mPools.get(poolId).passwords.put(user, password);
    }

    public synchronized String createKmsKey() {
        String id = UUID.randomUUID().toString();
        mKmsKeys.put(id, randomBytes(32));
        return id;
    }

    /** A KMS ciphertext blob: key id (36 chars), IV (12 bytes), AES-GCM ciphertext. */
    public synchronized byte[] kmsEncrypt(String keyId, byte[] plain) {
        try {
            byte[] iv = randomBytes(12);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKmsKeys.get(keyId), "AES"), new GCMParameterSpec(128, iv));
            return ByteBuffer.allocate(48 + plain.length + 16).put(keyId.getBytes(StandardCharsets.US_ASCII))
                    .put(iv).put(c.doFinal(plain)).array();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Temporary credentials for one KMS key: {access key id, secret access key, session token}. */
    public synchronized String[] issueCredentials(String keyId) {
        String[] cred = {"ASIA" + randomId().substring(0, 16).toUpperCase(Locale.US), randomId(), randomId(), keyId};
        mCredentials.put(cred[0], cred);
        return cred;
    }

    /** Writes the regions file that points the AWS libraries at this server. */
    public File regionsFile() throws Exception {
        String host = "127.0.0.1:" + port() + "/%s.amazonaws.com";
        StringBuilder xml = new StringBuilder("<XML><Regions><Region><Name>" + REGION + "</Name>"
                + "<Domain>amazonaws.com</Domain>");
        for (String service : new String[]{"kms", "cognito-idp"}) {
            xml.append("<Endpoint><ServiceName>").append(service).append("</ServiceName><Http>false</Http>")
                    .append("<Https>true</Https><Hostname>").append(String.format(host, service))
                    .append("</Hostname></Endpoint>");
        }
        File f = File.createTempFile("standin-regions", ".xml");
        f.deleteOnExit();
        Files.write(f.toPath(), xml.append("</Region></Regions></XML>").toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Override
    protected void handle(HttpExchange ex, String path) throws Exception {
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonObject req = readJson(ex).asObject();
        ex.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        switch (target.substring(target.indexOf('.') + 1)) {
            case "InitiateAuth":
                initiateAuth(ex, req);
                break;
            case "RespondToAuthChallenge":
                respondToAuthChallenge(ex, req);
                break;
            case "Decrypt":
                decrypt(ex, req);
                break;
            default:
                awsError(ex, "UnknownOperationException", target);
        }
    }

    private synchronized void initiateAuth(HttpExchange ex, JsonObject req) throws Exception {
        JsonObject params = req.get("AuthParameters").asObject();
        String user = params.getString("USERNAME", "");
        String poolId = poolOf(req.getString("ClientId", ""));
        // Any auth flow but USER_SRP_AUTH is refused here, so a refresh-token sign-in
        // (REFRESH_TOKEN_AUTH) always fails, unlike Cognito, which accepts it.
        if (!"USER_SRP_AUTH".equals(req.getString("AuthFlow", "")) || poolId == null
                || !mPools.get(poolId).passwords.containsKey(user)) {
            awsError(ex, "UserNotFoundException", "User does not exist.");
            return;
        }
        Challenge c = new Challenge();
        c.poolId = poolId;
        c.user = user;
        c.a = new BigInteger(params.getString("SRP_A", "0"), 16);
        BigInteger salt = new BigInteger(1, randomBytes(16));
        BigInteger x = new BigInteger(1, sha256(salt.toByteArray(), sha256((poolId.split("_", 2)[1] + user + ":"
                + mPools.get(poolId).passwords.get(user)).getBytes(StandardCharsets.UTF_8))));
        c.v = G.modPow(x, N);
        c.b = new BigInteger(1, randomBytes(128));
        c.bigB = K.multiply(c.v).add(G.modPow(c.b, N)).mod(N);
        String secretBlock = Base64.getEncoder().encodeToString(randomBytes(64));
        mChallenges.put(secretBlock, c);
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("ChallengeName", "PASSWORD_VERIFIER").add("ChallengeParameters",
                Json.object().add("SALT", salt.toString(16)).add("SRP_B", c.bigB.toString(16))
                        .add("SECRET_BLOCK", secretBlock).add("USER_ID_FOR_SRP", user).add("USERNAME", user))
                .toString());
    }

    private synchronized void respondToAuthChallenge(HttpExchange ex, JsonObject req) throws Exception {
        JsonObject r = req.get("ChallengeResponses").asObject();
        String secretBlock = r.getString("PASSWORD_CLAIM_SECRET_BLOCK", "");
        Challenge c = mChallenges.remove(secretBlock);
        if (c == null) {
            awsError(ex, "NotAuthorizedException", "Invalid session.");
            return;
        }
        BigInteger u = new BigInteger(1, sha256(c.a.toByteArray(), c.bigB.toByteArray()));
        BigInteger s = c.a.multiply(c.v.modPow(u, N)).modPow(c.b, N);
        byte[] key = hkdf(s.toByteArray(), u.toByteArray());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(c.poolId.split("_", 2)[1].getBytes(StandardCharsets.UTF_8));
        mac.update(c.user.getBytes(StandardCharsets.UTF_8));
        mac.update(Base64.getDecoder().decode(secretBlock));
        byte[] expected = mac.doFinal(r.getString("TIMESTAMP", "").getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, Base64.getDecoder().decode(r.getString("PASSWORD_CLAIM_SIGNATURE", "")))) {
            awsError(ex, "NotAuthorizedException", "Incorrect username or password.");
            return;
        }
        // The refresh token is random and is not stored anywhere, unlike Cognito's, which can
        // later be exchanged for new tokens.
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("ChallengeParameters", Json.object()).add("AuthenticationResult",
                Json.object().add("AccessToken", token(c, "access")).add("IdToken", token(c, "id"))
                        .add("RefreshToken", randomId()).add("ExpiresIn", 3600).add("TokenType", "Bearer"))
                .toString());
    }

    private synchronized void decrypt(HttpExchange ex, JsonObject req) throws Exception {
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        int at = auth.indexOf("Credential=");
        // Only the access key id in the Authorization header, the session token and the key in the
        // blob are checked here. The SigV4 signature is not verified, unlike KMS, which rejects a
        // request whose signature does not match.
        String[] cred = at < 0 ? null : mCredentials.get(auth.substring(at + 11).split("/")[0]);
        byte[] blob = Base64.getDecoder().decode(req.getString("CiphertextBlob", ""));
        String keyId = blob.length > 64 ? new String(blob, 0, 36, StandardCharsets.US_ASCII) : "";
        if (cred == null || !cred[2].equals(ex.getRequestHeaders().getFirst("X-Amz-Security-Token"))
                || !cred[3].equals(keyId)) {
            awsError(ex, "AccessDeniedException", "Not allowed to use this key.");
            return;
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKmsKeys.get(keyId), "AES"),
                new GCMParameterSpec(128, blob, 36, 12));
        byte[] plain = c.doFinal(blob, 48, blob.length - 48);
        send(ex, HttpURLConnection.HTTP_OK, Json.object().add("KeyId", keyId).add("Plaintext", Base64.getEncoder().encodeToString(plain))
                .toString());
    }

    private String poolOf(String clientId) {
        for (Map.Entry<String, Pool> e : mPools.entrySet()) {
            if (e.getValue().clientId.equals(clientId)) return e.getKey();
        }
        return null;
    }

    /** A JWT (HS256 with this server's key) naming the signed-in user. */
    private String token(Challenge c, String use) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        String header = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String claims = b64url(Json.object().add("sub", UUID.nameUUIDFromBytes(c.user.getBytes()).toString())
                .add("email", c.user).add("cognito:username", c.user).add("token_use", use)
                .add("aud", mPools.get(c.poolId).clientId).add("iss", url() + "/" + c.poolId)
                .add("iat", now).add("exp", now + 3600).toString());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(mTokenKey, "HmacSHA256"));
        byte[] sig = mac.doFinal((header + "." + claims).getBytes(StandardCharsets.US_ASCII));
        return header + "." + claims + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
    }

    private static String b64url(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** HKDF-SHA256 (RFC 5869), 16 bytes, info "Caldera Derived Key". */
    private static byte[] hkdf(byte[] ikm, byte[] salt) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update("Caldera Derived Key".getBytes(StandardCharsets.UTF_8));
        mac.update((byte) 1);
        byte[] key = new byte[16];
        System.arraycopy(mac.doFinal(), 0, key, 0, 16);
        return key;
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void awsError(HttpExchange ex, String type, String message) throws Exception {
        ex.getResponseHeaders().set("x-amzn-ErrorType", type);
        send(ex, HttpURLConnection.HTTP_BAD_REQUEST, Json.object().add("__type", type).add("message", message).toString());
    }
}
