/*
 * Reads the advertising ID by binding directly to the Google Play services identifier service and
 * speaking its binder protocol by hand, without the client library. getAdvertisingInfo must run
 * off the main thread, because it blocks until AdServiceConnection receives the binder; it then
 * issues two transactions and unbinds in a finally block. AdServiceConnection passes the binder
 * from the connection callback to the waiting thread through a one-slot queue and allows one wait
 * per instance.
 */
package palm.sdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GoogleAdIdFetcher {

    public  static AdInfo getAdvertisingInfo(Context context) throws Exception {
        // The wait below blocks for up to ten seconds, and ServiceConnection callbacks arrive on
        // the main thread, so waiting there would never receive the binder.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }

        try {
            // Throws PackageManager.NameNotFoundException when the Play Store package is missing;
            // the catch rethrows it unchanged, so no bind is attempted.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (Exception e) {
            throw e;
        }
        AdServiceConnection connection = new AdServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        try {
            // If bindService returns false, control skips straight to the IOException at the end.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            {
                try
                {
                    // Null means no binder arrived within ten seconds.
                    IBinder binder = connection.awaitBinder();
                    if (binder == null) {
                        throw new IOException("Google Play connection failed");
                    }
                    String id;
                    boolean isLimitAdTrackingEnabled;
                    // Transaction 1 returns the advertising id
                    {
                        Parcel data = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            // Each call writes the interface token before any arguments, and
                            // reply.readException rethrows a remote exception before the result is
                            // read.
                            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                            binder.transact(1, data, reply, 0);
                            reply.readException();
                            id = reply.readString();
                        } finally {
                            reply.recycle();
                            data.recycle();
                        }
                    }
                    // Transaction 2 returns the limit-ad-tracking flag
                    {
                        Parcel data = Parcel.obtain();
                        Parcel reply = Parcel.obtain();
                        try {
                            data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                            data.writeInt(1);
                            binder.transact(2, data, reply, 0);
                            reply.readException();
                            isLimitAdTrackingEnabled = 0 != reply.readInt();
                        } finally {
                            reply.recycle();
                            data.recycle();
                        }
                    }
                    return new AdInfo(id, isLimitAdTrackingEnabled);
                }
                finally
                {
                    // Runs whether the transactions succeed or throw, but only once the bind
                    // itself has succeeded.
                    context.unbindService(connection);
                }
            }
        }
        catch (Exception e){
            throw e;
        }
        // Reached only when bindService returned false.
        throw new IOException("Google Play connection failed");
    }

    public static final class AdInfo
    {
        public final String advertisingId;

        public AdInfo(String advertisingId, boolean isLimitAdTrackingEnabled)
        {
            this.advertisingId = advertisingId;
        }
    }



    public static final class AdServiceConnection implements ServiceConnection
    {
        public boolean bound = false;
        /**
         * Capacity one: the single binder from onServiceConnected waits here until awaitBinder
         * takes it.
         */
        public final LinkedBlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>(1);

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                this.binderQueue.put(service);
            } catch (InterruptedException ignored) {
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
        }

        /**
         * Single use per instance, so a second call throws IllegalStateException. Returns null if
         * no connection arrives within ten seconds.
         */
        public IBinder awaitBinder()
                throws InterruptedException
        {
            if (this.bound) {
                throw new IllegalStateException();
            }
            this.bound = true;
            return this.binderQueue.poll(10L, TimeUnit.SECONDS);
        }
    }
}
