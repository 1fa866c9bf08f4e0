/*
 * Rebuilds TagData from a Parcel through its Parcel constructor and creates sized TagData arrays,
 * as TagData.CREATOR.
 */
package com.welvadex.teddytag;

import android.os.Parcel;
import android.os.Parcelable;

final class TagDataCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new TagData(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TagData[size];
    }
}
