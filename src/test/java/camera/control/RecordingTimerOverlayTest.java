/*
 * Robolectric tests for RecordingTimerOverlay, which shows the remaining recording time as a row
 * of digit views and caps and stores the remaining seconds. The digit layer is added as the last
 * child of the activity's content frame. Tests drive the overlay with consumeTime and addTime,
 * then check the digit views and the saved rec_time value.
 */
package camera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.video.DrawableIds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RecordingTimerOverlayTest {
    private Activity activity;
    private FrameLayout content;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    private RecordingTimerOverlay overlay(int seconds) {
        return new RecordingTimerOverlay(activity, seconds, 10, 20, 0.5f, 160, DrawableIds.timerImage,
                new Size(1920, 1080), new Size(1440, 1080));
    }

    private ViewGroup digits() {
        // The digit layer is the newest view added to the content frame, so it is read as its last
        // child.
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void oneDigitPerTenSecondsWithTheLastCroppedToTheRest() {
        RecordingTimerOverlay overlay = overlay(37);
        overlay.showDigits(false);
        ViewGroup layer = digits();
        // 37 seconds gives four digits, one per full or partial ten seconds. The last digit covers
        // 7 seconds, so its width is 70% of a full digit.
        assertEquals(4, layer.getChildCount());
        int full = layer.getChildAt(0).getLayoutParams().width;
        assertEquals((int) (full * 0.7f), layer.getChildAt(3).getLayoutParams().width);

        overlay.consumeTime(8);   // 29 left: three digits, the last at 90%
        // Digit changes are posted to the main looper, so it is idled before the layer is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(3, layer.getChildCount());
        assertEquals((int) (full * 0.9f), layer.getChildAt(2).getLayoutParams().width);

        overlay.consumeTime(22);   // 7 left: two steps at once leave one digit, at 70%
        ShadowLooper.idleMainLooper();
        assertEquals(1, layer.getChildCount());
        assertEquals((int) (full * 0.7f), layer.getChildAt(0).getLayoutParams().width);
    }

    @Test
    public void timeIsCappedAt120AndSaved() {
        RecordingTimerOverlay overlay = overlay(200);
        // Construction clamps 200 down to 120, and at the cap no more time can be added.
        assertEquals(120, overlay.getRemainingTime());
        assertFalse(overlay.canAddTime());
        overlay.consumeTime(30);
        overlay.addTime(45);
        // 120 - 30 = 90, plus 45 = 135, clamped back to 120; the result is also written to the
        // rec_time preference.
        assertEquals(120, overlay.getRemainingTime());
        assertEquals(120, android.preference.PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt("rec_time", 0));
        // Consuming more time than is left yields 0, never a negative value.
        assertEquals(0, overlay.consumeTime(500));
    }
}
