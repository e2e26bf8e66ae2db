package app.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.MobileAds;

import adcore.AdLoadRequest;
import adcore.ContentCallback;
import adcore.ErrorInfo;
import adcore.LoadErrorInfo;
import adinit.InitListener;
import adinit.InitStatus;
import interstitial.FullScreenAd;
import interstitial.LoadCallback;

public class InterstitialAdManager {

    /**
     * Null until a load succeeds. It is reset to null on load failure, dismissal or show failure,
     * so a non-null getAd() means an ad is ready to show.
     */
    private FullScreenAd interstitialAd;

    Context context;
    public boolean initialized = false;
    public boolean adLoading = false;

    /**
     * No ad can load until MobileAds initialization finishes; the first load starts from its
     * callback, which also sets initialized.
     */
    public InterstitialAdManager(Context context){
        this.context = context;
        initialized = false;
        adLoading = false;

        MobileAds.initialize(context, new InitListener() {
            @Override
            public void onInitialized(InitStatus initializationStatus) {
                initialized = true;
                loadAd();
            }
        });
    }

    public void clearAd(){
        interstitialAd = null;
    }

    /**
     * Each call starts a fresh request; the result replaces interstitialAd from the callback.
     */
    public void loadAd() {
        AdLoadRequest adRequest = new AdLoadRequest.Builder().build();

        FullScreenAd.load(context, "ca-app-pub-0000000000000000/0000000000", adRequest,
            new LoadCallback() {
                @Override
                public void onFailed(LoadErrorInfo loadAdError) {
                    // the failure message is built but not logged
                    new StringBuilder().append("Ad failed to load: ").append(loadAdError.toString());
                    interstitialAd = null;
                }

                @Override
                public void onLoaded(FullScreenAd ad) {
                    interstitialAd = ad;
                    interstitialAd.setContentCallback(new ContentCallback() {
                        @Override
                        public void onDismissed() {
                            // when dismissed, clear interstitialAd
                            interstitialAd = null;
                        }

                        @Override
                        public void onShowFailed(ErrorInfo adError) {
                            interstitialAd = null;
                        }
                    });
                    
                }
            });
    }

    public FullScreenAd getAd(){
        return interstitialAd;
    }

    /**
     * A null network info means there is no active network; a network that is still connecting
     * counts as available.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager airplaneMode = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = airplaneMode.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }
}
