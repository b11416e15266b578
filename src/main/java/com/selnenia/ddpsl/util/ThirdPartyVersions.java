/*
 * Builds a fixed, in-memory catalogue of records describing third-party dependencies, each giving
 * a name, a version or coordinate string, a type, a license, a reason and reference strings. The
 * static initializer calls the package-private factory methods one after another. Each factory
 * creates a fresh ThirdPartySoftwares, fills its fields with literal strings, and returns it to be
 * added to one shared static set. Callers read the catalogue through getThirdPartySoftwares, then
 * use each record's toString or getReferences. Any field a factory does not assign stays null, so
 * consumers must expect null license, reason or references.
 */
package com.selnenia.ddpsl.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class will maintain the third party softwares used in project.
 */
public class ThirdPartyVersions {
    /**
     * Shared catalogue, filled once by the static initializer when the class is first initialized.
     * ThirdPartySoftwares does not override equals or hashCode, so the HashSet compares records by
     * identity. Two records with identical text would both be kept, and iteration order is
     * unrelated to the order of the add calls.
     */
    private static Set<ThirdPartySoftwares> thirdPartySoftwares = new HashSet<>();

    static {
        // Runs once during class initialization, before any static method can return the set, so
        // getThirdPartySoftwares never sees a partly built catalogue. Each of the 35 add calls
        // passes a newly constructed record, so the set ends with 35 entries. The order of these
        // lines has no effect on how the set later iterates.
        thirdPartySoftwares.add(getBox());
        thirdPartySoftwares.add(getSupport());
        thirdPartySoftwares.add(getDesign());
        thirdPartySoftwares.add(getMultiDex());
        thirdPartySoftwares.add(getAppCompat());
        thirdPartySoftwares.add(getRecylerView());
        thirdPartySoftwares.add(getCoordinateLayout());
        thirdPartySoftwares.add(getPlayServicesLocation());
        thirdPartySoftwares.add(getPlayServicesAuth());
        thirdPartySoftwares.add(getGoogleAPIServices());
        thirdPartySoftwares.add(getGoogleDrive());
        thirdPartySoftwares.add(getAndroidClient());
        thirdPartySoftwares.add(getMinimalJson());
        thirdPartySoftwares.add(getJsonWebtoken());
        thirdPartySoftwares.add(getGSON());
        thirdPartySoftwares.add(getSimpleJson());
        thirdPartySoftwares.add(getIOCommons());
        thirdPartySoftwares.add(getCommonLang());
        thirdPartySoftwares.add(getCommonsValidator());
        thirdPartySoftwares.add(getLangCommons());
        thirdPartySoftwares.add(getCommonsText());
        thirdPartySoftwares.add(getPdfBox());
        thirdPartySoftwares.add(getCodecCommons());
        thirdPartySoftwares.add(getKSoap());
        thirdPartySoftwares.add(getPicasso());
        thirdPartySoftwares.add(getFindBugs());
        thirdPartySoftwares.add(getMicrosoftAdal());
        thirdPartySoftwares.add(getHockeySDK());
        thirdPartySoftwares.add(getDropbox());
        thirdPartySoftwares.add(getOneDrive());
        thirdPartySoftwares.add(getMicrosoftAuth());
        thirdPartySoftwares.add(getAmazonCognito());
        thirdPartySoftwares.add(getBouncyCastleProv());
        thirdPartySoftwares.add(getBouncyCastlePkix());
        thirdPartySoftwares.add(getScribeJava());
    }


    /**
     * Plain holder for one dependency record. Its fields are package-private and are written
     * directly by the factory methods below, with no constructor or setters. Any field left
     * unassigned keeps Java's default of null.
     */
    public static class ThirdPartySoftwares {
        /**
         * The name, version, type, license and reason hold free text taken verbatim from the
         * factories. Version is sometimes full group:artifact:version coordinates, sometimes a
         * bare number or another string, so it cannot be parsed with a single format.
         */
        String name;
        String version;
        String type;
        String license;
        String reason;
        /**
         * Null for records whose factory never assigns it, such as the two Play Services entries.
         * Otherwise it is a list built fresh by that factory.
         */
        List<String> references;

        @Override
        public String toString() {
            return "Name :" + name + " version :" + version + " type :" + type + " license :" + license + " Reason :" + reason;
        }

