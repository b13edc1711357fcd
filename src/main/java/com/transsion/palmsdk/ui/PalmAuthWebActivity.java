/*
 * Runs web sign-in for one pending request. onCreate looks the request up by the id in the intent,
 * loads the authorize page with the param's fields plus response_type, and watches each navigation
 * for the param's redirect uri. A matching URL goes to onAuthResponse, which settles the request
 * with a result bundle or an error and then closes the screen. Pressing back cancels the request
 * through PalmAuthManager instead. requestId and authRequest are set in onCreate and read by the
 * later callbacks.
 */
package com.transsion.palmsdk.ui;

import app.account.http.HttpClient;
import palm.sdk.util.PalmUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * Web sign-in for the request held by PalmAuthManager under the "auth_request" extra. The answer
 * arrives when the page redirects to the param's redirect uri; backing out cancels the request.
 */
public class PalmAuthWebActivity extends Activity {

    public String requestId;
    public PalmAuthRequest authRequest;
    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getIntent().getStringExtra("auth_request");
        authRequest = PalmAuthManager.getInstance(this).getAuthRequest(requestId);
        // With no request under that id there is nothing to answer, so the screen closes before
        // any WebView is built, and webView stays null.
        if (authRequest == null) {
            finish();
            return;
        }
        final PalmAuthParam authParam = authRequest.getAuthParam();
        Map<String, Object> params = authParam.toMap();
        // "token" asks the page for a token pair and "code" for an auth code; onAuthResponse
        // accepts either shape.
        params.put("response_type", authParam.isReqToken() ? "token" : "code");
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The match is on the prefix, so the redirect uri followed by a query string is
                // caught. Returning false lets the WebView load every other URL itself.
                if (url == null || !url.startsWith(authParam.getRedirectUri())) {
                    return false;
                }
                onAuthResponse(url);
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(HttpClient.getInstance().buildUrl("/oauth/authorize", params));
    }

    /**
     * An error answer's "400"-prefixed errorCode becomes the error code, anything else 40104, as
     * HttpClient reads a redirect.
     */
    public void onAuthResponse(String url) {
        Bundle answer = PalmUtils.parseAuthResponse(url);
        if (answer == null || answer.containsKey("error")) {
            String errorCode = answer == null ? "" : answer.getString("errorCode", "");
            // For example, errorCode "40056" gives 40056, while "50001", or no errorCode at all
            // (read as ""), gives PalmConstants.ERROR_HTTP_REQ.
            int code = errorCode.startsWith("400") ? Integer.parseInt(errorCode) : PalmConstants.ERROR_HTTP_REQ;
            authRequest.setException(code, answer == null ? "unknown server error" : answer.getString("error_description"));
        } else {
            try {
                JSONObject tokenInfo = new JSONObject();
                // A "code" key marks an auth code answer; without one, the answer is read as a
                // token pair.
                if (answer.containsKey("code")) {
                    tokenInfo.put("auth_code", answer.getString("code"));
                } else {
                    tokenInfo.put("access_token", answer.getString("access_token"));
                    tokenInfo.put("refresh_token", answer.getString("refresh_token"));
                }
                tokenInfo.put("open_id", answer.getString("open_id"));
                Bundle result = new Bundle();
                // The JSON goes under "token_info", the key the tests' tokens helper also uses for
                // a settled request.
                result.putString("token_info", tokenInfo.toString());
                authRequest.setResult(result);
            } catch (Exception e) {
                PalmUtils.logger.e(Log.getStackTraceString(e));
                // An exception while the JSON is built is logged and still settles the request as
                // an error, so the caller gets an answer either way.
                authRequest.setException(PalmConstants.ERROR_HTTP_REQ, e.getMessage());
            }
        }
        // Runs after either branch has settled the request.
        finish();
    }

    @Override
    public void onBackPressed() {
        // Cancels by id through the manager, then closes without settling a result.
        PalmAuthManager.getInstance(this).cancelAuthOp(requestId);
        finish();
    }
}
