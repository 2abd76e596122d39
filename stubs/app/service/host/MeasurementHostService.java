/*
 * STAND-IN. The real measurement host this app binds to can't be had, so this small bound
 * service takes its place for development and tests. It is not the real host and knows nothing
 * of it: it reads each MeasurementClient transaction back from its Parcel, keeps what it was sent
 * in memory, and answers through the ResultCallback binders with Bundles built from that state.
 *
 * Declare it (debug/test manifests only) as:
 *   <service android:name="app.service.host.MeasurementHostService" android:exported="false">
 *     <intent-filter><action android:name="app.service.client.BIND" /></intent-filter>
 *     <meta-data android:name="app.service.client.VERSION" android:value="18102" />
 *   </service>
 * ServiceClient only accepts a host inside the app for developer clients (debuggable, or an app id given).
 */
package app.service.host;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import app.service.client.MeasurementClient;
import app.service.client.ResultCallback;
import app.service.client.ServiceRequest;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;

import java.util.ArrayList;
import java.util.List;

public class MeasurementHostService extends Service {

    private static final String TAG = "MeasurementStandIn";

    private final Object lock = new Object();

    /** The request of the last getService call; null until a client has connected. */
    private ServiceRequest session;
    private String callerPackage;
    private boolean started;
    private String screenName;
    private String screenClass;
    private String screenActivity;
    private Bundle events = new Bundle();
    private Bundle eventCounts = new Bundle();
    private Bundle bundles = new Bundle();
    private Bundle flags = new Bundle();
    private ArrayList<String> tags = new ArrayList<>();
    private final List<IBinder> listeners = new ArrayList<>();

