// Stand-in for the ad service's reward listener.
package i1;

public interface q_2 {
    void a(a2.a_2 reward);
}
