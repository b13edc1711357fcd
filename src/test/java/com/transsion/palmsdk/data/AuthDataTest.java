/*
 * Checks the SDK's data classes without a server. It covers how `PalmAuthParam` builds its scope
 * string and survives a Parcel, and how `PalmAuthResult` picks its fields from the `token_info`
 * and `user_info` JSON strings in a Bundle. It runs under Robolectric so that `Bundle`, `Parcel`
 * and `org.json` behave as on a device.
 */
package com.transsion.palmsdk.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.Parcel;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.Scope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthDataTest {

    /**
     * With no scopes set, only `INFO_BASIC` is given. Given scopes are joined with spaces after
     * `INFO_BASIC`, so `{a, b}` gives `INFO_BASIC a b`. A list that already holds `INFO_BASIC`
     * gets no second copy and keeps its order: `{a, INFO_BASIC}` gives `a INFO_BASIC`.
     */
    @Test
    public void scopesPutInfoBasicFirstOnce() {
        assertEquals(Scope.INFO_BASIC, new PalmAuthParam.Builder().build().getScopes());
        assertEquals(Scope.INFO_BASIC + " a b",
                new PalmAuthParam.Builder().setScopes(new String[]{"a", "b"}).build().getScopes());
        assertEquals("a " + Scope.INFO_BASIC,
                new PalmAuthParam.Builder().setScopes(new String[]{"a", Scope.INFO_BASIC}).build().getScopes());
    }

    /**
     * A redirect URI left unset defaults to `PALM_REDIRECT_URI`. After writing, the parcel is
     * rewound to position 0, since reading starts at the current position, which is the end of
     * what was written. The request-token and third-party-login flags are compared on their own,
     * next to `toMap`.
     */
    @Test
    public void authParamSurvivesAParcel() {
        PalmAuthParam param = new PalmAuthParam.Builder().setAppid("app1").setScopes(new String[]{"x"})
                .requestToken().supportTPLogin(false).build();
        assertEquals(PalmConstants.PALM_REDIRECT_URI, param.getRedirectUri());
        Parcel parcel = Parcel.obtain();
        param.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        PalmAuthParam copy = PalmAuthParam.CREATOR.createFromParcel(parcel);
        assertEquals(param.toMap(), copy.toMap());
        assertEquals(true, copy.isReqToken());
        assertEquals(false, copy.isShowTPLogin());
        parcel.recycle();
    }

    /**
     * An `auth_code` gives a code result with no access token. `access_token` and `refresh_token`
     * give a token result with no code. With the camel-case keys `token` and `refreshToken`, the
     * refresh token is still read, yet the open id comes back null even though `open_id` is
     * present.
     */
    @Test
    public void authResultPicksCodeOrToken() {
        Bundle bundle = new Bundle();
        bundle.putString("token_info", "{\"auth_code\":\"c1\",\"open_id\":\"o1\"}");
        PalmAuthResult code = new PalmAuthResult(bundle);
        assertEquals("c1", code.getAuthCode());
        assertEquals("o1", code.getOpenid());
        assertNull(code.getAccessToken());

        bundle.putString("token_info", "{\"access_token\":\"a1\",\"refresh_token\":\"r1\",\"open_id\":\"o2\"}");
        PalmAuthResult token = new PalmAuthResult(bundle);
        assertEquals("a1", token.getAccessToken());
        assertEquals("r1", token.getRefreshToken());
        assertEquals("o2", token.getOpenid());
        assertNull(token.getAuthCode());

        bundle.putString("token_info", "{\"token\":\"a2\",\"refreshToken\":\"r2\",\"open_id\":\"o3\"}");
        PalmAuthResult camel = new PalmAuthResult(bundle);
        assertEquals("r2", camel.getRefreshToken());
        assertNull(camel.getOpenid());
    }

    @Test
    public void authResultPicksAccountOrUserInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("user_info", "{\"nickname\":\"n1\",\"nickName\":\"N1\",\"email\":\"e@x\"}");
        assertEquals("n1", new PalmAuthResult(bundle).getNickName());
        bundle.putString("user_info", "{\"nickname\":\"n2\",\"nickName\":\"N2\",\"userName\":\"u2\"}");
        PalmAuthResult user = new PalmAuthResult(bundle);
        assertEquals("N2", user.getNickName());
        assertEquals("u2", user.getUserName());
        assertNull(new PalmAuthResult(new Bundle()).getNickName());
    }
}
