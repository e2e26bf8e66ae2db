// Stand-in for the app store's task: already completed with success.
package k3;

public class e_2 {
    public interface Listener {
        void onComplete(Object task);
    }

    private final Object result;

    public e_2(Object result) {
        this.result = result;
    }

    /** Adds a completion listener; the task is complete, so it runs at once. */
    public e_2 a(Listener listener) {
        listener.onComplete(this);
        return this;
    }

    /** True when the task succeeded. */
    public boolean g() {
        return true;
    }

    /** The task's result. */
    public Object e() {
        return result;
    }
}
