/*
 * Tracks one pending authorization: it holds the request parameters and a binder callback, and
 * reports the outcome back through that callback. Each request built from parameters gets a random
 * eight-character id. A request can cross processes as a Parcel that carries the callback as a
 * strong binder. onCancel, setResult and setException each call the callback and then ask the
 * attached PalmAuthManager, if one is set, to drop the request by its id.
 */
package com.transsion.palmsdk.data;

import app.account.binding.AuthResponse;
import palm.sdk.util.PalmUtils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.auth.PalmAuthManager;

public class PalmAuthRequest implements Parcelable {

    private final String authRequestId; // The ID of this request

    private final PalmAuthParam palmAuthParam;

    private final boolean isFullSDK;

    private final AuthResponse response;

    /**
     * Not parceled, so a request rebuilt from a Parcel has no manager until setAuthManager is
     * called. Finishing it before then removes nothing.
     */
    private PalmAuthManager authManager;

    private boolean isSilentMode = false;

    public PalmAuthRequest(PalmAuthParam authParam,boolean isFullMode, AuthResponse response) {
        palmAuthParam=authParam;
        this.isFullSDK = isFullMode;
        this.response = response;
        // This id is the key finishRequest passes to the manager when removing the request.
        this.authRequestId = PalmUtils.randomString(8);
    }

    /**
     * Reads in writeToParcel's order: the id, then the full-SDK and silent flags as ints 1 or 0,
     * then the parameters. Last comes the callback binder, wrapped back into an AuthResponse
     * proxy.
     */
    public PalmAuthRequest(Parcel in) {
        authRequestId = in.readString();
        isFullSDK = in.readInt() == 1;
        isSilentMode = in.readInt() == 1;
        palmAuthParam=in.readParcelable(PalmAuthParam.class.getClassLoader());
        response = AuthResponse.Stub.asInterface(in.readStrongBinder());
    }

    public static final Creator<PalmAuthRequest> CREATOR = new Creator<PalmAuthRequest>() {
        @Override
        public PalmAuthRequest createFromParcel(Parcel in) {
            return new PalmAuthRequest(in);
        }

        @Override
        public PalmAuthRequest[] newArray(int size) {
            return new PalmAuthRequest[size];
        }
    };

    /**
     * Runs after every outcome, even when the callback threw, so the manager stops tracking the
     * request either way.
     */
    private void finishRequest() {
        if (authManager != null) {
            authManager.removeAuthRequest(authRequestId);
        }
    }

    public PalmAuthParam getAuthParam() {
        return palmAuthParam;
    }

    public String getAuthRequestId() {
        return authRequestId;
    }

    public boolean isFullSDK() {
        return isFullSDK;
    }

    /**
     * Silent mode is set after construction but is parceled, so it must be set before the request
     * is written to a Parcel to survive the trip.
     */
    public void setSilentMode(boolean silentMode){
        isSilentMode=silentMode;
    }

    public boolean isSilentMode() {
        return isSilentMode;
    }

    /**
     * Callback failures are logged rather than rethrown, so the request is still finished.
     */
    public void onCancel(){
        try {
            if (response != null) {
                response.onCancel();
            }
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
        finishRequest();
    }

    public void setResult(Bundle data) {
        try {
            if (response != null) {
                response.onResult(data);
            }
        } catch (Exception e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
        finishRequest();
    }

    /**
     * Errors are delivered through onResult as "error_code" and "error_message" keys, so the
     * receiver must check for them. Only RemoteException is caught here.
     */
    public void setException(int errorCode, String errorMessage) {
        try {
            if (response != null) {
                Bundle data = new Bundle();
                data.putInt("error_code", errorCode);
                data.putString("error_message", errorMessage);
                response.onResult(data);
            }
        } catch (RemoteException e) {
            PalmUtils.logger.e(Log.getStackTraceString(e));
        }
        finishRequest();
    }

    public void setAuthManager(PalmAuthManager authManager) {
        this.authManager = authManager;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(authRequestId);
        dest.writeInt(isFullSDK ? 1 : 0);
        dest.writeInt(isSilentMode ? 1 : 0);
        dest.writeParcelable(palmAuthParam,flags);
        dest.writeStrongBinder(response.asBinder());
    }
}
