/*
 * Checks movement reach and paths. moveReach[x][y][2] holds the points left on arriving at a cell,
 * or -1 where the unit cannot go, and movePath lists the cells walked in order. chooseMove selects
 * a unit and its move command, leaving state 65.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoveRulesTest {
    private static void chooseMove(final int x, final int y) throws Exception {
        Phone.cursor(x, y);
        Phone.press(Phone.FIRE);
        Phone.choose(0);
        assertEquals(65, Phone.state());
    }

    private static void assertReach(final int[][] cells) throws Exception {
        final byte[][][] reach = (byte[][][]) Phone.get("moveReach");
        for (int i = 0; i < cells.length; ++i) {
            assertEquals("points left at " + cells[i][0] + "," + cells[i][1], cells[i][2], reach[cells[i][0]][cells[i][1]][2]);
        }
    }

    @Test
    public void cavalryPays3ACellOthers4AndThePathGoesAroundUnits() throws Exception {
        Phone.newCampaign();
        Phone.march();
        // Units 1 and 0 sit side by side at 0,0 and 1,0, so each blocks the other's straight path.
        Phone.placeUnits(new int[][] {{1, 0, 0}, {0, 1, 0}, {4, 0, 5}, {5, 5, 5}});
        Phone.set("unitActed", new boolean[] {true, true, false, false, true});

        chooseMove(0, 0);
        // Unit 1 has 10 points and pays 3 a cell: 0,1 leaves 7, 0,2 leaves 4, 0,3 leaves 1. It
        // reaches 2,1 by going around unit 0, with 1 point left.
        assertReach(new int[][] {{1, 0, -1}, {0, 1, 7}, {0, 2, 4}, {0, 3, 1}, {0, 4, -1}, {1, 1, 4}, {2, 1, 1}, {2, 0, -1}});
        Phone.cursor(2, 1);
        Phone.press(Phone.FIRE);
        assertEquals(66, Phone.state());
        final byte[][] path = (byte[][]) Phone.get("movePath");
        assertEquals(4, path.length);
        assertArrayEquals(new byte[] {0, 0}, path[0]);
        assertArrayEquals(new byte[] {0, 1}, path[1]);
        assertArrayEquals(new byte[] {1, 1}, path[2]);
        assertArrayEquals(new byte[] {2, 1}, path[3]);
        // One point is under the 4 the message names, so state 64 follows at once, with no command
        // menu.
        Phone.tickUntil(64);
        assertEquals("under 4 points the action just ends", 1, Phone.board()[2][1]);
        assertEquals(1, Phone.armies()[0][1][3]);

        chooseMove(1, 0);
        // Unit 0 pays 4 a cell from 10: neighbours leave 6 and cells two away leave 2. Cells three
        // away, and 2,1 now held by unit 1, are out of reach.
        assertReach(new int[][] {{0, 0, 6}, {2, 0, 6}, {1, 1, 6}, {3, 0, 2}, {1, 2, 2}, {0, 1, 2}, {2, 1, -1}, {1, 3, -1}, {4, 0, -1}});
    }
}
