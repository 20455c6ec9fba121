/*
 * Represents a Facebook access token for the passport layer: a token string plus an expiry date,
 * tagged with the FB token origin. Instances come from a JSON object, from an underscore-joined
 * string handed over by a login page, or from a Parcel. The current token is read from and stored
 * in the shared AccessTokenManager singleton. Parcel writing and reading must keep the same field
 * order.
 */
package com.lormebex.sdk.passport.fb;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportException;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class FBAccessToken extends AccessToken implements Parcelable {
    public FBAccessToken(String token, @Nullable Date expires){
        super(token, expires);
        this.origin= TokenType.FB_TOKEN;
    }
    public static FBAccessToken getCurrentAccessToken() {
        return AccessTokenManager.getInstance().getFbToken();
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessTokenManager.getInstance().setToken(accessToken);
    }

    @Override
    public boolean equals(Object other) {
        return ((this == other) ||
                (other instanceof FBAccessToken &&
                        this.expires.equals(((FBAccessToken) other).expires) &&
                        this.token.equals(((FBAccessToken) other).token)));
    }

    public static FBAccessToken createFromJSONObject(JSONObject jsonObject) {
        try {
            int version = jsonObject.getInt("version");
            // Only a version above 1 is rejected; 1, 0 and anything lower are read with the same
            // layout.
            if (version > 1) {
                throw new PassportException("Unknown AccessToken serialization format.");
            }
            String token = jsonObject.getString("token");
            // expires_at is read as milliseconds since the epoch, the unit Date(long) takes.
            Date expiresAt = new Date(jsonObject.getLong("expires_at"));
            return new FBAccessToken(token, expiresAt);
        } catch (JSONException e) {
            // rethrow always throws, so this throw is never reached and only satisfies the
            // compiler's return check. A missing key or a wrongly typed value therefore escapes as
            // the original JSONException, even though the method declares none.
            throw rethrow(e);
        }
    }

    public static FBAccessToken createAccessTokenFromString(String text) {
        if (TextUtils.isEmpty(text)) {
            throw new PassportException();
        } else {
            // Example: "abc_xyz" splits into token "abc" and date text "xyz". Parts after the
            // second are ignored, text with no underscore throws, and the current time is passed
            // to getStringAsDate as its second argument.
            String[] tkSpl = text.split("_");
            if (tkSpl.length > 1) {
                String token = tkSpl[0];
                Date expiresAt = AccessToken.getStringAsDate(tkSpl[1], new Date());
                return new FBAccessToken(token, expiresAt);
            } else {
                throw new PassportException();
            }
        }

    }

    FBAccessToken(Parcel parcel) {
        // Reads in the exact order writeToParcel writes: token string, expiry millis, then origin.
        // The origin comes from the parcel rather than being forced to FB_TOKEN.
        super(parcel.readString(), new Date(parcel.readLong()));
        this.origin=(TokenType)parcel.readSerializable();

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(token);
        parcel.writeLong(expires.getTime());
        parcel.writeSerializable(origin);
    }

    public static final Parcelable.Creator<FBAccessToken> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public FBAccessToken fromParcel(Parcel parcel) {
            return new FBAccessToken(parcel);
        }

        public FBAccessToken[] createArray(int size) {
            return new FBAccessToken[size];
        }
    };

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
