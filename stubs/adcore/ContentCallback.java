// Stand-in for the ad service's full-screen content callback.
package adcore;

public abstract class ContentCallback {
    public void onDismissed() {
    }

    public void onShowFailed(ErrorInfo error) {
    }
}
