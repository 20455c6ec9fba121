/*
 * Holds a Line access token together with its refresh token and Line user id, tagged with the
 * LINE_TOKEN origin. The current token is read and written through the AccessTokenManager
 * singleton. Tokens round-trip through JSON using the base fields plus "refreshToken" and
 * "user_id", parse from an "@"-separated string, or travel in a Parcel. isRefreshExpired gives a
 * fixed window after access-token expiry during which the refresh token still counts as usable.
 */
package com.lormebex.sdk.passport.line;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.AccessTokenManager;
import com.lormebex.sdk.passport.PassportException;

import java.util.Date;

import lombok.SneakyThrows;

import org.json.JSONObject;

public class LineAccessToken extends AccessToken implements Parcelable {

    private String refreshToken;
    private String userId;


    private static final String KEY_REFRESH_TOKEN = "refreshToken";
    private static final String KEY_USER_ID = "user_id";

    public LineAccessToken(String userId,String token, String refreshToken,@Nullable Date expires) {
        super(token, expires);
        origin = TokenType.LINE_TOKEN;
        this.refreshToken = refreshToken;
        this.userId = userId;
    }

    public static LineAccessToken getCurrentAccessToken()
    {
        return AccessTokenManager.getInstance().getLineToken();
    }

    /**
     * Accepts any AccessToken, not only a Line one, and hands it to AccessTokenManager.setToken.
     */
    public static void setCurrentAccessToken(AccessToken accessToken)
    {
        AccessTokenManager.getInstance().setToken(accessToken);
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The offset is 864,000,000 ms, computed in int and below Integer.MAX_VALUE. For example, an
     * expiry at epoch 0 gives a cutoff of 864,000,000, and the method returns true only once the
     * clock is past it.
     */
    public boolean isRefreshExpired() {

        // expiry time plus ten days
        Date refreshDate = new Date(getExpires().getTime() + 10 * 24 * 60 * 60 * 1000);
        return new Date().after(refreshDate);
    }

    /**
     * Compares the expiry, refresh token and token string; userId and origin are ignored.
     */
    public boolean equals(Object obj){
        boolean flag;
        if(this != obj){
            if(!(obj instanceof LineAccessToken)){
                flag = false;
            }else{
                LineAccessToken otherToken = (LineAccessToken)obj;
                return expires.equals(otherToken.expires) && refreshToken.equals(otherToken.refreshToken) && token.equals(otherToken.token);
            }
        }else{
            flag = true;
        }
        return flag;
    }

    /**
     * Adds the refresh token and user id to the base JSON under the same keys fromJson reads, so a
     * token survives the round trip. If the base returns null, null is returned unchanged.
     */
    @Override
    @SneakyThrows
    public JSONObject toJSONObject()
    {
        JSONObject jsonObject = super.toJSONObject();
        if(jsonObject != null)
        {
            jsonObject.put(KEY_REFRESH_TOKEN, refreshToken);
            jsonObject.put(KEY_USER_ID, userId);
        }
        return jsonObject;
    }

    @SneakyThrows
    public static LineAccessToken fromJson(JSONObject json)
    {
        if(json.getInt("version") > 1)
            throw new PassportException("Unknown AccessToken serialization format.");
        String token = json.getString("token");
        Date expires = new Date(json.getLong("expires_at"));
        String refreshToken = json.getString(KEY_REFRESH_TOKEN);
        String userId = json.getString(KEY_USER_ID);
        return new LineAccessToken(userId,token, refreshToken,expires);
    }

    /**
     * The string's field order is token, userId, refreshToken, expiry, unlike the constructor,
     * which takes userId first. For example "t@u@r@X" supplies all four parts; fewer parts throw
     * PassportException.
     */
    public static LineAccessToken fromString(String str) {
        if (TextUtils.isEmpty(str)) {
            throw  new PassportException();
        }
        String[] arr = str.split("@");
        if (arr.length > 3) {
            String token = arr[0];
            String userId = arr[1];
            String refreshToken = arr[2];
            Date expires = getStringAsDate(arr[3], new Date());
            return new LineAccessToken(userId,token, refreshToken,expires);
        }else{
            throw new PassportException();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeLong(expires.getTime());
        dest.writeSerializable(origin);
        dest.writeString(refreshToken);
        dest.writeString(userId);
    }

    /**
     * Reads the token, expiry millis, origin, refresh token and user id in exactly the order
     * writeToParcel writes them.
     */
    LineAccessToken(Parcel parcel) {
        super(parcel.readString(), new Date(parcel.readLong()));
        origin = (TokenType)parcel.readSerializable();
        refreshToken = parcel.readString();
        userId = parcel.readString();
    }
    public static final Creator<LineAccessToken> CREATOR = new Creator<LineAccessToken>() {
        @Override
        public LineAccessToken createFromParcel(Parcel source) {
            return new LineAccessToken(source);
        }

        @Override
        public LineAccessToken[] newArray(int size) {
            return new LineAccessToken[size];
        }
    };
}
