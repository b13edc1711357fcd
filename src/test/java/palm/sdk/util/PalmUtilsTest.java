/*
 * Tests the `PalmUtils` helpers under Robolectric. It covers turning a redirect URL's query or
 * fragment into a Bundle, parsing and building query strings, and choosing the account app's
 * intent. That choice is tested from installed packages in the shadow package manager and the app
 * list saved in the SDK's shared preferences.
 */
package palm.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.transsion.palmsdk.PalmConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PalmUtilsTest {

    @Test
    public void parseAuthResponseReadsQueryOrFragment() {
        // Query values are percent-decoded, so `c%2B1` comes back as `c+1`. The answer may sit in
        // the query (code, error) or in the fragment (tokens, error).
        Bundle code = PalmUtils.parseAuthResponse("https://cb/x?state=s1&code=c%2B1");
        assertEquals("c+1", code.getString("code"));
        assertEquals("s1", code.getString("state"));

        Bundle token = PalmUtils.parseAuthResponse("https://cb/x#access_token=t1&open_id=o1");
        assertEquals("t1", token.getString("access_token"));
        assertEquals("o1", token.getString("open_id"));

        Bundle error = PalmUtils.parseAuthResponse("https://cb/x?error=access_denied&errorCode=40056");
        assertEquals("40056", error.getString("errorCode"));
        assertEquals("denied", PalmUtils.parseAuthResponse("https://cb#error=denied").getString("error"));
    }

    @Test
    public void parseAuthResponseGivesNullWithoutAnswer() {
        assertNull(PalmUtils.parseAuthResponse("https://cb/x"));
        assertNull(PalmUtils.parseAuthResponse("https://cb/x?state=s1"));
        assertNull(PalmUtils.parseAuthResponse("?code=c1"));
        // a query without an answer is not read as a fragment
        assertNull(PalmUtils.parseAuthResponse("https://cb/x?a=1#access_token=t"));
    }

    @Test
    public void parseQueryStringSkipsAndBlanksOddPairs() {
        Bundle bundle = PalmUtils.parseQueryString("a=b=c&=x&k=&e&n=1&n=2&s=x+y%26z");
        assertEquals("", bundle.getString("a"));
        assertEquals("", bundle.getString("k"));
        assertEquals("", bundle.getString("e"));
        assertEquals("2", bundle.getString("n"));
        assertEquals("x y&z", bundle.getString("s"));
        assertFalse(bundle.containsKey(""));
        assertEquals(0, PalmUtils.parseQueryString(null).size());
    }

    @Test
    public void buildQueryStringEncodesAndStopsAtNull() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("a b", "x y&z");
        params.put("n", 1);
        params.put("gone", null);
        params.put("after", "v");
        String query = PalmUtils.buildQueryString(params);
        assertTrue(query.startsWith("a+b=x+y%26z&n=1"));
        assertFalse(query.contains("after"));
    }

    /**
     * Registers a package with the given version name and a `palm_sdk_version` meta-data entry.
     * The test calls it again with the same name to give that app a new version.
     */
    static void install(Context context, String pkgName, String versionName, String sdkVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkgName;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkgName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("palm_sdk_version", sdkVersion);
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void createPalmAccountIntentComparesVersionsByNumber() {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "tech.palm.id", "2.0", "1.0.0.10");
        assertEquals("tech.palm.id", PalmUtils.createPalmAccountIntent(context).getPackage());
        shadowOf(context.getPackageManager()).removePackage("tech.palm.id");

        // an app that the cloud config lists, with the least version name that it takes
        context.getSharedPreferences(PalmConstants.SP_NAME, Context.MODE_PRIVATE).edit()
                .putString(PalmConstants.KEY_PALM_APP, "{\"other.id\":\"1.9\"}").commit();
        install(context, "other.id", "1.8", null);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "other.id";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(PalmConstants.ACTION_PALM_ACCOUNT_AUTH).setPackage("other.id"), service);
        assertNull(PalmUtils.createPalmAccountIntent(context));
        install(context, "other.id", "1.10", null);
        assertEquals("other.id", PalmUtils.createPalmAccountIntent(context).getPackage());
    }
}