        /**
         * Returns the record's own list object, not a copy, so changes made by a caller alter the
         * catalogue entry. The result can be null, as the toString fields can.
         */
        public List<String> getReferences() {
            return references;
        }

    }

    /**
     * Hands out the single static set itself. Adding or removing through the returned reference
     * changes what every later caller sees. Nothing here synchronizes such changes.
     */
    public static Set<ThirdPartySoftwares> getThirdPartySoftwares() {
        return thirdPartySoftwares;
    }


    // ThirdParty Software
    static ThirdPartySoftwares getDropbox() {
        // Fills all five text fields and three references, in insertion order: artifact page,
        // releases page, license text. A caller that reads references by position depends on this
        // order.
        ThirdPartySoftwares dropbox = new ThirdPartySoftwares();
        dropbox.name = "Dropbox SDK";
        dropbox.version = "com.dropbox.core:dropbox-core-sdk:3.0.11";
        dropbox.type = "Gradle Dependency";
        dropbox.license = "MIT";
        dropbox.reason = "Integrating Dropbox as Cloud Service Provider";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.dropbox.core/dropbox-core-sdk");
        refs.add("https://github.com/dropbox/dropbox-sdk-java/releases");
        refs.add("http://opensource.org/licenses/MIT");
        dropbox.references = refs;
        return dropbox;
    }

    /**
     * Sets a reason and one reference. Its type text is "Gradle", not the "Gradle Dependency" used
     * by most other factories, so exact string comparisons on type will treat it differently.
     */
    static ThirdPartySoftwares getSimpleJson() {
        ThirdPartySoftwares json = new ThirdPartySoftwares();
        json.name = "Simple Json Jar";
        json.version = "com.googlecode.json-simple1.1.1";
        json.type = "Gradle";
        json.license = "Apache 2.0";
        json.reason = "Used in core";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.googlecode.json-simple/json-simple");
        json.references = refs;
        return json;
    }


    /**
     * Version here is only a number, with no group or artifact prefix, and the type is "Library
     * Project". Code that splits version on colons gets a single part for this record.
     */
    static ThirdPartySoftwares getBox() {
        ThirdPartySoftwares box = new ThirdPartySoftwares();
        box.name = "Box Content SDK";
        box.version = "3.0.4";
        box.type = "Library Project";
        box.license = "Apache 2.0";
        box.reason = "Integrating Box SDK as Cloud service provider";
        List<String> refs = new ArrayList<>();
        refs.add("https://github.com/box/box-android-sdk/releases");
        box.references = refs;
        return box;
    }

    /**
     * Leaves reason null, so toString ends with "Reason :null". Two references are stored: the
     * project page first, then its license file.
     */
    static ThirdPartySoftwares getMinimalJson() {
        ThirdPartySoftwares json = new ThirdPartySoftwares();
        json.name = "Minimal JSON";
        json.version = "com.eclipsesource.minimal-json:minimal-json:0.9.5";
        json.type = "Gradle Dependency";
        json.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://github.com/ralfstx/minimal-json");
        refs.add("https://github.com/ralfstx/minimal-json/blob/master/LICENSE");
        json.references = refs;
        return json;
    }

    /**
     * Type is "jar" rather than a build dependency label. Reason is never assigned and stays null.
     */
    static ThirdPartySoftwares getIOCommons() {
        ThirdPartySoftwares commonsIo = new ThirdPartySoftwares();
        commonsIo.name = "Commons IO";
        commonsIo.version = "commons-io:commons-io:2.4";
        commonsIo.type = "jar";
        commonsIo.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/commons-io/commons-io");
        commonsIo.references = refs;
        return commonsIo;
    }

    /**
     * Reason stays null. One reference is stored, pointing at the artifact page for the version
     * string set above.
     */
    static ThirdPartySoftwares getLangCommons() {
        ThirdPartySoftwares commonsLang = new ThirdPartySoftwares();
        commonsLang.name = "Commons Lang";
        commonsLang.version = "commons-lang:commons-lang3:3.8.1";
        commonsLang.type = "Gradle Dependency";
        commonsLang.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/org.apache.commons/commons-lang3");
        commonsLang.references = refs;
        return commonsLang;
    }

