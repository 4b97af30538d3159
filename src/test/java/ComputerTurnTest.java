/*
 * Ends the player's turn with one player unit next to an enemy and checks the computer's turn: the
 * neighbour attacks with kind 1 and the other enemy unit moves. The player's troops are saved
 * first, so the loss can be matched to the reported damage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ComputerTurnTest {
    @Test
    public void theComputerAttacksANeighbourElseMovesTowardTheNearestUnit() throws Exception {
        Phone.newCampaign();
        Phone.march();
        Phone.fixRandom(8);
        Phone.placeUnits(new int[][] {{0, 2, 2}, {1, 0, 5}, {5, 3, 2}, {6, 5, 5}});
        final int[][][] armies = Phone.armies();
        // Zero troops take enemy slots 2-4 out of the turn, leaving units 5 and 6.
        for (int slot = 2; slot < 5; ++slot) {
            armies[1][slot][1] = 0;
        }
        Phone.set("unitActed", new boolean[] {true, false, false, false, false});
        Phone.cursor(2, 2);
        Phone.press(Phone.FIRE);
        Phone.choose(4);
        assertEquals(62, Phone.state());
        assertEquals(Byte.valueOf((byte) 1), Phone.get("turnSide"));
        final int troops = armies[0][0][1];

        Phone.tickUntil(67);
        assertEquals(Byte.valueOf((byte) 1), Phone.get("battleAction"));
        assertSame(armies[1][0], Phone.get("selUnit"));
        assertSame("it attacks the neighbour", armies[0][0], Phone.get("enemyUnit"));
        // armies holds the game's own arrays, so the loss shows without reading them again.
        assertEquals(troops - ((Integer) Phone.get("attackDamage")).intValue(), armies[0][0][1]);
        Phone.finishCombat();

        Phone.tickUntil(66);
        assertSame(armies[1][1], Phone.get("selUnit"));
        Phone.tickUntil(62);
        // From 5,5 the nearest player unit is 1 at 0,5, five cells away (unit 0 at 2,2 is six).
        // Unit 6 goes three cells along y 5 and stops at 2,5.
        final byte[][] board = Phone.board();
        assertEquals(-1, board[5][5]);
        assertEquals("cavalry goes 3 cells toward the nearest unit", 6, board[2][5]);
        assertEquals(Byte.valueOf((byte) 0), Phone.get("turnSide"));
    }
}
