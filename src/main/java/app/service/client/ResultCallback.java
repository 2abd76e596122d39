package app.service.client;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The reply channel of the measurement client. Tasks hand a callback to the service, which answers
 * it with a oneway onResult transaction; tasks also call onResult(null) themselves when a call fails.
 */
public interface ResultCallback extends IInterface {

    String DESCRIPTOR = "app.service.client.ResultCallback";

    /** The only transaction: one Bundle, written with Parcel.writeBundle after the interface token. */
    int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

    void onResult(Bundle result);

    /**
     * Callbacks are written as this Binder, so the service can call them back across processes.
     */
    abstract class Stub extends Binder implements ResultCallback {

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_onResult) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Oneway: nothing is written to the reply.
            onResult(data.readBundle(Stub.class.getClassLoader()));
            return true;
        }
    }
}
