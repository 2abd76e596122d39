package app.service.client;

import android.os.RemoteException;

final class ResetTask extends ServiceClient.ServiceTask {
    private final ResultCallback signResultCallback;

    private final ServiceClient service;

    ResetTask(ServiceClient service, ResultCallback signResultCallback) {
        service.super();
        this.service = service;
        this.signResultCallback = signResultCallback;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        this.signResultCallback.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        this.service.client.reset(this.signResultCallback);
    }
}
