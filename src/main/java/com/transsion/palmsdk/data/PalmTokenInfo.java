/*
 * Holds an access token, a refresh token and an openid parsed from one of two JSON layouts. It can
 * write them back as JSON or to a Parcel.
 */
package com.transsion.palmsdk.data;

import palm.sdk.util.PalmUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class PalmTokenInfo extends PalmAuthInfo implements Parcelable {

    public String access_token;
    public String refresh_token;
    public String openid;

    public PalmTokenInfo(String data) {
        try {
            JSONObject object = new JSONObject(data);
            // A "token" key selects the short layout with "token" and "refreshToken". That layout
            // has no openid, so openid stays null; otherwise the snake-case keys are read. Bad
            // JSON is logged and leaves all three fields null.
            if(object.has("token")){
                access_token= object.optString("token");
                refresh_token=object.optString("refreshToken");
            }else {
                access_token = object.optString("access_token");
                refresh_token = object.optString("refresh_token");
                openid = object.optString("open_id");
            }
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
    }

    public PalmTokenInfo(Parcel in) {
        access_token = in.readString();
        refresh_token = in.readString();
        openid = in.readString();
    }

    public static final Creator<PalmTokenInfo> CREATOR = new Creator<PalmTokenInfo>() {
        @Override
        public PalmTokenInfo createFromParcel(Parcel in) {
            return new PalmTokenInfo(in);
        }

        @Override
        public PalmTokenInfo[] newArray(int size) {
            return new PalmTokenInfo[size];
        }
    };

    /**
     * Always writes the snake-case layout, so its output re-parses through the else branch of the
     * String constructor. A null field is left out, since put with a null value removes the key.
     * The method returns null only if building the JSON throws.
     */
    public String toJson() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("access_token", access_token);
            jsonObject.put("refresh_token", refresh_token);
            jsonObject.put("open_id", openid);
            return jsonObject.toString();
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
        dest.writeString(refresh_token);
        dest.writeString(openid);
    }
}
