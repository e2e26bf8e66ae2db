// Stand-in for the ad service's initialization listener.
package adinit;

public interface InitListener {
    void onInitialized(InitStatus status);
}
