/*
 * Stand-in for the document engine's SDK hand-over object (the engine itself is not in this
 * project): the host fills these fields and registers the object with OfficeAPI.
 */
package com.privenex.sdk;

public class SdkInterface {
    /** An image or video picked for insertion, handed from the host's pickers to the engine. */
    public static Object sObject;
    public static String strVideoPath;

    public ISecureFile mISecureFile;
    public IUserConfig mIUserConfig = new IUserConfig();
    public IUserCustomActivity mIUserCustomActivity;
    public IUserWaterMark mIUserWaterMark;
    public IUserHyperLink mIUserHyperLink;
}
