package app.service.client;

import android.os.RemoteException;

final class StartTask extends ServiceClient.ServiceTask {
    private final ResultCallback state;
    private final ServiceClient service;

    StartTask(ServiceClient service, ResultCallback state) {
        service.super();
        this.service = service;
        this.state = state;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    protected final void onError() {
        this.state.onResult(null);
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        this.service.client.start(this.state);
    }
}
