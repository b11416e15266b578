/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. Fetches a page of a folder's
 * children.
 */
package com.onedrive.sdk.extensions;

public interface IItemCollectionRequest {
    IItemCollectionPage get();
}
