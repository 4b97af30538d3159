/*
 * Checks that pauseApp holds the game loop and startApp lets it run again. While paused, a key
 * stored in GameCanvas.pendingKey stays there and the state does not change. After resuming,
 * pendingKey returns to -1 and the state reaches 11.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseResumeTest {
    /**
     * Polls every 100 ms for up to five seconds, since the game loop runs on its own thread.
     */
    private static void waitFor(final int state) throws Exception {
        for (int i = 0; i < 50 && Phone.state() != state; ++i) {
            Thread.sleep(100);
        }
        assertEquals(state, Phone.state());
    }

    @Test
    public void pauseAppHoldsTheGameLoopAndStartAppResumesIt() throws Exception {
        Phone.start();
        final MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.startApp();
        waitFor(2);
        midlet.pauseApp();
        // Each sleep lasts over a second, so a loop that was still running would have had time to
        // take the key or change the state.
        Thread.sleep(1300);
        final int held = Phone.state();
        GameCanvas.pendingKey = Phone.FIRE;
        Thread.sleep(1500);
        assertEquals("the key waits", Phone.FIRE, GameCanvas.pendingKey);
        assertEquals(held, Phone.state());
        midlet.startApp();
        waitFor(11);
        assertEquals(-1, GameCanvas.pendingKey);
        // Leaves the game loop paused after the test.
        GameCanvas.pause();
    }
}
