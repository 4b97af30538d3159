/*
 * Checks main-menu navigation with no save and no best-results record, and that choosing the last
 * entry stops the game loop and destroys the MIDlet. Disabled entries 1 and 4 are skipped both
 * ways. Moving up past entry 0 wraps to entry 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest {
    @Test
    public void withoutSaveOrRecordTheirEntriesAreSkippedAndExitEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        assertFalse("continue without a save", GameCanvas.menuEnabled[1]);
        assertFalse("best results without a record", GameCanvas.menuEnabled[4]);
        assertEquals(0, GameCanvas.menuSel);
        Phone.press(Phone.DOWN);
        assertEquals(2, GameCanvas.menuSel);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(5, GameCanvas.menuSel);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(2, GameCanvas.menuSel);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("wraps to the last entry", 5, GameCanvas.menuSel);

        // The selection is on entry 5 here, so FIRE picks it.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof MidletHost);
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, Phone.get("running"));
        // The MIDlet is destroyed on the game thread, so the test polls for up to 40 × 100 ms.
        for (int i = 0; i < 40 && MIDletBridge.getCurrentMIDlet() instanceof MidletHost; ++i) {
            Thread.sleep(100);
        }
        assertFalse("the game thread has destroyed the MIDlet", MIDletBridge.getCurrentMIDlet() instanceof MidletHost);
    }
}
