/*
 * Static helpers for the auth flow. They encode and decode URL queries around authorize requests
 * and redirect responses, produce the random state, read device network and locale details, and
 * pick which installed app answers the account auth action by comparing version strings
 * numerically. No state is kept apart from the shared logger. createPalmAccountIntent reads
 * SharedPreferences under PalmConstants names and relies on compareVersion. Parsing and lookup
 * errors are logged or swallowed, so callers get an empty result, a partial string or null instead
 * of an exception.
 */
package palm.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.core.log.ObjectLogUtils;
import com.transsion.palmsdk.PalmConstants;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class PalmUtils {

    /**
     * One shared logger tagged "PalmSDK"; this class and PalmAuthParam use it to report caught
     * exceptions.
     */
    public static ObjectLogUtils logger = new ObjectLogUtils.Builder().setGlobalTag("PalmSDK")
            .setLogHeadSwitch(true)
            .setBorderSwitch(false)
            .create();

    /**
     * Joins entries as URL-encoded key=value pairs separated by "&", in the map's iteration order.
     * Example: {"scope": "a b"} gives "scope=a+b". A null value throws inside the loop; the error
     * is logged and the pairs built so far are returned.
     */
    public static String buildQueryString(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry: params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(String.format("%s=%s",
                        URLEncoder.encode(entry.getKey(), "UTF-8"),
                        URLEncoder.encode(entry.getValue().toString(), "UTF-8")));
            }
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
        }
        return sb.toString();
    }

    /**
     * Accepts two redirect forms. The first is a query after '?' carrying code or error; the
     * second, checked only when there is no '?', is a fragment after '#' carrying access_token or
     * error. Example: "cb?code=abc&state=x1" gives a Bundle with code "abc" and state "x1". Any
     * other shape returns null, including a '?' query without code or error. Because idx must be
     * above 0, a '?' or '#' at position 0 isn't treated as a separator.
     */
    public static Bundle parseAuthResponse(String url) {
        int idx = url.indexOf('?');
        if (idx > 0) {
            url = url.substring(idx + 1);
            if (url.startsWith("code=") || url.contains("&code=")) {
                return parseQueryString(url);
            } else if (url.startsWith("error=") || url.contains("&error=")) {
                return parseQueryString(url);
            }
        } else {
            idx = url.indexOf('#');
            if (idx > 0) {
                url = url.substring(idx + 1);
                if (url.startsWith("access_token=") || url.contains("&access_token=")) {
                    // Any further '#' inside the fragment is turned into '?' before splitting.
                    return parseQueryString(url.replace("#", "?"));
                } else if (url.startsWith("error=") || url.contains("&error=")) {
                    return parseQueryString(url.replace("#", "?"));
                }
            }
        }
        return null;
    }

    /**
     * Splits each "&" segment on "=", decodes both sides as UTF-8 and stores them as strings; null
     * input gives an empty Bundle. Example: "a=1&b=&=2" stores a as "1" and b as "", and skips the
     * empty key. A segment such as "c=x=y" stores "" as its value. A segment that fails to decode
     * is logged and skipped, and a later duplicate key overwrites an earlier one.
     */
    public static Bundle parseQueryString(String queryStr) {
        Bundle result = new Bundle();
        if (queryStr != null) {
            String[] values = queryStr.split("&");
            for (int i = 0; i < values.length; i++) {
                String[] pair = values[i].split("=");
                // A segment made only of "=" splits into an empty array.
                if (pair.length == 0) continue;
                try {
                    String key = URLDecoder.decode(pair[0], "UTF-8");
                    if (TextUtils.isEmpty(key)) continue;
                    result.putString(key,
                            pair.length == 2 ? URLDecoder.decode(pair[1], "UTF-8") : "");
                } catch (Exception e) {
                    logger.e(Log.getStackTraceString(e));
                }
            }
        }
        return result;
    }

    /**
     * Draws each character uniformly from the 36 digits and lowercase letters using SecureRandom.
     * With len 8, as PalmAuthParam uses, there are 36^8, about 2.8 trillion, possible strings.
     */
    public static String randomString(int len) {
        String target = "0123456789abcdefghijklmnopqrstuvwxyz";
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(target.charAt(random.nextInt(target.length())));
        }
        return sb.toString();
    }

    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        try {
            // From Android M onward, only the active network's transports count: Wi-Fi, cellular,
            // Ethernet or VPN give true, and any other transport gives false. Older versions rely
            // on isConnected, and any exception is treated as offline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                Network network = cm.getActiveNetwork();
                if (network == null) {
                    return false;
                }
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                if (capabilities == null){
                    return false;
                }
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                    return true;
                }
            }else {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info == null){
                    return false;
                }
                if (info.isConnected()){
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**
     * Builds a resource-qualifier style tag from the first locale: the language alone when the
     * country is empty, otherwise "language-rCOUNTRY". Example: English in the US gives "en-rUS",
     * while plain French gives "fr".
     */
    public static String getLocaleTag(Context context) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (TextUtils.isEmpty(country)) {
            return language;
        }
        return language + "-r" + country;
    }

    /**
     * Compares dotted versions part by part, each by the number it starts with, so "1.10" is
     * above "1.9"; a missing or non-numeric part counts as 0.
     */
    public static int compareVersion(String version, String other) {
        String[] parts = version.split("\\."), others = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, others.length); i++) {
            int diff = Long.compare(versionPart(parts, i), versionPart(others, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Keeps the leading digits of part i and drops everything from the first non-digit: "10beta"
     * gives 10, while "rc1" or an absent part gives 0. Example: comparing "1.10" with "1.9", part
     * 1 gives 10 against 9, so Long.compare returns 1.
     */
    private static long versionPart(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }

    /**
     * Picks the app that handles ACTION_PALM_ACCOUNT_AUTH. The tech.palm.id app wins if its
     * palm_sdk_version metadata is at least 1.0.0.4. Otherwise, the stored JSON candidates are
     * tried in key order, and the first package that resolves a service for the intent and whose
     * versionName meets its minimum is chosen. Returns null when nothing qualifies, the preference
     * is missing or empty, or the JSON fails to parse.
     */
    public static Intent createPalmAccountIntent(Context context) {
        Intent intent = new Intent(PalmConstants.ACTION_PALM_ACCOUNT_AUTH);
        PackageManager manager = context.getPackageManager();

        try {
            Bundle bundle = manager.getApplicationInfo("tech.palm.id",
                    PackageManager.GET_META_DATA).metaData;
            // Versions are compared part by part as numbers, so 1.0.0.10 is above 1.0.0.4.
            if (bundle != null && compareVersion(bundle.getString("palm_sdk_version", ""),
                    "1.0.0.4") >= 0) {
                intent.setPackage("tech.palm.id");
                return intent;
            }
        } catch (Exception ignore) {
        }

        // A missing tech.palm.id package, absent metadata or a lower version all fall through to
        // this second lookup.
        try {
            String minVersionJson = context.getSharedPreferences(PalmConstants.SP_NAME, Context.MODE_PRIVATE)
                    .getString(PalmConstants.KEY_PALM_APP, null);
            if (minVersionJson == null) {
                return null;
            }
            if (minVersionJson.length() <= 0) {
                return null;
            }
            // Keys are package names, values the minimum version name
            JSONObject minVersions = new JSONObject(minVersionJson);
            Iterator<String> keys = minVersions.keys();
            while (keys.hasNext()) {
                String pkgName = keys.next();
                String version = minVersions.optString(pkgName);
                // The intent's package is overwritten for each candidate, and the intent is
                // returned only when that candidate's version matches.
                intent.setPackage(pkgName);
                List<ResolveInfo> list = manager.queryIntentServices(intent, 0);
                if (list != null && list.size() > 0) {
                    try {
                        String versionName = manager.getPackageInfo(pkgName, 0).versionName;
                        // A null versionName or a missing package throws here; the error is logged
                        // and the next candidate is tried.
                        if (compareVersion(versionName, version) >= 0) {
                            return intent;
                        }
                    } catch (Exception e) {
                        logger.e(Log.getStackTraceString(e));
                    }
                }
            }

        } catch (Exception ignore) {
        }
        return null;
    }
}
