/*
 * Placeholder PalmID in which every override only logs an error saying that initialization must
 * come first. No listener passed in is ever called back, so a caller waiting for onSuccess,
 * onFailure or onCancel gets nothing, and Activities passed in are not used.
 */
package app.palm;

import android.app.Activity;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmTokenInfo;

import java.util.Map;

import palm.sdk.util.PalmUtils;

public class PalmIdStub extends PalmID {

    @Override
    public void authorize(Activity activity, IPalmAuthListener listener) {
        // Returns right after logging, so the request is dropped rather than queued for after
        // initialization.
        PalmUtils.logger.e("Please call the initialization method first");
    }

    @Override
    @Deprecated
    public void authorize(PalmAuthParam authParam, IPalmAuthListener listener) {
        PalmUtils.logger.e("Please call the initialization method first");
    }

    @Override
    public void authorize(PalmAuthParam authParam, String authCode, IPalmAuthListener listener) {
        PalmUtils.logger.e("Please call the initialization method first");
    }

    @Override
    public void listenPalmAppStatus(IPalmStatusListener listener) {
        PalmUtils.logger.e("Please call the initialization method first");
    }

    @Override
    public void callOpenApi(String path, String accessToken, Map<String, Object> params, IPalmApiListener<String> listener) {
        PalmUtils.logger.e("Please call the initialization method first");
    }

    @Override
    public void refreshToken(String refreshToken, IPalmApiListener<PalmTokenInfo> listener) {
        PalmUtils.logger.e("Please call the initialization method first");
    }

    @Override
    public void openPalmCenter(Activity activity, String authCode) {
        PalmUtils.logger.e("Please call the initialization method first");
    }

    @Override
    public void openUserProfile(Activity activity, String authCode) {
        PalmUtils.logger.e("Please call the initialization method first");
    }

    @Override
    public void logout(IPalmApiListener<Boolean> listener) {
        // A pending logout listener never learns the result here, unlike AuthStatusReceiver, which
        // reports silent logouts.
        PalmUtils.logger.e("Please call the initialization method first");
    }
}
