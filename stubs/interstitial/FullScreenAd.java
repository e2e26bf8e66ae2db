// Stand-in for the ad service's interstitial ad (no ad network here). A load serves no ad (a
// no-fill error) unless a test's own call to serve() has handed it one; that ad is served once.
package interstitial;

import android.app.Activity;
import android.content.Context;

import adcore.AdLoadRequest;
import adcore.ContentCallback;
import adcore.LoadErrorInfo;
import i1.q_2;

public class FullScreenAd {
    private static FullScreenAd served = null;
    private final String rewardType;
    private final int rewardAmount;
    private ContentCallback contentCallback;

    public FullScreenAd(String rewardType, int rewardAmount) {
        this.rewardType = rewardType;
        this.rewardAmount = rewardAmount;
    }

    /** For tests: the next load gets this ad. */
    public static void serve(FullScreenAd ad) {
        served = ad;
    }

    public static void load(Context context, String unitId, AdLoadRequest request, LoadCallback callback) {
        FullScreenAd ad = served;
        served = null;
        if (ad == null) {
            callback.onFailed(new LoadErrorInfo(LoadErrorInfo.NO_FILL, "No fill"));
        } else {
            callback.onLoaded(ad);
        }
    }

    public void setContentCallback(ContentCallback callback) {
        contentCallback = callback;
    }

    /** Shows the ad: the viewer earns its reward, then the ad is dismissed. */
    public void d(Activity activity, q_2 listener) {
        listener.a(new a2.a_2(rewardType, rewardAmount));
        if (contentCallback != null) {
            contentCallback.onDismissed();
        }
    }
}
