package com.selnenia.ddpsl.model;

/**
 * One toolbar entry: app type, display state, two icons and display order. Every field can be
 * changed through a setter.
 */
public class UIAppItem {

    /**
     * These state values choose how the toolbar shows the app. setState and setmAppState both
     * write the same field.
     */
    public static final int APP_STATE_NORMAL = 0;
    public static final int APP_STATE_ACTIVE = 1;
    public static final int APP_STATE_PRESSED = 2;

    /*
    * 0 - Email Application
    * 1 - Contacts Application
    * 2 - Calendar Application
    * 3 - Browser Fragment
    * 4 - File Explorer Application
     */
    public static final int APPLICATION_EMAIL = 0;
    public static final int APPLICATION_CONTACTS = 1;
    public static final int APPLICATION_CALENDAR = 2;
    public static final int APPLICATION_BROWSER = 3;
    public static final int APPLICATION_FILE_EXPLORER = 4;
    /**
     * Not listed in the comment above. It is used for any app outside the five fixed types.
     */
    public static final int APPLICATION_OTHER = 5;

    private String mAppName;
    private int mAppState;
    private int mAppType;
    private String mActivityName;
    private String mPackageName;
    private int mNormalIcon;
    private int mActiveIcon;
    /**
     * Stored as given. This class does not sort by it.
     */
    private int mAppOrder;

    /**
     * Instantiate UIAppItem instance to display application in SecureLifecycle Tool Bar.
     * @param appType application type can be one of following.
     *                UIAppItem.APPLICATION_EMAIL
     *                UIAppItem.APPLICATION_CONTACTS
     *                UIAppItem.APPLICATION_CALENDAR
     *                UIAppItem.APPLICATION_BROWSER
     *                UIAppItem.APPLICATION_FILE_EXPLORER
     *                UIAppItem.APPLICATION_OTHER
     * @param appState state of application can be one of following.
     *                UIAppItem.APP_STATE_NORMAL - Displays App in NORMAL Mode
     *                UIAppItem.APP_STATE_PRESSED - Displays App in Pressed Mode
     *                UIAppItem.APP_STATE_ACTIVE - Displays App in Active Mode
     * @param appName Name of the application.
     * @param activityName Name of the activity associated to the application.
     * @param packageName Name of the package associated to the application.
     * @param normalIcon Icon for Normal Mode.
     * @param activeIcon Icon for Active Mode
     * @param appOrder Order to display App extra buttons.
     */
    public UIAppItem(int appType, int appState, String appName, String activityName,
                     String packageName, int normalIcon, int activeIcon, int appOrder){
        // appType and appState are not checked against the constants above. Any int is stored
        // unchanged, and strings may be null.
        mAppType = appType;
        mAppState = appState;
        mAppName = appName;
        mActivityName = activityName;
        mPackageName = packageName;
        mNormalIcon = normalIcon;
        mActiveIcon = activeIcon;
        mAppOrder = appOrder;
    }

    /**
     * Fetches Activity Name
     * @return
     */
    public String getAcitivtyName(){
        return mActivityName;
    }

    /**
     * Set state for Application as one of following.
     * UIAppItem.APP_STATE_NORMAL - Displays App in NORMAL Mode
     * UIAppItem.APP_STATE_PRESSED - Displays App in Pressed Mode
     * UIAppItem.APP_STATE_ACTIVE - Displays App in Active Mode
     * @param state
     */
    public void setState(int state){
        mAppState = state;
    }

    /**
     * Fetches the application state as on.
     * @return Returns +
     *      * UIAppItem.APP_STATE_NORMAL - Normal Mode
     *      * UIAppItem.APP_STATE_PRESSED - Pressed Mode
     *      * UIAppItem.APP_STATE_ACTIVE - Active Mode
     */
    public int getAppState(){
        return mAppState;
    }

    /**
     * Returns Application Name
     * @return mAppName
     */
    public String getAppname(){
        return mAppName;
    }

    /**
     * Returns Normal Icon
     * @return mNormalIcon
     */
    public int getNormalIcon(){
        return mNormalIcon;
    }

    /**
     * Returns Active Icon
     * @return mActiveIcon
     */
    public int getActiveIcon(){
        return mActiveIcon;
    }

    /**
     * Application Order to display the App in order.
     * @return mAppOrder
     */
    public int getAppOrder(){
        return mAppOrder;
    }

    /**
     * Application package name
     * @return mPackageName
     */
    public String getAppPackage(){
        return mPackageName;
    }

    /**
     * Application Type which can be one of following.
     * UIAppItem.APPLICATION_EMAIL
     * UIAppItem.APPLICATION_CONTACTS
     * UIAppItem.APPLICATION_CALENDAR
     * UIAppItem.APPLICATION_BROWSER
     * UIAppItem.APPLICATION_FILE_EXPLORER
     * UIAppItem.APPLICATION_OTHER     *
     * @return
     */
    public int getApptype(){
        return mAppType;
    }

    /**
     * The setm* setters overwrite single fields after construction, with no validation.
     */
    public void setmAppName(String mAppName) {
        this.mAppName = mAppName;
    }

    /**
     * Same field as setState. Either one may be used.
     */
    public void setmAppState(int mAppState) {
        this.mAppState = mAppState;
    }

    public void setmAppType(int mAppType) {
        this.mAppType = mAppType;
    }

    public void setmActivityName(String mActivityName) {
        this.mActivityName = mActivityName;
    }

    public void setmPackageName(String mPackageName) {
        this.mPackageName = mPackageName;
    }

    public void setmNormalIcon(int mNormalIcon) {
        this.mNormalIcon = mNormalIcon;
    }

    public void setmActiveIcon(int mActiveIcon) {
        this.mActiveIcon = mActiveIcon;
    }

    public void setmAppOrder(int mAppOrder) {
        this.mAppOrder = mAppOrder;
    }
}
