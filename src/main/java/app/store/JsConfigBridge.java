/*
 * Lets WebView JavaScript read the raw "cloudClientConfigs" string from the private "palm_config"
 * preferences, or an empty string when none is stored.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

public class JsConfigBridge {

    public final Context context;

    public JsConfigBridge(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public String getPalmCloudConfig() {
        SharedPreferences sp = context.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
        return sp.getString("cloudClientConfigs", "");
    }
}
