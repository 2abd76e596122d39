/*
 * Passes a key, a MIME type and a Bundle to the service's client in one call. No callback is
 * given, and onError is not overridden.
 */
package app.service.client;

import android.os.Bundle;
import android.os.RemoteException;

final class SendBundleTask extends ServiceClient.ServiceTask {
    private final Bundle bundle;
    private final String mimeType;
    private final ServiceClient service;
    private final String key;

    SendBundleTask(ServiceClient service, String key, String mimeType, Bundle bundle) {
        service.super();
        this.service = service;
        this.key = key;
        this.mimeType = mimeType;
        this.bundle = bundle;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        // The arguments go in the order key, MIME type, bundle, the same order the constructor
        // takes them.
        this.service.client.sendBundle(this.key, this.mimeType, this.bundle);
    }
}
