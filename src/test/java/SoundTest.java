/*
 * Checks the main menu's sound entry: turning it off saves the setting and closes the menu's
 * player, turning it on saves again, and a battle starts its own player. Saving with the store
 * deleted rebuilds every record from defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The entry's test needs the sound on that a new store starts with.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    @Test
    public void entryFlipsIsSavedAndTurningItOffClosesThePlayer() throws Exception {
        Phone.toMainMenu();
        final Player menuSound = (Player) Phone.get("soundPlayer");
        assertEquals("reaching the menu starts its sound", Player.STARTED, menuSound.getState());
        assertTrue(GameCanvas.menuEnabled[2]);
        assertEquals("\u58f0\u97f3\uff1a\u5f00", ((String[]) Phone.get("menuItems"))[2]);

        // Entry 2 flips the sound, and the flip is written at once to settings byte 2.
        Phone.choose(2);
        assertEquals(11, Phone.state());
        assertEquals("the cursor stays on the sound entry", 2, GameCanvas.menuSel);
        assertEquals("\u58f0\u97f3\uff1a\u5173", ((String[]) Phone.get("menuItems"))[2]);
        assertEquals(0, Phone.record(1)[2]);
        assertNull(Phone.get("soundPlayer"));
        assertEquals(Player.CLOSED, menuSound.getState());

        // The cursor stayed on entry 2, so a bare fire flips the sound back on.
        Phone.press(Phone.FIRE);
        assertEquals("\u58f0\u97f3\uff1a\u5f00", ((String[]) Phone.get("menuItems"))[2]);
        assertEquals(1, Phone.record(1)[2]);
        Phone.newCampaign();
        Phone.march();
        final Player battleSound = (Player) Phone.get("soundPlayer");
        assertEquals("opening a battle starts its sound", Player.STARTED, battleSound.getState());
        // Left soft and then fire leave the battle for the main menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.tickUntil(11);
    }

    @Test
    public void savingWithoutAStoreCreatesItFromTheDefaults() throws Exception {
        Phone.toMainMenu();
        // With the store gone, the save run by the sound entry must create all 17 records, not
        // just update the settings.
        RecordStore.deleteRecordStore("x");
        Phone.choose(2);
        final RecordStore rs = RecordStore.openRecordStore("x", false);
        assertEquals(17, rs.getNumRecords());
        rs.closeRecordStore();
        assertArrayEquals((byte[]) Phone.get("saveData"), Phone.record(1));
        assertArrayEquals(new byte[] {0, 5, 0}, Phone.record(14));
        // 28000 is the enemy's type-2 default supply, int 5 at offset 20, so the last slot starts
        // fresh.
        assertEquals(28000, GameCanvas.readInt(Phone.record(17), 20));
    }
}
