package app.service.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Binds the app to the measurement service and runs ServiceTasks against it, one at a time on a
 * worker thread. A ConnectTask binds and sends the first ServiceRequest; tasks posted after it
 * wait in pendingTasks until the service answers that request on resultCallback.
 */
public class ServiceClient {

    /** The action a measurement host answers. */
    public static final String ACTION_BIND = "app.service.client.BIND";

    /**
     * Meta-data key: on the host's service it gives the host's version, on the app's application
     * element the version the app requires. Both default to 0.
     */
    public static final String VERSION_KEY = "app.service.client.VERSION";

    private static final long BIND_TIMEOUT_MS = 5000L;

    static boolean isDebug;

    volatile MeasurementClient client;

    /**
     * Null when no connection is being made; a list while the connect request is unanswered.
     * Only touched on the worker thread.
     */
    List<ServiceTask> pendingTasks;

    final String tag;

    private final Context context;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Connection connection;

    /** Answers to getService, setCurrentScreen and sendEvents. */
    private final ResultCallback replies = new ResultCallback.Stub() {
        @Override // app.service.client.ResultCallback
        public void onResult(final Bundle result) {
            if (ServiceClient.this.executor.isShutdown()) {
                return;
            }
            ServiceClient.this.executor.execute(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    ServiceClient.this.onReply(result);
                }
            });
        }
    };

    /** Answers to logEvent and unregisterEvent, which no caller waits for. */
    private final ResultCallback events = new ResultCallback.Stub() {
        @Override // app.service.client.ResultCallback
        public void onResult(Bundle result) {
            if (ServiceClient.isDebug) {
                Log.d(ServiceClient.this.tag, "Event answered: " + result);
            }
        }
    };

    public ServiceClient(Context context, String tag) {
        Context applicationContext = context.getApplicationContext();
        this.context = applicationContext != null ? applicationContext : context;
        this.tag = tag;
    }

    /** Binds and sends the first request; tag, appId and origin go out only as a complete set. */
    public final void connect(String appId, String origin, Bundle extras) {
        post(new ConnectTask(this, appId, origin, this.context, extras));
    }

    final void post(ServiceTask task) {
        this.executor.execute(task);
    }

    /** Unbinds; tasks still waiting get their onError. */
    public final void close() {
        this.executor.execute(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                ServiceClient.this.client = null;
                ServiceClient.this.failPending();
                ServiceClient.this.release();
            }
        });
        this.executor.shutdown();
    }

    static boolean shouldConnect(ServiceClient service, String appId, String origin) {
        return service.tag != null && appId != null && !appId.isEmpty() && origin != null;
    }

    /** A debuggable app counts as a developer client. */
    static void ensureContext(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        ApplicationInfo info = context.getApplicationInfo();
        if (info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            isDebug = true;
        }
    }

    /** The version the first host declares in its service meta-data; 0 without a host. */
    static int getClientVersion(Context context) {
        ServiceInfo host = findHost(context, true);
        if (host == null || host.metaData == null) {
            return 0;
        }
        return host.metaData.getInt(VERSION_KEY, 0);
    }

    /** The version the app asks for in its application meta-data; 0 when it names none. */
    static int getRequiredVersion(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null) {
                return 0;
            }
            return info.metaData.getInt(VERSION_KEY, 0);
        } catch (PackageManager.NameNotFoundException exception) {
            return 0;
        }
    }

    /**
     * Only developer clients may be served by a host inside the app itself, such as the stand-in.
     */
    private static ServiceInfo findHost(Context context, boolean developer) {
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(ACTION_BIND), PackageManager.GET_META_DATA);
        if (services == null) {
            return null;
        }
        for (ResolveInfo info : services) {
            if (info.serviceInfo != null && (developer || !context.getPackageName().equals(info.serviceInfo.packageName))) {
                return info.serviceInfo;
            }
        }
        return null;
    }

    /**
     * Binds to the host and waits for its binder, so it must not run on the main thread, where
     * onServiceConnected is delivered. Returns null when there is no host or it does not answer.
     */
    final MeasurementClient bind(Context context, boolean developer) {
        release();
        ServiceInfo host = findHost(context, developer);
        if (host == null) {
            return null;
        }
        Intent intent = new Intent(ACTION_BIND).setClassName(host.packageName, host.name);
        Connection connection = new Connection(context);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            unbind(context, connection);
            return null;
        }
        try {
            connection.connected.await(BIND_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        if (connection.binder == null) {
            unbind(context, connection);
            return null;
        }
        this.connection = connection;
        return MeasurementClient.Proxy.asInterface(connection.binder);
    }

    /**
     * disconnect drops the client and fails the waiting tasks; report sends the failure to the
     * service as a tag, which the SendTagTask itself never does for its own failures.
     */
    final void handleError(RemoteException exception, boolean disconnect, boolean report) {
        Log.e(this.tag, "Failed to call measurement client", exception);
        if (disconnect) {
            this.client = null;
            failPending();
            release();
        }
        if (report && this.client != null) {
            post(new SendTagTask(this, false, 5, "Failed to call measurement client", exception, null, null));
        }
    }

    /** A null answer to the connect request means the service refused it. */
    private void onReply(Bundle result) {
        if (this.pendingTasks == null) {
            if (isDebug) {
                Log.d(this.tag, "Measurement client answered: " + result);
            }
            return;
        }
        if (result == null || this.client == null) {
            Log.w(this.tag, "Measurement client refused the connection.");
            this.client = null;
            failPending();
            release();
            return;
        }
        List<ServiceTask> tasks = this.pendingTasks;
        this.pendingTasks = null;
        for (ServiceTask task : tasks) {
            task.run();
        }
    }

    private void failPending() {
        List<ServiceTask> tasks = this.pendingTasks;
        this.pendingTasks = null;
        if (tasks != null) {
            for (ServiceTask task : tasks) {
                task.onError();
            }
        }
    }

    private void release() {
        Connection connection = this.connection;
        this.connection = null;
        if (connection != null) {
            unbind(connection.context, connection);
        }
    }

    private static void unbind(Context context, ServiceConnection connection) {
        try {
            context.unbindService(connection);
        } catch (IllegalArgumentException exception) {
            // Not registered: the bind never got as far as the system.
        }
    }

    private final class Connection implements ServiceConnection {
        final CountDownLatch connected = new CountDownLatch(1);
        final Context context;
        volatile IBinder binder;

        Connection(Context context) {
            this.context = context;
        }

        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName name, IBinder binder) {
            this.binder = binder;
            this.connected.countDown();
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName name) {
            // The session is gone with the host: later tasks fail until the caller connects again.
            Log.w(ServiceClient.this.tag, "Measurement client disconnected.");
            ServiceClient.this.client = null;
            if (ServiceClient.this.executor.isShutdown()) {
                return;
            }
            ServiceClient.this.executor.execute(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    if (ServiceClient.this.connection == Connection.this) {
                        ServiceClient.this.failPending();
                    }
                }
            });
        }
    }

    /**
     * One call to the client. It runs at once when connected, waits in pendingTasks while the
     * connect request is unanswered, and otherwise fails through onError.
     */
    abstract class ServiceTask implements Runnable {

        final ResultCallback resultCallback;

        final ResultCallback listener;

        private final boolean reportErrors;

        ServiceTask() {
            this(true);
        }

        ServiceTask(boolean reportErrors) {
            this.reportErrors = reportErrors;
            this.resultCallback = ServiceClient.this.replies;
            this.listener = ServiceClient.this.events;
        }

        abstract void execute() throws RemoteException;

        protected void onError() {
        }

        @Override // java.lang.Runnable
        public final void run() {
            ServiceClient service = ServiceClient.this;
            if (this instanceof ConnectTask || (service.client != null && service.pendingTasks == null)) {
                try {
                    execute();
                } catch (RemoteException exception) {
                    service.handleError(exception, false, this.reportErrors);
                    onError();
                }
                if (this instanceof ConnectTask && service.client == null) {
                    service.failPending();
                }
            } else if (service.pendingTasks != null) {
                service.pendingTasks.add(this);
            } else {
                Log.w(service.tag, "Measurement client is not connected.");
                onError();
            }
        }
    }
}
