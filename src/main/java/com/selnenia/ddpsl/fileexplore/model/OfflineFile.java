/*
 * Abstract record of a locally kept file: an identifier and path, plus an etag and last-update
 * string that subclasses let callers change.
 */
package com.selnenia.ddpsl.fileexplore.model;

public abstract class OfflineFile {

    public abstract String getId();

    public abstract String getEtag();

    public abstract void setEtag(String etag);

    public abstract String getFilePath();

    public abstract String getLastFileUpdate();

    public abstract void setLastFileUpdate(String date);

}
