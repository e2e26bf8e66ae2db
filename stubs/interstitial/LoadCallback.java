// Stand-in for the ad service's interstitial load callback.
package interstitial;

import adcore.LoadErrorInfo;

public abstract class LoadCallback {
    public abstract void onLoaded(FullScreenAd ad);

    public abstract void onFailed(LoadErrorInfo error);
}
