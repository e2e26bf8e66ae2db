/*
 * Loads and holds one rewarded interstitial ad. The constructor starts the Mobile Ads SDK, and
 * when that finishes its callback sets initialized and calls loadAd. A failed load, a dismissal or
 * a failed show each set the held ad back to null, so getAd returns null until a later loadAd
 * succeeds. clearAd drops the ad directly. isNetworkAvailable reports whether an active network is
 * connected or connecting.
 */
package app.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

public class InterstitialAdManager {

    /**
     * Null whenever no loaded ad is ready; replaced by each successful load and cleared by the
     * callbacks below or by clearAd.
     */
    private RewardedInterstitialAd interstitialAd;

    Context context;
    public boolean initialized = false;
    public boolean adLoading = false;

    public InterstitialAdManager(Context context){
        this.context = context;
        initialized = false;
        adLoading = false;

        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                initialized = true;
                loadAd();
            }
        });
    }

    public void clearAd(){
        interstitialAd = null;
    }

    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Loading is asynchronous, so loadAd returns before any ad exists; the ad is only stored
        // inside onAdLoaded.
        RewardedInterstitialAd.load(context, "ca-app-pub-0000000000000000/0000000000", adRequest,
            new RewardedInterstitialAdLoadCallback() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    interstitialAd = null;
                }

                @Override
                public void onAdLoaded(RewardedInterstitialAd ad) {
                    interstitialAd = ad;
                    // The content callback is attached when the ad arrives, so an ad that has been
                    // shown and dismissed, or has failed to show, cannot be returned by getAd
                    // again.
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // when dismissed, clear interstitialAd
                            interstitialAd = null;
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            interstitialAd = null;
                        }
                    });
                    
                }
            });
    }

    public RewardedInterstitialAd getAd(){
        return interstitialAd;
    }

    public boolean isNetworkAvailable(){
        ConnectivityManager airplaneMode = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = airplaneMode.getActiveNetworkInfo();
        // A null result means there is no active network; a network that is still connecting also
        // counts as available.
        return info != null && info.isConnectedOrConnecting();
    }
}
