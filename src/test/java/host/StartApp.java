/*
 * One Robolectric test. It calls Device.setUp(true), blocks on startCamera's result with get(),
 * and fails if preview gives null. It then prints describe's text.
 */
package host;

import static org.junit.Assert.assertNotNull;

import com.evlenex.vhscommon.VhsCam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, with the permissions granted, and prints what the screen
 * holds. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Device.setUp(true);
        VhsCam camera = Device.startCamera().get();
        assertNotNull(Device.preview(camera));
        System.out.println(Device.describe(camera));
    }
}
