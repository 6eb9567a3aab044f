/*
 * Routes incoming binder transactions to the abstract MeasurementService methods that a subclass
 * implements. The constructor hands the interface descriptor to BinderStub. dispatchTransaction
 * switches on the transaction code, reads each argument from the data parcel, calls the matching
 * method, then writes a no-exception header and any return value to the reply. Arguments are read
 * strictly in sequence, so the reads in each case must follow the order in which the caller wrote
 * them.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;

import java.util.List;

public abstract class MeasurementServiceStub extends BinderStub implements MeasurementService {

    public MeasurementServiceStub() {
        // The descriptor string must stay exactly as written, since it names the interface on both
        // ends of the binder.
        super("com.google.android.gms.measurement.internal.IMeasurementService");
    }

    // Reads the arguments for the given transaction code, calls the service and writes the reply
    @Override
    public final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {

        List appUserAttributes;
        byte[] encodedEvent;
        String appInstanceId;
        List originUserAttributes;
        List packageUserAttributes;
        List conditionalProperties;
        List packageConditionalProperties;

        // Each handled code returns true after writing its reply; any other code, including 3 and
        // 8, returns false and leaves reply untouched.
        switch (code) {
            case 1:
                // The event is read first, then the app metadata; readParcelable is given the
                // CREATOR for each type.
                logEvent(ParcelReader.readParcelable(data, EventParcel.CREATOR), ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                // The no-exception header goes before any payload so the caller can read the
                // status first; cases with no result write only this header.
                reply.writeNoException();
                return true;
            case 2:
                setUserAttribute(ParcelReader.readParcelable(data, UserAttributeParcel.CREATOR), ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                return true;
            case 4:
                onAppLaunch(ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                return true;
            case 5:
                // An event parcelable followed by two strings, read in that order as the second
                // and third arguments.
                logEventForApp(ParcelReader.readParcelable(data, EventParcel.CREATOR), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case 6:
                resetData(ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                return true;
            case 7:
                // The flag arrives as a raw int here, so any nonzero value counts as true; for
                // example, 2 is passed as true.
                appUserAttributes = getUserAttributes(ParcelReader.readParcelable(data, AppMetadata.CREATOR), data.readInt() != 0);
                reply.writeNoException();
                // writeTypedList writes the list size followed by each element, so the caller
                // reads the list back with the element type's creator.
                reply.writeTypedList(appUserAttributes);
                return true;
            case 9:
                encodedEvent = encodeEvent(ParcelReader.readParcelable(data, EventParcel.CREATOR), data.readString());
                reply.writeNoException();
                reply.writeByteArray(encodedEvent);
                return true;
            case 10:
                // A long, then three strings; the long has to be read first because parcel reads
                // consume bytes in the order they were written.
                setCurrentScreen(data.readLong(), data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                return true;
            case 11:
                appInstanceId = getAppInstanceId(ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                reply.writeString(appInstanceId);
                return true;
            case 12:
                setConditionalUserProperty(ParcelReader.readParcelable(data, ConditionalUserPropertyParcel.CREATOR), ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                return true;
            case 13:
                setConditionalUserPropertyForApp(ParcelReader.readParcelable(data, ConditionalUserPropertyParcel.CREATOR));
                reply.writeNoException();
                return true;
            case 14:
                // Two strings, then a boolean read through ParcelReader.readBoolean, then the app
                // metadata; case 7 reads its boolean as an int instead.
                originUserAttributes = getUserAttributesForOrigin(data.readString(), data.readString(), ParcelReader.readBoolean(data), ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(originUserAttributes);
                return true;
            case 15:
                packageUserAttributes = getUserAttributesForApp(data.readString(), data.readString(), data.readString(), ParcelReader.readBoolean(data));
                reply.writeNoException();
                reply.writeTypedList(packageUserAttributes);
                return true;
            case 16:
                conditionalProperties = getConditionalUserProperties(data.readString(), data.readString(), ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                reply.writeTypedList(conditionalProperties);
                return true;
            case 17:
                packageConditionalProperties = getConditionalUserPropertiesForApp(data.readString(), data.readString(), data.readString());
                reply.writeNoException();
                reply.writeTypedList(packageConditionalProperties);
                return true;
            case 18:
                onAppUpdate(ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                return true;
            case 19:
                setDefaultEventParameters(ParcelReader.readParcelable(data, Bundle.CREATOR), ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                return true;
            case 20:
                updateAppMetadata(ParcelReader.readParcelable(data, AppMetadata.CREATOR));
                reply.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
