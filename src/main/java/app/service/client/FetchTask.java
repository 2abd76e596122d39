package app.service.client;

import android.os.RemoteException;

final class FetchTask extends ServiceClient.ServiceTask {
    private final ServiceClient service;
    private final ResultCallback uriCallback;

    FetchTask(ServiceClient service, ResultCallback uriCallback) {
        service.super();
        this.service = service;
        this.uriCallback = uriCallback;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        this.uriCallback.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        this.service.client.fetch(this.uriCallback);
    }
}
