/*
 * Defines the Binder interface of the auth service that the client binds to, in the same pattern
 * as AuthResponse. startAuth uses transaction code 1 and silentAuth uses code 2. Each call sends
 * an optional Bundle with a presence flag, followed by the binder of an AuthResponse. On the
 * receiving side, Stub rebuilds that callback with AuthResponse.Stub.asInterface, so the
 * implementation gets either the caller's own object or a Proxy that transacts back to the caller.
 * AuthConnection wraps the connected binder with Stub.asInterface and calls startAuth.
 */
package app.account.binding;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AuthService extends IInterface {

    void startAuth(Bundle bundle, AuthResponse response) throws RemoteException;

    void silentAuth(Bundle bundle, AuthResponse response) throws RemoteException;

    abstract class Stub extends Binder implements AuthService {
        public Stub() {
            this.attachInterface(this, "com.transsion.palmsdk.auth.IPalmAuthService");
        }

        public static AuthService asInterface(IBinder binder) {
            if(binder == null) {
                return null;
            }

            // Returns the implementation itself when the service runs in this process, so calls
            // then skip marshalling.
            IInterface iin = binder.queryLocalInterface("com.transsion.palmsdk.auth.IPalmAuthService");
            return iin != null && iin instanceof AuthService ? ((AuthService)iin) : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                case 1: {
                    data.enforceInterface("com.transsion.palmsdk.auth.IPalmAuthService");
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    // The callback binder is read after the Bundle, which matches the Proxy's
                    // write order. A null binder becomes a null response, because asInterface
                    // returns null for it.
                    this.startAuth(bundle, AuthResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
                case 2: {
                    data.enforceInterface("com.transsion.palmsdk.auth.IPalmAuthService");
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.silentAuth(bundle, AuthResponse.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                }
                // Replies with the descriptor.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.transsion.palmsdk.auth.IPalmAuthService");
                    break;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }

            // Every handled case breaks to here and reports the transaction as consumed. Unknown
            // codes go to Binder's default handling.
            return true;
        }

        public static class Proxy implements AuthService {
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
            public void startAuth(Bundle bundle, AuthResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.palmsdk.auth.IPalmAuthService");
                    if(bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }

                    // A null response is sent as a null binder, which the receiving side turns
                    // back into null.
                    IBinder responseBinder = response != null ? response.asBinder() : null;
                    data.writeStrongBinder(responseBinder);
                    // This is a blocking two-way call. From AuthConnection.onServiceConnected it
                    // holds the main thread until the service's startAuth returns.
                    this.remote.transact(1, data, reply, 0);

                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void silentAuth(Bundle bundle, AuthResponse response) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.transsion.palmsdk.auth.IPalmAuthService");
                    if(bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    }
                    else {
                        data.writeInt(0);
                    }

                    IBinder responseBinder = response != null ? response.asBinder() : null;
                    data.writeStrongBinder(responseBinder);
                    // The only difference from startAuth is transaction code 2, which routes to
                    // silentAuth on the receiving side.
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
