// Stand-in for the maker's device-info library: reads the SIM operator from the running application.
package com.transsion.core.deviceinfo;

import android.app.ActivityThread;
import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    public static String getSimOperator() {
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            return "";
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null ? "" : manager.getSimOperator();
    }
}
