// Stand-in for the maker's GSLB library, which picks the host that serves a domain. Here a url keeps
// its host unless the system property "gslb.<scheme>://<host>" maps that base to another one, which
// is how runs and tests point the SDK at a server on 127.0.0.1.
package com.transsion.gslb;

import android.content.Context;
import android.net.Uri;

public class GslbSdk {

    public static void init(Context context, String[] domains, Object listener) {
    }

    public static String getDomain(String url, boolean useCache) {
        Uri uri = Uri.parse(url);
        String base = uri.getScheme() + "://" + uri.getHost();
        String target = System.getProperty("gslb." + base);
        if (target == null || !url.startsWith(base)) {
            return url;
        }
        return target + url.substring(base.length());
    }
}
