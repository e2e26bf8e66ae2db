/*
 * Declares the three binder calls of the advertising-id service: reading the id, reading the
 * limit-tracking flag and asking for a limit change.
 */
package app.identifier;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdInterface extends IInterface {
    String getAdvertisingId() throws RemoteException;

    boolean isLimitAdTrackingEnabled() throws RemoteException;

    boolean requestLimitAdTracking(boolean limit) throws RemoteException;
}
