/*
 * Sends a tag message to the service's client under a fixed event type, with three objects wrapped
 * by ObjectWrapper. Only the message and the target object come from the caller. The callback,
 * eventType, name and value parameters are not stored.
 */
package app.service.client;

import android.os.RemoteException;

import com.google.android.gms.dynamic.ObjectWrapper;

final class SendTagTask extends ServiceClient.ServiceTask {
    private final int eventType;
    private final String message;
    private final Object name;
    private final Object target;

    private final ServiceClient service;
    private final Object value;

    SendTagTask(ServiceClient service, boolean callback, int eventType, String message, Object target, Object name, Object value) {
        // Passes false to the base constructor, whereas every other task here uses the no-argument
        // form.
        service.super(false);
        this.service = service;
        // The event type is fixed and only the first object is passed on
        this.eventType = 5;
        this.message = message;
        this.target = target;
        this.name = null;
        this.value = null;
    }

    @Override // app.service.client.ServiceClient.ServiceTask
    final void execute() throws RemoteException {
        this.service.client.sendTag(this.eventType, this.message, ObjectWrapper.wrap(this.target), ObjectWrapper.wrap(this.name), ObjectWrapper.wrap(this.value));
    }
}
