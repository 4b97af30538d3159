/*
 * Opens the campaign's information menu and checks its three views: the troop totals text, the
 * general list with one general's stats page, and the world map. The map's city markers are read
 * back as screen pixels. Each CITIES cell is scaled by 6 and shifted by the map offsets to find
 * its marker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InfoTest {
    /**
     * Map cells of cities 0 to 2, in the order the loop below checks them.
     */
    private static final int[][] CITIES = {{9, 28}, {15, 26}, {13, 23}};

    @Test
    public void troopsGeneralsAndTheWorldMap() throws Exception {
        Phone.newCampaign();
        Phone.choose(2);
        assertEquals(23, Phone.state());
        Phone.choose(1);
        assertEquals(32, Phone.state());
        assertTrue(Phone.text(), Phone.text().startsWith("\u66f9\u519b/\u6b65\u5175 32000/\u9a91\u5175 16000/\u5f13\u5175 12000//\u8881\u519b/\u6b65\u5175 56000/"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(23, Phone.state());

        Phone.choose(2);
        assertEquals(25, Phone.state());
        // Eight entries overflow the screen, so UP from the first entry wraps to entry 7 and
        // scrolls it into view at 38 pixels a row. On a 320-pixel screen that gives an offset of
        // 320 − 18 − 304 = −2.
        assertEquals(8, GameCanvas.menuHeights.length);
        Phone.press(Phone.UP);
        assertEquals(7, GameCanvas.menuSel);
        assertEquals("a long list scrolls its last entry to the bottom", GameCanvas.screenHeight - 18 - 8 * 38, ((Integer) Phone.get("scrollOffset")).intValue());
        Phone.press(Phone.DOWN);
        Phone.choose(1);
        assertEquals(33, Phone.state());
        assertTrue(Phone.text(), Phone.text().startsWith("\u7ea7\u522b 1/\u7edf\u5e05\u529b 79/\u6b66\u529b 66/\u667a\u529b 85/\u5175\u79cd \u5f13\u5175/\u6700\u5927\u5175\u529b 15800//\u90ed\u5609"));
        Phone.press(Phone.FIRE);
        assertEquals(25, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);

        ((byte[]) Phone.get("unlocks"))[1] = 1;
        ((byte[]) Phone.get("progress"))[0] = 1;
        Phone.choose(0);
        assertEquals(31, Phone.state());
        final int dx = ((Integer) Phone.get("mapOffsetX")).intValue();
        final int dy = ((Integer) Phone.get("mapOffsetY")).intValue();
        Image map = Phone.screen();
        for (int i = 0; i < 3; ++i) {
            // For city 0, x = 9 * 6 + dx and y = 28 * 6 + dy. The fill is read 2 pixels right and
            // down, the outline 2 pixels left.
            final int x = CITIES[i][0] * 6 + dx;
            final int y = CITIES[i][1] * 6 + dy;
            assertEquals("city " + i, i < 2 ? 0x0000FF : 0xFF0000, Phone.pixel(map, x + 2, y + 2));
            // On this frame only city 2's outline is coloured; for cities 0 and 1 that pixel
            // matches the background read at dx + 1, dy + 1.
            assertEquals("city " + i + " outline", i == 2 ? 0xFF0000 : Phone.pixel(map, dx + 1, dy + 1), Phone.pixel(map, x - 2, y + 2));
        }
        // Five ticks later city 2's outline pixel matches the background too, so its outline shows
        // on some frames only.
        Phone.ticks(5);
        map = Phone.screen();
        assertEquals("the outline blinks", Phone.pixel(map, dx + 1, dy + 1), Phone.pixel(map, CITIES[2][0] * 6 + dx - 2, CITIES[2][1] * 6 + dy + 2));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(23, Phone.state());
    }
}
