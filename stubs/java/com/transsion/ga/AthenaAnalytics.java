// Plain stand-in for the set-up of the maker's analytics service: it only logs the call.
package com.transsion.ga;

import android.content.Context;
import android.util.Log;

public class AthenaAnalytics {

    public static void init(Context context, String channel, int appId, boolean debug) {
        Log.i("Athena" + appId, "init " + context.getPackageName());
    }
}
