/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. One page of a folder's children;
 * the stand-in lists all children on one page, so there is no next page.
 */
package com.onedrive.sdk.extensions;

import java.util.List;

public interface IItemCollectionPage {
    List<Item> getCurrentPage();

    IItemCollectionRequestBuilder getNextPage();
}
