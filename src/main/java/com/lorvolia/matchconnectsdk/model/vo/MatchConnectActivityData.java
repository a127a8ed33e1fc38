/*
 * Immutable holder of seven strings that travel to the overlay Activity inside Intent extras.
 * writeToParcel and CREATOR must agree on field order, because the parcel is nothing but seven
 * strings in sequence. Any field may be null.
 */
package com.lorvolia.matchconnectsdk.model.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the SDK hands to MatchConnectActivity to build the page's parameters.
 */
public class MatchConnectActivityData implements Parcelable {

    /**
     * Java evaluates arguments left to right, so the nth readString fills the nth constructor
     * parameter. Reordering either this or writeToParcel would silently swap fields, for example
     * putting the secretKey value into appId.
     */
    public static final Creator<MatchConnectActivityData> CREATOR = new Creator<MatchConnectActivityData>() {
        @Override
        public MatchConnectActivityData createFromParcel(Parcel in) {
            return new MatchConnectActivityData(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public MatchConnectActivityData[] newArray(int size) {
            return new MatchConnectActivityData[size];
        }
    };

    private final String mainUserId;
    private final String appId;
    private final String secretKey;
    private final String matchConnectToken;
    private final String facebookToken;
    private final String mainUserPhotoUrl;
    private final String mainUserNickname;

    public MatchConnectActivityData(String mainUserId, String appId, String secretKey, String matchConnectToken,
                                    String facebookToken, String mainUserPhotoUrl, String mainUserNickname) {
        this.mainUserId = mainUserId;
        // MatchConnectContext fills this with the application's package name.
        this.appId = appId;
        this.secretKey = secretKey;
        this.matchConnectToken = matchConnectToken;
        this.facebookToken = facebookToken;
        this.mainUserPhotoUrl = mainUserPhotoUrl;
        this.mainUserNickname = mainUserNickname;
    }

    public String getMainUserId() {
        return mainUserId;
    }

    public String getAppId() {
        return appId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getMatchConnectToken() {
        return matchConnectToken;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public String getMainUserPhotoUrl() {
        return mainUserPhotoUrl;
    }

    public String getMainUserNickname() {
        return mainUserNickname;
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(mainUserId);
        dest.writeString(appId);
        dest.writeString(secretKey);
        dest.writeString(matchConnectToken);
        dest.writeString(facebookToken);
        dest.writeString(mainUserPhotoUrl);
        dest.writeString(mainUserNickname);
    }
}
