/*
 * Carries a fragment tag and its argument Bundle through parcels, which lets ActivityX's @State
 * fragmentBackStack save and restore a trail of them.
 */
package se.obvonia.android.mobitime.baseFragments;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a fragment navigation goes: the tag of the fragment to show and its arguments.
 */
public class Payload implements Parcelable {

    private final String tag;
    private final Bundle data;

    public Payload(String tag, Bundle data) {
        this.tag = tag;
        this.data = data;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel: the tag first, then the bundle.
        dest.writeString(tag);
        dest.writeBundle(data);
    }

    public static final Creator<Payload> CREATOR = new Creator<Payload>() {
        @Override
        public Payload createFromParcel(Parcel in) {
            // Payload's class loader lets the bundle rebuild the parcelables it holds.
            return new Payload(in.readString(), in.readBundle(Payload.class.getClassLoader()));
        }

        @Override
        public Payload[] newArray(int size) {
            return new Payload[size];
        }
    };
}
