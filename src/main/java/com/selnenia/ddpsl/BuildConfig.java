package com.selnenia.ddpsl;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnenia.securelifecycle";
  public static final String BUILD_TYPE = "production";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2120907;
  public static final String VERSION_NAME = "2.9.7.0";
  public static final String HOCKEY_APP_ID_APPSTORE = "YOUR_HOCKEY_APP_ID_APPSTORE";
  public static final String HOCKEY_APP_ID_DEV = "YOUR_HOCKEY_APP_ID_DEV";
  public static final String HOCKEY_APP_ID_INTEGRATION = "YOUR_HOCKEY_APP_ID_INTEGRATION";
  public static final String HOCKEY_APP_ID_QA = "YOUR_HOCKEY_APP_ID_QA";
  public static final boolean QA_BUILD = false;
  public static final boolean PRODUCTION_BUILD = true;
  public static final String appCompatVersion = "1.0.0";
  public static final String coordinatorLayoutVersion = "1.1.3";
  public static final String legacyVersion = "1.0.0";
  public static final String gsonVersion = "2.8.5";
  public static final String dropBoxSDKVersion = "3.0.11";
  public static final String bouncyCastlePkixVersion = "1.61";
  public static final String lifecycleVersion = "2.0.0";
  public static final String boxVersion = "3.0.4";
  public static final String picassoVersion = "2.5.2";
  public static final String constraintlayoutVersion = "2.0.0-alpha3";
  public static final String jsonWebTokenVersion = "0.9.1";
  public static final String materialVersion = "1.1.0-alpha02";
  public static final String recyclerViewVersion = "1.1.0-alpha01";
  public static final String googleClientAndroidVersion = "1.26.0";
  public static final String googleDriveVersion = "v3-rev136-1.25.0";
  public static final String bouncyCastleProvVersion = "1.61";
  public static final String ksoap2Version = "3.6.3";
  public static final String simpleJson = "1.1.1";
  public static final String supportLibVersion = "27.1.1";
  public static final String scribeJavaVersion = "6.3.0";
  public static final String designVersion = "27.1.1";
  public static final String cognitoVersion = "2.12.0";
  public static final String microsoftServicesAuthVersion = "0.8.6";
  public static final String hockeySDKVersion = "5.1.1";
  public static final String oneDriveSDKVersion = "1.3.1";
  public static final String commonsIOVersion = "2.4";
  public static final String commonsTextVersion = "1.4";
  public static final String roomVersion = "2.1.0-alpha03";
  public static final String commonLang3Version = "3.8.1";
  public static final String commonsLangVersion = "2.6";
  public static final String playServicesAuth = "16.0.1";
  public static final String multiDexVersion = "2.0.1";
  public static final String playServicesLocation = "16.0.0";
  public static final String lanrilorSDKVersion = "18.7";
  public static final String adalVersion = "1.12.0";
  public static final String minimalJsonVersion = "0.9.5";
  public static final String findBugsVersion = "jsr305:3.0.2";
  public static final String tomRushPdfBoxVersion = "unknown";
  public static final String commonsValidatorVersion = "1.6";
  public static final String codecVersion = "1.12";
}
