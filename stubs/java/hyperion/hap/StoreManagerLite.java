// Stand-in for the maker's key-value store library: keeps the strings in the application's
// SharedPreferences.
package hyperion.hap;

import android.content.Context;
import android.content.SharedPreferences;

public class StoreManagerLite implements IStoreManager {

    public static final Companion Companion = new Companion();

    public final SharedPreferences preferences;

    public StoreManagerLite(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("hap_store", Context.MODE_PRIVATE);
    }

    @Override
    public String loadString(String key) {
        return preferences.getString(key, null);
    }

    @Override
    public void saveString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public static final class Companion {
        public IStoreManager getInstance(Context context) {
            return new StoreManagerLite(context);
        }
    }
}
