/*
 * A client-side binder proxy for the advertising-id service. Each method takes a request parcel
 * from obtainData and sends it under a fixed transaction code through transactAndReadReply. It
 * then reads one value from the reply and recycles the reply before returning.
 */
package app.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends BinderProxyBase implements AdvertisingIdInterface {
    AdvertisingIdProxy(IBinder binder) {
        // The descriptor string names the remote interface that this binder is expected to
        // implement.
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getAdvertisingId() throws RemoteException {
        Parcel reply = transactAndReadReply(1, obtainData());
        // The value is copied into a local first, because the reply parcel must not be read after
        // recycle.
        String advertisingId = reply.readString();
        reply.recycle();
        return advertisingId;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        Parcel reply = transactAndReadReply(6, obtainData());
        boolean limited = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return limited;
    }

    @Override
    public final boolean requestLimitAdTracking(boolean limit) throws RemoteException {
        Parcel data = obtainData();
        // The flag is the only argument, written after whatever obtainData puts into the parcel.
        ParcelHelper.writeBoolean(data, limit);
        Parcel reply = transactAndReadReply(2, data);
        boolean limited = ParcelHelper.readBoolean(reply);
        reply.recycle();
        return limited;
    }
}
