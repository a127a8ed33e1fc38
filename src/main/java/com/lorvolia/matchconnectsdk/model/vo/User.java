/*
 * Immutable user identified only by its ID string, and parcelled as that single string.
 */
package com.lorvolia.matchconnectsdk.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A MatchConnect user received from the page or the web API.
 */
public class User implements MatchConnectUser, Parcelable {

    private final String id;

    /**
     * The constructor is package-private, so only code in this package, such as
     * MatchConnectUserFactory, creates users.
     */
    User(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }
}
