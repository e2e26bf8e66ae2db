// Stand-in for the app store's review manager (no store here). Its tasks complete at once with
// success: the store's flow reports completion whatever the user did.
package h3;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;

import k3.e_2;

public class b_2 {
    /** Requests the review flow's info. */
    public e_2 b() {
        return new e_2(new ReviewInfo());
    }

    /** Launches the review flow. */
    public e_2 a(Activity activity, ReviewInfo info) {
        return new e_2(null);
    }
}
