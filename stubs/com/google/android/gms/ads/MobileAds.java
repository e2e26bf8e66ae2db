// Stand-in for the ad service's SDK entry point (not the real SDK): initialization completes at once.
package com.google.android.gms.ads;

import android.content.Context;

import adinit.InitListener;
import adinit.InitStatus;

public class MobileAds {
    public static void initialize(Context context, InitListener listener) {
        listener.onInitialized(new InitStatus());
    }
}