    private final Binder binder = new Binder() {
        @Override // android.os.Binder
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code < MeasurementClient.TRANSACTION_getService || code > MeasurementClient.TRANSACTION_removeListener) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(MeasurementClient.DESCRIPTOR);
            synchronized (MeasurementHostService.this.lock) {
                MeasurementHostService.this.handle(code, data);
            }
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    };

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @SuppressWarnings("deprecation")
    private void handle(int code, Parcel data) {
        ClassLoader loader = MeasurementHostService.class.getClassLoader();
        Bundle answer = new Bundle();
        switch (code) {
            case MeasurementClient.TRANSACTION_getService: {
                Object context = unwrap(data.readStrongBinder());
                ServiceRequest request = data.readInt() != 0 ? ServiceRequest.CREATOR.createFromParcel(data) : null;
                IBinder callback = data.readStrongBinder();
                if (request == null) {
                    answer(callback, null);
                    return;
                }
                this.session = request;
                this.callerPackage = context instanceof Context ? ((Context) context).getPackageName() : null;
                answer(callback, sessionBundle());
                return;
            }
            case MeasurementClient.TRANSACTION_setCurrentScreen: {
                Object activity = unwrap(data.readStrongBinder());
                String previous = this.screenName;
                this.screenName = data.readString();
                this.screenClass = data.readString();
                IBinder callback = data.readStrongBinder();
                answer.putString("screen_name", this.screenName);
                answer.putString("screen_class", this.screenClass);
                this.screenActivity = activity != null ? activity.getClass().getName() : null;
                answer.putString("activity", this.screenActivity);
                answer.putString("previous_screen_name", previous);
                answer(callback, answer);
                return;
            }
            case MeasurementClient.TRANSACTION_sendEvents: {
                Bundle sent = data.readBundle(loader);
                IBinder callback = data.readStrongBinder();
                IBinder resultCallback = data.readStrongBinder();
                if (sent != null) {
                    this.events.putAll(sent);
                }
                answer.putInt("received", sent != null ? sent.size() : 0);
                answer.putInt("total", this.events.size());
                answer(callback, answer);
                answer(resultCallback, answer);
                notifyListeners(sent);
                return;
            }
            case MeasurementClient.TRANSACTION_logEvent: {
                String name = data.readString();
                IBinder listener = data.readStrongBinder();
                int count = this.eventCounts.getInt(name, 0) + 1;
                this.eventCounts.putInt(name, count);
                answer.putString("event", name);
                answer.putInt("count", count);
                answer(listener, answer);
                notifyListeners(answer);
                return;
            }
            case MeasurementClient.TRANSACTION_unregisterEvent: {
                String name = data.readString();
                IBinder listener = data.readStrongBinder();
                answer.putString("event", name);
                answer.putBoolean("removed", this.eventCounts.containsKey(name));
                this.eventCounts.remove(name);
                answer(listener, answer);
                return;
            }
            case MeasurementClient.TRANSACTION_sendTag: {
                int eventType = data.readInt();
                String message = data.readString();
                Object target = unwrap(data.readStrongBinder());
                Object name = unwrap(data.readStrongBinder());
                Object value = unwrap(data.readStrongBinder());
                String tag = eventType + ":" + message + ":" + target + ":" + name + ":" + value;
                this.tags.add(tag);
                Log.i(TAG, "Tag " + tag);
                return;
            }
            case MeasurementClient.TRANSACTION_initialize: {
                String tag = data.readString();
                String origin = data.readString();
                IBinder callback = data.readStrongBinder();
                answer.putString("tag", tag);
                answer.putString("origin", origin);
                answer.putBoolean("known", this.session != null && tag != null && tag.equals(this.session.appId));
                answer(callback, answer);
                return;
            }
            case MeasurementClient.TRANSACTION_setFlag: {
                String scope = data.readString();
                String flag = data.readString();
                boolean enabled = data.readInt() != 0;
                IBinder callback = data.readStrongBinder();
                String key = scope + "/" + flag;
                answer.putString("flag", key);
                answer.putBoolean("enabled", enabled);
                if (this.flags.containsKey(key)) {
                    answer.putBoolean("previous", this.flags.getBoolean(key));
                }
                this.flags.putBoolean(key, enabled);
                answer(callback, answer);
                return;
            }
            case MeasurementClient.TRANSACTION_requestEvent: {
                String name = data.readString();
                IBinder callback = data.readStrongBinder();
                if (!this.eventCounts.containsKey(name) && !this.events.containsKey(name)) {
                    answer(callback, null);
                    return;
                }
                answer.putString("event", name);
                answer.putInt("count", this.eventCounts.getInt(name, 0));
                answer.putString("value", String.valueOf(this.events.get(name)));
                answer(callback, answer);
                return;
            }
            case MeasurementClient.TRANSACTION_sendBundle: {
                String key = data.readString();
                String mimeType = data.readString();
                Bundle bundle = data.readBundle(loader);
                Bundle stored = bundle != null ? new Bundle(bundle) : new Bundle();
                stored.putString("mime_type", mimeType);
                this.bundles.putBundle(key, stored);
                return;
            }
            case MeasurementClient.TRANSACTION_fetch: {
                IBinder callback = data.readStrongBinder();
                answer.putString("app_id", this.session != null ? this.session.appId : null);
                answer.putString("package", this.callerPackage);
                answer.putBoolean("started", this.started);
                answer.putString("screen_name", this.screenName);
                answer.putString("screen_class", this.screenClass);
                answer.putString("activity", this.screenActivity);
                answer.putBundle("session", this.session != null ? sessionBundle() : null);
                answer.putBundle("events", new Bundle(this.events));
                answer.putBundle("event_counts", new Bundle(this.eventCounts));
                answer.putBundle("bundles", new Bundle(this.bundles));
                answer.putBundle("flags", new Bundle(this.flags));
                answer.putStringArrayList("tags", new ArrayList<>(this.tags));
                answer.putInt("listeners", this.listeners.size());
                answer(callback, answer);
                return;
            }
            case MeasurementClient.TRANSACTION_reset: {
                IBinder callback = data.readStrongBinder();
                answer.putInt("cleared", this.events.size() + this.eventCounts.size() + this.bundles.size() + this.flags.size() + this.tags.size());
                this.events = new Bundle();
                this.eventCounts = new Bundle();
                this.bundles = new Bundle();
                this.flags = new Bundle();
                this.tags = new ArrayList<>();
                this.screenName = null;
                this.screenClass = null;
                this.screenActivity = null;
                this.started = false;
                answer(callback, answer);
                return;
            }
            case MeasurementClient.TRANSACTION_start: {
                IBinder callback = data.readStrongBinder();
                // Starting needs a session from getService.
                if (this.session == null) {
                    answer(callback, null);
                    return;
                }
                answer.putBoolean("was_started", this.started);
                this.started = true;
                answer.putString("app_id", this.session.appId);
                answer(callback, answer);
                return;
            }
            case MeasurementClient.TRANSACTION_registerListener: {
                IBinder callback = data.readStrongBinder();
                if (callback != null && !this.listeners.contains(callback)) {
                    this.listeners.add(callback);
                }
                answer.putInt("listeners", this.listeners.size());
                answer(callback, answer);
                return;
            }
            case MeasurementClient.TRANSACTION_removeListener: {
                IBinder callback = data.readStrongBinder();
                answer.putBoolean("removed", this.listeners.remove(callback));
                answer.putInt("listeners", this.listeners.size());
                answer(callback, answer);
                return;
            }
            default:
                return;
        }
    }

    /** The fields of the session's ServiceRequest and the caller's package, as getService answers them. */
    private Bundle sessionBundle() {
        Bundle answer = new Bundle();
        answer.putString("app_id", this.session.appId);
        answer.putString("origin", this.session.origin);
        answer.putString("origin_name", this.session.originName);
        answer.putLong("client_version", this.session.clientVersion);
        answer.putLong("required_version", this.session.requiredVersion);
        answer.putBoolean("force_resolve", this.session.forceResolve);
        answer.putBundle("extras", this.session.extras);
        answer.putString("package", this.callerPackage);
        return answer;
    }

    private void notifyListeners(Bundle event) {
        if (event == null) {
            return;
        }
        for (IBinder listener : new ArrayList<>(this.listeners)) {
            answer(listener, event);
        }
    }

    /** Only binders from this process can be unwrapped; others are kept as null. */
    private static Object unwrap(IBinder binder) {
        if (binder == null) {
            return null;
        }
        try {
            return ObjectWrapper.unwrap(IObjectWrapper.Stub.asInterface(binder));
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /** Writes ResultCallback.onResult by hand: the token, then the Bundle; oneway. */
    private static void answer(IBinder callback, Bundle result) {
        if (callback == null) {
            return;
        }
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(ResultCallback.DESCRIPTOR);
            data.writeBundle(result);
            callback.transact(ResultCallback.TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException exception) {
            Log.w(TAG, "Callback is gone", exception);
        } finally {
            data.recycle();
        }
    }
}
