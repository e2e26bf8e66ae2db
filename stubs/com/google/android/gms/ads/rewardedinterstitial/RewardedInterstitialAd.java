// Stand-in for the ad service's rewarded interstitial ad (no ad network here). A load serves no ad
// (a no-fill error) unless a test's own call to serve() has handed it one; that ad is served once.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardedInterstitialAd {
    private static RewardedInterstitialAd served = null;
    private final String rewardType;
    private final int rewardAmount;
    private FullScreenContentCallback contentCallback;

    public RewardedInterstitialAd(String rewardType, int rewardAmount) {
        this.rewardType = rewardType;
        this.rewardAmount = rewardAmount;
    }

    /** For tests: the next load gets this ad. */
    public static void serve(RewardedInterstitialAd ad) {
        served = ad;
    }

    public static void load(Context context, String unitId, AdRequest request,
                            RewardedInterstitialAdLoadCallback callback) {
        RewardedInterstitialAd ad = served;
        served = null;
        if (ad == null) {
            // Either callback runs before load returns; the real SDK calls back later.
            callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill"));
        } else {
            callback.onAdLoaded(ad);
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        contentCallback = callback;
    }

    /** Shows the ad: the viewer earns its reward, then the ad is dismissed. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Nothing is displayed, and both callbacks run before show returns, unlike the real ad.
        listener.onUserEarnedReward(new RewardItem(rewardType, rewardAmount));
        if (contentCallback != null) {
            contentCallback.onAdDismissedFullScreenContent();
        }
    }
}
