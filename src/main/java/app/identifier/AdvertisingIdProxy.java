package app.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AdvertisingIdProxy extends BinderProxyBase implements AdvertisingIdInterface {
    AdvertisingIdProxy(IBinder binder) {
        super(binder, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final String getAdvertisingId() throws RemoteException {
        // Transaction code 1 fetches the id; the reply parcel is recycled only after its string
        // has been read.
        Parcel parcelA = transactAndReadReply(1, obtainData());
        String string = parcelA.readString();
        parcelA.recycle();
        return string;
    }

    @Override
    public final boolean isLimitAdTrackingEnabled() throws RemoteException {
        // Transaction code 6 returns the limit-ad-tracking flag as a boolean.
        Parcel parcelA = transactAndReadReply(6, obtainData());
        boolean parcelB = ParcelHelper.readBoolean(parcelA);
        parcelA.recycle();
        return parcelB;
    }

    @Override
    public final boolean requestLimitAdTracking(boolean z) throws RemoteException {
        Parcel parcelA = obtainData();
        ParcelHelper.writeBoolean(parcelA, z);
        // Transaction code 2; the request parcel carries one boolean.
        Parcel parcelA2 = transactAndReadReply(2, parcelA);
        boolean parcelB = ParcelHelper.readBoolean(parcelA2);
        parcelA2.recycle();
        return parcelB;
    }
}
