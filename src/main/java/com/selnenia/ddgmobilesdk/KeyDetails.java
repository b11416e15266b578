package com.selnenia.ddgmobilesdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An encryption key as the key providers hand it out: id, raw key bytes and expiry date.
 */
class KeyDetails {
    // Keys made on the device, and escrowed keys, stay valid until this date.
    private static final String DEFAULT_EXPIRY_TIME = "9999-12-31T23:59:00.000Z";

    String keyId;
    byte[] keyData;
    String keyExpiry;

    KeyDetails() {
    }

    KeyDetails(String keyId, byte[] keyData, String keyExpiry) {
        this.keyId = keyId;
        this.keyData = keyData;
        this.keyExpiry = keyExpiry;
    }

    /**
     * UTC time in the servers' date format, e.g. "2019-03-01T10:15:00.000Z". A null date means
     * the current server time.
     */
    static String getFormattedTime(Date date) {
        if (date == null) {
            date = new Date(GMTServerTime.getInstance().getCurrentTime());
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    static String getDefaultExpiryTime() {
        return DEFAULT_EXPIRY_TIME;
    }
}
