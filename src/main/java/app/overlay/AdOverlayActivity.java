/*
 * An overlay activity whose one override handles a missing or invalid overlay parcel: it logs an
 * error, records close reason 4 and finishes the activity.
 */
package app.overlay;

import android.app.Activity;
import android.os.Bundle;

import adlog.AdLog;

public final class AdOverlayActivity extends OverlayActivityBase {
    public AdOverlayActivity(Activity activity) {
        super(activity);
    }

    @Override
    public final void showInvalidOverlayError(Bundle bundle) {
        AdLog.error("AdOverlayParcel is null or does not contain valid overlay type.");
        closeReason = 4;
        activity.finish();
    }
}
