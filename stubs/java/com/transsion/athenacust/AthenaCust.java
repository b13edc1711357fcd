// Plain stand-in for the maker's analytics service: an event is only written to android.util.Log.
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

public class AthenaCust {

    public final String event;
    public final int appId;
    public Bundle bundle;

    public AthenaCust(String event, int appId) {
        this.event = event;
        this.appId = appId;
    }

    public AthenaCust trackCommon(Bundle bundle, Bundle extra) {
        this.bundle = bundle;
        return this;
    }

    public void submit() {
        StringBuilder sb = new StringBuilder(event);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                sb.append(' ').append(key).append('=').append(bundle.get(key));
            }
        }
        Log.i("Athena" + appId, sb.toString());
    }
}
