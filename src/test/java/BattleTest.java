/*
 * Walks one player turn on a fixed board: selecting a unit, moving it, cancelling the move,
 * attacking with each of three attack commands, standing by and quitting. select and attack wrap
 * the repeated steps. attack saves troops and experience before the fight, so both sides' losses
 * can be checked against the damage values the game reports. fixRandom(8) and placeUnits pin the
 * rolls and positions, so each step repeats exactly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {
    /**
     * Firing on a unit's cell must lead to state 63, or the test stops here.
     */
    private static void select(final int x, final int y) throws Exception {
        Phone.cursor(x, y);
        Phone.press(Phone.FIRE);
        assertEquals(63, Phone.state());
    }

    /**
     * The flags are compared one by one, so a failure names the command index.
     */
    private static void assertCommands(final boolean[] expected) {
        for (int i = 0; i < 5; ++i) {
            assertEquals("command " + i, expected[i], GameCanvas.menuEnabled[i]);
        }
    }

    /** Attacks with the command from the selected unit and checks that both sides lose and learn. */
    private static void attack(final int command, final int slot) throws Exception {
        // own and enemy are the game's own arrays, which the checks after the fight rely on to see
        // the new troop counts.
        final int[] own = Phone.armies()[0][slot];
        final int[] enemy = Phone.armies()[1][0];
        final int ownTroops = own[1];
        final int enemyTroops = enemy[1];
        final int ownExp = Phone.generals()[own[2]][5];
        final int enemyExp = Phone.generals()[enemy[2]][5];
        // The only enemy in reach is side 1, slot 0 at x 3, so the target cursor starts there.
        Phone.choose(command);
        assertEquals(65, Phone.state());
        assertEquals("the cursor is on the target", Byte.valueOf((byte) 3), Phone.get("cursorX"));
        Phone.press(Phone.FIRE);
        assertEquals(67, Phone.state());
        final int dealt = ((Integer) Phone.get("attackDamage")).intValue();
        final int taken = ((Integer) Phone.get("defenseDamage")).intValue();
        assertTrue(dealt > 0 && taken > 0);
        assertEquals(enemyTroops - dealt, enemy[1]);
        assertEquals(ownTroops - taken, own[1]);
        assertTrue(Phone.generals()[own[2]][5] > ownExp);
        assertTrue(Phone.generals()[enemy[2]][5] > enemyExp);
        Phone.finishCombat();
        assertEquals(64, Phone.state());
        assertEquals(Boolean.FALSE, ((boolean[]) Phone.get("unitActed"))[slot]);
    }

    @Test
    public void selectMoveCancelAttackStandByAndQuit() throws Exception {
        Phone.newCampaign();
        Phone.march();
        Phone.fixRandom(8);
        // Each triple is unit index, x, y. Indices 0-4 are the player's slots and 5-9 the enemy's.
        // Board cells are read as [x][y] and hold that index, or -1 when empty.
        Phone.placeUnits(new int[][] {{0, 1, 2}, {1, 3, 1}, {2, 3, 3}, {3, 0, 0}, {4, 0, 5}, {5, 3, 2}, {6, 5, 0}, {7, 5, 1}, {8, 5, 4}, {9, 5, 5}});
        final byte[][] board = Phone.board();

        select(1, 2);
        assertCommands(new boolean[] {true, false, false, false, true});
        Phone.choose(0);
        assertEquals(65, Phone.state());
        Phone.cursor(2, 2);
        Phone.press(Phone.FIRE);
        assertEquals(66, Phone.state());
        Phone.tickUntil(63);
        assertEquals(0, board[2][2]);
        assertEquals(-1, board[1][2]);
        assertCommands(new boolean[] {false, true, false, false, true});
        // Cancelling after a finished move returns the unit to its starting cell and restores
        // index 3 of its army entry to 10.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("cancelling puts the unit back, ready to move", 65, Phone.state());
        assertEquals(0, board[1][2]);
        assertEquals(-1, board[2][2]);
        assertEquals(10, Phone.armies()[0][0][3]);
        Phone.cursor(2, 2);
        Phone.press(Phone.FIRE);
        Phone.tickUntil(63);
        attack(1, 0);

        // Slot 1 at 3,1 borders the enemy at 3,2, so all five commands are enabled; slots 1 and 2
        // then try commands 2 and 3.
        select(3, 1);
        assertCommands(new boolean[] {true, true, true, true, true});
        attack(2, 1);
        select(3, 3);
        attack(3, 2);

        // Standing by with slot 4 sets its flag, while each slot that attacked keeps the false
        // flag attack checked.
        select(0, 0);
        Phone.choose(4);
        assertEquals(64, Phone.state());
        assertArrayEquals(new boolean[] {false, false, false, false, true}, (boolean[]) Phone.get("unitActed"));

        // LEFT_SOFT on the turn screen opens the quit dialog and RIGHT_SOFT closes it; LEFT_SOFT
        // then FIRE confirms, which leads to state 11.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(Boolean.TRUE, Phone.get("dialogOpen"));
        assertEquals("\u9000\u51fa\u6e38\u620f\uff1f", Phone.lines()[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(Boolean.FALSE, Phone.get("dialogOpen"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.tickUntil(11);
    }
}
