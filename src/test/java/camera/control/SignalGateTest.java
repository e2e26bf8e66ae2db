/*
 * Checks SignalGate's one-shot behaviour: a signal sent before await is kept, repeated signals
 * count as one, and await ignores interrupts and returns only after a later signal.
 */
package camera.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignalGateTest {
    @Test
    public void earlySignalIsKeptAndRepeatsCollapse() throws Exception {
        SignalGate gate = new SignalGate();
        gate.signal();
        gate.signal();
        gate.await();   // returns at once: the signal was kept

        // await runs on its own thread so that a blocked wait can be seen through join timeouts.
        Thread waiter = new Thread(gate::await);
        waiter.start();
        waiter.join(300);
        assertTrue(waiter.isAlive());   // the second signal collapsed into the first
        waiter.interrupt();
        waiter.join(300);
        assertTrue(waiter.isAlive());   // interrupts do not end the wait
        gate.signal();
        waiter.join(2000);
        assertFalse(waiter.isAlive());
    }
}
