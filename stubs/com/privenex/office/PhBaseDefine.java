/* Stand-in for the document engine (the engine is not in this project): its command names. */
package com.privenex.office;

public class PhBaseDefine {
    public enum CmdFunction { GET_PAGE_THUMBNAIL, DOC_HELP }
}
