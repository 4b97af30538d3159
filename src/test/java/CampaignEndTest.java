/*
 * Wins the final city at chosen dates and checks the closing screens and the best-results record
 * kept in save data. takeTheLastCity resets the conquered flag, starts a campaign, sets progress
 * just before the last city and pages to the end of the story. bestResults reads six bytes of the
 * record back. Each test loads saveData first, so the record starts from known values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CampaignEndTest {
    /** Takes city 11 in the given year and season and pages through the last story to its end. */
    private static String[] takeTheLastCity(final int year, final int season) throws Exception {
        // The last win leaves conquered set, so a new game would show the world map first.
        Phone.set("conquered", Boolean.FALSE);
        Phone.newCampaign();
        final byte[] progress = (byte[]) Phone.get("progress");
        progress[0] = 10;
        progress[1] = (byte) year;
        progress[2] = (byte) season;
        Phone.fightAlone(10000, 100);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.tickUntil(38);
        assertArrayEquals("the last battle keeps the date", new byte[] {11, (byte) year, (byte) season}, progress);
        // Five LEFT_SOFT presses page through the last story; the state stays 38 on its final
        // page, whose lines are returned.
        for (int line = 0; line < 5; ++line) {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertEquals(38, Phone.state());
        return Phone.lines();
    }

    private static byte[] bestResults() throws Exception {
        // Bytes 3 to 8 of record 1 hold three year-season pairs, earliest first.
        final byte[] settings = Phone.record(1);
        return new byte[] {settings[3], settings[4], settings[5], settings[6], settings[7], settings[8]};
    }

    @Test
    public void theLastCityEndsWithTheDateARecordTheEndingPictureAndTheMainMenu() throws Exception {
        Phone.toMainMenu();
        // The record starts with three pairs of year 100, so year 6, season 2 sorts first and the
        // last pair drops out.
        Phone.set("saveData", new byte[] {1, 0, 1, 100, 0, 100, 0, 100, 0, 0, 0, 0, 0});
        final String[] last = takeTheLastCity(6, 2);
        assertArrayEquals(new String[] {"\u65b0\u7684\u6700\u4f73\u6218\u7ee9\uff01", "", "\u5efa\u5b896\u5e74 \u79cb"}, last);
        assertArrayEquals(new byte[] {6, 2, 100, 0, 100, 0}, bestResults());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(99, Phone.state());
        // While state 99 holds, the screen centre must show the ending picture's colour. Releasing
        // LEFT_SOFT does not leave it; the FIRE below does.
        assertEquals("the ending picture", 0x1E1EB4, Phone.pixel(Phone.screen(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2));
        Phone.release(Phone.LEFT_SOFT);
        assertEquals(99, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.tickUntil(11);
        assertTrue(GameCanvas.menuEnabled[4]);
        Phone.choose(4);
        assertEquals(18, Phone.state());
        assertArrayEquals(new String[] {"1: \u5efa\u5b896\u5e74 \u79cb"}, Phone.lines());
    }

    @Test
    public void bestResultsKeepTheThreeEarliest() throws Exception {
        Phone.toMainMenu();
        // The stored pairs 5,0 then 5,3 then 6,1. Finishing at 5,2 slots in between and pushes out
        // 6,1, giving 5,0 5,2 5,3. The second run at 5,3 only equals the last kept pair, so the
        // record stays the same.
        Phone.set("saveData", new byte[] {1, 0, 1, 5, 0, 5, 3, 6, 1, 0, 0, 0, 0});
        takeTheLastCity(5, 2);
        assertArrayEquals(new byte[] {5, 0, 5, 2, 5, 3}, bestResults());
        // RIGHT_SOFT leaves the final story page, and FIRE then returns to the main menu at state
        // 11.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.tickUntil(11);
        assertEquals("a later finish is shown but not kept", "\u6218\u7ee9", takeTheLastCity(5, 3)[0]);
        assertArrayEquals(new byte[] {5, 0, 5, 2, 5, 3}, bestResults());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.tickUntil(11);
    }
}
