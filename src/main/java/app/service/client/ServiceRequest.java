/*
 * Carries a connect request's two versions, a flag, three identifier strings and an extras Bundle
 * as a SafeParcelable. writeToParcel writes each field under its own id, from 1 to 7, inside an
 * object header. CREATOR reads the fields back by those ids.
 */
package app.service.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ServiceRequest extends AbstractSafeParcelable {
    /**
     * ServiceRequestCreator reads these objects back, so its field ids and types must match those written
     * below.
     */
    public static final Parcelable.Creator<ServiceRequest> CREATOR = new ServiceRequestCreator();

    /**
     * Written under field id 1. ConnectTask puts its fixed 18102 here.
     */
    public final long clientVersion;

    /**
     * Written under field id 2. ConnectTask puts here either the client version or the required
     * version, whichever it chose.
     */
    public final long requiredVersion;
    public final boolean forceResolve;
    public final String appId;
    public final String origin;
    public final String originName;
    public final Bundle extras;

    public ServiceRequest(long clientVersion, long requiredVersion, boolean forceResolve, String appId, String origin, String originName, Bundle extras) {
        this.clientVersion = clientVersion;
        this.requiredVersion = requiredVersion;
        this.forceResolve = forceResolve;
        this.appId = appId;
        this.origin = origin;
        this.originName = originName;
        this.extras = extras;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // beginObjectHeader reserves a length slot and returns its position, and
        // finishObjectHeader fills in the size. Every field write must therefore sit between these
        // two calls.
        int start = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeLong(out, 1, this.clientVersion);
        SafeParcelWriter.writeLong(out, 2, this.requiredVersion);
        SafeParcelWriter.writeBoolean(out, 3, this.forceResolve);
        // With the last argument false, a null string or bundle is left out of the parcel instead
        // of being written as null.
        SafeParcelWriter.writeString(out, 4, this.appId, false);
        SafeParcelWriter.writeString(out, 5, this.origin, false);
        SafeParcelWriter.writeString(out, 6, this.originName, false);
        SafeParcelWriter.writeBundle(out, 7, this.extras, false);
        SafeParcelWriter.finishObjectHeader(out, start);
    }
}
