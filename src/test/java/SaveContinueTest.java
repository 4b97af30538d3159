/*
 * Checks continuing a game. With only the autosave, continue loads it straight into the campaign
 * menu; once a manual slot is saved, continue lists the slots and restores the one chosen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveContinueTest {
    private static byte[] progress() throws Exception {
        return (byte[]) Phone.get("progress");
    }

    @Test
    public void theAutosaveLoadsAtOnceAndASavedSlotIsListedAndRestored() throws Exception {
        Phone.newCampaign();
        Phone.choose(1);
        Phone.press(Phone.FIRE);
        final int infantry = ((int[][]) Phone.get("supplies"))[0][0];
        Phone.toMainMenu();
        Phone.choose(1);
        Phone.tickUntil(22);
        assertArrayEquals("only the autosave: continue loads it at once", new byte[] {0, 5, 1}, progress());
        assertEquals(infantry, ((int[][]) Phone.get("supplies"))[0][0]);

        // City 2 and an unlock are set by hand so the manual save differs from the autosave.
        progress()[0] = 2;
        ((byte[]) Phone.get("unlocks"))[2] = 1;
        // Campaign entry 3 opens the save screen (24); its entry 1 writes the second slot, whose
        // progress lands in record 10.
        Phone.choose(3);
        assertEquals(24, Phone.state());
        Phone.choose(1);
        assertEquals(22, Phone.state());
        final byte[] settings = Phone.record(1);
        assertEquals("a manual slot is saved", 1, settings[1]);
        assertEquals("slot 2 took city 2", 2, settings[11]);
        assertArrayEquals(new byte[] {2, 5, 1}, Phone.record(10));

        // The live state is spoiled so that only a real restore can bring the saved values back.
        progress()[1] = 9;
        ((int[][]) Phone.get("supplies"))[0][0] = 1;
        Phone.toMainMenu();
        Phone.choose(1);
        // With a manual slot saved, continue opens the slot list (12) instead of loading at once.
        assertEquals(12, Phone.state());
        final String[] slots = (String[]) Phone.get("menuItems");
        assertEquals(4, slots.length);
        assertEquals("\u5173\u5361 1: \u5b98\u6e21", slots[0]);
        assertEquals("\u5173\u5361 3: \u767d\u9a6c", slots[2]);
        Phone.choose(2);
        Phone.tickUntil(22);
        assertArrayEquals(new byte[] {2, 5, 1}, progress());
        assertEquals(1, ((byte[]) Phone.get("unlocks"))[2]);
        assertEquals(infantry, ((int[][]) Phone.get("supplies"))[0][0]);
        assertEquals("\u653b\u6253\u767d\u9a6c", ((String[]) Phone.get("menuItems"))[0]);
    }
}
