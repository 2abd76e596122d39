/*
 * Rebuilds a ServiceRequest from its safe-parcel form. The object header gives the end position,
 * and the loop reads one field header at a time, dispatching on its id until that end is reached.
 * Each value goes into a local variable that starts at its default, and the request is built from
 * those values once the loop ends.
 */
package app.service.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * ServiceRequest's creator: reads fields 1 to 7 back as ServiceRequest.writeToParcel writes them.
 * A field left out by the writer keeps its default, and unknown ids are skipped.
 */
public final class ServiceRequestCreator implements Parcelable.Creator<ServiceRequest> {

    @Override // android.os.Parcelable.Creator
    public final ServiceRequest createFromParcel(Parcel parcel) {
        // Reads the object header and returns the position just past the object's body.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // These defaults hold for every field the writer left out.
        long clientVersion = 0;
        long requiredVersion = 0;
        boolean forceResolve = false;
        String appId = null;
        String origin = null;
        String originName = null;
        Bundle extras = null;
        while (parcel.dataPosition() < end) {
            // The header packs the field id and its size; the readers use the size to read the
            // value, and the skip uses it to step past an unknown field.
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    clientVersion = SafeParcelReader.readLong(parcel, header);
                    break;
                case 2:
                    requiredVersion = SafeParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    forceResolve = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    appId = SafeParcelReader.createString(parcel, header);
                    break;
                case 5:
                    origin = SafeParcelReader.createString(parcel, header);
                    break;
                case 6:
                    originName = SafeParcelReader.createString(parcel, header);
                    break;
                case 7:
                    extras = SafeParcelReader.createBundle(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped by their size, so a writer that adds a field does
                    // not break this reader.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Fails when reading did not stop exactly at the end the header gave.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The values are passed in the constructor's parameter order, field 1 first.
        return new ServiceRequest(clientVersion, requiredVersion, forceResolve, appId, origin, originName, extras);
    }

    @Override // android.os.Parcelable.Creator
    public final ServiceRequest[] newArray(int size) {
        return new ServiceRequest[size];
    }
}
