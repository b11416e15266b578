/*
 * Stand-in for SQLCipher's net.sqlcipher.DatabaseUtils (its native library does not load on the
 * JVM): the one helper the app calls, handed on to Android's own DatabaseUtils.
 */
package net.sqlcipher;

public class DatabaseUtils {

    public static String concatenateWhere(String a, String b) {
        return android.database.DatabaseUtils.concatenateWhere(a, b);
    }
}
