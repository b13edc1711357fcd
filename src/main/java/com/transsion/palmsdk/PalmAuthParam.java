/*
 * Holds the parameters of one authorization request and carries them between components as a
 * Parcelable. The Builder collects the caller's choices, and the private constructor normalizes
 * them: scopes are joined with spaces and get Scope.INFO_BASIC put in front when they don't
 * already contain it, an empty redirect URI falls back to PalmConstants.PALM_REDIRECT_URI, and a
 * fresh eight-character state is generated. The builder never sets the package name or signing
 * digest, so setupApp has to be called separately to fill them. toMap supplies the query fields
 * for the authorize request, and writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package com.transsion.palmsdk;

import palm.sdk.util.PalmUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class PalmAuthParam implements Parcelable {

    private String mAppid;
    private String mScopes;
    private String mRedirectUri;
    private String mState;
    private boolean mReqToken;
    private boolean mIgnorePalmApp;
    private boolean mShowTPLogin;
    private String mPkgName;
    private String mAppSign;
    /**
     * A null builder leaves every field at its default; otherwise each value is copied and
     * normalized below.
     */
    private PalmAuthParam(Builder builder) {
        if (builder == null) {
            return;
        }
        mAppid = builder.appid;
        // A null or empty scope array means only the basic scope is requested.
        if (builder.scopes == null
                || builder.scopes.length == 0) {
            mScopes = Scope.INFO_BASIC;
        } else {
            // Example: scopes {"a", "b"} join to "a b"; if that text doesn't contain
            // Scope.INFO_BASIC, it becomes INFO_BASIC + " a b". The check is a substring search on
            // the joined text.
            StringBuilder sb = new StringBuilder();
            for (String scope: builder.scopes) {
                if (sb.length() == 0) {
                    sb.append(scope);
                } else {
                    sb.append(" ").append(scope);
                }
            }
            if (sb.indexOf(Scope.INFO_BASIC) < 0) {
                sb.insert(0, Scope.INFO_BASIC + " ");
            }
            mScopes = sb.toString();
        }

        if (TextUtils.isEmpty(builder.redirectUri)) {
            mRedirectUri = PalmConstants.PALM_REDIRECT_URI;
        } else {
            mRedirectUri = builder.redirectUri;
        }

        // Generated once per build, so two builds from the same Builder get different states; the
        // value is then carried unchanged through parceling and toMap.
        mState = PalmUtils.randomString(8);
        mReqToken = builder.reqToken;
        mIgnorePalmApp = builder.ignorePalmApp;
        mShowTPLogin = builder.showTPLogin;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public PalmAuthParam(Parcel src) {
        mAppid = src.readString();
        mScopes = src.readString();
        mRedirectUri = src.readString();
        mState = src.readString();
        // Booleans travel as ints, with 1 for true and 0 for false.
        mReqToken = src.readInt() == 1;
        mShowTPLogin = src.readInt() == 1;
        mPkgName = src.readString();
        mAppSign = src.readString();
    }

    public String getAppid() {
        return mAppid;
    }

    public String getScopes() {
        return mScopes;
    }

    public String getState() {
        return mState;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public boolean isReqToken() {
        return mReqToken;
    }

    public boolean ignorePalmApp() {
        return mIgnorePalmApp;
    }

    public boolean isShowTPLogin() {
        return mShowTPLogin;
    }

    /**
     * Must be called after build for getPkgName and getAppSign to return non-null values. If any
     * step fails, the digest stays null and the error is only logged; if there are no signatures,
     * the digest also stays null.
     */
    public void setupApp(Context context) {
        mPkgName = context.getPackageName();
        String sign = null;
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            MessageDigest md = MessageDigest.getInstance("MD5");
            Signature[] signs = packageInfo.signatures;
            if (signs != null && signs.length > 0) {
                byte[] cert = signs[0].toByteArray();
                byte[] digest = md.digest(cert);
                StringBuilder builder = new StringBuilder();
                for (byte b : digest) {
                    // Setting bit 8 makes toHexString yield three digits, and substring(1, 3)
                    // keeps the low two, so each byte prints as two digits with a leading zero:
                    // byte 0x0A gives "10a" and then "0a".
                    builder.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
                }
                // A 16-byte MD5 digest thus becomes 32 uppercase hex characters.
                sign = builder.toString().toUpperCase();
            }
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
        mAppSign = sign;
    }

    public String getPkgName() {
        return mPkgName;
    }

    public String getAppSign() {
        return mAppSign;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAppid);
        dest.writeString(mScopes);
        dest.writeString(mRedirectUri);
        dest.writeString(mState);
        dest.writeInt(mReqToken ? 1 : 0);
        dest.writeInt(mShowTPLogin ? 1 : 0);
        dest.writeString(mPkgName);
        dest.writeString(mAppSign);
    }

    public static final Creator<PalmAuthParam> CREATOR = new Creator<PalmAuthParam>() {
        @Override
        public PalmAuthParam createFromParcel(Parcel source) {
            return new PalmAuthParam(source);
        }

        @Override
        public PalmAuthParam[] newArray(int size) {
            return new PalmAuthParam[size];
        }
    };

    /**
     * Supplies the fields for PalmUtils.buildQueryString; HashMap order is unspecified, so the
     * parameter order in the resulting query is not fixed.
     */
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("client_id", mAppid);
        result.put("redirect_uri", mRedirectUri);
        result.put("scope", mScopes);
        result.put("state", mState);
        return result;
    }

    @Override
    public String toString() {
        return mAppid + "," + mScopes + "," + mRedirectUri;
    }

    public static class Builder {

        private String appid;
        private String[] scopes;
        private String redirectUri;
        private boolean ignorePalmApp = false;
        /**
         * Third-party login is shown unless turned off, and the Palm app is used unless
         * ignorePalmApp(true) is set.
         */
        private boolean showTPLogin = true;
        private boolean reqToken;

        public Builder setAppid(String appid) {
            this.appid = appid;
            return this;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder ignorePalmApp(boolean ignore) {
            this.ignorePalmApp = ignore;
            return this;
        }

        public Builder supportTPLogin(boolean showTPLogin) {
            this.showTPLogin = showTPLogin;
            return this;
        }

        /**
         * Once set, the token request can't be cleared on this Builder.
         */
        public Builder requestToken() {
            this.reqToken = true;
            return this;
        }

        public PalmAuthParam build() {
            return new PalmAuthParam(this);
        }
    }
}
