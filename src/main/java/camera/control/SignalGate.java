/*
 * Hands a signal from signal() to a single await() call. A signal given before anyone waits is
 * kept, and the next await consumes it. Repeated signals before an await count as one.
 */
package camera.control;

public class SignalGate {

    private boolean signaled = false;

    public SignalGate() {
    }

    public synchronized void signal() {
        signaled = true;
        notify();
    }

    public synchronized void await() {
        // A pending signal is consumed, and await returns without blocking.
        if (signaled) {
            signaled = false;
            return;
        } else {
            signaled = false;
            while (!signaled) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            signaled = false;
        }
    }

}
