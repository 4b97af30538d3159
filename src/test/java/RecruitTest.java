/*
 * Checks the campaign menu's second entry, which recruits. It moves progress on a season, adds a
 * random armyBonus to each supply of both sides, autosaves and lists the totals; the second test
 * pins rollover, rounding and the bonus range with fixed rolls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecruitTest {
    @Test
    public void recruitingMovesTheSeasonGrowsBothSidesAutosavesAndShowsTheRecruits() throws Exception {
        Phone.newCampaign();
        Phone.choose(1);
        assertEquals(32, Phone.state());
        // From the stored default {0, 5, 0}, the last progress byte counts up by one.
        assertArrayEquals(new byte[] {0, 5, 1}, (byte[]) Phone.get("progress"));
        final int[][] supplies = (int[][]) Phone.get("supplies");
        final int[][] bonus = (int[][]) Phone.get("armyBonus");
        // These are the supplies of a new game; each total must be exactly this plus its bonus.
        final int[][] base = {{32000, 16000, 12000}, {56000, 32000, 28000}};
        for (int side = 0; side < 2; ++side) {
            for (int type = 0; type < 3; ++type) {
                assertTrue(bonus[side][type] > 0);
                assertEquals(base[side][type] + bonus[side][type], supplies[side][type]);
            }
        }
        assertEquals("something is saved", 1, Phone.record(1)[0]);
        assertEquals("no manual slot yet", 0, Phone.record(1)[1]);
        assertArrayEquals(new byte[] {0, 5, 1}, Phone.record(2));
        // Record 5 holds the supplies as four-byte ints, side after side: side 1, type 2 is int 1
        // * 3 + 2 = 5, at offset 20.
        assertEquals(supplies[1][2], GameCanvas.readInt(Phone.record(5), 20));
        assertTrue(Phone.text(), Phone.text().indexOf("/\u6b65\u5175 " + supplies[0][0] + " (+" + bonus[0][0] + ")/") > 0);
        assertTrue(Phone.text().indexOf("/\u5f13\u5175 " + supplies[1][2] + " (+" + bonus[1][2] + ")/") > 0);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(22, Phone.state());
    }

    @Test
    public void seasonsRollIntoYearsSuppliesRoundToHundredsAndRecruitsVaryByAQuarter() throws Exception {
        Phone.newCampaign();
        final byte[] progress = (byte[]) Phone.get("progress");
        // Season 3 is the last, so recruiting wraps it to 0 and moves the middle byte from 5 to 6.
        progress[2] = 3;
        final int[][] supplies = (int[][]) Phone.get("supplies");
        // 32099 ends as 32000 plus the bonus, so supplies round down to hundreds before the bonus
        // is added.
        supplies[0][0] = 32099;
        Phone.fixRandom(0);
        Phone.choose(1);
        assertArrayEquals(new byte[] {0, 6, 0}, progress);
        assertArrayEquals("the least: base * 3 / 4", new int[] {5700, 3400, 2300}, ((int[][]) Phone.get("armyBonus"))[0]);
        // Roll 0 gives three quarters, 12000 * 3 / 4 = 9000; roll 16 below gives five quarters,
        // 12000 * 5 / 4 = 15000.
        assertArrayEquals(new int[] {9000, 9000, 4500}, ((int[][]) Phone.get("armyBonus"))[1]);
        assertEquals(32000 + 5700, supplies[0][0]);
        Phone.press(Phone.FIRE);
        Phone.fixRandom(16);
        Phone.choose(1);
        assertArrayEquals("the most: base * 5 / 4", new int[] {9300, 5600, 3700}, ((int[][]) Phone.get("armyBonus"))[0]);
        assertArrayEquals(new int[] {15000, 15000, 7500}, ((int[][]) Phone.get("armyBonus"))[1]);
    }
}
