/*
 * Lazily creates one process-wide holder for the store manager using double-checked locking. Only
 * the Context passed on the first call is used, and later contexts are ignored.
 */
package app.store;

import android.content.Context;

import hyperion.hap.IStoreManager;
import hyperion.hap.StoreManagerLite;

public class StoreHolder {

    public static StoreHolder instance;

    public final IStoreManager storeManager;

    public StoreHolder(Context context) {
        storeManager = StoreManagerLite.Companion.getInstance(context);
    }

    public static StoreHolder getInstance(Context context) {
        if (instance == null) {
            synchronized (StoreHolder.class) {
                if (instance == null) {
                    instance = new StoreHolder(context);
                }
            }
        }
        return instance;
    }
}
