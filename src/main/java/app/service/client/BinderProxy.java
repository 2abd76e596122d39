/*
 * Base class for hand-written binder proxies. A subclass gets a parcel from newParcel, writes its
 * arguments into it, then hands it to transact, which makes the call.
 */
package app.service.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderProxy implements IInterface {

    private final IBinder remote;

    private final String descriptor;

    protected BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    protected final Parcel newParcel() {
        Parcel dataParcel = Parcel.obtain();
        dataParcel.writeInterfaceToken(this.descriptor);
        return dataParcel;
    }

    protected final void transact(int code, Parcel dataParcel) throws RemoteException {
        Parcel returnParcel = Parcel.obtain();
        try {
            // Flag 0 makes a blocking two-way call. readException then rethrows locally any
            // exception the remote side recorded in the reply.
            this.remote.transact(code, dataParcel, returnParcel, 0);
            returnParcel.readException();
        } finally {
            // Both parcels are recycled even when the call throws, so a caller must not touch
            // dataParcel after transact.
            dataParcel.recycle();
            returnParcel.recycle();
        }
    }

    @Override // android.os.IInterface
    public IBinder asBinder() {
        return this.remote;
    }
}
