/*
 * Calls initialize on the service's client with a tag and an origin, reporting to the caller's
 * callback. The onError override passes null to that callback instead.
 */
package app.service.client;

import android.os.RemoteException;

final class ServiceCallTask extends ServiceClient.ServiceTask {
    private final ResultCallback callback;
    private final String origin;
    private final ServiceClient service;
    private final String tag;

    ServiceCallTask(ServiceClient service, String tag, String origin, ResultCallback callback) {
        service.super();
        this.service = service;
        this.tag = tag;
        this.origin = origin;
        this.callback = callback;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        this.callback.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        // The arguments go in the order tag, origin, callback, the same order the constructor
        // takes them.
        this.service.client.initialize(this.tag, this.origin, this.callback);
    }
}
