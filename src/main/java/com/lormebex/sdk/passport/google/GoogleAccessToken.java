/*
 * Holds a Google access token string and its expiry, and tags it with the GOOGLE_TOKEN origin so
 * shared AccessToken code can tell token kinds apart. Instances can be rebuilt from a versioned
 * JSON object, from an "@"-separated string, or from a Parcel through CREATOR. The Parcel
 * constructor reads fields in the same order writeToParcel writes them.
 */
package com.lormebex.sdk.passport.google;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lormebex.sdk.passport.AccessToken;
import com.lormebex.sdk.passport.PassportException;

import java.util.Date;

import lombok.SneakyThrows;

import org.json.JSONObject;

public final class GoogleAccessToken extends AccessToken implements Parcelable {



    public GoogleAccessToken(String token, @Nullable Date expires) {
        super(token, expires);
        origin = TokenType.GOOGLE_TOKEN;
    }

    /**
     * Two distinct tokens are equal only when both the expiry and the token string match; origin
     * is not compared.
     */
    public boolean equals(Object obj){
        boolean flag;
        if(this != obj){
            if(!(obj instanceof GoogleAccessToken)){
                flag = false;
            }else{
                GoogleAccessToken otherToken = (GoogleAccessToken)obj;
                return expires.equals(otherToken.expires) && token.equals(otherToken.token);
            }
        }else{
            flag = true;
        }
        return flag;
    }



    @SneakyThrows
    public static GoogleAccessToken fromJson(JSONObject json)
    {
        if(json.getInt("version") > 1)
            throw new PassportException("Unknown AccessToken serialization format.");
        String token = json.getString("token");
        Date expires = new Date(json.getLong("expires_at"));
        return new GoogleAccessToken(token, expires);
    }

    /**
     * Expects at least one "@": for example "abc@X" gives token "abc" and passes the second part,
     * with the current time, to getStringAsDate for the expiry. Parts past the second are ignored,
     * and empty input throws PassportException.
     */
    public static GoogleAccessToken fromString(String str) {
        if (TextUtils.isEmpty(str)) {
            throw  new PassportException();
        }
        String[] arr = str.split("@");
        if (arr.length > 1) {
            String token = arr[0];
            Date expires = getStringAsDate(arr[1], new Date());
            return new GoogleAccessToken(token, expires);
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
    }

    /**
     * Must read the token, the expiry millis and then the origin, matching writeToParcel, or the
     * fields come back shifted.
     */
    GoogleAccessToken(Parcel parcel) {
        super(parcel.readString(), new Date(parcel.readLong()));
        origin = (TokenType)parcel.readSerializable();
    }
    public static final Creator<GoogleAccessToken> CREATOR = new Creator<GoogleAccessToken>() {
        @Override
        public GoogleAccessToken createFromParcel(Parcel source) {
            return new GoogleAccessToken(source);
        }

        @Override
        public GoogleAccessToken[] newArray(int size) {
            return new GoogleAccessToken[size];
        }
    };
}
