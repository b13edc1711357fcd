/*
 * Reads a sign-in answer's JSON into an auth code and an open id. A missing key gives "", while
 * unparsable JSON is logged and leaves both fields null.
 */
package com.transsion.palmsdk.data;

import palm.sdk.util.PalmUtils;

import android.util.Log;

import org.json.JSONObject;

/**
 * Auth code plus open id. Missing keys give "".
 */
public class PalmAuthCodeInfo extends PalmAuthInfo {

    public String authCode;
    public String openid;

    public PalmAuthCodeInfo(String data) {
        try {
            JSONObject object = new JSONObject(data);
            authCode = object.optString("auth_code");
            openid = object.optString("open_id");
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
    }
}
