/*
 * Walks from the first splash through the title, which waits for a key, to the main menu, then
 * checks the 17 records the store holds by default.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashesThenAKeyReachesTheMainMenuAndTheStoreHoldsTheDefaults() throws Exception {
        Phone.start();
        assertEquals(1, Phone.state());
        Phone.tickUntil(2);
        // Screen 2 lasts seven ticks: it is still 2 after six more ticks and becomes 3 after the
        // seventh.
        Phone.ticks(6);
        assertEquals(2, Phone.state());
        Phone.ticks(1);
        assertEquals(3, Phone.state());
        Phone.ticks(20);
        assertEquals("the title waits for a key", 3, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.tickUntil(11);
        final RecordStore rs = RecordStore.openRecordStore("x", false);
        assertEquals(17, rs.getNumRecords());
        rs.closeRecordStore();
        assertArrayEquals(new byte[] {0, 0, 1, 100, 0, 100, 0, 100, 0, 0, 0, 0, 0}, Phone.record(1));
        assertArrayEquals(new byte[] {0, 5, 0}, Phone.record(2));
        assertEquals(32000, GameCanvas.readInt(Phone.record(5), 0));
        // 56000 is the enemy's first supply, int 3 at offset 12.
        assertEquals(56000, GameCanvas.readInt(Phone.record(17), 12));
    }
}
