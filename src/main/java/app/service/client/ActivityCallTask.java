/*
 * Forwards a screen change to the service's client. The constructor captures the activity and both
 * screen labels, and execute sends them along with the inherited resultCallback.
 */
package app.service.client;

import android.app.Activity;
import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;

final class ActivityCallTask extends ServiceClient.ServiceTask {

    private final Activity activity;
    private final String screenClass;
    private final String screenName;
    private final ServiceClient service;

    ActivityCallTask(ServiceClient service, Activity activity, String screenName, String screenClass) {
        // This qualified super call makes the given ServiceClient the enclosing instance of this
        // inner ServiceTask.
        service.super();
        this.service = service;
        this.activity = activity;
        this.screenName = screenName;
        this.screenClass = screenClass;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        // The activity is wrapped with ObjectWrapper so it crosses the binder as an opaque handle.
        // service.client must already be set.
        this.service.client.setCurrentScreen(ObjectWrapper.wrap(this.activity), this.screenName, this.screenClass, this.resultCallback);
    }
}
