/*
 * Unregisters a named event on the service's client, passing the inherited listener rather than a
 * caller callback, just as LogEventTask does.
 */
package app.service.client;

import android.os.RemoteException;

final class UnregisterTask extends ServiceClient.ServiceTask {
    private final String name;
    private final ServiceClient service;

    UnregisterTask(ServiceClient service, String name) {
        service.super();
        this.service = service;
        this.name = name;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        this.service.client.unregisterEvent(this.name, this.listener);
    }
}
