/*
 * Drives the army screens and checks which generals lead the five player slots and how many troops
 * each slot gets. An army entry is read with index 2 as the leading general and index 1 as its
 * troop count. Both tests start from Phone.newCampaign, so they share no state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArmyTest {
    /**
     * Phone.armies() is reread on each pass, so the result reflects the latest choose call; only
     * side 0, the player's, is read.
     */
    private static int[] leaders() throws Exception {
        final int[] leaders = new int[5];
        for (int i = 0; i < 5; ++i) {
            leaders[i] = Phone.armies()[0][i][2];
        }
        return leaders;
    }

    private static int[] troops() throws Exception {
        final int[] troops = new int[5];
        for (int i = 0; i < 5; ++i) {
            troops[i] = Phone.armies()[0][i][1];
        }
        return troops;
    }

    @Test
    public void anotherGeneralSwapsLeadersAndTheTroopsAreSharedAgain() throws Exception {
        Phone.newCampaign();
        Phone.choose(0);
        assertEquals(26, Phone.state());
        assertArrayEquals("the five strongest lead", new int[] {0, 3, 5, 1, 2}, leaders());
        assertArrayEquals(new int[] {16500, 8000, 7900, 12000, 15400}, troops());

        // Choosing slot 0 and then general 3, who already leads slot 1, swaps the two leaders, and
        // their troop counts swap with them.
        Phone.choose(0);
        assertEquals(27, Phone.state());
        Phone.choose(3);
        assertEquals(26, Phone.state());
        assertArrayEquals("general 3 leaves army 1 to general 0", new int[] {3, 0, 5, 1, 2}, leaders());
        assertEquals(1, Phone.armies()[0][0][0]);
        assertArrayEquals(new int[] {8000, 16500, 7900, 12000, 15400}, troops());

        Phone.choose(1);
        Phone.choose(6);
        assertArrayEquals(new int[] {3, 6, 5, 1, 2}, leaders());
        assertArrayEquals("13600 is leadership 68 * 200", new int[] {8000, 13600, 7900, 12000, 15800}, troops());
        // Supply 0 of side 0 starts at 32000; the two slots now drawing on it hold 13600 and
        // 15800, leaving 2600 unassigned.
        assertEquals(32000 - 13600 - 15800, ((int[][]) Phone.get("remainingSupply"))[0][0]);
    }

    @Test
    public void troopsGoByLeadershipInWholeHundredsUpToTheCap() throws Exception {
        Phone.newCampaign();
        Phone.choose(0);
        Phone.choose(4);
        Phone.choose(6);
        assertArrayEquals(new int[] {0, 3, 5, 1, 6}, leaders());
        assertEquals("32000 * 85 / 153 is 17777: 17700, capped at 17000", 17000, troops()[0]);
        // Setting general 6's leadership to 100 and this supply to 20050 gives the two leaders
        // sharing it 85 + 100 = 185. Each share is rounded down to whole hundreds, 9200 + 10800 =
        // 20000, so 50 troops stay unassigned.
        Phone.generals()[6][0] = 100;
        ((int[][]) Phone.get("supplies"))[0][0] = 20050;
        Phone.choose(1);
        Phone.choose(5);
        assertEquals("20050 * 85 / 185 is 9212", 9200, troops()[0]);
        assertEquals("20050 * 100 / 185 is 10837", 10800, troops()[4]);
    }
}
