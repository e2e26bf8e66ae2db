/*
 * Carries an ad result as a code, domain and message, with an optional nested cause of the same
 * type and an optional binder, and turns it into the info objects the client side uses. Both
 * builders use only the cause's own code, domain and message, so the cause's own cause and its
 * binder are dropped. writeToParcel hands all five fields over in order under ids 1 to 5.
 */
package ads.client;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

/** Parcelable ad result with an optional cause and an optional response info binder. */
public final class AdResponseParcel extends k2.a_2 {

  public static final Parcelable.Creator<AdResponseParcel> CREATOR = new x3_2();

  public final int code;
  public final String domain;
  public final String message;

  public AdResponseParcel cause;
  public IBinder binder;

  public AdResponseParcel(
      int code, String domain, String message, AdResponseParcel cause, IBinder binder) {
    this.code = code;
    this.domain = domain;
    this.message = message;
    this.cause = cause;
    this.binder = binder;
  }

  /**
   * The cause is built with no cause of its own, so only one level of nesting survives here.
   */
  public final i1.a_2 buildCauseInfo() {
	AdResponseParcel causeParcel = cause;
	i1.a_2 causeInfo = causeParcel == null ? null : new i1.a_2(causeParcel.code, causeParcel.domain, causeParcel.message);
    return new i1.a_2(code, domain, message, causeInfo);
  }

  public final i1.m_2 buildResponseInfo() {
    i1.a_2 cause = null;
    AdResponseParcel causeParcel = this.cause;
    if (causeParcel != null) {
      cause = new i1.a_2(causeParcel.code, causeParcel.domain, causeParcel.message);
    }
    String domain = this.domain;
    String message = this.message;
    int code = this.code;
    IBinder binder = this.binder;
    m2_2 responseInfo = null;
    // A binder living in this process yields its local implementation directly; otherwise it is
    // wrapped in k2_2. Without a binder, null is passed on to i1.v_2.d.
    if (binder != null) {
      IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.ads.internal.client.IResponseInfo");
      if (iInterface instanceof m2_2) {
        responseInfo = (m2_2) iInterface;
      } else {
        responseInfo = new k2_2(binder);
      }
    }
    i1.v_2 adapterResponses = i1.v_2.d(responseInfo);
    return new i1.m_2(code, domain, message, cause, adapterResponses);
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    // The pos from the opening call is handed to the closing call at the end. The ids 1 to 5 must
    // stay fixed for anything that reads this layout back.
    int pos = k2.c_2.a(out);
    k2.c_2.h(out, 1, code);
    k2.c_2.m(out, 2, domain, false);
    k2.c_2.m(out, 3, message, false);
    k2.c_2.l(out, 4, cause, flags, false);
    k2.c_2.g(out, 5, binder, false);
    k2.c_2.b(out, pos);
  }
}
