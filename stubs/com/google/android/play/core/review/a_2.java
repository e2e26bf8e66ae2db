// Stand-in for the app store's review manager factory.
package com.google.android.play.core.review;

import android.app.Activity;

import h3.b_2;

public class a_2 {
    public static b_2 a(Activity activity) {
        return new b_2();
    }
}
