/*
 * Checks the help list and its pages, the scrolling of long text while keys are held, and how
 * setTextBox breaks text into lines. The first test replaces a page's text with a long one and
 * follows textY through the ticks. The second calls setTextBox directly after start and compares
 * the wrapped lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    /**
     * Expected openings of the four help pages, in menu order.
     */
    private static final String[] PAGE_STARTS = {"\u4e1c\u6c49", "\u6e38\u620f", "\u65b9\u5411", "\u793a\u4f8b"};

    private static int textY() throws Exception {
        return ((Integer) Phone.get("textY")).intValue();
    }

    @Test
    public void theListItsPagesScrollingAndBack() throws Exception {
        Phone.toMainMenu();
        Phone.choose(3);
        assertEquals(17, Phone.state());
        assertEquals(4, GameCanvas.menuHeights.length);
        // Each row takes fontHeight + 3 pixels. With a 16-pixel font on a 320-pixel screen, the
        // offset is (320 − 18 − 76 + 12) / 2 = 119.
        final int rows = 4 * (GameCanvas.fontHeight + 3);
        assertEquals("a short list is centred", (GameCanvas.screenHeight - 18 - rows + 12) / 2, ((Integer) Phone.get("scrollOffset")).intValue());
        for (int i = 0; i < 4; ++i) {
            Phone.choose(i);
            assertEquals(18, Phone.state());
            assertTrue(Phone.text(), Phone.text().startsWith(PAGE_STARTS[i]));
            // Alternating LEFT_SOFT and FIRE checks that either key goes back from a page to the
            // list.
            Phone.press(i % 2 == 0 ? Phone.LEFT_SOFT : Phone.FIRE);
            assertEquals(17, Phone.state());
        }
        Phone.choose(2);
        // Forty slash-separated entries give forty lines, far taller than the screen, so the box
        // can scroll.
        final StringBuffer longText = new StringBuffer();
        for (int i = 0; i < 40; ++i) {
            longText.append("line ").append(i).append('/');
        }
        // The box spans 6 to screenHeight - 6 vertically and 6 to screenWidth - 6 horizontally; as
        // the second test shows, the fifth argument bounds the line width.
        GameCanvas.setTextBox(longText.toString(), 6, GameCanvas.screenHeight - 6, 6, GameCanvas.screenWidth - 6, 16777215);
        final int top = textY();
        Phone.ticks(3);
        assertEquals(top, textY());
        Phone.press(Phone.DOWN);
        Phone.ticks(3);
        // The press and three ticks give four steps of fontHeight / 2, for example 32 pixels with
        // a 16-pixel font.
        assertEquals("down scrolls half a line a tick", top - 4 * (GameCanvas.fontHeight / 2), textY());
        Phone.release(Phone.DOWN);
        final int stopped = textY();
        Phone.ticks(3);
        assertEquals(stopped, textY());
        Phone.press(Phone.UP);
        // Forty ticks of UP are far more than the four steps taken down, so textY must stop at its
        // starting value.
        Phone.ticks(40);
        assertEquals("up stops at the top", top, textY());
        Phone.release(Phone.UP);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(17, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(11, Phone.state());
    }

    @Test
    public void textWrapsBelowTheWidthAndAtEachSlash() throws Exception {
        Phone.start();
        final String glyph = "\u4e2d";
        final StringBuffer run = new StringBuffer();
        for (int i = 0; i < 30; ++i) {
            run.append(glyph);
        }
        // Ten glyphs plus one pixel fit on a line, so 30 glyphs wrap into three lines of exactly
        // 10.
        final int width = 10 * GameCanvas.font.stringWidth(glyph) + 1;
        GameCanvas.setTextBox(run.toString(), 0, 200, 0, width, 0);
        assertEquals(3, Phone.lines().length);
        for (int i = 0; i < 3; ++i) {
            assertEquals(10, Phone.lines()[i].length());
        }
        // "ab//cd" keeps an empty line between ab and cd, the space before e is dropped, and the
        // space-only piece between e and f gives no line at all.
        GameCanvas.setTextBox("ab//cd/ e/ /f", 0, 200, 0, 100, 0);
        assertArrayEquals(new String[] {"ab", "", "cd", "e", "f"}, Phone.lines());
        assertEquals("text that fits cannot scroll", Integer.valueOf(0), Phone.get("textMinY"));
    }
}
