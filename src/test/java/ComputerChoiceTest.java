/*
 * Sets up a board where enemy units border player units and checks which attack kind and target
 * the computer picks for each enemy slot in turn. stats writes leadership, strength and
 * intelligence. expectAttack ticks to the target choice, checks the kind and the cursor, then lets
 * the fight finish.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComputerChoiceTest {
    private static void stats(final int general, final int leadership, final int strength, final int intelligence) throws Exception {
        final byte[] stats = Phone.generals()[general];
        stats[0] = (byte) leadership;
        stats[1] = (byte) strength;
        stats[2] = (byte) intelligence;
    }

    private static void expectAttack(final int action, final int x, final int y) throws Exception {
        Phone.tickUntil(65);
        assertEquals("attack kind", Byte.valueOf((byte) action), Phone.get("battleAction"));
        assertEquals(Byte.valueOf((byte) x), Phone.get("cursorX"));
        assertEquals(Byte.valueOf((byte) y), Phone.get("cursorY"));
        Phone.tickUntil(67);
        Phone.finishCombat();
    }

    @Test
    public void theBiggestStrengthOrIntelligenceGapWinsElseTheBestLeadershipGap() throws Exception {
        Phone.newCampaign();
        Phone.march();
        Phone.fixRandom(8);
        // Player generals 0, 3, 5, 1, 2 lead slots 0-4; the enemy's 8, 10, 9, 14 lead slots 0-3.
        Phone.placeUnits(new int[][] {{0, 0, 1}, {1, 1, 0}, {2, 4, 0}, {3, 5, 1}, {4, 0, 3}, {5, 1, 1}, {6, 4, 1}, {7, 0, 2}, {8, 2, 3}});
        // Emptying enemy slot 4 leaves the four enemy units at 1,1, 4,1, 0,2 and 2,3 to act.
        Phone.armies()[1][4][1] = 0;
        stats(0, 60, 70, 50);
        stats(3, 60, 60, 50);
        stats(5, 60, 70, 50);
        stats(1, 60, 60, 85);
        stats(2, 70, 50, 50);
        stats(8, 50, 80, 10);
        stats(10, 50, 75, 90);
        stats(9, 50, 10, 10);
        stats(14, 50, 99, 99);
        Phone.set("unitActed", new boolean[] {true, false, false, false, false});
        Phone.cursor(0, 1);
        Phone.press(Phone.FIRE);
        Phone.choose(4);

        // General 8 at 1,1 (strength 80) borders general 0 (70) and general 3 (60), so the gap of
        // 20 picks kind 2 against 1,0. General 10 (intelligence 90) borders intelligence 50 and
        // 85, so the gap of 40 picks kind 3 against 4,0.
        expectAttack(2, 1, 0);
        expectAttack(3, 4, 0);
        // General 9 has no positive strength or intelligence gap, so leadership decides: 50 − 60
        // beats 50 − 70, giving kind 1 against general 0 at 0,1. General 14 borders no one, moves
        // first and then attacks 0,3.
        expectAttack(1, 0, 1);
        Phone.tickUntil(66);
        expectAttack(1, 0, 3);
        Phone.tickUntil(62);
    }
}