    /**
     * Version is a two-part "artifact:version" string rather than three-part coordinates. Reason
     * stays null.
     */
    static ThirdPartySoftwares getCommonsText() {
        ThirdPartySoftwares commonsText = new ThirdPartySoftwares();
        commonsText.name = "Commons Text";
        commonsText.version = "commons-text:1.4";
        commonsText.type = "Gradle Dependency";
        commonsText.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/org.apache.commons/commons-text");
        commonsText.references = refs;
        return commonsText;
    }

    /**
     * All five text fields are set, and one artifact reference is stored.
     */
    static ThirdPartySoftwares getJsonWebtoken() {
        ThirdPartySoftwares jwt = new ThirdPartySoftwares();
        jwt.name = "Json WebToken";
        jwt.version = "io.jsonwebtoken:jjwt:0.9.1";
        jwt.type = "Gradle Dependency";
        jwt.license = "Apache 2.0";
        jwt.reason = "Used in Audit Logs, Saas Server.";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/io.jsonwebtoken/jjwt");
        jwt.references = refs;
        return jwt;
    }

    /**
     * Neither license nor reason is assigned, so both print as null in toString. One reference is
     * stored.
     */
    static ThirdPartySoftwares getMultiDex() {
        ThirdPartySoftwares dex = new ThirdPartySoftwares();
        dex.name = "MultiDex";
        dex.version = "com.android.support:multidex:2.0.1";
        dex.type = "Gradle Dependency";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.android.support/multidex");
        dex.references = refs;
        return dex;
    }

    /**
     * Version holds the literal word "unknown" rather than a number. Consumers cannot compare it
     * numerically.
     */
    static ThirdPartySoftwares getPdfBox() {
        ThirdPartySoftwares pdfBox = new ThirdPartySoftwares();
        pdfBox.name = "PDF Box Android";
        pdfBox.version = "unknown";
        pdfBox.type = "Code integration";
        pdfBox.license = "Apache 2.0";
        pdfBox.reason = "Protected PDF";
        List<String> refs = new ArrayList<>();
        refs.add("https://github.com/TomRoush/PdfBox-Android");
        pdfBox.references = refs;
        return pdfBox;
    }

    /**
     * Sets all five text fields and stores a single reference.
     */
    static ThirdPartySoftwares getOneDrive() {
        ThirdPartySoftwares onedrive = new ThirdPartySoftwares();
        onedrive.name = "One Drive SDK";
        onedrive.version = "com.onedrive.sdk:onedrive-sdk-android:1.3.1";
        onedrive.type = "Gradle Dependency";
        onedrive.license = "MIT";
        onedrive.reason = "Integrating One Drive as Cloud Service Provider";
        List<String> refs = new ArrayList<>();
        refs.add("https://bintray.com/onedrive/Maven/onedrive-sdk-android/");
        onedrive.references = refs;
        return onedrive;
    }

    /**
     * Sets all five text fields. Its reason text is identical to the one in getPdfBox.
     */
    static ThirdPartySoftwares getMicrosoftAuth() {
        ThirdPartySoftwares microsoftAuth = new ThirdPartySoftwares();
        microsoftAuth.name = "Microsoft Auth";
        microsoftAuth.version = "com.microsoft.services.msa:msa-auth:0.8.6";
        microsoftAuth.type = "Gradle Dependency";
        microsoftAuth.license = "MIT";
        microsoftAuth.reason = "Protected PDF";
        List<String> refs = new ArrayList<>();
        refs.add("https://bintray.com/msopentech/Maven/msa-auth-for-android/");
        microsoftAuth.references = refs;
        return microsoftAuth;
    }

    /**
     * Fills every text field plus one artifact reference. This is the instance the static
     * initializer adds to the set.
     */
    static ThirdPartySoftwares getAmazonCognito() {
        ThirdPartySoftwares cognito = new ThirdPartySoftwares();
        cognito.name = "Amazon Cognito";
        cognito.version = "com.amazonaws:aws-android-sdk-kms:2.12.0";
        cognito.type = "Gradle Dependency";
        cognito.license = "Apache 2.0";
        cognito.reason = "Authentication";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.amazonaws/aws-android-sdk-kms");
        cognito.references = refs;
        return cognito;
    }

