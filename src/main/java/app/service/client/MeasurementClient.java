/*
 * Defines the client-side binder contract of the measurement service: one transaction code per
 * call and a Proxy that turns each call into a Parcel. asInterface picks the object: the local
 * implementation when the binder lives in the same process, otherwise a Proxy around the remote
 * binder. Each Proxy method gets a Parcel from newParcel, writes the arguments in a fixed order
 * and hands the code and Parcel to transact. The order of writes and the numbering of codes must
 * match what the service reads.
 */
package app.service.client;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * The binder interface of the measurement service, as the tasks call it. Each method is one
 * two-way transaction: the interface token, then the arguments in declaration order. Binders
 * (wrapped objects and callbacks) go as strong binders, null allowed; Strings and Bundles with
 * writeString/writeBundle; a boolean as an int; the ServiceRequest as a presence int (0 or 1)
 * followed by its safe-parcel body. Answers come back through the ResultCallback arguments.
 */
public interface MeasurementClient extends IInterface {

    String DESCRIPTOR = "app.service.client.MeasurementClient";

    /**
     * Codes are numbered in sequence from FIRST_CALL_TRANSACTION (1), so getService is 1 and
     * removeListener is 15; inserting or reordering a constant shifts every code after it.
     */
    int TRANSACTION_getService = IBinder.FIRST_CALL_TRANSACTION;
    int TRANSACTION_setCurrentScreen = IBinder.FIRST_CALL_TRANSACTION + 1;
    int TRANSACTION_sendEvents = IBinder.FIRST_CALL_TRANSACTION + 2;
    int TRANSACTION_logEvent = IBinder.FIRST_CALL_TRANSACTION + 3;
    int TRANSACTION_unregisterEvent = IBinder.FIRST_CALL_TRANSACTION + 4;
    int TRANSACTION_sendTag = IBinder.FIRST_CALL_TRANSACTION + 5;
    int TRANSACTION_initialize = IBinder.FIRST_CALL_TRANSACTION + 6;
    int TRANSACTION_setFlag = IBinder.FIRST_CALL_TRANSACTION + 7;
    int TRANSACTION_requestEvent = IBinder.FIRST_CALL_TRANSACTION + 8;
    int TRANSACTION_sendBundle = IBinder.FIRST_CALL_TRANSACTION + 9;
    int TRANSACTION_fetch = IBinder.FIRST_CALL_TRANSACTION + 10;
    int TRANSACTION_reset = IBinder.FIRST_CALL_TRANSACTION + 11;
    int TRANSACTION_start = IBinder.FIRST_CALL_TRANSACTION + 12;
    int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 13;
    int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 14;

    /**
     * A null request is allowed and travels as the presence int 0 with no body.
     */
    void getService(IObjectWrapper context, ServiceRequest request, ResultCallback callback) throws RemoteException;

    void setCurrentScreen(IObjectWrapper activity, String screenName, String screenClass, ResultCallback callback) throws RemoteException;

    /**
     * The two callbacks are written in declaration order, events first.
     */
    void sendEvents(Bundle events, ResultCallback callback, ResultCallback resultCallback) throws RemoteException;

    void logEvent(String name, ResultCallback listener) throws RemoteException;

    void unregisterEvent(String name, ResultCallback listener) throws RemoteException;

    /**
     * No callback is written, so nothing answers this call.
     */
    void sendTag(int eventType, String message, IObjectWrapper target, IObjectWrapper name, IObjectWrapper value) throws RemoteException;

    void initialize(String tag, String origin, ResultCallback callback) throws RemoteException;

    void setFlag(String scope, String flag, boolean enabled, ResultCallback callback) throws RemoteException;

    void requestEvent(String name, ResultCallback callback) throws RemoteException;

    /**
     * No callback is written, so nothing answers this call.
     */
    void sendBundle(String key, String mimeType, Bundle bundle) throws RemoteException;

    /**
     * This and the next four calls each write only their callback, through sendCallback.
     */
    void fetch(ResultCallback callback) throws RemoteException;

    void reset(ResultCallback callback) throws RemoteException;

    void start(ResultCallback callback) throws RemoteException;

    void registerListener(ResultCallback callback) throws RemoteException;

    void removeListener(ResultCallback callback) throws RemoteException;

    /**
     * Writes each call into a Parcel and sends it to the service's binder.
     */
    final class Proxy extends BinderProxy implements MeasurementClient {

        Proxy(IBinder remote) {
            // The remote binder and DESCRIPTOR go to BinderProxy, whose newParcel and transact
            // every method uses.
            super(remote, DESCRIPTOR);
        }

