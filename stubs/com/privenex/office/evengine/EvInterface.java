/*
 * Stand-in for the document engine (the engine is not in this project): the engine's command interface. It renders nothing; it keeps only the
 * view modes that callers switch and read back.
 */
package com.privenex.office.evengine;

public class EvInterface {
    public static class Config {
        public int nTotalPages;
    }

    private static final EvInterface sInterface = new EvInterface();
    private final Config mConfig = new Config();
    private EvListener.ThumbnailListener mThumbnailListener;
    private boolean mWebMode;
    private boolean mNoMargin;

    public static EvInterface getInterface() {
        return sInterface;
    }

    public void ISetThumbnailListener(EvListener.ThumbnailListener listener) {
        mThumbnailListener = listener;
    }

    public Config IGetConfig() {
        return mConfig;
    }

    public void IMovePage(int type, int page) {
    }

    public void IGetPageThumbnail(int isFile, int page, int w, int h, String dir) {
    }

    public long IInitInterfaceHandleAddress() {
        return System.identityHashCode(this);
    }

    public void ISetEngineListener(Object viewer, Object editor, Object function) {
    }

    public void ISetListener(Object a, Object b, Object c) {
    }

    public int IsWebMode() {
        return mWebMode ? 1 : 0;
    }

    public void ISetWebMode() {
        mWebMode = true;
    }

    public void ISetPrintMode() {
        mWebMode = false;
    }

    public void INoMarginView() {
        mNoMargin = !mNoMargin;
    }

    /** 4 is the no-margin view. */
    public int IGetViewOption() {
        return mNoMargin ? 4 : 0;
    }

    public void IEditDocument(int cmd, int arg, Object obj, int arg2) {
    }
}
