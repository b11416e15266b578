/* Stand-in for the document engine (the engine is not in this project): the build-time switches of the engine's menus. */
package com.privenex.porting;

public class B2BConfig {
    public enum COMPANY_LIST { LANRILOR_OFFICE }

    public static COMPANY_LIST COMPANY = COMPANY_LIST.LANRILOR_OFFICE;

    public static boolean USE_LeftMenuAsExit() { return true; }

    public static boolean USE_SendDocument() { return false; }

    public static boolean USE_InfoMenu() { return true; }
}
