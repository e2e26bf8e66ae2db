/*
 * Base for objects that receive app-event calls over a binder: asInterface turns a binder into an
 * a1_2, and T5 unpacks incoming transactions and hands them to A0.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import com.google.android.gms.internal.ads.di;
import com.google.android.gms.internal.ads.ei;

/**
 * Base class for an in-process stub of the app event listener binder interface.
 */
public abstract class AppEventListenerStub extends di implements a1_2 {

  public AppEventListenerStub() {
    super("com.google.android.gms.ads.internal.client.IAppEventListener");
  }

  public static a1_2 asInterface(IBinder iBinder) {
    // Returns the local object when the binder lives in this process, and otherwise wraps it in
    // x0_2.
    IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.ads.internal.client.IAppEventListener");
    if (iInterface instanceof a1_2) {
      return (a1_2) iInterface;
    }
    return new x0_2(iBinder);
  }

  @Override
  protected final boolean T5(
      int code, Parcel data, Parcel reply, int flags) {
    // Only code 1 is handled; its two strings must be read in the order the caller wrote them.
    // Returning false marks any other code as not handled here.
    switch (code) {
      case 1:
        String arg1 = data.readString();
        String arg2 = data.readString();
        ei.c(data);

        A0(arg1, arg2);
        reply.writeNoException();
        return true;
      default:
        return false;
    }
  }
}
