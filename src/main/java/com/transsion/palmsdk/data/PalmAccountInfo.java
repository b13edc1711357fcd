/*
 * Extended account profile that adds contact, demographic and account-status fields to the
 * inherited nickname, username and avatar URL. It is filled either by parsing a JSON string or by
 * reading a Parcel, and writeToParcel writes it back out, so the Parcel constructor and
 * writeToParcel must keep the same field order and types. PalmAuthResult builds one when the
 * user-info JSON text contains "phone" or "email".
 */
package com.transsion.palmsdk.data;

import palm.sdk.util.PalmUtils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class PalmAccountInfo extends PalmUserInfo implements Parcelable {

    public String phone;//Phone
    public String birthday;//Birthday
    public String state;//State
    public int gender;//Gender
    public String city;//City
    public String country;//Country
    public String profession;//Profession
    public String email;//Email
    public boolean states;
    public boolean existPassword;//Whether the account has a password
    public String fullName;//Full Name
    public String signature;//Signature
    public String xuanniaoId;//Xuanniao id
    public int usernameModifyRemainTimes;//Remaining username changes
    public boolean haveAddress;

    public PalmAccountInfo(){}

    /**
     * Parses a JSON object where missing keys fall back to empty strings, 0 or false. The name
     * keys here are lowercase "nickname" and "username", unlike the camel-case keys PalmUserInfo
     * reads. Malformed JSON fails at the JSONObject constructor and is only logged, leaving every
     * field at its default: null strings, 0 and false.
     */
    public PalmAccountInfo(String accountInfo){
        try{
            JSONObject object= new JSONObject(accountInfo);
            nickName=object.optString("nickname");
            userName=object.optString("username");
            avatarUrl=object.optString("avatarUrl");
            phone=object.optString("phone");
            birthday=object.optString("birthday");
            gender=object.optInt("gender");
            state=object.optString("state");
            city=object.optString("city");
            country=object.optString("country");
            profession=object.optString("profession");
            email=object.optString("email");
            states=object.optBoolean("states");
            existPassword=object.optBoolean("existPassword");
            fullName=object.optString("fullName");
            signature=object.optString("signature");
            usernameModifyRemainTimes=object.optInt("usernameModifyRemainTimes");
            xuanniaoId=object.optString("xuanniaoId");
            haveAddress=object.optBoolean("haveAddress");
        }catch (Exception e){
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, with the three inherited fields
     * first. They are read directly rather than through the parent's Parcel constructor. Each
     * boolean travels as one byte, where any nonzero value means true.
     */
    public PalmAccountInfo(Parcel in) {
        nickName = in.readString();
        userName = in.readString();
        avatarUrl = in.readString();
        phone = in.readString();
        birthday = in.readString();
        gender = in.readInt();
        state = in.readString();
        city = in.readString();
        country = in.readString();
        profession = in.readString();
        email = in.readString();
        states = in.readByte() != 0;
        existPassword = in.readByte() != 0;
        fullName = in.readString();
        signature = in.readString();
        usernameModifyRemainTimes = in.readInt();
        xuanniaoId = in.readString();
        haveAddress = in.readByte() != 0;
    }

    /**
     * Required by Parcelable; unparceling goes through the Parcel constructor above, so a parceled
     * account comes back as PalmAccountInfo rather than its parent type.
     */
    public static final Creator<PalmAccountInfo> CREATOR = new Creator<PalmAccountInfo>() {
        @Override
        public PalmAccountInfo createFromParcel(Parcel in) {
            return new PalmAccountInfo(in);
        }

        @Override
        public PalmAccountInfo[] newArray(int size) {
            return new PalmAccountInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the inherited fields first, then the subclass fields, each boolean as byte 1 or 0. A
     * field added here must be added at the same position in the Parcel constructor, or every
     * later read shifts.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickName);
        dest.writeString(userName);
        dest.writeString(avatarUrl);
        dest.writeString(phone);
        dest.writeString(birthday);
        dest.writeInt(gender);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(profession);
        dest.writeString(email);
        dest.writeByte((byte) (states ? 1 : 0));
        dest.writeByte((byte) (existPassword ? 1 : 0));
        dest.writeString(fullName);
        dest.writeString(signature);
        dest.writeInt(usernameModifyRemainTimes);
        dest.writeString(xuanniaoId);
        dest.writeByte((byte) (haveAddress ? 1 : 0));
    }
}