        /**
         * A null binder gives null; when the binder holds a local MeasurementClient under
         * DESCRIPTOR, that object is returned and calls skip parceling, otherwise a new Proxy
         * wraps the binder.
         */
        static MeasurementClient asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof MeasurementClient) {
                return (MeasurementClient) local;
            }
            return new Proxy(binder);
        }

        private static void writeBinder(Parcel data, IInterface value) {
            // A null interface is written as a null binder, so a call without a callback still
            // keeps the layout.
            data.writeStrongBinder(value != null ? value.asBinder() : null);
        }

        @Override // app.service.client.MeasurementClient
        public final void getService(IObjectWrapper context, ServiceRequest request, ResultCallback callback) throws RemoteException {
            Parcel data = newParcel();
            writeBinder(data, context);
            // The presence int tells the reader whether a ServiceRequest body follows.
            if (request == null) {
                data.writeInt(0);
            } else {
                data.writeInt(1);
                // Flags 0 writes the request as a plain argument.
                request.writeToParcel(data, 0);
            }
            writeBinder(data, callback);
            transact(TRANSACTION_getService, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void setCurrentScreen(IObjectWrapper activity, String screenName, String screenClass, ResultCallback callback) throws RemoteException {
            Parcel data = newParcel();
            writeBinder(data, activity);
            data.writeString(screenName);
            data.writeString(screenClass);
            writeBinder(data, callback);
            transact(TRANSACTION_setCurrentScreen, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void sendEvents(Bundle events, ResultCallback callback, ResultCallback resultCallback) throws RemoteException {
            Parcel data = newParcel();
            // writeBundle also accepts null, so events may be null.
            data.writeBundle(events);
            writeBinder(data, callback);
            writeBinder(data, resultCallback);
            transact(TRANSACTION_sendEvents, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void logEvent(String name, ResultCallback listener) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(name);
            writeBinder(data, listener);
            transact(TRANSACTION_logEvent, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void unregisterEvent(String name, ResultCallback listener) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(name);
            writeBinder(data, listener);
            transact(TRANSACTION_unregisterEvent, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void sendTag(int eventType, String message, IObjectWrapper target, IObjectWrapper name, IObjectWrapper value) throws RemoteException {
            Parcel data = newParcel();
            // The int comes first here, before the message, unlike the String-first layouts of the
            // other calls.
            data.writeInt(eventType);
            data.writeString(message);
            writeBinder(data, target);
            writeBinder(data, name);
            writeBinder(data, value);
            transact(TRANSACTION_sendTag, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void initialize(String tag, String origin, ResultCallback callback) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(tag);
            data.writeString(origin);
            writeBinder(data, callback);
            transact(TRANSACTION_initialize, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void setFlag(String scope, String flag, boolean enabled, ResultCallback callback) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(scope);
            data.writeString(flag);
            // The boolean travels as 1 for true and 0 for false.
            data.writeInt(enabled ? 1 : 0);
            writeBinder(data, callback);
            transact(TRANSACTION_setFlag, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void requestEvent(String name, ResultCallback callback) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(name);
            writeBinder(data, callback);
            transact(TRANSACTION_requestEvent, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void sendBundle(String key, String mimeType, Bundle bundle) throws RemoteException {
            Parcel data = newParcel();
            data.writeString(key);
            data.writeString(mimeType);
            data.writeBundle(bundle);
            transact(TRANSACTION_sendBundle, data);
        }

        @Override // app.service.client.MeasurementClient
        public final void fetch(ResultCallback callback) throws RemoteException {
            sendCallback(TRANSACTION_fetch, callback);
        }

        @Override // app.service.client.MeasurementClient
        public final void reset(ResultCallback callback) throws RemoteException {
            sendCallback(TRANSACTION_reset, callback);
        }

        @Override // app.service.client.MeasurementClient
        public final void start(ResultCallback callback) throws RemoteException {
            sendCallback(TRANSACTION_start, callback);
        }

        @Override // app.service.client.MeasurementClient
        public final void registerListener(ResultCallback callback) throws RemoteException {
            sendCallback(TRANSACTION_registerListener, callback);
        }

        @Override // app.service.client.MeasurementClient
        public final void removeListener(ResultCallback callback) throws RemoteException {
            sendCallback(TRANSACTION_removeListener, callback);
        }

        /** The five calls that carry only a callback share one layout. */
        private void sendCallback(int code, ResultCallback callback) throws RemoteException {
            Parcel data = newParcel();
            writeBinder(data, callback);
            transact(code, data);
        }
    }
}
