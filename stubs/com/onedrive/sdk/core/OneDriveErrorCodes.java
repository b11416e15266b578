/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. Error codes.
 */
package com.onedrive.sdk.core;

public enum OneDriveErrorCodes {
    GeneralException, InvalidRequest, ItemNotFound, NameAlreadyExists, QuotaLimitReached, Unauthenticated
}
