/*
 * Plays whole battles through Phone.fightAlone and checks what follows the end screen: whether the
 * player won, how troops go back into supply, and how the progress bytes for city, year and season
 * advance. A later win also opens a story and withdraws an enemy general. One test runs a defeat,
 * a win and a final scripted win in that order, so each phase depends on the progress left by the
 * one before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleEndTest {
    /**
     * Recruits the test expects to be added per side and troop type, indexed like
     * supplies[side][type].
     */
    private static final int[][] RECRUITS = {{7500, 4500, 3000}, {12000, 12000, 6000}};

    @Test
    public void defeatKeepsTheCityWinsTakeItAndSurvivorsReturnAsSeasonsPass() throws Exception {
        Phone.newCampaign();
        Phone.fightAlone(100, 20000);
        assertEquals("general 0 falls", Integer.valueOf(0), Phone.get("defeatedGeneral"));
        Phone.press(Phone.FIRE);
        assertEquals(70, Phone.state());
        assertEquals(Boolean.FALSE, Phone.get("playerWon"));
        // Each expected supply is the unassigned remainder plus the surviving troops of every slot
        // of that type, rounded down to hundreds, plus the recruits. For example, 1200 remaining
        // and 2650 survivors on side 0, type 0 give 3800 + 7500 = 11300.
        final int[][] expected = new int[2][3];
        final int[][] remaining = (int[][]) Phone.get("remainingSupply");
        for (int side = 0; side < 2; ++side) {
            for (int type = 0; type < 3; ++type) {
                int troops = remaining[side][type];
                for (int slot = 0; slot < 5; ++slot) {
                    if (Phone.armies()[side][slot][0] == type) {
                        troops += Phone.armies()[side][slot][1];
                    }
                }
                expected[side][type] = troops / 100 * 100 + RECRUITS[side][type];
            }
        }
        Phone.press(Phone.FIRE);
        Phone.tickUntil(22);
        assertArrayEquals(expected[0], ((int[][]) Phone.get("supplies"))[0]);
        assertArrayEquals(expected[1], ((int[][]) Phone.get("supplies"))[1]);
        assertArrayEquals("a defeat takes nothing; the season moves on", new byte[] {0, 5, 1}, (byte[]) Phone.get("progress"));
        assertEquals(0, ((byte[]) Phone.get("unlocks"))[1]);

        // Swapping the two strengths turns the next battle into a win for the player.
        Phone.fightAlone(10000, 100);
        assertEquals(Integer.valueOf(8), Phone.get("defeatedGeneral"));
        Phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, Phone.get("playerWon"));
        Phone.press(Phone.FIRE);
        Phone.tickUntil(31);
        assertArrayEquals("the win takes city 1 and shows the map", new byte[] {1, 5, 2}, (byte[]) Phone.get("progress"));
        assertEquals(1, ((byte[]) Phone.get("unlocks"))[1]);
        Phone.press(Phone.FIRE);
        assertEquals(22, Phone.state());
        assertEquals("\u653b\u6253\u5ef6\u6d25", ((String[]) Phone.get("menuItems"))[0]);

        ((byte[]) Phone.get("progress"))[0] = 4;
        Phone.fightAlone(10000, 100);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.tickUntil(38);
        assertEquals("city 5 opens story 2", Byte.valueOf((byte) 2), Phone.get("storyIndex"));
        assertEquals("and withdraws general 8", 0, Phone.generals()[8][3]);
        // Leaving the story with the right soft key goes to state 31. The following FIRE and
        // choose(0) enter the next battle, where no enemy slot may still be led by the withdrawn
        // general 8.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(31, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.choose(0);
        for (int slot = 0; slot < 5; ++slot) {
            assertTrue(Phone.armies()[1][slot][2] != 8);
        }
    }
}
