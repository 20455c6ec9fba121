/*
 * Session token for the SDK's own login, with origin GUMP_SESSION. It can be built from cached
 * JSON, from a "token@seconds" string or from a Parcel. It writes itself to a Parcel in the same
 * field order it reads back. Equality compares token and expiry, matching AccessToken.hashCode.
 */
package com.lormebex.sdk.passport;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

public class GumpSessionKey extends AccessToken implements Parcelable {

    public static final Creator<GumpSessionKey> CREATOR = new Creator<GumpSessionKey>() {
        public GumpSessionKey createFromParcel(Parcel in) {
            return new GumpSessionKey(in);
        }

        public GumpSessionKey[] newArray(int size) {
            return new GumpSessionKey[size];
        }
    };

    public GumpSessionKey(String token, @Nullable Date expires) {
        super(token, expires);
        origin = TokenType.GUMP_SESSION;
    }

    public static GumpSessionKey createFromJSONObject(JSONObject jsonObject) {

        // Accepts only format versions up to 1; a missing version reads as 0 and passes.
        if (jsonObject.optInt(VERSION_KEY) > CURRENT_JSON_FORMAT) {
            throw new PassportException("Unknown AccessToken serialization format.");
        }

        String token = jsonObject.optString(TOKEN_KEY);
        // A missing expires_at reads as 0, giving the epoch date, so such a key is already
        // expired.
        Date expiresAt = new Date(jsonObject.optLong(EXPIRES_AT_KEY));

        return new GumpSessionKey(token, expiresAt);

    }

    /**
     * Splits on "@": "abc@3600" gives token "abc" expiring one hour from now, and "abc@0" gives
     * one that never expires. Text after a second "@" is ignored. A non-numeric seconds part makes
     * getStringAsDate return null, and the constructor then substitutes the far-future date. Empty
     * input, or input without "@", throws PassportException.
     */
    public static GumpSessionKey createFromString(String sessionKey) {
        if (TextUtils.isEmpty(sessionKey)) {
            throw new PassportException();
        }

        String[] parts = sessionKey.split("@");

        if (parts.length <= 1) {
            throw new PassportException();
        }

        String token = parts[0];
        Date expires = getStringAsDate(parts[1], new Date());

        return new GumpSessionKey(token, expires);

    }

    /**
     * origin is not compared, so two keys with the same token and expiry are equal whatever their
     * origin field.
     */
    public boolean equals(Object cmp) {

        if (this == cmp) {
            return true;
        }

        if (!(cmp instanceof GumpSessionKey)) {
            return false;
        }

        GumpSessionKey that = (GumpSessionKey) cmp;

        return this.expires.equals(that.expires) && this.token.equals(that.token);

    }

    /**
     * Reads token, expiry millis and origin in the order writeToParcel writes them; origin comes
     * from the parcel rather than being fixed to GUMP_SESSION.
     */
    GumpSessionKey(Parcel parcel) {
        super(parcel.readString(), new Date(parcel.readLong()));
        origin = (TokenType) parcel.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.token);
        dest.writeLong(expires.getTime());
        dest.writeSerializable(this.origin);
    }

}
