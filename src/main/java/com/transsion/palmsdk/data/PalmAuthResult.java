/*
 * Turns a result Bundle into typed user and credential objects and exposes their fields through
 * null-safe getters. The constructor picks each concrete type by substring checks on the raw JSON
 * text. The getters then use instanceof to return a value only when the matching type was built,
 * and null otherwise.
 */
package com.transsion.palmsdk.data;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class PalmAuthResult implements Serializable {

    private PalmAuthInfo authInfo;
    private PalmUserInfo userInfo;

    public PalmAuthResult(Bundle bundle) {
        String userInfoJson = bundle.getString("user_info");
        if (!TextUtils.isEmpty(userInfoJson)) {
            // A plain substring test on the whole JSON text. For example,
            // {"nickName":"a","email":"b"} contains "email", so it is parsed as PalmAccountInfo;
            // any key or value mentioning phone or email leads to the same choice.
            if (userInfoJson.contains("phone")||userInfoJson.contains("email")){
                userInfo = new PalmAccountInfo(userInfoJson);
            }else {
                userInfo = new PalmUserInfo(userInfoJson);
            }
        }
        String authInfoJson = bundle.getString("token_info");
        if (!TextUtils.isEmpty(authInfoJson)) {
            // Likewise, any occurrence of "auth_code" selects the auth-code form. Otherwise the
            // JSON is parsed as a token, which accepts either the token/refreshToken layout or the
            // access_token/refresh_token layout.
            if (authInfoJson.contains("auth_code")) {
                authInfo = new PalmAuthCodeInfo(authInfoJson);
            } else {
                authInfo = new PalmTokenInfo(authInfoJson);
            }
        }
    }

    /**
     * Returns null when the bundle had no token info.
     */
    public String getOpenid(){
        if (authInfo instanceof PalmAuthCodeInfo) {
            return ((PalmAuthCodeInfo) authInfo).openid;
        }else if(authInfo instanceof PalmTokenInfo){
            return((PalmTokenInfo)authInfo).openid;
        }
        return null;
    }


    public String getNickName(){
       return userInfo!=null?userInfo.nickName:null;
    }

    public String getAvatarUrl(){
      return userInfo!=null?userInfo.avatarUrl:null;
    }

    public String getUserName(){
        return userInfo!=null?userInfo.userName:null;
    }

    public String getAuthCode() {
        if (authInfo instanceof PalmAuthCodeInfo) {
            return ((PalmAuthCodeInfo) authInfo).authCode;
        }
        return null;
    }

    public String getAccessToken() {
        if (authInfo instanceof PalmTokenInfo) {
            return ((PalmTokenInfo) authInfo).access_token;
        }
        return null;
    }

    public String getRefreshToken() {
        if (authInfo instanceof PalmTokenInfo) {
            return ((PalmTokenInfo) authInfo).refresh_token;
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb=new StringBuilder();
        if (userInfo!=null){
            sb.append("userName = ").append(userInfo.userName).append(";");
            sb.append("nickName = ").append(userInfo.nickName).append(";");
        }
        if(authInfo!=null){
            // The else branch casts to PalmTokenInfo, which holds because the constructor only
            // ever builds one of these two types.
            if (authInfo instanceof PalmAuthCodeInfo) {
                sb.append("auth_code = ").append(((PalmAuthCodeInfo) authInfo).authCode).append(";");
            }else {
                sb.append("access_token = ").append(((PalmTokenInfo) authInfo).access_token).append(";");
            }
        }
        return sb.toString();
    }
}
