/*
 * Defines a Binder interface for the callback that the remote auth service uses to report back.
 * Stub is the receiving side and Proxy is the sending side. Both depend on the same descriptor
 * string and on transaction codes 1 for onCancel and 2 for onResult, and these must match the
 * remote peer exactly. asInterface returns the local object when the binder belongs to this
 * process and otherwise wraps it in a Proxy. onResult sends an int presence flag, 1 or 0, ahead of
 * the Bundle so that a null can be carried.
 */
package app.account.binding;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AuthResponse extends IInterface {

    void onCancel() throws RemoteException;

    void onResult(Bundle result) throws RemoteException;

    abstract class Stub extends Binder implements AuthResponse {
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface find this object
            // in-process, so asInterface can skip the Proxy.
            this.attachInterface(this, "com.transsion.palmsdk.auth.IPalmAuthResponse");
        }

        public static AuthResponse asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }

            IInterface iin = binder.queryLocalInterface("com.transsion.palmsdk.auth.IPalmAuthResponse");
            // The instanceof check keeps a local object registered under the same descriptor but
            // of another type from being cast.
            return iin != null && iin instanceof AuthResponse ? ((AuthResponse)iin) : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1: {
                    // Reads the token written by writeInterfaceToken and throws SecurityException
                    // if the descriptor differs.
                    data.enforceInterface("com.transsion.palmsdk.auth.IPalmAuthResponse");
                    this.onCancel();
                    // Lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.transsion.palmsdk.auth.IPalmAuthResponse");
                    // A flag of 0 delivers null to onResult. Any other value means a Bundle
                    // follows.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onResult(bundle);
                    reply.writeNoException();
                    return true;
                }
                // Answers descriptor queries without reading the data parcel.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.transsion.palmsdk.auth.IPalmAuthResponse");
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements AuthResponse {
            public IBinder remote;

            public Proxy(IBinder remote) {
                super();
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onCancel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.palmsdk.auth.IPalmAuthResponse");
                    // Flags 0 makes this a two-way call, so the caller blocks until the receiving
                    // onTransact returns.
                    this.remote.transact(1, data, reply, 0);

                    // Rethrows an exception that the receiving side wrote into the reply.
                    reply.readException();
                }
                finally {
                    // Both parcels return to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onResult(Bundle result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.palmsdk.auth.IPalmAuthResponse");
                    // This write order must mirror what case 2 of onTransact reads.
                    if(result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }

                    this.remote.transact(2, data, reply, 0);

                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
