/*
 * Turns a named flag on or off within a scope on the service's client. The caller's callback gets
 * the outcome, or null from the onError override.
 */
package app.service.client;

import android.os.RemoteException;

final class SetFlagTask extends ServiceClient.ServiceTask {
    private final ResultCallback callback;

    private final boolean enabled;
    private final ServiceClient service;

    private final String flag;
    private final String scope;

    SetFlagTask(ServiceClient service, String scope, String flag, boolean enabled, ResultCallback callback) {
        service.super();
        this.service = service;
        this.scope = scope;
        this.flag = flag;
        this.enabled = enabled;
        this.callback = callback;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        this.callback.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        // The arguments go in the order scope, flag, enabled, callback, which is also the
        // constructor's order. service.client must already be set.
        this.service.client.setFlag(this.scope, this.flag, this.enabled, this.callback);
    }
}
