/*
 * Robolectric shadow of ReviewManagerFactory. Every create call builds a new FakeReviewManager on
 * the given context, so the app's review flow never reaches the store.
 */
package host;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's app store: its review flow is the review library's own fake, which succeeds. */
@Implements(ReviewManagerFactory.class)
public class DevicePlayStore {
    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
