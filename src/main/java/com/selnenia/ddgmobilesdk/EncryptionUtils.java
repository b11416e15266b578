/*
 * Hybrid-encrypts payloads for a peer that holds an RSA key pair. generateKeyData draws a fresh
 * 32-byte AES key, encrypts the Base64-decoded payload with it, wraps that key with the peer's RSA
 * public key using OAEP (SHA-1 digest, MGF1 with SHA-1), and returns JSON whose "key" and
 * "payload" fields are both Base64. decryptSecurePayload reverses this: it unwraps the AES key
 * with the RSA private key and then decrypts the payload. All RSA work goes through the
 * BouncyCastle provider registered in the static block.
 */
package com.selnenia.ddgmobilesdk;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONObject;

class EncryptionUtils {

    /**
     * Every RSA key factory, key generator and cipher below uses this provider, so key encoding
     * and OAEP handling come from one implementation.
     */
    static Provider provider = new BouncyCastleProvider();

    static{
        Security.addProvider(provider);
    }

    /**
     * Generates a 2048-bit RSA pair; on any failure the stack trace is printed and null is
     * returned, so callers must check the result.
     */
    static KeyPair setupRSAKeyPair() {
        KeyPairGenerator keyPairGenerator;
        KeyPair keyPair = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance("RSA",provider);
            keyPairGenerator.initialize(2048, new SecureRandom());
            keyPair = keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keyPair;
    }

    /**
     * Expects the JSON that generateKeyData produces, with privateKey as PKCS#8 DER bytes; key
     * parse errors surface as InvalidKeyException and AES failures as IllegalStateException.
     */
    static byte[] decryptSecurePayload(String jsonAsString, byte[] privateKey) throws Exception {
        Map<String, String> keyValueMap = SdkUtils.parseJsonAsMap(jsonAsString);
        byte[] encryptedKey = Base64.decode(keyValueMap.get("key"), Base64.DEFAULT);
        byte[] payload = Base64.decode(keyValueMap.get("payload"), Base64.DEFAULT);
        // The order is required: the RSA-wrapped key must be unwrapped first, because its raw
        // bytes become the AES key for the payload.
        return decryptAESKey(createSecretKey(decryptRSAKey(createPrivateKey(privateKey), encryptedKey)), payload);
    }

    /**
     * payload must already be Base64 and publicKey must be X.509 DER bytes of an RSA key; the
     * random AES key leaves this method only in RSA-wrapped form.
     */
    static String generateKeyData(String payload, byte[] publicKey) throws Exception {
        byte[] payloadAsByte = Base64.decode(payload, Base64.DEFAULT);
        //aes key
        SecureRandom secureRandomGenerator = SecureRandom.getInstance("SHA1PRNG");
        byte[] aesRandomNumber = new byte[32];//size for AES 256
        secureRandomGenerator.nextBytes(aesRandomNumber);

        String secPayload = Base64.encodeToString(encryptAESKey(createSecretKey(aesRandomNumber), payloadAsByte), Base64.DEFAULT);
        // With a 2048-bit key and SHA-1 OAEP, at most 256 - 2*20 - 2 = 214 bytes fit in one block,
        // so the 32-byte key is wrapped by a single doFinal.
        String secKey = Base64.encodeToString(encryptRSAKey(createPublicKey(publicKey), aesRandomNumber), Base64.DEFAULT);

        JSONObject encryptPayloadJson = new JSONObject();
        encryptPayloadJson.put("key", secKey);
        encryptPayloadJson.put("payload", secPayload);
        return encryptPayloadJson.toString();
    }

    /**
     * Decrypts the payload data, not a key, using the JCA default provider; any failure is
     * rethrown unchecked.
     */
    private static byte[] decryptAESKey(SecretKey aesKey, byte[] data) {
        Cipher cipher;
        byte[] decryptedAESKey = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, aesKey);
            decryptedAESKey =  cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return decryptedAESKey;
    }

    /**
     * Uses the same transformation as decryptAESKey, so output from one is accepted by the other.
     */
    private static byte[] encryptAESKey(SecretKey aesKey, byte[] data) {
        Cipher cipher;
        byte[] encryptedAESKey = null;
        try {
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);
            encryptedAESKey =  cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedAESKey;
    }

    /**
     * The OAEP parameters must match encryptRSAKey exactly; data wrapped with another digest or
     * MGF makes doFinal fail.
     */
    private static byte[] decryptRSAKey(PrivateKey privateKey, byte[] data) throws Exception{
        Cipher cipher = Cipher.getInstance("RSA",provider);
        cipher.init(Cipher.DECRYPT_MODE, privateKey, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(data);
    }

    private static byte[] encryptRSAKey(PublicKey publicKey, byte[] data) throws Exception{
        Cipher cipher = Cipher.getInstance("RSA",provider);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey, new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
        return cipher.doFinal(data);
    }

    /**
     * Parses PKCS#8 DER; every failure, including a non-RSA key failing the cast, is rethrown as
     * InvalidKeyException.
     */
    private static PrivateKey createPrivateKey(byte[] privateKey) throws InvalidKeyException {
        PrivateKey privateRsaKey = null;
        try {
            final PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(privateKey);
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA",provider);
            privateRsaKey = (RSAPrivateKey) keyFactory.generatePrivate(privKeySpec);
        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }
        return privateRsaKey;
    }

    /**
     * Decodes the bytes as an X.509 SubjectPublicKeyInfo; parse failures and non-RSA keys become
     * InvalidKeyException.
     */
    private static PublicKey createPublicKey(byte[] publicKey) throws InvalidKeyException {
        RSAPublicKey publicRsaKey = null;
        try {
            final KeyFactory keyFactory = KeyFactory.getInstance("RSA",provider);
            publicRsaKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(publicKey));
            if(publicRsaKey == null){
                publicRsaKey = (RSAPublicKey) keyFactory.generatePublic(new PKCS8EncodedKeySpec(publicKey));
            }

        } catch (Exception e) {
            throw new InvalidKeyException(e);
        }
        return publicRsaKey;
    }

    private static SecretKey createSecretKey(byte[] secretKey) throws InvalidKeyException {
        // The byte count selects the AES variant: 16, 24 or 32 bytes give AES-128, AES-192 or
        // AES-256.
        return new SecretKeySpec(secretKey, 0, secretKey.length, "AES");
    }
}
