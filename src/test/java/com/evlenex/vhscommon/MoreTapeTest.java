/*
 * Robolectric tests for how VhsCam offers more recording tape through rewarded ads, and for its
 * launch-count prompts. Each test resets Device, seeds preferences or network state, and starts
 * the camera activity. Ads are queued with RewardedInterstitialAd.serve before the ad manager
 * loads them on start or resume. The tests check which dialog requestPurchase shows when the tape
 * is full, when no ad is loaded and when the network is down. They also check that a served ad is
 * shown once behind the interstitial loader and adds tape up to 120, that a settings result asks
 * for tape on resume, and that the review and upgrade prompts appear at their launch counts.
 */
package com.evlenex.vhscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;

import host.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MoreTapeTest {
    @Before
    public void setUp() {
        Device.setUp(true);
    }

    private static void store(String key, int value) {
        // commit writes at once, so the value is in place before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(key, value).commit();
    }

    private static int stored(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt(key, 0);
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Device.idle();
    }

    private static void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; otherwise a connected Wi-Fi network is reported.
        if (!up) shadowOf(cm).setActiveNetworkInfo(null);
        else shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED));
    }

    @Test
    public void fullTapeShowsNoTimeDialog() {
        // At 120, the cap, no tape can be added, so requestPurchase returns false and shows the
        // no-time dialog.
        store("rec_time", 120);
        VhsCam cam = Device.startCamera().get();
        assertFalse(cam.requestPurchase());
        assertEquals(cam.getString(app.video.ResString.noTimeTitle), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void noAdShowsConfirmDialogWhoseOkAsksAgain() {
        setNetwork(true);
        VhsCam cam = Device.startCamera().get();
        // With the network up, the manager initialises but holds no ad, so requestPurchase falls
        // back to the confirm dialog.
        assertTrue(cam.adManager.initialized);
        assertNull(cam.adManager.getAd());   // the stand-in serves no ad
        assertFalse(cam.requestPurchase());
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cam.getString(app.video.ResString.purchaseConfirmTitle), title(confirm));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        // Pressing OK opens a new confirm dialog rather than reusing the old one, because there is
        // still no ad.
        assertNotSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(cam.getString(app.video.ResString.purchaseConfirmTitle),
                title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void noNetworkShowsErrorAndLoadsAgainOnResume() {
        setNetwork(false);
        ActivityController<VhsCam> controller = Device.startCamera();
        VhsCam cam = controller.get();
        assertFalse(cam.requestPurchase());
        assertEquals(cam.getString(app.video.ResString.networkErrorTitle),
                title(ShadowAlertDialog.getLatestAlertDialog()));
        // After the network error, the ad load stays pending.
        assertTrue(cam.adManager.adLoading);

        controller.pause().resume();
        assertTrue(cam.adManager.adLoading);   // still no network
        setNetwork(true);
        // With the network up and an ad served, the next resume finishes the load.
        RewardedInterstitialAd.serve(new RewardedInterstitialAd("time", 10));
        controller.pause().resume();
        assertFalse(cam.adManager.adLoading);
        assertNotNull(cam.adManager.getAd());
    }

    @Test
    public void servedAdShowsOnceAfterLoaderAndItsRewardAddsTape() {
        RewardedInterstitialAd.serve(new RewardedInterstitialAd("time", 30));
        VhsCam cam = Device.startCamera().get();
        assertNotNull(cam.adManager.getAd());

        // Showing the ad starts the interstitial loader and takes the ad out of the manager; until
        // the loader finishes, the remaining time is still 60.
        assertTrue(cam.requestPurchase());
        assertTrue(cam.interstitialLoader.busy);
        assertNull(cam.adManager.getAd());
        assertEquals(60, cam.timerOverlay.getRemainingTime());
        // After two seconds of main-looper time, the loader is done and the 30-second reward is
        // added: 60 + 30 = 90, which is also saved to rec_time.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(cam.interstitialLoader.busy);
        assertEquals(90, cam.timerOverlay.getRemainingTime());
        assertEquals(90, stored("rec_time"));
        // shown once: the next request finds no ad
        assertFalse(cam.requestPurchase());
    }

    @Test
    public void onlyTimeAndCoinsRewardsAddTapeUpToTheCap() {
        store("rec_time", 100);
        // A gems reward adds nothing, so 100 stays 100.
        RewardedInterstitialAd.serve(new RewardedInterstitialAd("gems", 30));
        ActivityController<VhsCam> controller = Device.startCamera();
        VhsCam cam = controller.get();
        cam.requestPurchase();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(100, cam.timerOverlay.getRemainingTime());

        // A coins reward of 50 would give 150, so it is capped at 120.
        RewardedInterstitialAd.serve(new RewardedInterstitialAd("coins", 50));
        controller.pause().resume();   // checkBillingState loads the next ad
        cam.requestPurchase();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(120, cam.timerOverlay.getRemainingTime());
    }

    @Test
    public void getTapesResultAsksForTapeOnResume() {
        setNetwork(true);
        ActivityController<VhsCam> controller = Device.startCamera();
        VhsCam cam = controller.get();
        cam.openPrefs();
        Intent prefs = shadowOf(cam).getNextStartedActivityForResult().intent;
        controller.pause();
        // A result carrying show_ad "1" sets showAdPending. The flag stays set through resume
        // because no ad is shown, and resume opens the confirm dialog instead.
        shadowOf(cam).receiveResult(prefs, Activity.RESULT_OK, new Intent().putExtra("show_ad", "1"));
        assertTrue(cam.showAdPending);
        controller.resume();
        assertTrue(cam.showAdPending);   // kept until an ad is really shown
        assertEquals(cam.getString(app.video.ResString.purchaseConfirmTitle),
                title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void reviewPromptOnNinthLaunchStopsCounting() {
        // This launch raises the count to 9, which shows the review prompt; accepting it stores -1
        // so the counting stops.
        store("launch_count", 8);
        VhsCam cam = Device.startCamera().get();
        AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cam.getString(app.video.ResString.reviewTitle), title(review));
        assertEquals(9, stored("launch_count"));
        click(review, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, stored("launch_count"));
    }

    @Test
    public void upgradePromptOnFifthStartOffersStorePurchaseAndDecline() {
        setNetwork(true);
        // The fifth start shows the upgrade prompt with store, purchase and decline buttons.
        store("upgrade_count", 4);
        VhsCam cam = Device.startCamera().get();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cam.getString(app.video.ResString.upgradeTitle), title(upgrade));
        assertEquals(cam.getString(app.video.ResString.upgradeStoreButton),
                upgrade.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(cam.getString(app.video.ResString.upgradePurchaseButton),
                upgrade.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(cam.getString(app.video.ResString.upgradeDeclineButton),
                upgrade.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The store button stops the count with -1 and opens the store listing.
        click(upgrade, DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, stored("upgrade_count"));
        assertEquals("market://details?id=com.example.camcorder",
                shadowOf(cam).getNextStartedActivity().getData().toString());

        // The neutral purchase button leads on to the tape confirm dialog.
        cam.showUpgradeDialog();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(cam.getString(app.video.ResString.purchaseConfirmTitle),
                title(ShadowAlertDialog.getLatestAlertDialog()));
    }
}