    /**
     * Shares its license and reason text with getBouncyCastlePkix. The two records differ only in
     * name, version and reference.
     */
    static ThirdPartySoftwares getBouncyCastleProv() {
        ThirdPartySoftwares bouncyCastle = new ThirdPartySoftwares();
        bouncyCastle.name = "BouncyCastle Prov";
        bouncyCastle.version = "org.bouncycastle:bcprov-jdk15on:1.61";
        bouncyCastle.type = "Gradle Dependency";
        bouncyCastle.license = "BouncyCastle";
        bouncyCastle.reason = "encryption and security";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/org.bouncycastle/bcprov-jdk15on");
        bouncyCastle.references = refs;
        return bouncyCastle;
    }

    /**
     * Separate instance from getBouncyCastleProv, so both stay in the identity-based set even
     * though most of their text matches.
     */
    static ThirdPartySoftwares getBouncyCastlePkix() {
        ThirdPartySoftwares bouncyCastle = new ThirdPartySoftwares();
        bouncyCastle.name = "BouncyCastle Pkix";
        bouncyCastle.version = "org.bouncycastle:bcpkix-jdk15on:1.61";
        bouncyCastle.type = "Gradle Dependency";
        bouncyCastle.license = "BouncyCastle";
        bouncyCastle.reason = "encryption and security";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/org.bouncycastle/bcpkix-jdk15on");
        bouncyCastle.references = refs;
        return bouncyCastle;
    }

    /**
     * Sets reason and one releases-page reference alongside the name, version and type.
     */
    static ThirdPartySoftwares getScribeJava() {
        ThirdPartySoftwares scribeJava = new ThirdPartySoftwares();
        scribeJava.name = "Scribe Java";
        scribeJava.version = "com.github.scribejava:scribejava-core:6.3.0";
        scribeJava.type = "Gradle Dependency";
        scribeJava.license = "";
        scribeJava.reason = "Session & authentication";
        List<String> refs = new ArrayList<>();
        refs.add("https://github.com/scribejava/scribejava/releases");
        scribeJava.references = refs;
        return scribeJava;
    }

    /**
     * Reason stays null. One artifact reference is stored.
     */
    static ThirdPartySoftwares getMicrosoftAdal() {
        ThirdPartySoftwares adal = new ThirdPartySoftwares();
        adal.name = "Microsoft ADAL";
        adal.version = "com.microsoft.aad:adal:1.12.0";
        adal.type = "Gradle Dependency";
        adal.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.microsoft.aad/adal/");
        adal.references = refs;
        return adal;
    }

    /**
     * Reason stays null. Its version shares the group prefix with getAndroidClient, but they are
     * separate artifacts and separate records.
     */
    static ThirdPartySoftwares getGoogleAPIServices() {
        ThirdPartySoftwares googleAPIServices = new ThirdPartySoftwares();
        googleAPIServices.name = "Google API Client";
        googleAPIServices.version = "com.google.api-client:google-api-client:1.26.0";
        googleAPIServices.type = "Gradle Dependency";
        googleAPIServices.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.google.api-client/google-api-client");
        googleAPIServices.references = refs;
        return googleAPIServices;
    }

    /**
     * Reason stays null. One artifact reference is stored.
     */
    static ThirdPartySoftwares getAndroidClient() {
        ThirdPartySoftwares androidclient = new ThirdPartySoftwares();
        androidclient.name = "Android API Client";
        androidclient.version = "com.google.api-client:google-api-client-android:1.26.0";
        androidclient.type = "Gradle Dependency";
        androidclient.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.google.api-client/google-api-client-android");
        androidclient.references = refs;
        return androidclient;
    }

    /**
     * Version carries a revision-style suffix after the second colon, so the text after the last
     * colon is not a plain number. Reason stays null.
     */
    static ThirdPartySoftwares getGoogleDrive() {
        ThirdPartySoftwares googleDrive = new ThirdPartySoftwares();
        googleDrive.name = "Google API Services";
        googleDrive.version = "com.google.apis:google-api-services-drive:v3-rev136-1.25.0";
        googleDrive.type = "Gradle Dependency";
        googleDrive.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.google.apis/google-api-services-drive");
        googleDrive.references = refs;
        return googleDrive;
    }

