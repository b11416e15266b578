/*
 * Marker type with no members; implementers only need to be Parcelable.
 */
package com.selnenia.ddgmobilesdk.data.model;

import android.os.Parcelable;

public interface Group extends Parcelable {

}
