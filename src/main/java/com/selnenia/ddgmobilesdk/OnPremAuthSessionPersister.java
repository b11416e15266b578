/*
 * Keeps the OnPrem login session in one preference file named sdkpref_onpremsession: server
 * domain, token and secret, client and server key bytes, a CSR private key, an X.509 certificate,
 * and flags for authenticated, expired and blacklisted. Every static accessor goes through the
 * lazily created preference object, so all calls read and write the same store, and each write is
 * committed. Byte arrays are stored as Base64 text, while the key and certificate objects are
 * Java-serialized and then Base64-encoded. Blacklist changes are also announced to the app through
 * a broadcast.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

class OnPremAuthSessionPersister {
    /**
     * Created on first use by getSharedPreference and then reused, so clearing empties the file
     * but keeps this object.
     */
    private static SharedPreferences sPrefs = null;

    private static final String TAG = OnPremAuthSessionPersister.class.getSimpleName();

    private static SharedPreferences getSharedPreference() {
        if (sPrefs == null) {
            sPrefs = new SdkSharedPreferences("sdkpref_onpremsession");
        }
        return sPrefs;
    }

    static void clearAll() {
        // Removes every entry in this file, including keys, certificate and the blacklist and
        // expiry flags, not just the login fields.
        getSharedPreference().edit().clear().commit();
    }

    /**
     * @param domain OnPrem sever URL
     * @param token OnPrem auth token
     * @param secret OnPrem auth secret
     */
    static void saveServerApiSession(final String domain, final String token, final String secret) {
        getSharedPreference().edit()
                .putString("domain", domain)
                .putString("token", token)
                .putString("secret", secret)
                .commit();
    }

    /**
     * @param privateKey Client private key
     * @param publicKey Client public key
     */
    static void saveClientKeys(final byte[] privateKey, final byte[] publicKey) {
        // Keys are Base64-encoded with DEFAULT flags, which may add line breaks; base64Decode uses
        // the same flags, so a round trip gives back the original bytes.
        getSharedPreference().edit()
                .putString("clpvt", base64Encode(privateKey))
                .putString("clpub", base64Encode(publicKey))
                .commit();
    }

    private static String base64Encode(final byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    private static byte[] base64Decode(final String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }

    static String getDomain() {
        // Returns an empty string, not null, when no domain was saved; getToken and getSecret
        // follow the same rule.
        return getSharedPreference().getString("domain", "");
    }

    static String getToken() {
        return getSharedPreference().getString("token", "");
    }

    static String getSecret() {
        return getSharedPreference().getString("secret", "");
    }

    static byte[] getClientPvtKey() {
        return base64Decode(getSharedPreference().getString("clpvt", null));
    }

    static byte[] getClientPublicKey() {
        return base64Decode(getSharedPreference().getString("clpub", null));
    }

    static byte[] getServerPublicKey() {
        return base64Decode(getSharedPreference().getString("serpub", null));
    }

    static void saveServerPublicKey(final byte[] key) {
        getSharedPreference().edit()
                .putString("serpub", base64Encode(key))
                .commit();
    }

    static void setAuthenticated(final boolean b) {
        getSharedPreference().edit()
                .putBoolean("is_authenticated", b)
                .commit();
    }

    static boolean isAuthenticated() {
        // False until setAuthenticated(true) is called, and false again after clear or clearAll.
        return getSharedPreference().getBoolean("is_authenticated", false);
    }

    static void setUserBlacklisted(boolean userBlacklisted) {
        // Writes and broadcasts only when the value changes: with nothing stored (read as false),
        // setUserBlacklisted(true) stores "true" and sends USER_BLACKLISTED, while a second call
        // with true does nothing.
        if (isUserBlacklisted() != userBlacklisted) {
            // Stored as the text "true" or "false" rather than a boolean, matching how
            // isUserBlacklisted parses it.
            getSharedPreference().edit()
                .putString("user_blacklisted", String.valueOf(userBlacklisted))
                .commit();

            Intent intent;
            // The action tells receivers the direction of the change; the broadcast passes the
            // app's package name as the required receiver permission, so only receivers holding a
            // permission of that name get it.
            if (userBlacklisted) {
                intent = new Intent("com.selnenia.ddgmobilesdk.action.USER_BLACKLISTED");
            } else {
                intent = new Intent("com.selnenia.ddgmobilesdk.action.USER_UNBLACKLISTED");
            }

            // send broadcast
            SdkSession.getAppContext().sendBroadcast(intent, SdkSession.getAppContext().getPackageName());
        }
    }

    static boolean isUserBlacklisted() {
        // A missing entry defaults to "false"; parseBoolean turns any text other than "true"
        // (ignoring case) into false.
        String userBlacklisted = getSharedPreference().getString("user_blacklisted", "false");
        return Boolean.parseBoolean(userBlacklisted);
    }

    /**
     * clear authentication session
     */
    static void clear() {
        getSharedPreference().edit().clear().commit();
    }

    /**
     * Marks whether the OnPrem session has expired.
     *
     * @param sessionExpired boolean value
     */
    static void setSessionExpired(final boolean sessionExpired) {
        // Read by isSessionExpired with a default of false, so a session counts as not expired
        // until this is set.
        getSharedPreference().edit().putBoolean("onprem_session_expired", sessionExpired).commit();
    }

    /**
     * Check if the OnPrem session has been marked as expired
     * @return boolean value
     */
    static boolean isSessionExpired() {
        return getSharedPreference().getBoolean("onprem_session_expired", false);
    }

    public static void saveCSRPrivateKey(final PrivateKey privateKey) {
        getSharedPreference().edit()
                .putString("csr_pvt", objectToString(privateKey))
                .commit();
    }

    public static PrivateKey getCSRPrivateKey() {
        // Returns null when no key was saved, since stringToObject treats the empty default as
        // nothing to read, or when decoding fails.
        return (PrivateKey) stringToObject(getSharedPreference().getString("csr_pvt", ""));
    }

    /**
     * Save x509Certificate.
     * @param cert certificate to save
     */
    static void saveX509Certificate(final X509Certificate cert) {
        getSharedPreference().edit()
                .putString("x509_cert", objectToString(cert))
                .commit();
    }

    /**
     * Get saved x509 certificate
     * @return x509Certificate
     */
    static X509Certificate getX509Certificate() {
        return (X509Certificate) stringToObject(getSharedPreference().getString("x509_cert", ""));
    }

    private static String objectToString(final Serializable value) {
        // Stays null when the value is null or serialization throws, and that null is what the
        // caller stores.
        String encodedValue = null;
        if (value != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream =
                        new ByteArrayOutputStream();
                ObjectOutputStream objectOutputStream =
                        new ObjectOutputStream(byteArrayOutputStream);
                objectOutputStream.writeObject(value);
                // Closing the object stream flushes its buffer, so the byte array is complete only
                // after this line.
                objectOutputStream.close();
                encodedValue = new String(Base64.encodeToString(
                        byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
            }catch (IOException e) {
                AppLogger.errorLog(TAG, e.getLocalizedMessage());
            }
        }
        return encodedValue;
    }

    private static Serializable stringToObject(final String encodedValue) {
        Serializable object = null;
        // Null or empty text skips decoding and yields null.
        if (!TextUtils.isEmpty(encodedValue)) {
            byte[] b = Base64.decode(encodedValue, Base64.DEFAULT);
            // The stream is closed by try-with-resources; read, class lookup and cast failures are
            // each logged and leave the result null.
            try (ObjectInputStream objectInputStream = new ObjectInputStream(
                    new ByteArrayInputStream(b))) {
                object = (Serializable) objectInputStream.readObject();
            } catch (IOException e) {
                AppLogger.errorLog(TAG, e.getLocalizedMessage());
            } catch (ClassNotFoundException e) {
                AppLogger.errorLog(TAG, e.getLocalizedMessage());
            } catch (ClassCastException e) {
                AppLogger.errorLog(TAG, e.getLocalizedMessage());
            }
        }

        return object;
    }
}
