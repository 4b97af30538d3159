import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theSoundEntryFlipsIsSavedAndTurningItOffClosesThePlayer() throws Exception {
        Phone.start();
        Phone.tickUntil(3);
        Phone.press(Phone.FIRE);
        Phone.tickUntil(11);
        final Player menuSound = (Player) Phone.get("soundPlayer");
        assertEquals("reaching the menu starts its sound", Player.STARTED, menuSound.getState());
        assertTrue(GameCanvas.menuEnabled[2]);
        assertEquals("\u58f0\u97f3\uff1a\u5f00", ((String[]) Phone.get("menuItems"))[2]);

        Phone.choose(2);
        assertEquals(11, Phone.state());
        assertEquals("the cursor stays on the sound entry", 2, GameCanvas.menuSel);
        assertEquals("\u58f0\u97f3\uff1a\u5173", ((String[]) Phone.get("menuItems"))[2]);
        assertEquals(0, Phone.record(1)[2]);
        assertNull(Phone.get("soundPlayer"));
        assertEquals(Player.CLOSED, menuSound.getState());

        Phone.press(Phone.FIRE);
        assertEquals("\u58f0\u97f3\uff1a\u5f00", ((String[]) Phone.get("menuItems"))[2]);
        assertArrayEquals(new byte[] {0, 0, 1}, new byte[] {Phone.record(1)[0], Phone.record(1)[1], Phone.record(1)[2]});
    }
}
