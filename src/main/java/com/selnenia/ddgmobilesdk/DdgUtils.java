/*
 * Static helpers for the SDK: a geofencing check that turns the current location into a Response,
 * and stream factories that open a path directly or through a stream class with a String
 * constructor. There are also helpers that make uniquely named work directories and that check
 * whether a given debugger package can be launched. The helpers share no state and read SdkSession
 * or SdkLocationProvider each time they are called.
 */
package com.selnenia.ddgmobilesdk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * This class is the provider of Dell Data Guardian Mobile SDK utility functions.
 */
class DdgUtils {
    /** Location Based Policy Validation methods*/
    /**
     * Validate Geo-Fencing setting against the current location.
     * @return a successful response if inside any enabled location, else a response with an error code
     */
    public static Response validateGeoFencing(DdgPolicyProvider.Policy.GeoFencingLocation location) {
        // OFF passes at once, without touching location services.
        if (location == DdgPolicyProvider.Policy.GeoFencingLocation.OFF) {
            return new Response(true, true);
        }

        // The checks run in a fixed order: location settings enabled, mocked location not blocked,
        // then country and coordinates known. The first failure decides which error code the
        // Response carries.
        if (!SdkLocationProvider.isLocationSettingEnabled()) {
            return new Response(50027);
        }

        if (SdkLocationProvider.blockMockedLocation()) {
            return new Response(50030);
        }

        SdkLocationProvider locationProvider = SdkLocationProvider.getInstance();
        String country = locationProvider.getCountry();
        if (country == null || locationProvider.getLatitude() == null || locationProvider.getLongitude() == null) {
            return new Response(50029);
        }

        // The country name and the setting must agree: "United States" passes US or US_AND_CANADA,
        // "Canada" passes CANADA or US_AND_CANADA, and any other country fails with 50028.
        boolean retVal = (country.equalsIgnoreCase("United States") &&
                (location == DdgPolicyProvider.Policy.GeoFencingLocation.US || location == DdgPolicyProvider.Policy.GeoFencingLocation.US_AND_CANADA)) ||
                (country.equalsIgnoreCase("Canada") &&
                        (location == DdgPolicyProvider.Policy.GeoFencingLocation.CANADA || location == DdgPolicyProvider.Policy.GeoFencingLocation.US_AND_CANADA));

        if (retVal) {
            return new Response(true, null);
        } else {
            return new Response(50028);
        }
    }

    static InputStream getInputStream(BaseFile file) {
        return getInputStream(file.filePath, file.inputStreamClass);
    }

    /**
     * With no class a plain FileInputStream is opened, otherwise the class's public String
     * constructor is called by reflection; any failure is printed and null is returned, so callers
     * must check.
     */
    static InputStream getInputStream(String path, Class<?> cls) {
        try {
            if (cls == null) {
                return new FileInputStream(path);
            } else {
                Constructor<?> cons = cls.getConstructor(String.class);
                return (InputStream)(cons.newInstance(path));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * With no class, a FileOutputStream error propagates. Reflection failures, including
     * exceptions thrown inside the constructor, are printed and replaced by one IOException, so
     * null is never returned.
     */
    static OutputStream getOutputStream(String path, Class<?> cls) throws IOException {
        try {
            if (cls == null) {
                return new FileOutputStream(path);
            } else {
                Constructor<?> cons = cls.getConstructor(String.class);
                return (OutputStream)(cons.newInstance(path));
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        throw new IOException("Null Output Stream");
    }

    /**
     * Creates a temporary DIRECTORY inside the NGDS workspace directory.
     * Note: The temporary directory created is not auto-deleted.
     * @return file reference to the temporary DIRECTORY created
     * @throws IOException
     */
    static File createTempDir() throws IOException {
        // A random UUID name keeps separate calls from colliding, and forceMkdir creates missing
        // parents or throws if the directory cannot be made.
        File tempDir = new File(SdkSession.getNgdsWorkDir() + "/" + UUID.randomUUID().toString());
        FileUtils.forceMkdir(tempDir);
        return tempDir;
    }

    static boolean isDebuggerAppInstalled() {
        PackageManager pm = SdkSession.getAppContext().getPackageManager();
        // Gives true only when the package has a launch intent and at least one activity resolves
        // for it with MATCH_DEFAULT_ONLY.
        Intent intent = pm.getLaunchIntentForPackage(BackdoorConfig.DEBUGGER_APP_PACKAGE);
        if (intent == null) {
            return false;
        }

        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return !activityList.isEmpty();
    }
}
