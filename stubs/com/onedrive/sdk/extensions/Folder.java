/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. The folder facet.
 */
package com.onedrive.sdk.extensions;

public class Folder {
}
