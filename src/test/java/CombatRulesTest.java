/*
 * Pins down the combat formulas by staging a one-on-one fight between general 0 in the player's
 * slot 0 and general 8 in the enemy's slot 0, then reading the computed power, damage and
 * experience. battle starts a campaign only when the state is not already 64, so consecutive cases
 * reuse one board. ready then overwrites the troop types, stats and troops, so each case starts at
 * 10000 against 10000. fixRandom sets the roll that decides the strong attack and ambush commands.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CombatRulesTest {
    /**
     * Reads a game field that holds an Integer, by name.
     */
    private static int number(final String field) throws Exception {
        return ((Integer) Phone.get(field)).intValue();
    }

    /** A battle on the player's turn in which slot 4 stays ready, so each fight hands back to 64. */
    private static void battle() throws Exception {
        if (Phone.state() != 64) {
            Phone.newCampaign();
            Phone.march();
            Phone.fixRandom(8);
        }
        Phone.set("unitActed", new boolean[] {true, false, false, false, true});
    }

    /** General 0 leads slot 0 and general 8 the enemy's slot 0; both start a fight at 10000 troops. */
    private static void ready(final int[] own, final int[] enemy) throws Exception {
        battle();
        // Only unit 0 at 2,2 and enemy unit 5 at 3,2 are adjacent; units 4 and 6 sit in far
        // corners.
        Phone.placeUnits(new int[][] {{0, 2, 2}, {4, 0, 5}, {5, 3, 2}, {6, 5, 5}});
        final int[][][] armies = Phone.armies();
        armies[0][0][0] = own[0];
        armies[1][0][0] = enemy[0];
        // Equal troops make damage easy to read: each side loses 10000 * power / 500, so an attack
        // power of 75 costs the enemy 1500.
        armies[0][0][1] = 10000;
        armies[1][0][1] = 10000;
        final byte[] ownStats = Phone.generals()[0];
        final byte[] enemyStats = Phone.generals()[8];
        ownStats[0] = (byte) own[1];
        enemyStats[0] = (byte) enemy[1];
        ownStats[4] = (byte) own[2];
        enemyStats[4] = (byte) enemy[2];
        // Experience is cleared and strength and intelligence are fixed at 70, so only type,
        // leadership and level move the powers in the cases below.
        ownStats[5] = 0;
        enemyStats[5] = 0;
        ownStats[1] = 70;
        enemyStats[1] = 70;
        ownStats[2] = 70;
        enemyStats[2] = 70;
    }

    private static void fight(final int command) throws Exception {
        Phone.attackFrom(2, 2, command);
        assertEquals(67, Phone.state());
    }

    @Test
    public void powerFollowsTroopTypesLevelsAndLeadershipWithin25To400() throws Exception {
        // {own type, leadership, level}, {enemy type, leadership, level}, {attack, defense}
        final int[][][] cases = {
            {{0, 80, 1}, {1, 80, 1}, {75, 100}},
            {{1, 80, 1}, {2, 80, 1}, {125, 100}},
            {{0, 80, 3}, {0, 80, 1}, {150, 50}},
            {{0, 80, 1}, {0, 80, 3}, {100, 100}},
            {{0, 90, 1}, {0, 80, 1}, {110, 40}},
            {{0, 100, 20}, {0, 30, 1}, {400, 25}},
            {{0, 30, 1}, {1, 100, 20}, {25, 400}},
        };
        for (int i = 0; i < cases.length; ++i) {
            ready(cases[i][0], cases[i][1]);
            fight(1);
            assertArrayEquals("case " + i, cases[i][2], new int[] {number("attackPower"), number("defensePower")});
            assertEquals(10000 * cases[i][2][0] / 500, number("attackDamage"));
            assertEquals(10000 * cases[i][2][1] / 500, number("defenseDamage"));
            assertEquals("experience, none at level 20", cases[i][2][0] * (20 - cases[i][0][2]) / 100, Phone.generals()[0][5]);
            assertEquals(cases[i][2][1] * (20 - cases[i][1][2]) / 100, Phone.generals()[8][5]);
            Phone.finishCombat();
        }

        // A power of 100 would deal 10000 * 100 / 500 = 2000, but the defender has only 100
        // troops, so 100 is dealt.
        ready(new int[] {0, 80, 1}, new int[] {0, 80, 1});
        Phone.armies()[1][0][1] = 100;
        fight(1);
        assertEquals("damage never above the other side's troops", 100, number("attackDamage"));
        assertEquals(0, Phone.armies()[1][0][1]);
        Phone.finishCombat();
        assertEquals("the fallen general is announced", 68, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(64, Phone.state());
    }

    @Test
    public void strongAttackAndAmbushMove50PowerAndChangeTheExchange() throws Exception {
        // {command, roll, won}, then attack, defense and the phases
        final int[][][] cases = {
            {{2, 8, 1}, {150, 50}, {3, 3, 3}},
            {{2, 25, 0}, {50, 150}, {3, 4, 4}},
            {{3, 8, 1}, {150, 50}, {2, 3, 3}},
            {{3, 42, 0}, {50, 150}, {2, 4, 4}},
        };
        for (int i = 0; i < cases.length; ++i) {
            ready(new int[] {0, 80, 1}, new int[] {0, 80, 3});
            Phone.fixRandom(cases[i][0][1]);
            fight(cases[i][0][0]);
            assertEquals("case " + i, Boolean.valueOf(cases[i][0][2] == 1), Phone.get("lastRollWon"));
            assertArrayEquals("case " + i, cases[i][1], new int[] {number("attackPower"), number("defensePower")});
            assertArrayEquals("case " + i, new byte[] {(byte) cases[i][2][0], (byte) cases[i][2][1], (byte) cases[i][2][2]}, (byte[]) Phone.get("phaseList"));
            assertEquals(Boolean.TRUE, Phone.get("dialogOpen"));
            Phone.press(Phone.FIRE);
            assertEquals("a lost roll gets the defender's reply", Boolean.valueOf(cases[i][0][2] == 0), Phone.get("dialogOpen"));
            Phone.finishCombat();
            assertEquals(64, Phone.state());
        }
        // Restores the roll 8 that battle fixes on a fresh campaign.
        Phone.fixRandom(8);
    }

    @Test
    public void experienceStopsAt100AndALevelRaisesStatsUpTo100() throws Exception {
        ready(new int[] {0, 80, 1}, new int[] {0, 80, 1});
        final byte[] own = Phone.generals()[0];
        final byte[] enemy = Phone.generals()[8];
        // Both generals start at 95 experience and reach 100 in this fight, which raises both to
        // level 2 with experience reset to 0. The player's strength of 100 stays at 100 while
        // leadership and intelligence rise by 1. The enemy's rise by 4, with intelligence stopping
        // at 100 after 98.
        own[5] = 95;
        enemy[5] = 95;
        own[1] = 100;
        enemy[2] = 98;
        fight(1);
        assertEquals(100, own[5]);
        assertEquals(100, enemy[5]);
        // Ticks at most 100 times until the fight ends or a dialog opens, so a stuck state fails
        // the next assert instead of hanging.
        for (int i = 0; i < 100 && Phone.state() == 67 && !Boolean.TRUE.equals(Phone.get("dialogOpen")); ++i) {
            Phone.ticks(1);
        }
        assertEquals("the player's general gets a note", Byte.valueOf((byte) 2), Phone.get("dialogState"));
        assertArrayEquals(new byte[] {81, 100, 71, 0, 2, 0}, new byte[] {own[0], own[1], own[2], 0, own[4], own[5]});
        assertArrayEquals(new byte[] {84, 74, 100, 0, 2, 0}, new byte[] {enemy[0], enemy[1], enemy[2], 0, enemy[4], enemy[5]});
        Phone.press(Phone.FIRE);
        assertEquals(64, Phone.state());
    }
}
