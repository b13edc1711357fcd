/*
 * Basic profile of nickname, username and avatar URL, built from JSON or a Parcel and extended by
 * PalmAccountInfo.
 */
package com.transsion.palmsdk.data;

import palm.sdk.util.PalmUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class PalmUserInfo implements Parcelable {

    public String nickName;//Nickname
    public String userName;//userName
    public String avatarUrl;//AvatarUrl


    /**
     * Lets subclasses fill in the fields themselves without parsing anything.
     */
    public PalmUserInfo(){

    }
    /**
     * Reads camel-case keys, and absent keys become empty strings. Unparseable input is logged and
     * leaves all fields null.
     */
    public PalmUserInfo(String userInfoStr) {
        try {
            JSONObject jsonObject = new JSONObject(userInfoStr);
            nickName = jsonObject.optString("nickName");
            userName = jsonObject.optString("userName");
            avatarUrl = jsonObject.optString("avatarUrl");
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
    }
    public PalmUserInfo(Parcel in) {
        nickName = in.readString();
        userName = in.readString();
        avatarUrl = in.readString();
    }
    public static final Creator<PalmUserInfo> CREATOR = new Creator<PalmUserInfo>() {
        @Override
        public PalmUserInfo createFromParcel(Parcel in) {
            return new PalmUserInfo(in);
        }
        @Override
        public PalmUserInfo[] newArray(int size) {
            return new PalmUserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the three strings in the order the Parcel constructor reads them. PalmAccountInfo
     * overrides this without calling it and writes its own full layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickName);
        dest.writeString(userName);
        dest.writeString(avatarUrl);
    }
}