    /**
     * Version is an artifact file name with no colons at all. Two references are stored: releases
     * first, then the project site.
     */
    static ThirdPartySoftwares getKSoap() {
        ThirdPartySoftwares ksoap = new ThirdPartySoftwares();
        ksoap.name = "KSoap Jar";
        ksoap.version = "ksoap2-android-assembly-3.6.3-jar-with-dependencies";
        ksoap.type = "Gradle Dependency";
        ksoap.license = "MIT";
        ksoap.reason = "Connect to soap webservices.Used in Webbrowser module,classes like SMAServiceCall and SMAuthenticator";
        List<String> refs = new ArrayList<>();
        refs.add("https://github.com/simpligility/ksoap2-android/releases");
        refs.add("http://simpligility.github.io/ksoap2-android/");
        ksoap.references = refs;
        return ksoap;
    }

    /**
     * Sets all five text fields and one artifact reference.
     */
    static ThirdPartySoftwares getFindBugs() {
        ThirdPartySoftwares findbugs = new ThirdPartySoftwares();
        findbugs.name = "Findbugs";
        findbugs.version = "com.google.code.findbugs:jsr305:3.0.2";
        findbugs.type = "Gradle Dependency";
        findbugs.license = "Apache 2.0";
        findbugs.reason = "Defect detection metadata, Code Analyzers";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.google.code.findbugs/jsr305");
        findbugs.references = refs;
        return findbugs;
    }

    /**
     * Version is a two-part "group:version" string, lacking the artifact segment found in most
     * entries.
     */
    static ThirdPartySoftwares getGSON() {
        ThirdPartySoftwares gson = new ThirdPartySoftwares();
        gson.name = "GSON";
        gson.version = "com.google.code.gson:2.8.5";
        gson.type = "Gradle Dependency";
        gson.license = "Apache 2.0";
        gson.reason = "JSON Libraries used all over the app.";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.google.code.gson/gson");
        gson.references = refs;
        return gson;
    }

    /**
     * Sets all five text fields and one artifact reference.
     */
    static ThirdPartySoftwares getHockeySDK() {
        ThirdPartySoftwares hockey = new ThirdPartySoftwares();
        hockey.name = "Hockey SDK";
        hockey.version = "net.hockeyapp.android:HockeySDK:5.1.1";
        hockey.type = "Gradle Dependency";
        hockey.license = "MIT";
        hockey.reason = "Collect crash reports";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/net.hockeyapp.android/HockeySDK");
        hockey.references = refs;
        return hockey;
    }

    /**
     * Sets all five text fields. Its single reference is a project site rather than an artifact
     * page.
     */
    static ThirdPartySoftwares getPicasso() {
        ThirdPartySoftwares picasso = new ThirdPartySoftwares();
        picasso.name = "Picasso";
        picasso.version = "com.squareup.picasso:picasso:2.5.2";
        picasso.type = "Gradle Dependency";
        picasso.license = "Apache 2.0";
        picasso.reason = "Image download and caching. To show the previw thumbnails on clouds";
        List<String> refs = new ArrayList<>();
        refs.add("http://square.github.io/picasso/");
        picasso.references = refs;
        return picasso;
    }

    /**
     * Sets all five text fields and one artifact reference.
     */
    static ThirdPartySoftwares getCodecCommons() {
        ThirdPartySoftwares codec = new ThirdPartySoftwares();
        codec.name = "Codec";
        codec.version = "commons-codec:commons-codec:1.12";
        codec.type = "Gradle Dependency";
        codec.license = "Apache 2.0";
        codec.reason = "Codec, Base 64 libraries , Used in different modules, classes like EncoderUtil,BoxDefaultRequestObject";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/commons-codec/commons-codec");
        codec.references = refs;
        return codec;
    }

    /**
     * No license and no references are assigned. getReferences on this record returns null, and
     * toString shows "license :null".
     */
    static ThirdPartySoftwares getPlayServicesLocation() {
        ThirdPartySoftwares location = new ThirdPartySoftwares();
        location.name = "Play Services Location";
        location.version = "com.google.android.gms:play-services-location:16.0.0";
        location.type = "Gradle Dependency";
        location.reason = "Location";
        return location;
    }

