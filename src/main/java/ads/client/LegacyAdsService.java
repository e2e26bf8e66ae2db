package ads.client;

import android.os.Bundle;

import com.google.android.gms.internal.ads.ck0;
import com.google.android.gms.internal.ads.lj0;
import com.google.android.gms.internal.ads.nj0;
import com.google.android.gms.internal.ads.on0;
import com.google.android.gms.internal.ads.rj0;
import com.google.android.gms.internal.ads.vj0;
import com.google.android.gms.internal.ads.vn0;
import com.google.android.gms.internal.ads.wj0;

/**
 * Ad service stand-in that does nothing except report an error to every load request,
 * after logging that Google Play services is missing or out of date.
 */
public final class LegacyAdsService extends nj0 {

  /**
   * Logs a warning about legacy Google Play Services and reports an error.
   */
  private static void notifyOutdatedPlayServices(vj0 listener) {
    vn0.d(
        "This app is using a lightweight version of the Google Mobile Ads SDK"
            + " that requires the latest Google Play"
            + " services to be installed, but Google Play services is"
            + " either missing or out of date.");
    // The error is posted to on0.b rather than delivered inside the load call itself.
    on0.b.post(new RemoteCallTask(listener));
  }

  /**
   * Both load entry points behave alike. Every request, whatever its content, ends in the same
   * logged warning and error callback.
   */
  @Override
  public void F3(n4_2 request, vj0 adListener) {
    notifyOutdatedPlayServices(adListener);
  }

  @Override
  public void t2(n4_2 request, vj0 adListener) {
    notifyOutdatedPlayServices(adListener);
  }

  /**
   * The remaining members return empty or null values and ignore their arguments, so callers must
   * handle a null from d and g.
   */
  @Override
  public Bundle b() {
    return new Bundle();
  }

  @Override
  public String c() {
    return "";
  }

  @Override
  public m2_2 d() {
    return null;
  }

  @Override
  public lj0 g() {
    return null;
  }

  @Override
  public void J5(rj0 callback) {}

  @Override
  public void y1(ck0 options) {}

  @Override
  public void L3(p2.a_2 wrapper, boolean enabled) {}

  @Override
  public void W3(wj0 listener) {}

  @Override
  public void x0(p2.a_2 wrapper) {}

  @Override
  public void l0(boolean enabled) {}

  @Override
  public void O3(f2_2 listener) {}

  @Override
  public boolean p() {
    return false;
  }

  @Override
  public void o2(c2_2 listener) {}
}
