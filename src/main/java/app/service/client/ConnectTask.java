/*
 * Binds the ServiceClient to its remote client and sends the first request. execute clears the
 * pending tasks and uses shouldConnect to decide whether the tag, app id and origin go out or all
 * stay null. It then binds with a developer flag, builds a ServiceRequest from the client and
 * required versions, and calls getService with the inherited resultCallback. A null bind result
 * only logs a warning, and a RemoteException goes to handleError.
 */
package app.service.client;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import com.google.android.gms.dynamic.ObjectWrapper;

final class ConnectTask extends ServiceClient.ServiceTask {
    private final String appId;
    private final Bundle extras;
    private final String origin;
    private final ServiceClient service;

    private final Context context;

    ConnectTask(ServiceClient service, String appId, String origin, Context context, Bundle extras) {
        service.super();
        this.service = service;
        this.appId = appId;
        this.origin = origin;
        this.context = context;
        this.extras = extras;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    public final void execute() {
        String tag;
        String origin;
        String appId;
        try {
            // A fresh list replaces any earlier pending tasks before binding starts.
            this.service.pendingTasks = new ArrayList<>();
            if (ServiceClient.shouldConnect(this.service, this.appId, this.origin)) {
                appId = this.appId;
                origin = this.origin;
                tag = this.service.tag;
            } else {
                tag = null;
                origin = null;
                appId = null;
            }
            ServiceClient.ensureContext(this.context);
            // A non-null appId, which only happens when shouldConnect passed, turns on developer
            // mode even without isDebug.
            boolean isDeveloper = ServiceClient.isDebug || appId != null;
            this.service.client = this.service.bind(this.context, isDeveloper);
            if (this.service.client == null) {
                Log.w(this.service.tag, "Failed to connect to measurement client.");
            } else {
                int clientVersion = ServiceClient.getClientVersion(this.context);
                int requiredVersion = ServiceClient.getRequiredVersion(this.context);
                // Pick the version to report and flag whether the client version is the newer one
                boolean networkFlag = true;
                // Examples: developer mode with client 5 and required 3 gives version 5 and flag
                // true. Otherwise, client 0 gives the required version and flag false, while
                // client 7 keeps 7 and flag true.
                if (isDeveloper) {
                    networkFlag = requiredVersion < clientVersion;
                    clientVersion = Math.max(clientVersion, requiredVersion);
                } else if (clientVersion <= 0) {
                    clientVersion = requiredVersion;
                    networkFlag = false;
                }
                // The arguments are positional: 18102 fills clientVersion, the local version fills
                // requiredVersion, then tag, appId and origin.
                ServiceRequest request = new ServiceRequest(18102L, clientVersion, networkFlag, tag, appId, origin, this.extras);
                // By parameter order, the request holds networkFlag in forceResolve, tag in appId,
                // appId in origin and origin in originName.
                this.service.client.getService(ObjectWrapper.wrap(this.context), request, this.resultCallback);
            }
        } catch (RemoteException exception) {
            this.service.handleError(exception, true, false);
        }
    }
}