    /**
     * Like getPlayServicesLocation, it leaves license and references null, so callers iterating
     * references must check for null first.
     */
    static ThirdPartySoftwares getPlayServicesAuth() {
        ThirdPartySoftwares auth = new ThirdPartySoftwares();
        auth.name = "Play Services Auth";
        auth.version = "com.google.android.gms:play-services-auth:16.0.1";
        auth.type = "Gradle Dependency";
        auth.reason = "Auth";
        return auth;
    }

    /**
     * Neither license nor reason is set. One artifact reference is stored.
     */
    static ThirdPartySoftwares getSupport() {
        ThirdPartySoftwares support = new ThirdPartySoftwares();
        support.name = "Android support libs";
        support.version = "com.android.support:support-v13:27.1.1";
        support.type = "Gradle Dependency";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.android.support/support-v13");
        support.references = refs;
        return support;
    }

    /**
     * License and reason stay null. One artifact reference is stored.
     */
    static ThirdPartySoftwares getAppCompat() {
        ThirdPartySoftwares appCompat = new ThirdPartySoftwares();
        appCompat.name = "Android appcompat libs";
        appCompat.version = "com.android.support:appcompat-v7:27.1.1";
        appCompat.type = "Gradle Dependency";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.android.support/appcompat-v7");
        appCompat.references = refs;
        return appCompat;
    }

    /**
     * License and reason stay null. One artifact reference is stored.
     */
    static ThirdPartySoftwares getRecylerView() {
        ThirdPartySoftwares recylerView = new ThirdPartySoftwares();
        recylerView.name = "Android Recycler view";
        recylerView.version = "com.android.support:recyclerview-v7:27.1.1";
        recylerView.type = "Gradle Dependency";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.android.support/recyclerview-v7");
        recylerView.references = refs;
        return recylerView;
    }

    /**
     * License and reason stay null. The version and reference fields carry the same artifact
     * identifier.
     */
    static ThirdPartySoftwares getCoordinateLayout() {
        ThirdPartySoftwares coordinateLayout = new ThirdPartySoftwares();
        coordinateLayout.name = "Android Coordinator Layout";
        coordinateLayout.version = "com.android.support.constraint:constraint-layout:1.1.3";
        coordinateLayout.type = "Gradle Dependency";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.android.support.constraint/constraint-layout");
        coordinateLayout.references = refs;
        return coordinateLayout;
    }

    /**
     * License and reason stay null. One artifact reference is stored.
     */
    static ThirdPartySoftwares getDesign() {
        ThirdPartySoftwares design = new ThirdPartySoftwares();
        design.name = "Android Design";
        design.version = "com.android.support:design:27.1.1";
        design.type = "Gradle Dependency";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/com.android.support/design");
        design.references = refs;
        return design;
    }

    /**
     * License is set and reason stays null. One artifact reference is stored.
     */
    static ThirdPartySoftwares getCommonsValidator () {
        ThirdPartySoftwares validator = new ThirdPartySoftwares();
        validator.name = "Common Validator";
        validator.version = "commons-validator:commons-validator:1.6";
        validator.type = "Gradle Dependency";
        validator.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/commons-validator/commons-validator");
        validator.references = refs;
        return validator;
    }

    static ThirdPartySoftwares getCognito() {
        ThirdPartySoftwares cognito = new ThirdPartySoftwares();
        cognito.name = "Amazon Cognito";
        cognito.version = "com.amazonaws:aws-android-sdk-kms:2.12.0";
        cognito.type = "Gradle Dependency";
        cognito.license = "Apache 2.0";
        List<String> refs = new ArrayList<>();
        refs.add("https://github.com/aws-amplify/aws-sdk-android/releases");
        cognito.references = refs;
        return cognito;
    }

    /**
     * License and reason are both left null. Its version names a different artifact from
     * getLangCommons, and both records are added separately.
     */
    static ThirdPartySoftwares getCommonLang() {
        ThirdPartySoftwares commonLang = new ThirdPartySoftwares();
        commonLang.name = "Common Lang";
        commonLang.version = "commons-lang:commons-lang:2.6";
        commonLang.type = "Gradle Dependency";
        List<String> refs = new ArrayList<>();
        refs.add("https://mvnrepository.com/artifact/commons-lang/commons-lang");
        commonLang.references = refs;
        return commonLang;
    }

}
