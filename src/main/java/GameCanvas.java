/*
 * Runs a turn-based campaign game on a Java ME full-screen canvas. A single static state machine
 * is stepped by a background thread about every 200 ms and drives splash screens, menus, scrolling
 * text, a world map and a 6x6 tactical battle board with animated combat. Key events arrive on the
 * UI thread as small codes in pendingKey/pendingRelease. run() hands them to handleInput, then
 * calls updateState, then requests a repaint, and paint draws through renderState keyed on
 * prevState. Every screen change goes through changeState, which frees the old state's images and
 * loads the new state's resources before the painter sees the new state. Campaign data (generals,
 * armies, troop pools, progress) lives in static arrays shared by all methods and is stored in a
 * record store as one settings record plus four slots of four records.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * All game state is static. The one instance exists so the platform has a FullCanvas to show,
 * paint and send key events to. Statics are therefore touched both from the loop thread and from
 * the UI thread that runs paint and the key callbacks.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Passed to Display.getDisplay, so it is the MIDlet. It is asked to notifyDestroyed once the
     * loop ends.
     */
    private static MidletHost host = null;
    private static GameCanvas instance = null;
    /**
     * Read by the loop. running ends it after the current pass, and paused makes it idle without
     * handling input or updates.
     */
    private static boolean running;
    private static boolean paused;
    /**
     * True while paint is drawing. The loop skips its logic while this is set, but only for up to
     * four passes in a row.
     */
    public static boolean painting;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The region passed to repaint. It is set equal to the screen size in initCanvas.
     */
    public static int bufferWidth;
    public static int bufferHeight;
    public static Font font;
    public static int fontHeight;
    /**
     * needsRedraw asks the loop to repaint on this pass. fullRedraw tells draw routines to repaint
     * backgrounds too, and several of them clear it once done.
     */
    public static boolean needsRedraw;
    public static boolean fullRedraw;
    /**
     * Mapped key codes 0 to 7 (see mapKey), or -1 for no event. They are written on the UI thread
     * and cleared by the loop after handleInput.
     */
    public static int pendingKey;
    public static int pendingRelease;
    public static int lastKey;
    public static int lastRelease;
    /**
     * state is the logical screen. prevState is what the painter draws, and it lags behind state
     * while changeState is loading.
     */
    private static byte state = 0;
    private static byte prevState = 0;
    public static byte pendingState = 0;
    /**
     * Tick counter reused by every timed state: splash delay, map blink, turn banners, cursor
     * blink, path steps and the combat frame index.
     */
    private static int stateTimer;
    private static Image titleImage;
    private static Image bgImage;
    private static String[] menuItems;
    private static Image borderImage = null;
    private static Image cornerImage = null;
    private static Image stripImage = null;
    private static Image sideImage = null;
    private static int menuTop;
    private static int menuBottom;
    private static int menuLeft;
    private static int menuRight;
    private static String infoText;
    /**
     * Where text screens, story pages and the defeat notice go when the player leaves them.
     */
    private static byte afterTextState;
    /**
     * [0] index of the current city, [1] year (starts at 5), [2] season 0 to 3.
     */
    private static byte[] progress;
    /**
     * One flag per city, 1 once the city is taken. It decides each city's colour on the world map.
     */
    private static byte[] unlocks;
    /**
     * Per general: [0] leadership, [1] strength, [2] intelligence, [3] active flag, [4] level, [5]
     * experience 0 to 100. Generals 0 to 7 are the player's and 8 to 15 the enemy's.
     */
    private static byte[][] generals;
    /**
     * [side][slot] = {troop type, troops, general index, movement left}. Movement is 10 at the
     * start of a turn and drops to what remains after moving.
     */
    private static int[][][] armies;
    /**
     * Per side and troop type, the troops available for the next battle.
     */
    private static int[][] supplies;
    /**
     * The part of each pool not handed to an army slot by recalcArmyStrength. finishBattle
     * rebuilds the pools from it plus the survivors.
     */
    private static int[][] remainingSupply;
    /**
     * The last seasonal recruit increase, or null once the campaign screens are left.
     */
    private static int[][] armyBonus = null;
    private static Random random;
    /**
     * Route flag read by states 39 and 88. When set, the path ends the session (98); when clear,
     * it goes into or back from a battle.
     */
    private static boolean afterBattle;
    private static int mapOffsetX;
    private static int mapOffsetY;
    /**
     * Per troop type: the square sprite size in pixels, which is also the height of that type's
     * band in the sprite sheets.
     */
    private static final byte[] unitSizes = {24, 32, 24};
    private static Image[] portraits;
    private static Image[] unitSprites;
    private static Image digitSprites;
    private static Image frameCorner;
    private static int armySlot;
    private static Image mapImage;
    private static Image mapTile;
    /**
     * Set by a won battle so the campaign menu opens the world map first. handleMapBack clears it.
     */
    private static boolean conquered;
    private static int selectedGeneral;
    /**
     * Which story to show after the map images load, or -1 for none.
     */
    private static byte storyIndex;
    private static byte storyLine;
    /**
     * Index of the city being fought for, always one past progress[0] when chosen.
     */
    private static byte campaignTarget;
    private static byte turnSide;
    /**
     * Per slot of the side to play: true means the unit still has to act this turn.
     */
    private static boolean[] unitActed;
    /**
     * Pixel height of the band drawn above the board. Board rows start below it.
     */
    private static int boardTop;
    /**
     * 12x12 grid of 20-pixel ground cells, while units stand on a 6x6 grid of 40-pixel cells, so
     * each unit cell covers 2x2 ground cells.
     */
    private static byte[][] terrain;
    /**
     * Per unit cell: side*5+slot, or -1 when the cell is empty.
     */
    private static byte[][] boardUnits;
    /**
     * Per unit cell: {predecessor x, predecessor y, value}. The value is the movement left after
     * moving there, or 1 on attackable neighbours; -1 means unmarked.
     */
    private static byte[][][] moveReach;
    private static int viewMinRow;
    private static int viewMaxRow;
    private static int viewMinCol;
    private static int viewMaxCol;
    private static byte cursorX;
    private static byte cursorY;
    private static Image bgTile;
    private static Image groundImage;
    private static Image terrainTile;
    private static Image hatchTile;
    private static Image selectFrame;
    private static Image moveFrame;
    private static Image markerImage;
    /**
     * 0 is a move. 1 to 3 are attacks handled by rollCombat: 1 is plain, 2 compares strength, 3
     * compares intelligence.
     */
    private static byte battleAction;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static byte fromX;
    private static byte fromY;
    private static byte moveTargetX;
    private static byte moveTargetY;
    private static byte targetX;
    private static byte targetY;
    /**
     * These are references to rows of armies, so writing troops or movement through them changes
     * the army table directly. selUnit is the acting unit and enemyUnit the one it attacks.
     */
    private static int[] selUnit;
    private static int[] enemyUnit;
    private static int selIndex;
    private static int enemyIndex;
    private static int selTroopType;
    private static int enemyTroopType;
    private static int pendingDir;
    /**
     * Indexes 0 to 3 are up, down, left, right. Indexes 4 to 7 are the diagonals, which only troop
     * type 2 uses when looking for targets.
     */
    private static final byte[][] directions = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}, {-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
    /**
     * Cells from the unit's start to its destination, inclusive, built backwards by buildPath.
     */
    private static byte[][] movePath;
    private static byte pathStep;
    private static int animDx;
    private static int animDy;
    private static int unitCount;
    private static int attackerCount;
    private static int defenderCount;
    /**
     * Per side and sprite row, the x and y of each combat sprite in board pixels. mapOffset is
     * added when drawing.
     */
    private static int[][] unitXs;
    private static int[][] unitYs;
    private static byte attackerSide;
    private static byte defenderSide;
    /**
     * Index into the second dimension of animFrames. Phase 1 is the approach and phase 0 is the
     * closing damage display.
     */
    private static byte attackerPhase;
    private static byte defenderPhase;
    /**
     * The sequences the attacker plays after contact, one after another. prepareCombat edits it
     * for strong attacks and ambushes.
     */
    private static byte[] phaseList;
    private static byte phaseIndex;
    private static boolean dialogOpen;
    /**
     * 0 is the opening line, 1 the reply after a lost roll, 2 a level-up message.
     */
    private static byte dialogState;
    private static int dialogX;
    private static int dialogY;
    private static int dialogW;
    private static int dialogH;
    private static int textTop;
    private static int textBottom;
    private static int textLeft;
    private static int textRight;
    private static int defeatedGeneral;
    private static boolean playerWon;
    private static boolean newRecord;
    private static int attackPower;
    private static int defensePower;
    private static int attackDamage;
    private static int defenseDamage;
    private static boolean lastRollWon;
    /**
     * Record 0: [0] something saved, [1] a numbered slot used, [2] sound on, [3..8] three best
     * results as (year, season) pairs with year 100 meaning empty, [9..12] current city of slots 0
     * to 3.
     */
    private static byte[] saveData;
    /**
     * City number 0 to 11, in the same order as cityPositions and unlocks.
     */
    private static final String[] cityNames = {"\u8bb8\u660c", "\u5b98\u6e21", "\u5ef6\u6d25", "\u767d\u9a6c", "\u9ece\u9633",
            "\u90ba\u57ce", "\u58f6\u5173", "\u5357\u76ae", "\u664b\u9633", "\u5f90\u65e0\u5c71", "\u5e7d\u5dde",
            "\u67f3\u57ce"};
    /**
     * City coordinates in 6-pixel units of the world map image.
     */
    private static final byte[][] cityPositions = {{9, 28}, {15, 26}, {13, 23}, {18, 22}, {14, 19}, {11, 16}, {6, 12}, {12, 9},
            {3, 8}, {16, 6}, {10, 5}, {20, 3}};
    private static final String[] generalNames = {"\u66f9\u64cd", "\u90ed\u5609", "\u8bb8\u891a", "\u5f20\u8fbd",
            "\u590f\u4faf\u6e0a", "\u590f\u4faf\u60c7", "\u8340\u6538", "\u7a0b\u6631", "\u8881\u7ecd", "\u6587\u4e11",
            "\u989c\u826f", "\u9ad8\u89c8", "\u7530\u4e30", "\u8881\u8c2d", "\u8881\u7199", "\u8881\u5c1a"};
    private static final String[] generalBios = {"\u66f9\u64cd\uff0c\u5b57\u5b5f\u5fb7\u3002\u5c11\u673a\u8b66\uff0c\u5584\u8c0b\u7565\uff0c\u4e8c\u5341\u5c81\u4e3e\u5b5d\u5ec9\uff0c\u9042\u6b65\u4ed5\u9014\u3002\u65a9\u9ec4\u5dfe\u3001\u5e73\u8463\u5353\u3001\u8fce\u732e\u5e1d\u8fc1\u90fd\uff0c\u631f\u5929\u5b50\u4ee5\u4ee4\u8bf8\u4faf\uff0c\u5949\u5929\u5b50\u4ee5\u8ba8\u4e0d\u81e3\u3002\u9010\u7834\u67ad\u96c4\u5f20\u7ee3\u3001\u5415\u5e03\u3001\u8881\u672f\uff0c\u8fdb\u800c\u5f62\u6210\u4e86\u4e0e\u8881\u7ecd\u6cbf\u9ec4\u6cb3\u5bf9\u5cd9\u7684\u5c40\u9762\u3002",
            "\u90ed\u5609\uff0c\u5b57\u5949\u5b5d\uff0c\u519b\u796d\u9152\uff0c\u6d27\u9633\u4ead\u4faf\u3002\u5c11\u6709\u58ee\u5fd7\uff0c\u80f8\u6000\u4f1f\u624d\u3002\u81ea\u5165\u66f9\u64cd\u9ebe\u4e0b\uff0c\u4e34\u654c\u5236\u53d8\uff0c\u8c0b\u529f\u6700\u9ad8\u3002\u52a9\u64cd\u7834\u8881\u672f\u3001\u706d\u5415\u5e03\uff0c\u732e\u5341\u80dc\u5341\u8d25\u8bf4\uff0c\u97ad\u8f9f\u5165\u91cc\uff0c\u6790\u5929\u4e0b\u5982\u80a1\u638c\u3002\u5f53\u4e16\u4e4b\u5947\u58eb\uff0c\u66f9\u9b4f\u667a\u56e2\u7684\u6838\u5fc3\u4eba\u7269\u3002",
            "\u8bb8\u891a\uff0c\u5b57\u4ef2\u5eb7\u3002\u52c7\u529b\u7edd\u4eba\uff0c\u56e0\u201c\u529b\u5982\u864e\u800c\u75f4\u201d\uff0c\u6545\u53f7\u66f0\u201c\u864e\u75f4\u201d\u3002\u4e2a\u6027\u8c28\u614e\u5c11\u8a00\uff0c\u800c\u52c7\u731b\u5f02\u5e38\uff0c\u5c61\u5efa\u6218\u529f\u3002\u725f\u4e61\u4faf\uff0c\u6b66\u536b\u5c06\u519b\uff0c\u638c\u7ba1\u66f9\u519b\u7cbe\u9510\u90e8\u961f\u864e\u536b\u519b\u3002",
            "\u5f20\u8fbd\uff0c\u5b57\u6587\u8fdc\uff0c\u4e09\u56fd\u540d\u5c06\uff0c\u5386\u6295\u8881\u672f\u3001\u5f20\u626c\u3001\u8881\u7ecd\u3002\u66f9\u64cd\u77e5\u5176\u82f1\u52c7\u5584\u6218\uff0c\u6536\u81f3\u9ebe\u4e0b\uff0c\u62dc\u4e2d\u90ce\u5c06\uff0c\u540e\u4efb\u88e8\u5c06\u519b\u3002\u4e3a\u4eba\u91cd\u4fe1\u4e49\uff0c\u516c\u79c1\u5206\u660e\uff0c\u4ee5\u679c\u6562\u8457\u79f0\uff0c\u517c\u6709\u8c0b\u7565\u3002\u66f9\u519b\u4e94\u5927\u826f\u5c06\u4e4b\u4e00\u3002",
            "\u590f\u4faf\u6e0a\uff0c\u5b57\u5999\u624d\uff0c\u590f\u4faf\u60c7\u4e4b\u65cf\u5f1f\u3002\u521d\u968f\u66f9\u64cd\u8d77\u5175\uff0c\u4efb\u522b\u90e8\u53f8\u9a6c\u3001\u9a91\u90fd\u5c09\uff0c\u540e\u4efb\u9648\u7559\u3001\u9896\u5ddd\u592a\u5b88\u3002\u4e3a\u4eba\u6027\u60c5\u521a\u70c8\uff0c\u4f5c\u6218\u52c7\u731b\uff0c\u7bad\u6cd5\u7cbe\u51c6\u3002\u66f9\u519b\u4e94\u5927\u826f\u5c06\u4e4b\u4e00\u3002",
            "\u590f\u4faf\u60c7\uff0c\u5b57\u5143\u8ba9\uff0c\u66f9\u64cd\u540c\u65cf\u5144\u5f1f\u3002\u5e7c\u4e60\u67aa\u68d2\uff0c\u6027\u683c\u521a\u70c8\uff0c\u6b66\u827a\u8fc7\u4eba\u3002\u66f9\u64cd\u9648\u7559\u8d77\u5175\u65f6\u7387\u4f17\u6765\u6295\uff0c\u81ea\u6b64\u968f\u64cd\u5f81\u6218\u56db\u65b9\u3002\u5f81\u8ba8\u5415\u5e03\u65f6\uff0c\u88ab\u5415\u5e03\u624b\u4e0b\u66f9\u6027\u5077\u88ad\uff0c\u5c04\u778e\u5de6\u773c\uff0c\u60c7\u201c\u62d4\u77e2\u5556\u775b\u201d\uff0c\u540e\u594b\u529b\u523a\u6b7b\u66f9\u6027\uff0c\u4e24\u519b\u65e0\u4e0d\u9a87\u7136\u3002",
            "\u8340\u6538\uff0c\u5b57\u516c\u8fbe\u3002\u884c\u4e8b\u5468\u5bc6\u4e25\u8c28\uff0c\u5584\u4e8e\u8c0b\u5212\uff0c\u4ece\u5f81\u5f20\u7ee3\u3001\u5415\u5e03\u3001\u8881\u7ecd\u7b49\uff0c\u5c61\u8fdb\u5947\u7b56\u3002\u66f9\u64cd\u79f0\u5176\u201c\u975e\u5e38\u4eba\u4e5f\uff0c\u543e\u5f97\u4e8e\u4e4b\u8ba1\u4e8b\uff0c\u5929\u4e0b\u5f53\u4f55\u5fe7\u54c9\u201d\uff0c\u5bf9\u5176\u751a\u4e3a\u501a\u91cd\u3002",
            "\u7a0b\u6631\uff0c\u5b57\u4ef2\u5fb7\u3002\u8eab\u6000\u5947\u8c0b\uff0c\u6027\u60c5\u521a\u6bc5\uff0c\u80c6\u8bc6\u8fc7\u4eba\u3002\u5929\u5b50\u8fc1\u90fd\u8bb8\u660c\u4e4b\u540e\u51fa\u4efb\u5c1a\u4e66\uff0c\u6d4e\u9633\u592a\u5b88\uff0c\u540e\u5347\u4efb\u632f\u5a01\u5c06\u519b\u3002\u4e09\u56fd\u65f6\u671f\u9b4f\u56fd\u540d\u58eb\u4e4b\u4e00\u3002"};
    // Per general: leadership, strength, intelligence, troop type.
    private static final byte[][] generalStats = {{85, 70, 83, 0}, {79, 66, 85, 2}, {79, 85, 66, 0}, {82, 84, 71, 1},
            {81, 80, 68, 2}, {80, 82, 69, 1}, {68, 60, 84, 0}, {66, 62, 82, 0}, {82, 70, 79, 0}, {77, 85, 58, 1},
            {78, 84, 60, 1}, {70, 78, 64, 2}, {69, 63, 82, 0}, {68, 71, 67, 0}, {75, 68, 72, 0}, {73, 71, 71, 2}};
    private static final String[] troopTypes = {"\u6b65\u5175", "\u9a91\u5175", "\u5f13\u5175"};
    private static final String[] armyNames = {"\u4e2d\u519b", "\u5de6\u5148\u950b", "\u53f3\u5148\u950b", "\u5de6\u519b",
            "\u53f3\u519b"};
    /**
     * Indexed [attacking troop type][defending troop type]. It is added to the matching side's
     * combat power.
     */
    private static final byte[][] terrainBonus = {{0, -25, 25}, {50, 0, 25}, {0, 50, 0}};
    /**
     * Starting troop pools: [side][troop type].
     */
    private static final int[][] baseSupply = {{32000, 16000, 12000}, {56000, 32000, 28000}};
    private static final String[] seasons = {"\u6625", "\u590f", "\u79cb", "\u51ac"};
    // Per troop type: sprite frame sequences for each battle phase.
    private static final byte[][][] animFrames = {{{0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 2, 0, 1, 0, 2},
            {-1, -1, 0, -1, -1, 0, -1, -1}, {1, 3, 4, 4, 0}, {0, 0, 6, 6, 6}},
            {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 1, 0, 1, 0, 1}, {-1, -1, 0, -1, -1, 0, -1, -1}, {0, 2, 3, 2, 4},
            {0, 0, 5, 5, 5}},
            {{0, 0, 0, 0, 0, 0, 0, 0}, {0, 1, 0, 2, 0, 1, 0, 2}, {-1, -1, 0, -1, -1, 0, -1, -1}, {3, 4, 8, 8, 3},
            {0, 0, 6, 6, 6}}};
    private static final String[][] storyTexts = {{"\u4e1c\u6c49\u672b\u5e74\uff0c\u5929\u4e0b\u7fa4\u96c4\u5272\u636e\uff0c\u6218\u4e71\u4e0d\u4f11\uff0c\u81f3\u5efa\u5b89\u5e74\u95f4\uff0c\u5df2\u57fa\u672c\u786e\u7acb\u4e86\u66f9\u64cd\u8881\u7ecd\u4e24\u5927\u52bf\u529b\u6cbf\u9ec4\u6cb3\u5206\u636e\u5357\u5317\u7684\u5c40\u9762\u3002\u8881\u7ecd\u62e5\u5175\u6570\u5341\u4e07\uff0c\u9a7b\u9ec4\u6cb3\u5317\u5cb8\uff1b\u66f9\u64cd\u5219\u4f4d\u4e8e\u9ec4\u6cb3\u5357\u5cb8\uff0c\u56e0\u5176\u5c06\u6c49\u732e\u5e1d\u63a5\u81f3\u8bb8\u660c\uff0c\u5177\u6709\u4e86\u201c\u631f\u5929\u5b50\u4ee5\u4ee4\u8bf8\u4faf\u201d\u7684\u653f\u6cbb\u52bf\u529b\u3002//\u5efa\u5b89\u4e94\u5e74\uff0c\u8881\u7ecd\u8d77\u5175\u5341\u4e07\uff0c\u5927\u4e3e\u5357\u4e0b\u653b\u66f9\uff0c\u66f9\u64cd\u4e0e\u8881\u7ecd\u4e4b\u6218\u7531\u6b64\u5c55\u5f00\u3002",
            "\u8881\u7ecd\u5927\u519b\u5357\u4e0b\uff0c\u7cbe\u5175\u5341\u4e07\uff0c\u9a91\u4e58\u4e07\u4f59\uff0c\u6b64\u756a\u6089\u5e08\u800c\u8d77\uff0c\u5fd7\u5728\u706d\u543e\u4e8e\u4e00\u5f79\u3002\u5f53\u771f\u5929\u610f\u4ea1\u64cd\u4e4e\uff1f",
            "\u5929\u4e0b\u5206\u5d29\uff0c\u4e5d\u5dde\u5e45\u88c2\uff0c\u5f53\u82f1\u96c4\u4f5c\u4e3a\u4e4b\u65f6\u3002\u4e1e\u76f8\u4e43\u53d7\u5929\u547d\u4e4b\u4eba\uff0c\u6c14\u76f8\u97ec\u7565\u5747\u975e\u8881\u7ecd\u53ef\u6bd4\u3002\u7528\u5175\u8d35\u7cbe\u4e0d\u8d35\u4f17\uff0c\u7ecd\u519b\u867d\u591a\uff0c\u4e0d\u8db3\u60e7\u4e5f\u3002",
            "\u552f\u5949\u5b5d\u77e5\u543e\u5fc3\u5ff5\u4e5f\u3002\u4f9d\u541b\u610f\u5f53\u5982\u4f55\u4f5c\u4e3a\uff1f",
            "\u5175\u9a6c\u672a\u52a8\uff0c\u7cae\u8349\u5148\u884c\u3002\u516c\u53ef\u9063\u7cbe\u5175\u70e7\u5176\u7cae\u8349\uff0c\u52a8\u5176\u519b\u5fc3\uff0c\u5219\u8881\u519b\u4e0d\u6218\u81ea\u4e71\u3002",
            "\u679c\u5982\u6b64\u5219\u8881\u519b\u4e0d\u8db3\u60a3\u3002\u6b64\u4e43\u5929\u8d50\u5148\u751f\u52a9\u64cd\u77e3\u3002",
            "\u6e38\u620f\u4ecb\u7ecd\uff1a//\u6bcf\u4e00\u5b63\u4e2d\uff0c\u4f60\u53ef\u4ee5\u9009\u62e9\u653b\u6253\u654c\u65b9\u7684\u57ce\u6c60\uff0c\u6216\u901a\u8fc7\u5f81\u5175\u6765\u6269\u5145\u81ea\u5df1\u7684\u519b\u961f\u3002",
            "\u901a\u8fc7\u4f5c\u6218\uff0c\u5c06\u9886\u7684\u7edf\u5e05\u529b\u3001\u6b66\u529b\u3001\u53ca\u667a\u529b\u90fd\u5c06\u5f97\u5230\u63d0\u9ad8\uff08\u5c06\u9886\u5934\u50cf\u65c1\u7684\u84dd\u3001\u7ea2\u3001\u7eff\u8272\u6307\u793a\u6761\u5206\u522b\u4ee3\u8868\u5176\u7edf\u5e05\u529b\u3001\u6b66\u529b\u3001\u53ca\u667a\u529b\uff09\u3002",
            "\u8fdb\u653b\u65f6\uff0c\u53ef\u4ee5\u9009\u62e9\u666e\u901a\u653b\u51fb\u3001\u5f3a\u653b\u3001\u6216\u662f\u5077\u88ad\u3002//\u5c06\u9886\u7684\u7edf\u5e05\u529b\u51b3\u5b9a\u4e86\u53ef\u4ee5\u7531\u4ed6\u6307\u6325\u7684\u90e8\u961f\u7684\u89c4\u6a21\uff0c\u540c\u65f6\u4e5f\u4f1a\u5f71\u54cd\u4ed6\u7684\u90e8\u961f\u7684\u6218\u6597\u529b\u3002",
            "\u53d1\u52a8\u5f3a\u653b\u7684\u6210\u529f\u7387\u7531\u53cc\u65b9\u5c06\u9886\u7684\u6b66\u529b\u6240\u51b3\u5b9a\uff0c\u53cc\u65b9\u5c06\u9886\u7684\u667a\u529b\u51b3\u5b9a\u53d1\u52a8\u5077\u88ad\u7684\u6210\u529f\u7387\u3002"},
            {"\u679c\u5982\u5148\u751f\u6240\u8a00\uff0c\u70e7\u5176\u7cae\u8349\uff0c\u65ad\u5176\u540e\u63f4\uff0c\u8881\u519b\u6298\u635f\u65e0\u6570\uff0c\u58eb\u6c14\u5927\u632b\u3002\u5b98\u6e21\u3001\u5ef6\u6d25\u3001\u767d\u9a6c\u4e09\u5f79\uff0c\u52bf\u5982\u7834\u7af9\u3002",
            "\u8881\u672c\u521d\u5f53\u4e16\u67ad\u96c4\uff0c\u7136\u5916\u5bbd\u5185\u5fcc\uff0c\u6c14\u56a3\u91cf\u72ed\u3002\u6b64\u756a\u8fde\u5931\u4e09\u5f79\uff0c\u5fc5\u81ea\u4e71\u5176\u9635\uff0c\u660e\u516c\u5f53\u8d81\u52bf\u56fe\u4e4b\u3002",
            "\u516c\u77e5\u64cd\u5fc3\u610f\u8033\u3002\u7136\u767e\u8db3\u4e4b\u866b\uff0c\u52bf\u4ea6\u96be\u4e3a\u3002",
            "\u4eca\u53ef\u8bc8\u79f0\u6b32\u9063\u5927\u519b\u5206\u653b\u9ece\u9633\u90ba\u57ce\u4e24\u5730\uff0c\u65ad\u8881\u5175\u5f52\u8def\u3002\u8881\u7ecd\u95fb\u4e4b\uff0c\u5fc5\u5206\u5175\u62d2\u6211\u3002\u4e58\u5176\u5175\u52a8\u65f6\u51fb\u4e4b\uff0c\u7ecd\u53ef\u7834\u4e5f\u3002",
            "\u5584\uff0c\u7686\u4f9d\u5148\u751f\u884c\u4e8b\u3002"},
            {"\u968f\u6218\u52bf\u6e10\u9893\uff0c\u8881\u7ecd\u7684\u8eab\u4f53\u4e5f\u6bcf\u51b5\u6108\u4e0b\uff1b\u60ca\u95fb\u9ece\u9633\u90ba\u57ce\u5931\u5b88\uff0c\u7ec8\u4e8e\u4e00\u547d\u545c\u547c\uff0c\u5410\u8840\u800c\u6b7b\u3002",
            "\u7a7a\u62db\u4fca\u6770\u4e09\u5343\u5ba2\uff0c\u6f2b\u6709\u82f1\u96c4\u767e\u4e07\u5175\u3002\u8881\u672c\u521d\u636e\u56db\u5dde\u4e4b\u5730\uff0c\u5e26\u7532\u767e\u4e07\uff0c\u7ec8\u843d\u5f97\u8eab\u6b7b\u4eba\u7b11\uff0c\u53f9",
            "\u901d\u8005\u5df2\u77e3\uff0c\u7136\u8881\u6c0f\u5c1a\u6709\u8c2d\u3001\u7199\u3001\u5c1a\u4e09\u5b50\uff0c\u5176\u52bf\u4e0d\u53ef\u5c0f\u89d1\uff0c\u7eb5\u4e4b\u6050\u4e3a\u540e\u60a3\u3002",
            "\u679c\u5982\u6b64\uff0c\u4f55\u4ee5\u56fe\u4e4b\uff1f",
            "\u8881\u6c0f\u5e9f\u957f\u7acb\u5e7c\uff0c\u81f4\u624b\u8db3\u4e3a\u60a3\uff0c\u6b64\u660e\u516c\u6240\u4ee5\u8f7b\u53d6\u9ece\u9633\u90ba\u57ce\u4e4b\u6545\u3002\u5144\u5f1f\u8c17\u9699\uff0c\u5fc5\u81ea\u76f8\u6b8b\uff0c\u9042\u9010\u4e00\u51fb\u7834\uff0c\u5219\u6cb3\u5317\u4e4b\u4e71\u5e73\u77e3\u3002",
            "\u5175\u9769\u75b2\u4e8e\u5916\uff0c\u8c0b\u81e3\u8bdb\u4e8e\u5185\uff0c\u571f\u5d29\u74e6\u89e3\uff0c\u5929\u706d\u8881\u6c0f\u4e5f\u3002"},
            {"\u8881\u8c2d\u6218\u6b7b\uff0c\u8881\u7199\u8881\u5c1a\u5f03\u57ce\u897f\u9003\uff0c\u6295\u5954\u5e7d\u5dde\u523a\u53f2\u4e4c\u6853\u800c\u53bb\u3002",
            "\u8881\u8c2d\u5df2\u706d\uff0c\u7199\u5c1a\u4e8c\u4eba\u52bf\u7a77\u529b\u5c3d\uff0c\u8fdc\u6295\u8fbd\u897f\u4e4c\u6853\u3002\u4e4c\u6853\u6240\u5904\u504f\u8fdc\uff0c\u62e5\u5175\u6570\u4e07\uff0c\u5148\u751f\u4ee5\u4e3a\u5982\u4f55\uff1f",
            "\u5175\u8d35\u795e\u901f\u3002\u4e58\u5176\u65e0\u5907\uff0c\u5352\u7136\u51fb\u4e4b\uff0c\u5fc5\u53ef\u7834\u4e5f\u3002",
            "\u5949\u5b5d\u6240\u8a00\u6781\u662f\u3002"},
            {"\u8881\u7199\u8881\u5c1a\u88ab\u65a9\uff0c\u8881\u6c0f\u5bb6\u65cf\u5f7b\u5e95\u8986\u706d\u3002\u66f9\u64cd\u5b9e\u73b0\u4e86\u5176\u7edf\u4e00\u5317\u65b9\u7684\u5bbf\u613f\u3002",
            "\u7199\u5c1a\u4e8c\u5b50\u5df2\u9664\uff0c\u6cb3\u5317\u4e4b\u5730\u5c3d\u5f52\u4e1e\u76f8\u3002\u543e\u5c1d\u5ff5\u56db\u65b9\u4e4b\u60a3\uff0c\u83ab\u5927\u4e8e\u6cb3\u5317\uff1b\u6cb3\u5317\u65e2\u5e73\uff0c\u5219\u9738\u4e1a\u6210\u77e3\u3002//\u5317\u65b9\u65e2\u5b9a\uff0c\u4eca\u8fd8\u8bb8\u90fd\uff0c\u5b9c\u65e9\u5efa\u4e0b\u6c5f\u5357\u4e4b\u7b56\u3002",
            "\u543e\u6709\u6b64\u5fd7\u4e45\u77e3\u3002",
            "\u4e1e\u76f8\u4efb\u5929\u4e0b\u4e4b\u667a\u529b\uff0c\u4ee5\u9053\u5fa1\u4e4b\uff0c\u65e0\u6240\u4e0d\u53ef\u3002",
            "\u5148\u751f\uff0c\u5f53\u4e16\u4e4b\u5f20\u826f\u3002\u4f7f\u5b64\u6210\u5927\u4e8b\u8005\uff0c\u5148\u751f\u4e5f\uff01",
            ""}};
    // Per story line: -2 marks the line replaced by the final record text.
    private static final int[][] stageTargets = {{-1, 0, 1, 0, 1, 0, 1, 1, 1, 1}, {0, 1, 0, 1, 0}, {-1, 0, 1, 0, 1, 0},
            {-1, 0, 1, 0}, {-1, 1, 0, 1, 0, -2}};
    /**
     * Colour of each stat bar, in the order of generals entries 0 to 2.
     */
    private static final int[] barColors = {4556, 14483456, 47906};
    /**
     * Each of these arrays is appended to a general's name in the combat dialog, with one entry
     * picked at random.
     */
    private static final String[] strongAttackShouts = {"\u5339\u592b\uff0c\u770b\u62db\uff01", "\uff0c\u7eb3\u547d\u6765\uff01"};
    private static final String[] strongAttackReplies = {"\uff0c\u53ef\u7b11\u6c5d\u4e0d\u81ea\u91cf\u529b\uff01",
            "\uff0c\u7ad6\u5b50\u4e0d\u8fc7\u5982\u6b64\uff0c\u8fd8\u4e0d\u901f\u9000\uff01"};
    private static final String[] ambushShouts = {"\uff0c\u6c5d\u547d\u4f11\u77e3\uff01", "\uff0c\u9886\u6b7b\u53ef\u4e5f\uff01"};
    private static final String[] ambushReplies = {"\uff0c\u96d5\u866b\u5c0f\u6280\uff01",
            "\uff0c\u533a\u533a\u5c0f\u8ba1\u4f55\u4ee5\u52a8\u6211\u5206\u6beb\uff1f\uff01"};
    private static String leftLabelText = null;
    private static String rightLabelText = null;
    private static Image bannerImage;
    private static int bannerHalfWidth;
    private static int bannerHeight;
    /**
     * These arrays describe the active item list: height per item, whether it is shown and
     * selectable, and the selected index.
     */
    public static int[] menuHeights;
    public static boolean[] menuEnabled;
    public static int menuSel;
    private static int boundsTop;
    private static int boundsBottom;
    private static int boundsLeft;
    private static int boundsRight;
    /**
     * Top of each item relative to the start of the list. Disabled items add no height.
     */
    private static int[] itemOffsets;
    private static int scrollOffset;
    private static int scrollFloor;
    private static int scrollCeil;
    /**
     * State of the single text box shared by all text screens and dialogs. setTextBox fills it.
     */
    private static String[] wrappedLines;
    private static int textBoxTop;
    private static int textBoxBottom;
    private static int textBoxLeft;
    private static int textBoxRight;
    private static int textY;
    private static int textMinY;
    private static int textMaxY;
    private static int textColor;
    private static int textScrollDir;
    /**
     * The one sound that may play. playSound stops any previous player first.
     */
    private static Player soundPlayer;

    /**
     * The first call builds the singleton, reads the screen size through initCanvas, enters the
     * first splash, shows the canvas and starts the loop thread. running is set before the thread
     * starts so its loop does not exit at once. Later calls only resume. RuntimeExceptions are
     * logged instead of reaching the caller.
     */
    public static void start(MidletHost midlet) {
        try {
            if (GameCanvas.instance == null) {
                GameCanvas.instance = new GameCanvas();
                GameCanvas.host = midlet;
                // Every text layout below is derived from this font's height.
                GameCanvas.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                GameCanvas.fontHeight = GameCanvas.font.getHeight();
                // -1 means nothing waiting. run() calls handleInput only when one of the two
                // differs from -1.
                GameCanvas.pendingKey = -1;
                GameCanvas.pendingRelease = -1;
                GameCanvas.lastKey = 0;
                GameCanvas.lastRelease = 0;
                GameCanvas.instance.initCanvas();
                beginIntro();
                GameCanvas.needsRedraw = true;
                GameCanvas.fullRedraw = true;
                Display.getDisplay(GameCanvas.host).setCurrent(GameCanvas.instance);
                GameCanvas.running = true;
                GameCanvas.paused = false;
                GameCanvas.painting = false;
                new Thread(GameCanvas.instance).start();
            }
            else {
                resume();
            }
        }
        catch (RuntimeException ex) {
            logException(ex);
        }
    }

    /**
     * Makes the loop sleep a second per pass without input or updates. hideNotify calls it.
     */
    public static void pause() {
        GameCanvas.paused = true;
    }

    /**
     * Forces a full repaint on the next tick. It also clears painting so the next pass runs its
     * logic at once.
     */
    public static void resume() {
        GameCanvas.needsRedraw = true;
        GameCanvas.fullRedraw = true;
        GameCanvas.paused = false;
        GameCanvas.painting = false;
    }

    /**
     * The loop finishes its current pass, leaves, and then calls notifyDestroyed on the host.
     */
    public static void stop() {
        GameCanvas.running = false;
    }

    /**
     * One pass about every 200 ms: input first, then updateState, then a repaint of the whole
     * buffer if anything asked for one. The order matters, because several handlers only set a
     * timer or a direction that the update of the same pass then acts on (fastForward,
     * setTurnDelay, held direction keys). Only one press and one release are seen per pass, and a
     * newer event overwrites one not yet handled.
     */
    public void run() {
        try {
            int idleTicks = 0;
            while (GameCanvas.running) {
                if (!GameCanvas.paused) {
                    // Logic waits while paint is drawing, so state is not changed under the
                    // painter. After four skipped passes in a row it goes ahead anyway.
                    if (!GameCanvas.painting || idleTicks > 3) {
                        idleTicks = 0;
                        if (GameCanvas.pendingKey != -1 || GameCanvas.pendingRelease != -1) {
                            handleInput();
                            // Cleared after handling, so each event is acted on in one pass only
                            // and a newly entered state starts with no input.
                            GameCanvas.pendingKey = -1;
                            GameCanvas.pendingRelease = -1;
                        }
                        updateState();
                        if (GameCanvas.needsRedraw) {
                            GameCanvas.needsRedraw = false;
                            GameCanvas.instance.repaint(0, 0, GameCanvas.bufferWidth, GameCanvas.bufferHeight);
                        }
                    }
                    else {
                        ++idleTicks;
                    }
                    Thread.sleep(200L);
                }
                else {
                    Thread.sleep(1000L);
                }
            }
            GameCanvas.host.notifyDestroyed();
        }
        catch (InterruptedException ex) {
            logException(ex);
        }
        catch (RuntimeException ex) {
            logException(ex);
        }
    }

    /**
     * Plays "/" + name + ".mid" from the JAR; one sound at a time, so a sound still playing is
     * stopped first.
     */
    public static void playSound(String name) {
        stopSound();
        try {
            // IOException and MediaException from creating or starting the player are only logged,
            // so a sound failure does not interrupt the game.
            GameCanvas.soundPlayer = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/" + name + ".mid"), "audio/midi");
            GameCanvas.soundPlayer.start();
        }
        catch (IOException ex) {
            logException(ex);
        }
        catch (MediaException ex) {
            logException(ex);
        }
    }

    /**
     * Stops, closes and forgets the current player. close runs even when stop throws, and the null
     * check makes a second call do nothing.
     */
    public static void stopSound() {
        if (GameCanvas.soundPlayer != null) {
            try {
                GameCanvas.soundPlayer.stop();
            }
            catch (MediaException ex) {
                logException(ex);
            }
            GameCanvas.soundPlayer.close();
            GameCanvas.soundPlayer = null;
        }
    }

    public static void logException(Exception ex) {
        ex.printStackTrace();
    }

    /**
     * State 1 is the first splash picture. The timers of 1 and 2 lead on to 3.
     */
    public static void beginIntro() {
        changeState((byte) 1);
    }

    /**
     * Switches screens in three steps. prevState drops to 0 first, and renderState has no case for
     * 0, so a paint on the UI thread during the switch draws nothing rather than a screen whose
     * images are half freed. The old state's resources are freed, the new state's loader runs, and
     * only then is prevState set, so painting resumes on the new screen with a full redraw. A
     * loader may call changeState itself (22 jumps to 31), and the outer call then ends with
     * prevState equal to the inner target.
     */
    private static void changeState(byte newState) {
        GameCanvas.prevState = 0;
        GameCanvas.pendingState = newState;
        // Only the states listed own resources to free. Other states keep what an earlier one
        // loaded: menu images loaded in 10 stay through 11, 12, 17 and 18 and are freed only when
        // 19 is left.
        switch (GameCanvas.state) {
            case 1:
            case 2:
            case 3:
            case 99: {
                unloadSplashImages();
                break;
            }
            case 16:
            case 18: {
                clearText();
                break;
            }
            case 19: {
                unloadMenuImages();
                break;
            }
            case 31: {
                unloadMapView();
                break;
            }
            case 39: {
                unloadMapImages();
                break;
            }
            case 67: {
                cleanupCombat();
                break;
            }
            case 88: {
                unloadBattle();
                break;
            }
            case 98: {
                unloadGameImages();
                break;
            }
        }
        // Lets memory from the old screen be reclaimed before the new one allocates its images.
        System.gc();
        GameCanvas.state = newState;
        try {
            // An IOException from a loader is logged and the switch still completes.
            switch (GameCanvas.state) {
                case 1:
                case 2:
                case 3:
                case 99: {
                    loadSplashImages();
                    break;
                }
                case 10: {
                    loadMenuImages();
                    break;
                }
                case 11:
                case 12:
                case 17: {
                    buildMenuItems();
                    break;
                }
                case 16:
                case 18: {
                    showInfoText();
                    break;
                }
                case 20: {
                    loadGameImages();
                    break;
                }
                case 21: {
                    loadMapImages();
                    break;
                }
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27: {
                    buildSubMenu();
                    break;
                }
                case 31: {
                    loadMapView();
                    break;
                }
                case 32:
                case 33: {
                    buildBattleInfo();
                    break;
                }
                case 38: {
                    showStoryText();
                    break;
                }
                case 60: {
                    initBattle();
                    break;
                }
                case 61: {
                    startBattle();
                    break;
                }
                case 62: {
                    startTurn();
                    break;
                }
                case 63: {
                    loadCommandMenu();
                    break;
                }
                case 64:
                case 65: {
                    prepareUnitTurn();
                    break;
                }
                case 66: {
                    startPathAnim();
                    break;
                }
                case 67: {
                    prepareCombat();
                    break;
                }
            }
        }
        catch (IOException ex) {
            logException(ex);
        }
        GameCanvas.prevState = GameCanvas.state;
        GameCanvas.needsRedraw = true;
        GameCanvas.fullRedraw = true;
    }

    /**
     * Routes the pending event to the current state's handler. States without a case (10, 19, 20,
     * 21, 39, 60, 88, 98) ignore input and move on by themselves in updateState.
     */
    public static void handleInput() {
        switch (GameCanvas.state) {
            case 1:
            case 2:
            case 3:
            case 99: {
                handleSplash();
                break;
            }
            case 11:
            case 12:
            case 17:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 63: {
                handleMenuKey();
                break;
            }
            case 16:
            case 18:
            case 32:
            case 33: {
                handleScroll();
                break;
            }
            case 31: {
                handleMapBack();
                break;
            }
            case 38: {
                advanceStory();
                break;
            }
            case 61: {
                fastForward();
                break;
            }
            case 62: {
                setTurnDelay();
                break;
            }
            case 64:
            case 65: {
                handleBattleKey();
                break;
            }
            case 66: {
                skipMoveAnim();
                break;
            }
            case 67: {
                handleCombatKey();
                break;
            }
            case 68: {
                handleDefeatKey();
                break;
            }
            case 70: {
                finishBattle();
                break;
            }
        }
    }

    /**
     * Per-tick work for the current state. The one-step states 10, 19, 20, 21, 39, 60, 88 and 98
     * pass on in the first tick after they load. States not listed here, such as the menus, 63,
     * 68, 70 and 99, change only on input.
     */
    public static void updateState() {
        switch (GameCanvas.state) {
            case 1:
            case 2:
            case 3: {
                tickSplash();
                break;
            }
            case 10:
            case 19: {
                advanceFromMenu();
                break;
            }
            case 16:
            case 18:
            case 32:
            case 33:
            case 38: {
                updateTextView();
                break;
            }
            case 20:
            case 98: {
                advanceFromGameImages();
                break;
            }
            case 21:
            case 39: {
                advanceCampaign();
                break;
            }
            case 31: {
                tickTimer();
                break;
            }
            case 60:
            case 88: {
                advanceFromBattle();
                break;
            }
            case 61: {
                tickBattleDelay();
                break;
            }
            case 62: {
                tickTurnDelay();
                break;
            }
            case 64:
            case 65: {
                tickBattle();
                break;
            }
            case 66: {
                animateMove();
                break;
            }
            case 67: {
                stepCombat();
                break;
            }
        }
    }

    /**
     * Draws by prevState rather than state. prevState holds a state only after changeState has
     * finished loading it, and holds 0 (no case) during a switch. States 10, 19, 20, 21, 39, 60,
     * 88 and 98 have no drawing case.
     */
    public static void renderState(Graphics g) {
        switch (GameCanvas.prevState) {
            case 1:
            case 2:
            case 3:
            case 99: {
                drawSplash(g);
                break;
            }
            case 11:
            case 12:
            case 17:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27: {
                drawFrame(g);
                break;
            }
            case 16:
            case 18: {
                drawTextScreen(g);
                break;
            }
            case 31: {
                drawWorldMap(g);
                break;
            }
            case 32:
            case 33:
            case 38: {
                drawInfoScreen(g);
                break;
            }
            case 61: {
                drawCityName(g);
                break;
            }
            case 62: {
                drawSideLabel(g);
                break;
            }
            case 63: {
                drawCommandMenu(g);
                break;
            }
            case 64:
            case 65: {
                drawBattleBoard(g);
                break;
            }
            case 66: {
                drawUnits(g);
                break;
            }
            case 67: {
                drawCombat(g);
                break;
            }
            case 68: {
                drawDefeatText(g);
                break;
            }
            case 70: {
                drawResultText(g);
                break;
            }
        }
    }

    /**
     * States 1 and 2 only need a title picture on a plain fill. States 3 and 99 also need the
     * background drawSplash tiles under it, and they show a left soft key. stateTimer is reset for
     * tickSplash.
     */
    private static void loadSplashImages() throws IOException {
        GameCanvas.stateTimer = 0;
        switch (GameCanvas.state) {
            case 1: {
                GameCanvas.titleImage = Image.createImage("/1.png");
                break;
            }
            case 2: {
                GameCanvas.titleImage = Image.createImage("/2.png");
                break;
            }
            case 3: {
                GameCanvas.titleImage = Image.createImage("/g.png");
                GameCanvas.bgImage = Image.createImage("/gbg.png");
                setSoftKeys("\u786e\u5b9a", null);
                break;
            }
            case 99: {
                GameCanvas.titleImage = Image.createImage("/e.png");
                GameCanvas.bgImage = Image.createImage("/gbg.png");
                setSoftKeys("\u786e\u5b9a", null);
                break;
            }
        }
    }

    private static void unloadSplashImages() {
        GameCanvas.titleImage = null;
        GameCanvas.bgImage = null;
        System.gc();
    }

    /**
     * On the first three splash screens any key event, even a release, skips ahead. Record 0 is
     * read into saveData here, before the main menu builds its items from it, and the theme plays
     * when the sound flag saveData[2] is 1. On the ending picture (99) only a press counts; it
     * leaves through 39 with afterBattle set, which unloads the game images and returns to the
     * main menu.
     */
    private static void handleSplash() {
        if (GameCanvas.state != 99) {
            // loadRecords fills this array in place. If the store does not exist yet, it is
            // created from buildDefaultSave.
            final byte[][] record = new byte[1][];
            loadRecords(record, 0);
            GameCanvas.saveData = record[0];
            if (GameCanvas.saveData[2] == 1) {
                playSound("g");
            }
            changeState((byte) 10);
        }
        else if (GameCanvas.pendingKey != -1) {
            GameCanvas.afterBattle = true;
            changeState((byte) 39);
        }
    }

    /**
     * Each of the first two splashes stays seven ticks, because stateTimer 7 is the first value
     * above 6. State 3 has no case and waits for a key.
     */
    private static void tickSplash() {
        ++GameCanvas.stateTimer;
        if (GameCanvas.stateTimer > 6) {
            switch (GameCanvas.state) {
                case 1: {
                    changeState((byte) 2);
                    break;
                }
                case 2: {
                    changeState((byte) 3);
                    break;
                }
            }
        }
    }

    /**
     * For 3 and 99 the background is drawn once, centred, on each row. The gaps to its left and
     * right are filled with copies of its last quarter, stepping a quarter width at a time.
     * Example: bgW 128 on a 176-wide screen gives startX 24 and tileStep 32, so one strip at x -8
     * on the left and one at x 152 on the right. Rows repeat down the screen, and 1 and 2 get a
     * plain fill instead.
     */
    private static void drawSplash(final Graphics g) {
        if (GameCanvas.state != 1 && GameCanvas.state != 2) {
            final int bgW = GameCanvas.bgImage.getWidth();
            final int bgH = GameCanvas.bgImage.getHeight();
            final int startX = (GameCanvas.screenWidth - bgW) / 2;
            final int tileStep = bgW / 4;
            for (int row = 0; row <= GameCanvas.screenHeight / bgH; ++row) {
                int x = startX;
                while (x > 0) {
                    x -= tileStep;
                    drawImageClipped(g, GameCanvas.bgImage, x, bgH * row, tileStep * 3, 0, tileStep, bgH);
                }
                for (x = startX + tileStep * 4; x < GameCanvas.screenWidth; x += tileStep) {
                    drawImageClipped(g, GameCanvas.bgImage, x, bgH * row, tileStep * 3, 0, tileStep, bgH);
                }
                g.drawImage(GameCanvas.bgImage, startX, bgH * row, Graphics.TOP | Graphics.LEFT);
            }
        }
        else {
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        g.drawImage(GameCanvas.titleImage, (GameCanvas.screenWidth - GameCanvas.titleImage.getWidth()) / 2, (GameCanvas.screenHeight - GameCanvas.titleImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints row i of the current list with its top at y. In 26, the first five rows are army
     * slots showing troop icon, general portrait and troop count from armies[0][i]. In 25 and 27,
     * row i is general i with three stat bars, and 27 also prints the troop count of the slot
     * holding that general. The label is centred horizontally; the selected row is drawn twice,
     * one pixel apart in two colours, and other rows get a one-pixel shadow.
     */
    public static void drawListItem(final Graphics g, final int y, final int i, final boolean selected) {
        int textY;
        if (GameCanvas.state == 26 && i < 5) {
            final int[] army = GameCanvas.armies[0][i];
            final int y2 = y + 2;
            // Cards are 26 pixels wide (24 plus frame). (screenWidth/3 - 26)/2 centres one in the
            // left third, and (screenWidth*5/3 - 26)/2 centres one on the point five sixths across
            // the screen.
            drawTroopIcon(g, army[0], (GameCanvas.screenWidth / 3 - 24 - 2) / 2, y2);
            drawPortrait(g, army[2], (GameCanvas.screenWidth * 5 / 3 - 24 - 2) / 2, y2, true);
            final int x = (GameCanvas.screenWidth + 25) / 2;
            // The label and the 7-pixel digit row are centred together in the 32-pixel card, with
            // the count two pixels under the label.
            textY = y2 + (32 - GameCanvas.fontHeight - 7) / 2;
            drawNumber(g, army[1], x, textY + GameCanvas.fontHeight + 2);
        }
        else if (GameCanvas.state == 25) {
            final int y2 = y + 2;
            drawTroopIcon(g, GameCanvas.generalStats[i][3], (GameCanvas.screenWidth / 3 - 24 - 2) / 2, y2);
            int bx = (GameCanvas.screenWidth * 5 / 3 - 24 - 8) / 2;
            drawPortrait(g, i, bx, y2, true);
            bx += 26;
            g.setColor(16768256);
            g.fillRect(bx, y2, 6, 34);
            for (int n = 0; n <= 2; ++n) {
                g.setColor(0);
                g.fillRect(bx, y2 + 1, 1, 32);
                // Scales a stat of 0 to 100 to 32 pixels, so 85 gives 27. The black column drawn
                // first shows the missing part.
                final int h = GameCanvas.generals[i][n] * 32 / 100;
                g.setColor(GameCanvas.barColors[n]);
                g.fillRect(bx, y2 + 32 - h + 1, 1, h);
                bx += 2;
            }
            textY = y2 + (32 - GameCanvas.fontHeight) / 2;
        }
        else if (GameCanvas.state == 27) {
            final int y2 = y + 2;
            drawTroopIcon(g, GameCanvas.generalStats[i][3], (GameCanvas.screenWidth / 3 - 24 - 2) / 2, y2);
            int bx = (GameCanvas.screenWidth * 5 / 3 - 24 - 8) / 2;
            drawPortrait(g, i, bx, y2, true);
            bx += 26;
            g.setColor(16768256);
            g.fillRect(bx, y2, 6, 34);
            for (int n = 0; n <= 2; ++n) {
                g.setColor(0);
                g.fillRect(bx, y2 + 1, 1, 32);
                final int h = GameCanvas.generals[i][n] * 32 / 100;
                g.setColor(GameCanvas.barColors[n]);
                g.fillRect(bx, y2 + 32 - h + 1, 1, h);
                bx += 2;
            }
            final int x2 = (GameCanvas.screenWidth + 25) / 2;
            textY = y2 + (32 - GameCanvas.fontHeight) / 2;
            for (int j = 0; j < 5; ++j) {
                // Prints the troop count of every army slot whose general is i, lowering the label
                // above each number.
                if (GameCanvas.armies[0][j][2] == i) {
                    textY += (32 - GameCanvas.fontHeight - 7) / 2;
                    drawNumber(g, GameCanvas.armies[0][j][1], x2, textY + GameCanvas.fontHeight + 2);
                }
            }
        }
        else {
            textY = y + 1;
        }
        final int x = (GameCanvas.screenWidth - GameCanvas.font.stringWidth(GameCanvas.menuItems[i])) / 2;
        if (selected) {
            g.setColor(16763904);
            g.drawString(GameCanvas.menuItems[i], x + 1, textY, Graphics.TOP | Graphics.LEFT);
            g.setColor(16720418);
            g.drawString(GameCanvas.menuItems[i], x + 2, textY, Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.setColor(0);
            g.drawString(GameCanvas.menuItems[i], x, textY, Graphics.TOP | Graphics.LEFT);
            g.setColor(16777215);
            g.drawString(GameCanvas.menuItems[i], x + 1, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Menu artwork for drawFrame, drawBackground and the border piece of the text screen. It stays
     * loaded until state 19 is left.
     */
    private static void loadMenuImages() throws IOException {
        GameCanvas.bgImage = Image.createImage("/bg.png");
        GameCanvas.borderImage = Image.createImage("/dg.png");
        GameCanvas.cornerImage = Image.createImage("/s.png");
        GameCanvas.stripImage = Image.createImage("/bh.png");
        GameCanvas.sideImage = Image.createImage("/bv.png");
    }

    private static void unloadMenuImages() {
        GameCanvas.menuItems = null;
        GameCanvas.menuHeights = null;
        GameCanvas.menuEnabled = null;
        GameCanvas.bgImage = null;
        GameCanvas.borderImage = null;
        GameCanvas.cornerImage = null;
        GameCanvas.stripImage = null;
        GameCanvas.sideImage = null;
        System.gc();
    }

    /**
     * State 10 only loads images and passes to the main menu. State 19 has just freed them and
     * goes on to load the game images (20).
     */
    private static void advanceFromMenu() {
        if (GameCanvas.state == 10) {
            changeState((byte) 11);
        }
        else {
            changeState((byte) 20);
        }
    }

    /**
     * Fills from startY down with a vertical gradient, then lays the 32x24 bgImage tile over it in
     * a brick pattern, with odd rows shifted half a tile. stripImage then runs along the last six
     * pixels. The loops go one tile past the edges so partial tiles cover them.
     */
    private static void drawBackground(final Graphics g, final int startY) {
        fillGradient(g, 0, startY, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, 6710784, true);
        final int tileW = 32;
        final int tileH = 24;
        for (int i = 0; i <= GameCanvas.screenWidth / tileW; ++i) {
            for (int j = 0; j <= (GameCanvas.screenHeight - startY) / tileH; ++j) {
                int x = tileW * i;
                final int y = tileH * j + startY;
                if (j % 2 == 1) {
                    x += tileW / 2;
                }
                g.drawImage(GameCanvas.bgImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        final int stripW = GameCanvas.stripImage.getWidth();
        for (int k = 0; k <= GameCanvas.screenWidth / stripW; ++k) {
            g.drawImage(GameCanvas.stripImage, stripW * k, GameCanvas.screenHeight - 6, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Builds the main menu (11), the load-slot list (12) or the help list (17). The panel is sized
     * to the widest label but at least a third of the screen, plus 6 pixels. setMenuBounds then
     * lays the list out and selects the first enabled item. The panel spans from 12 pixels below
     * the top to 18 above the bottom, the same span drawFrame decorates.
     */
    private static void buildMenuItems() {
        switch (GameCanvas.state) {
            case 11: {
                GameCanvas.menuItems = new String[6];
                GameCanvas.menuItems[0] = "\u65b0\u6e38\u620f";
                GameCanvas.menuItems[1] = "\u7ee7\u7eed\u6e38\u620f";
                // Item 2's label follows the sound flag. executeMenuAction toggles the flag and
                // rebuilds this menu.
                if (GameCanvas.saveData[2] == 1) {
                    GameCanvas.menuItems[2] = "\u58f0\u97f3\uff1a\u5f00";
                }
                else {
                    GameCanvas.menuItems[2] = "\u58f0\u97f3\uff1a\u5173";
                }
                GameCanvas.menuItems[3] = "\u5e2e\u52a9";
                GameCanvas.menuItems[4] = "\u6700\u4f73\u6218\u7ee9";
                GameCanvas.menuItems[5] = "\u9000\u51fa";
                break;
            }
            case 12: {
                GameCanvas.menuItems = new String[4];
                for (int i = 0; i < 4; ++i) {
                    // Slot i's stored city index is saveData[9+i]. The label shows that index plus
                    // one and the name of the following city, the next target from that save.
                    GameCanvas.menuItems[i] = "\u5173\u5361 " + (GameCanvas.saveData[9 + i] + 1) + ": " + GameCanvas.cityNames[GameCanvas.saveData[9 + i] + 1];
                }
                break;
            }
            case 17: {
                GameCanvas.menuItems = new String[4];
                GameCanvas.menuItems[0] = "\u6e38\u620f\u4ecb\u7ecd";
                GameCanvas.menuItems[1] = "\u6e38\u620f\u89c4\u5219";
                GameCanvas.menuItems[2] = "\u6218\u6597\u65b9\u5f0f";
                GameCanvas.menuItems[3] = "\u5ba2\u670d\u4fe1\u606f";
                break;
            }
        }
        final int n = GameCanvas.menuItems.length;
        GameCanvas.menuHeights = new int[n];
        GameCanvas.menuEnabled = new boolean[n];
        int menuW = GameCanvas.screenWidth / 3;
        for (int j = 0; j < n; ++j) {
            GameCanvas.menuHeights[j] = GameCanvas.fontHeight + 3;
            GameCanvas.menuEnabled[j] = true;
            final int w = GameCanvas.font.stringWidth(GameCanvas.menuItems[j]);
            if (menuW < w) {
                menuW = w;
            }
        }
        menuW += 6;
        GameCanvas.menuTop = 12;
        GameCanvas.menuBottom = GameCanvas.screenHeight - 18;
        GameCanvas.menuLeft = (GameCanvas.screenWidth - menuW) / 2;
        GameCanvas.menuRight = (GameCanvas.screenWidth + menuW) / 2;
        // Continue needs saveData[0] set, meaning something was saved. The best-results item needs
        // a first entry whose year is not the empty marker 100 written by buildDefaultSave.
        // Disabled items take no space in setMenuBounds and the selection skips them.
        if (GameCanvas.state == 11) {
            if (GameCanvas.saveData[0] == 0) {
                GameCanvas.menuEnabled[1] = false;
            }
            if (GameCanvas.saveData[3] == 100) {
                GameCanvas.menuEnabled[4] = false;
            }
        }
        setMenuBounds(GameCanvas.menuTop, GameCanvas.menuBottom, GameCanvas.menuLeft, GameCanvas.menuRight);
        if (GameCanvas.state == 11) {
            setSoftKeys("\u786e\u5b9a", null);
        }
        else {
            setSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
        }
    }

    /**
     * Up and down move the selection. In every menu except the battle command menu, the left soft
     * key or fire confirms and the right soft key goes back one level. In the command menu (63),
     * the left soft key cancels and the right soft key or fire confirms. The key-7 guards stop
     * fire from also running the back action, which matters because the first branch may already
     * have changed state.
     */
    private static void handleMenuKey() {
        if (GameCanvas.pendingKey == 3) {
            prevItem();
            GameCanvas.needsRedraw = true;
            return;
        }
        if (GameCanvas.pendingKey == 4) {
            nextItem();
            GameCanvas.needsRedraw = true;
            return;
        }
        if (GameCanvas.pendingKey == 1 || GameCanvas.pendingKey == 7) {
            if (GameCanvas.state == 63) {
                if (GameCanvas.pendingKey != 7) {
                    cancelCommand();
                }
            }
            else {
                executeMenuAction();
            }
        }
        // Back targets: 12 and 17 return to the main menu. 22 leaves the campaign through 39 with
        // afterBattle set, which ends at the main menu. 23, 24 and 26 return to 22, 25 returns to
        // 23, and 27 returns to 26.
        if (GameCanvas.pendingKey == 2 || GameCanvas.pendingKey == 7) {
            switch (GameCanvas.state) {
                case 12:
                case 17: {
                    if (GameCanvas.pendingKey != 7) {
                        changeState((byte) 11);
                    }
                    break;
                }
                case 22: {
                    if (GameCanvas.pendingKey != 7) {
                        GameCanvas.afterBattle = true;
                        changeState((byte) 39);
                    }
                    break;
                }
                case 23:
                case 24:
                case 26: {
                    if (GameCanvas.pendingKey != 7) {
                        changeState((byte) 22);
                    }
                    break;
                }
                case 25: {
                    if (GameCanvas.pendingKey != 7) {
                        changeState((byte) 23);
                    }
                    break;
                }
                case 27: {
                    if (GameCanvas.pendingKey != 7) {
                        changeState((byte) 26);
                    }
                    break;
                }
                case 63: {
                    executeMenuAction();
                    break;
                }
            }
        }
    }

    /**
     * Painter for menu screens. Main menus (states below 19) get the decorative frame only on a
     * full redraw and otherwise repaint just the gradient panel and the items, which covers the
     * old highlight. Campaign menus (above 19) have no panel, so their whole background is redrawn
     * on every repaint. fullRedraw is cleared at the end.
     */
    private static void drawFrame(final Graphics g) {
        final int frameBgTop = GameCanvas.menuTop - 12;
        final int frameBgBottom = GameCanvas.menuBottom + 12;
        if (GameCanvas.fullRedraw || GameCanvas.state > 19) {
            drawBackground(g, frameBgTop);
        }
        if (GameCanvas.fullRedraw && GameCanvas.state < 19) {
            // borderImage is split in thirds: the first third goes at the top left and the last
            // two thirds at the bottom right.
            final int hw = GameCanvas.borderImage.getWidth() / 3;
            final int hh = GameCanvas.borderImage.getHeight();
            drawImageClipped(g, GameCanvas.borderImage, 0, frameBgTop + 12, 0, 0, hw, hh);
            drawImageClipped(g, GameCanvas.borderImage, GameCanvas.screenWidth - hw * 2, frameBgBottom - hh, hw, 0, hw * 2, hh);
            final int cornerW = GameCanvas.cornerImage.getWidth() / 2;
            final int cornerH = GameCanvas.cornerImage.getHeight();
            final int sideW = GameCanvas.sideImage.getWidth();
            final int sideH = GameCanvas.sideImage.getHeight();
            // cornerImage holds two corners side by side. Its left half is used left of the panel
            // and its right half to the right, at both top and bottom.
            drawImageClipped(g, GameCanvas.cornerImage, GameCanvas.menuLeft - sideW - cornerW, GameCanvas.menuTop - cornerH, 0, 0, cornerW, cornerH);
            drawImageClipped(g, GameCanvas.cornerImage, GameCanvas.menuLeft - sideW - cornerW, GameCanvas.menuBottom, 0, 0, cornerW, cornerH);
            drawImageClipped(g, GameCanvas.cornerImage, GameCanvas.menuRight + sideW, GameCanvas.menuTop - cornerH, cornerW, 0, cornerW, cornerH);
            drawImageClipped(g, GameCanvas.cornerImage, GameCanvas.menuRight + sideW, GameCanvas.menuBottom, cornerW, 0, cornerW, cornerH);
            final int shadowLeft = GameCanvas.menuLeft - sideW;
            final int shadowW = GameCanvas.menuRight - GameCanvas.menuLeft + sideW * 2;
            // Four nested bars above and below the panel form a bevel. Each colour is one pixel
            // shorter at each end than the one before (7, 5, 3 and 1 high).
            g.setColor(0);
            g.fillRect(shadowLeft, GameCanvas.menuTop - 7, shadowW, 7);
            g.fillRect(shadowLeft, GameCanvas.menuBottom, shadowW, 7);
            g.setColor(10044416);
            g.fillRect(shadowLeft, GameCanvas.menuTop - 6, shadowW, 5);
            g.fillRect(shadowLeft, GameCanvas.menuBottom + 1, shadowW, 5);
            g.setColor(16755302);
            g.fillRect(shadowLeft, GameCanvas.menuTop - 5, shadowW, 3);
            g.fillRect(shadowLeft, GameCanvas.menuBottom + 2, shadowW, 3);
            g.setColor(16772693);
            g.fillRect(shadowLeft, GameCanvas.menuTop - 4, shadowW, 1);
            g.fillRect(shadowLeft, GameCanvas.menuBottom + 3, shadowW, 1);
            // Clipped to the panel height so the last repeated side piece is cut at menuBottom.
            g.setClip(0, GameCanvas.menuTop, GameCanvas.screenWidth, GameCanvas.menuBottom - GameCanvas.menuTop);
            for (int i = 0; i <= (GameCanvas.menuBottom - GameCanvas.menuTop) / sideH; ++i) {
                g.drawImage(GameCanvas.sideImage, GameCanvas.menuLeft - sideW, GameCanvas.menuTop + sideH * i, Graphics.TOP | Graphics.LEFT);
                g.drawImage(GameCanvas.sideImage, GameCanvas.menuRight, GameCanvas.menuTop + sideH * i, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (GameCanvas.state < 19) {
            fillGradient(g, GameCanvas.menuLeft, GameCanvas.menuTop, GameCanvas.menuRight, GameCanvas.menuBottom, 10027008, 0, true);
        }
        paintMenu(g);
        GameCanvas.fullRedraw = false;
    }

    /**
     * Acts on the selected item of the current menu.
     */
    private static void executeMenuAction() {
        switch (GameCanvas.state) {
            case 11: {
                switch (GameCanvas.menuSel) {
                    // New game: fresh data from initGameData and storyIndex 0, so the opening
                    // story plays once the map images load (19, 20, 21, then 38).
                    case 0: {
                        initGameData();
                        GameCanvas.storyIndex = 0;
                        changeState((byte) 19);
                        break;
                    }
                    case 1: {
                        // saveData[1] is set only by a save to slot 1, 2 or 3. Without one, the
                        // automatic slot 0 is loaded directly and no story is shown (storyIndex
                        // -1).
                        if (GameCanvas.saveData[1] == 0) {
                            loadSlot(0);
                            GameCanvas.storyIndex = -1;
                            changeState((byte) 19);
                            break;
                        }
                        changeState((byte) 12);
                        break;
                    }
                    // Toggles sound and writes record 0 at once. The menu is then rebuilt, which
                    // resets the selection to the first item, so nextItem walks back to the sound
                    // item.
                    case 2: {
                        if (GameCanvas.saveData[2] == 1) {
                            GameCanvas.saveData[2] = 0;
                            stopSound();
                        }
                        else {
                            GameCanvas.saveData[2] = 1;
                        }
                        final byte[][] record = new byte[1][];
                        record[0] = GameCanvas.saveData;
                        saveRecords(record, 0);
                        changeState((byte) 11);
                        while (GameCanvas.menuSel != 2) {
                            nextItem();
                        }
                        break;
                    }
                    case 3: {
                        changeState((byte) 17);
                        break;
                    }
                    case 4: {
                        // One line per filled best-result entry (year under 100), each ending in
                        // '/' so wrapText breaks after it. The text screen then returns to the
                        // main menu.
                        GameCanvas.infoText = "";
                        for (int i = 0; i < 3; ++i) {
                            if (GameCanvas.saveData[3 + i * 2] < 100) {
                                GameCanvas.infoText = GameCanvas.infoText + (i + 1) + ": \u5efa\u5b89" + GameCanvas.saveData[3 + i * 2] + "\u5e74 " + GameCanvas.seasons[GameCanvas.saveData[3 + i * 2 + 1]] + "/";
                            }
                        }
                        GameCanvas.afterTextState = 11;
                        changeState((byte) 18);
                        break;
                    }
                    case 5: {
                        stop();
                        break;
                    }
                }
                break;
            }
            case 12: {
                // Rows are slots 0 to 3 in order, so the selected row is the slot number.
                loadSlot(GameCanvas.menuSel);
                GameCanvas.storyIndex = -1;
                changeState((byte) 19);
                break;
            }
            case 17: {
                switch (GameCanvas.menuSel) {
                    case 0: {
                        GameCanvas.infoText = "\u4e1c\u6c49\u672b\u5e74\uff0c\u5929\u4e0b\u7fa4\u96c4\u5272\u636e\uff0c\u6218\u4e71\u4e0d\u4f11\u3002\u5efa\u5b89\u4e94\u5e74\uff0c\u8881\u7ecd\u8d77\u5175\u5341\u4e07\uff0c\u5927\u4e3e\u5357\u4e0b\u653b\u66f9\uff0c\u66f9\u64cd\u4e0e\u8881\u7ecd\u4e4b\u6218\u7531\u6b64\u5c55\u5f00\u3002//\u5728\u201c\u67ad\u96c4\uff1a\u66f9\u64cd\u4e0e\u8881\u7ecd\u201d\u4e2d\uff0c\u4f60\u5c06\u6307\u6325\u66f9\u64cd\u4e00\u65b9\uff0c\u4e0e\u8881\u7ecd\u4e00\u51b3\u96cc\u96c4\uff0c\u91cd\u73b0\u8fd9\u6bb5\u8f89\u714c\u7684\u5386\u53f2\uff01";
                        break;
                    }
                    case 1: {
                        GameCanvas.infoText = "\u6e38\u620f\u4ee5\u5b63\u8282\u4e3a\u65f6\u95f4\u5355\u4f4d\uff0c\u6bcf\u4e00\u5b63\u4e2d\u4f60\u53ef\u4ee5\u653b\u6253\u654c\u65b9\u7684\u57ce\u6c60\uff0c\u6216\u901a\u8fc7\u5f81\u5175\u6765\u6269\u5145\u81ea\u5df1\u7684\u519b\u961f\u3002//\u6218\u6597\u4e2d\uff0c\u5c06\u9886\u7684\u7ecf\u9a8c\u548c\u7ea7\u522b\u4f1a\u5f97\u5230\u63d0\u5347\uff0c\u540c\u65f6\u5176\u7edf\u5e05\u529b\u3001\u6b66\u529b\u3001\u548c\u667a\u529b\u4e5f\u4f1a\u6709\u6240\u589e\u5f3a\u3002";
                        break;
                    }
                    case 2: {
                        GameCanvas.infoText = "\u65b9\u5411\u952e\uff1a\u63a7\u5236\u5149\u6807/\u53f3\u952e\u62165\u952e\uff1a\u9009\u62e9\u76ee\u6807/\u5de6\u952e\uff1a\u53d6\u6d88\u64cd\u4f5c\u6216\u9000\u51fa\u6e38\u620f//\u6218\u6597\u4e2d\uff0c\u5c06\u9886\u53ef\u4ee5\u9009\u62e9\u884c\u519b\u3001\u8fdb\u653b\u3001\u6216\u4f11\u606f\u3002\u8fdb\u653b\u5206\u4e09\u79cd\uff1a\u666e\u901a\u653b\u51fb\u3001\u5f3a\u653b\u3001\u53ca\u5077\u88ad\u3002//\u53d1\u52a8\u5f3a\u653b\u53ca\u5077\u88ad\u7684\u6210\u529f\u7387\u7531\u53cc\u65b9\u5c06\u9886\u7684\u6b66\u529b\u548c\u667a\u529b\u51b3\u5b9a\u3002";
                        break;
                    }
                    case 3: {
                        GameCanvas.infoText = "\u793a\u4f8b\u516c\u53f8//\u5ba2\u670d\u7535\u8bdd\uff1a00000000//\u5ba2\u670d\u4fe1\u7bb1\uff1ahelp@support.example";
                        break;
                    }
                }
                // Every help page returns to the help list.
                GameCanvas.afterTextState = 17;
                changeState((byte) 18);
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27: {
                handleSubMenuSelect();
                break;
            }
            case 63: {
                handleCommandChoice();
                break;
            }
        }
    }

    /**
     * Text screen for 16 and 18: the whole screen minus a 6-pixel margin, starting at the top of
     * the text.
     */
    private static void showInfoText() {
        setTextBox(GameCanvas.infoText, 6, GameCanvas.screenHeight - 6, 6, GameCanvas.screenWidth - 6, 16777215);
        setSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
    }

    private static void clearText() {
        GameCanvas.infoText = null;
        System.gc();
    }

    /**
     * A release of up or down with no new press stops scrolling. Up starts moving the text down
     * towards its start, and down moves it up, half a line per tick while held. Either soft key or
     * fire leaves to afterTextState.
     */
    private static void handleScroll() {
        if (GameCanvas.pendingKey == -1 && (GameCanvas.pendingRelease == 3 || GameCanvas.pendingRelease == 4)) {
            stopScroll();
            return;
        }
        switch (GameCanvas.pendingKey) {
            case 1:
            case 2:
            case 7: {
                changeState(GameCanvas.afterTextState);
                break;
            }
            case 3: {
                startScrollDown();
                break;
            }
            case 4: {
                startScrollUp();
                break;
            }
        }
    }

    /**
     * Runs every tick on text screens so scrolling continues while a key is held. A repaint is
     * requested every tick even when the text does not move.
     */
    private static void updateTextView() {
        scrollTextStep();
        GameCanvas.needsRedraw = true;
    }

    /**
     * 18 adds the decorative border piece at the bottom right. Both screens then draw the wrapped
     * text over the tiled background.
     */
    private static void drawTextScreen(final Graphics g) {
        drawBackground(g, 0);
        if (GameCanvas.state == 18) {
            final int hw = GameCanvas.borderImage.getWidth() / 3;
            final int hh = GameCanvas.borderImage.getHeight();
            drawImageClipped(g, GameCanvas.borderImage, GameCanvas.screenWidth - hw * 2, GameCanvas.screenHeight - 6 - hh, hw, 0, hw * 2, hh);
        }
        drawText(g);
    }

    /**
     * Loads what the campaign screens share: player portraits and troop sprites in slot 0 of their
     * arrays, digit sprites and frame corners. Slot 1 is filled only for a battle. random is
     * created here and nulled in unloadGameImages, so every random roll happens between states 20
     * and 98.
     */
    private static void loadGameImages() throws IOException {
        GameCanvas.mapOffsetX = 0;
        GameCanvas.mapOffsetY = 0;
        GameCanvas.random = new Random();
        GameCanvas.portraits = new Image[2];
        GameCanvas.portraits[0] = Image.createImage("/f0.png");
        GameCanvas.unitSprites = new Image[2];
        GameCanvas.unitSprites[0] = Image.createImage("/u0.png");
        GameCanvas.digitSprites = Image.createImage("/n.png");
        GameCanvas.frameCorner = Image.createImage("/f.png");
    }

    private static void unloadGameImages() {
        GameCanvas.random = null;
        GameCanvas.portraits[0] = null;
        GameCanvas.portraits = null;
        GameCanvas.unitSprites[0] = null;
        GameCanvas.unitSprites = null;
        GameCanvas.digitSprites = null;
        GameCanvas.frameCorner = null;
        GameCanvas.armyBonus = null;
        System.gc();
    }

    /**
     * 20 continues to the map images (21). 98 ends a session and returns to the menu loader (10).
     */
    private static void advanceFromGameImages() {
        if (GameCanvas.state == 20) {
            changeState((byte) 21);
        }
        else {
            changeState((byte) 10);
        }
    }

    /**
     * Starting campaign: city 0 current and the only one unlocked, year 5, first season. Every
     * general is active at level 1 with no experience and base stats from generalStats, and the
     * troop pools come from baseSupply. buildDefaultSave also calls this, which replaces any game
     * data currently loaded.
     */
    private static void initGameData() {
        GameCanvas.progress = new byte[3];
        GameCanvas.progress[0] = 0;
        GameCanvas.progress[1] = 5;
        GameCanvas.progress[2] = 0;
        GameCanvas.unlocks = new byte[12];
        GameCanvas.unlocks[0] = 1;
        for (int i = 1; i < 12; ++i) {
            GameCanvas.unlocks[i] = 0;
        }
        GameCanvas.generals = new byte[16][6];
        for (int i = 0; i < 16; ++i) {
            GameCanvas.generals[i][0] = GameCanvas.generalStats[i][0];
            GameCanvas.generals[i][1] = GameCanvas.generalStats[i][1];
            GameCanvas.generals[i][2] = GameCanvas.generalStats[i][2];
            GameCanvas.generals[i][3] = 1;
            GameCanvas.generals[i][4] = 1;
            GameCanvas.generals[i][5] = 0;
        }
        GameCanvas.supplies = new int[2][3];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                GameCanvas.supplies[i][j] = GameCanvas.baseSupply[i][j];
            }
        }
    }

    /**
     * Outlines a 26x34 card whose 24x32 picture starts at (x+1, y+1), then puts the four quadrants
     * of frameCorner on its corners.
     */
    private static void drawCardFrame(final Graphics g, final int x, final int y) {
        g.setColor(16768256);
        g.drawRect(x, y, 25, 33);
        final int w2 = GameCanvas.frameCorner.getWidth() / 2;
        final int right = x + 24 + 2 - w2;
        final int bottom = y + 32 + 2 - w2;
        drawImageClipped(g, GameCanvas.frameCorner, x, y, 0, 0, w2, w2);
        drawImageClipped(g, GameCanvas.frameCorner, x, bottom, 0, w2, w2, w2);
        drawImageClipped(g, GameCanvas.frameCorner, right, y, w2, 0, w2, w2);
        drawImageClipped(g, GameCanvas.frameCorner, right, bottom, w2, w2, w2, w2);
    }

    /**
     * Portrait sheets hold eight 24x32 faces in two rows of four. index/8 picks the sheet, index%4
     * the column and (index%8)/4 the row. Example: 13 is sheet 1, column 1 (source x 24), row 1
     * (source y 32). Sheet 1 is loaded only in initBattle, so indexes 8 to 15 can be drawn only
     * during a battle.
     */
    private static void drawPortrait(final Graphics g, final int index, final int x, final int y, final boolean withFrame) {
        final int perSheet = 8;
        final int perRow = 4;
        drawImageClipped(g, GameCanvas.portraits[index / perSheet], x + 1, y + 1, index % perRow * 24, index % perSheet / perRow * 32, 24, 32);
        if (withFrame) {
            drawCardFrame(g, x, y);
        }
    }

    /**
     * Troop type 1 uses a 24x32 cut that fills the card. Types 0 and 2 use 24x24 cuts, type 2 from
     * source y 56, drawn at y+7. Icons always come from the player's sprite sheet.
     */
    private static void drawTroopIcon(final Graphics g, final int type, final int x, final int y) {
        int dx;
        int dy;
        int sx;
        int sy;
        int w;
        int h;
        if (type != 1) {
            dx = x + 3;
            dy = y + 3 + 4;
            sx = 0;
            sy = 0;
            w = 24;
            h = 24;
            if (type == 2) {
                sy = 56;
            }
        }
        else {
            dx = x + 1;
            dy = y + 1;
            sx = 4;
            sy = 24;
            w = 24;
            h = 32;
        }
        drawImageClipped(g, GameCanvas.unitSprites[0], dx, dy, sx, sy, w, h);
        drawCardFrame(g, x, y);
    }

    /**
     * Sprite sheets stack one band per troop type, each as tall as the type's unitSizes entry, and
     * frame f is column f of that band. Frame -1 draws nothing, which sequence 2 of animFrames
     * uses to make a unit blink. Frame 8 reuses column 4's picture but places the effect sprite 20
     * pixels further out.
     */
    private static void drawSoldier(final Graphics g, final int side, final int type, final int frame, final int x, final int y) {
        if (frame < 0) {
            return;
        }
        int srcY = 0;
        int srcX;
        if (frame != 8) {
            srcX = GameCanvas.unitSizes[type] * frame;
        }
        else {
            srcX = GameCanvas.unitSizes[type] * 4;
        }
        // Adds up the heights of the bands above this type to get its source y. Example: type 2
        // starts at 24 + 32 = 56.
        for (int i = 0; i < type; ++i) {
            srcY += GameCanvas.unitSizes[i];
        }
        drawImageClipped(g, GameCanvas.unitSprites[side], x, y, srcX, srcY, GameCanvas.unitSizes[type], GameCanvas.unitSizes[type]);
        // Attack frames carry an extra effect sprite in front of the soldier.
        int effectSrcX = 0;
        int effectSrcY = 0;
        if (type == 0 && frame == 4) {
            effectSrcX = 120;
            effectSrcY = 0;
        }
        if (type == 1 && frame == 2) {
            effectSrcX = 168;
            effectSrcY = 0;
        }
        if (type == 1 && frame == 4) {
            effectSrcX = 168;
            effectSrcY = 56;
        }
        if (type == 2 && (frame == 4 || frame == 8)) {
            effectSrcX = 120;
            effectSrcY = 56;
        }
        if (effectSrcX != 0) {
            int effectX;
            // The effect sprite is drawn in front of the soldier: to its right for side 0, and 24
            // pixels to its left for side 1.
            if (side == 0) {
                if (frame != 8) {
                    effectX = x + GameCanvas.unitSizes[type];
                }
                else {
                    effectX = x + GameCanvas.unitSizes[type] + 20;
                }
            }
            else if (frame != 8) {
                effectX = x - 24;
            }
            else {
                effectX = x - 24 - 20;
            }
            drawImageClipped(g, GameCanvas.unitSprites[side], effectX, y, effectSrcX, effectSrcY, 24, 24);
        }
    }

    /**
     * Right-aligned: x is the right edge, and 5x7 digits are drawn from the last digit leftwards.
     * Example: 1234 at x 100 puts '4' at 95, '3' at 90, '2' at 85 and '1' at 80, with the minus
     * sign (source x 50) at 75 when the value is negative. Zero needs its own case because the
     * loop would draw nothing for it.
     */
    private static void drawNumber(final Graphics g, final int value, final int x, final int y) {
        int drawX = x - 5;
        if (value == 0) {
            drawImageClipped(g, GameCanvas.digitSprites, drawX, y, 0, 0, 5, 7);
            return;
        }
        final boolean negative = value < 0;
        for (int rest = Math.abs(value); rest > 0; rest /= 10) {
            drawImageClipped(g, GameCanvas.digitSprites, drawX, y, rest % 10 * 5, 0, 5, 7);
            drawX -= 5;
        }
        if (negative) {
            drawImageClipped(g, GameCanvas.digitSprites, drawX, y, 50, 0, 5, 7);
        }
    }

    /**
     * Background pieces for the campaign menus and text screens, which draw through
     * drawBackground.
     */
    private static void loadMapImages() throws IOException {
        GameCanvas.bgImage = Image.createImage("/bg.png");
        GameCanvas.stripImage = Image.createImage("/bh.png");
    }

    /**
     * Leaving the campaign screens also drops armyBonus, so the troop summary stops showing the
     * last increase.
     */
    private static void unloadMapImages() {
        GameCanvas.menuItems = null;
        GameCanvas.menuHeights = null;
        GameCanvas.menuEnabled = null;
        GameCanvas.bgImage = null;
        GameCanvas.stripImage = null;
        GameCanvas.armyBonus = null;
        System.gc();
    }

    /**
     * Runs after the map images load (21). It shows the pending story (storyIndex ≥ 0), followed
     * by the campaign menu or, after the last story (4), the ending picture (99), from which a key
     * leads back to the main menu. With no story it goes straight to the campaign menu. State 39
     * frees the images and then either leaves the game (afterBattle) or starts the battle.
     */
    private static void advanceCampaign() {
        if (GameCanvas.state == 21) {
            if (GameCanvas.storyIndex != -1) {
                if (GameCanvas.storyIndex < 4) {
                    GameCanvas.afterTextState = 22;
                }
                else {
                    GameCanvas.afterBattle = true;
                    GameCanvas.afterTextState = 99;
                }
                changeState((byte) 38);
            }
            else {
                changeState((byte) 22);
            }
        }
        else if (GameCanvas.afterBattle) {
            changeState((byte) 98);
        }
        else {
            changeState((byte) 60);
        }
    }

    /**
     * Builds a campaign menu (22 to 27). All of them use the full screen width and the same
     * vertical span as the main menus. If the last battle took a city, 22 opens the world map
     * instead; handleMapBack clears the flag and returns here.
     */
    private static void buildSubMenu() {
        switch (GameCanvas.state) {
            case 22: {
                if (GameCanvas.conquered) {
                    changeState((byte) 31);
                    return;
                }
                GameCanvas.menuItems = new String[4];
                // Item 0 starts army setup against city progress[0]+1, whose name it shows.
                GameCanvas.menuItems[0] = "\u653b\u6253" + GameCanvas.cityNames[GameCanvas.progress[0] + 1];
                GameCanvas.menuItems[1] = "\u5f81\u5175";
                GameCanvas.menuItems[2] = "\u4fe1\u606f";
                GameCanvas.menuItems[3] = "\u4fdd\u5b58";
                break;
            }
            case 23: {
                GameCanvas.menuItems = new String[3];
                GameCanvas.menuItems[0] = "\u5730\u56fe";
                GameCanvas.menuItems[1] = "\u5175\u529b";
                GameCanvas.menuItems[2] = "\u5c06\u9886";
                break;
            }
            case 24: {
                GameCanvas.menuItems = new String[3];
                // Only slots 1 to 3 are offered. Slot 0 is the automatic save written by
                // advanceSeason.
                for (int i = 0; i < 3; ++i) {
                    GameCanvas.menuItems[i] = "\u5173\u5361 " + (GameCanvas.saveData[10 + i] + 1) + ": " + GameCanvas.cityNames[GameCanvas.saveData[10 + i] + 1];
                }
                break;
            }
            case 25:
            case 27: {
                GameCanvas.menuItems = new String[8];
                // Only the player's generals 0 to 7 are listed. The enemy portrait sheet is not
                // loaded outside a battle.
                for (int i = 0; i < 8; ++i) {
                    GameCanvas.menuItems[i] = GameCanvas.generalNames[i];
                }
                break;
            }
            case 26: {
                GameCanvas.menuItems = new String[6];
                for (int i = 0; i < 5; ++i) {
                    GameCanvas.menuItems[i] = GameCanvas.armyNames[i];
                }
                GameCanvas.menuItems[5] = "\u51fa\u6218";
                break;
            }
        }
        final int n = GameCanvas.menuItems.length;
        GameCanvas.menuHeights = new int[n];
        GameCanvas.menuEnabled = new boolean[n];
        for (int j = 0; j < n; ++j) {
            GameCanvas.menuHeights[j] = GameCanvas.fontHeight + 3;
            GameCanvas.menuEnabled[j] = true;
        }
        // Rows with pictures are 38 pixels high: the 34-pixel card plus margins. The final row of
        // 26 keeps text height.
        if (GameCanvas.state == 26) {
            for (int j = 0; j < 5; ++j) {
                GameCanvas.menuHeights[j] = 38;
            }
        }
        if (GameCanvas.state == 25 || GameCanvas.state == 27) {
            for (int j = 0; j < n; ++j) {
                GameCanvas.menuHeights[j] = 38;
            }
        }
        GameCanvas.menuTop = 12;
        GameCanvas.menuBottom = GameCanvas.screenHeight - 18;
        GameCanvas.menuLeft = 0;
        GameCanvas.menuRight = GameCanvas.screenWidth;
        setMenuBounds(GameCanvas.menuTop, GameCanvas.menuBottom, GameCanvas.menuLeft, GameCanvas.menuRight);
        setSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
    }

    /**
     * Acts on the selected row of a campaign menu.
     */
    private static void handleSubMenuSelect() {
        switch (GameCanvas.state) {
            case 22: {
                switch (GameCanvas.menuSel) {
                    case 0: {
                        // Sets the target city and fills both sides' army slots from their
                        // strongest active generals before showing the roster.
                        GameCanvas.campaignTarget = (byte) (GameCanvas.progress[0] + 1);
                        initMapArmies();
                        changeState((byte) 26);
                        break;
                    }
                    case 1: {
                        // Recruiting spends a season. Pools grow by a random amount, the game is
                        // saved to slot 0, and the troop summary (32) shows the increase.
                        advanceSeason();
                        GameCanvas.afterTextState = 22;
                        changeState((byte) 32);
                        break;
                    }
                    case 2: {
                        changeState((byte) 23);
                        break;
                    }
                    case 3: {
                        changeState((byte) 24);
                        break;
                    }
                }
                break;
            }
            case 23: {
                switch (GameCanvas.menuSel) {
                    case 0: {
                        changeState((byte) 31);
                        break;
                    }
                    case 1: {
                        GameCanvas.afterTextState = 23;
                        changeState((byte) 32);
                        break;
                    }
                    case 2: {
                        changeState((byte) 25);
                        break;
                    }
                }
                break;
            }
            case 24: {
                // Menu row 0 is slot 1, so the save goes to menuSel+1.
                saveSlot(GameCanvas.menuSel + 1);
                changeState((byte) 22);
                break;
            }
            case 25: {
                // The list shows generals 0 to 7 in order, so the row is the general index.
                GameCanvas.selectedGeneral = GameCanvas.menuSel;
                GameCanvas.afterTextState = 25;
                changeState((byte) 33);
                break;
            }
            case 26: {
                // Rows 0 to 4 choose an army slot to change. The last row leaves for battle
                // through 39 with afterBattle cleared, which unloads the map images and starts 60.
                if (GameCanvas.menuSel < 5) {
                    GameCanvas.armySlot = GameCanvas.menuSel;
                    changeState((byte) 27);
                    break;
                }
                GameCanvas.afterBattle = false;
                changeState((byte) 39);
                break;
            }
            case 27: {
                // Picking a general who already leads another slot swaps them: that slot gets this
                // slot's old general. Example: slot 1 holds 3 and slot 4 holds 5; choosing 5 for
                // slot 1 leaves slot 4 with 3 and slot 1 with 5. Troops are split again
                // afterwards, since they depend on leadership and troop type.
                if (GameCanvas.armies[0][GameCanvas.armySlot][2] != GameCanvas.menuSel) {
                    for (int i = 0; i < 5; ++i) {
                        if (GameCanvas.armies[0][i][2] == GameCanvas.menuSel) {
                            GameCanvas.armies[0][i][2] = GameCanvas.armies[0][GameCanvas.armySlot][2];
                            break;
                        }
                    }
                    GameCanvas.armies[0][GameCanvas.armySlot][2] = GameCanvas.menuSel;
                    recalcArmyStrength();
                }
                changeState((byte) 26);
                break;
            }
        }
    }

    /**
     * Fresh army table for a battle. Each side ranks its eight generals (player 0 to 7, enemy 8 to
     * 15) by the sum of their three current stats and gives the five slots to the first five still
     * active. recalcArmyStrength then sets troop type and troops.
     */
    private static void initMapArmies() {
        GameCanvas.armies = new int[2][5][4];
        for (int side = 0; side < 2; ++side) {
            final int count = 8;
            final int[][] order = new int[count][2];
            for (int i = 0; i < count; ++i) {
                final int n = count * side + i;
                order[i][0] = n;
                order[i][1] = GameCanvas.generals[n][0] + GameCanvas.generals[n][1] + GameCanvas.generals[n][2];
            }
            // Sort generals by total ability, strongest first.
            for (int i = 0; i < count - 1; ++i) {
                // Bubble pass that moves larger sums towards index 0. Equal sums keep their order,
                // so ties favour the lower general index.
                for (int j = count - 1; j > i; --j) {
                    if (order[j][1] > order[j - 1][1]) {
                        final int temp = order[j][0];
                        order[j][0] = order[j - 1][0];
                        order[j - 1][0] = temp;
                        final int key = order[j][1];
                        order[j][1] = order[j - 1][1];
                        order[j - 1][1] = key;
                    }
                }
            }
            int slot = 0;
            for (int i = 0; i < count; ++i) {
                final int general = order[i][0];
                // Generals whose flag 3 is cleared are skipped. finishBattle retires two enemy
                // generals this way.
                if (GameCanvas.generals[general][3] == 1) {
                    GameCanvas.armies[side][slot][2] = general;
                    if (++slot == 5) {
                        break;
                    }
                }
            }
        }
        recalcArmyStrength();
    }

    /**
     * Splits each side's pool of each troop type among the slots of that type in proportion to
     * leadership, rounded down to hundreds and capped at maxTroops. Example: player generals with
     * leadership 85 and 79 sharing 32000 get 32000*85/164 = 16585, rounded to 16500 (cap 17000),
     * and 15414, rounded to 15400 (cap 15800). What is not assigned stays in remainingSupply.
     */
    private static void recalcArmyStrength() {
        GameCanvas.remainingSupply = new int[2][3];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                GameCanvas.remainingSupply[i][j] = GameCanvas.supplies[i][j];
            }
        }
        for (int i = 0; i < 2; ++i) {
            final int[] totalLeadership = new int[3];
            for (int j = 0; j < 3; ++j) {
                totalLeadership[j] = 0;
            }
            for (int j = 0; j < 5; ++j) {
                final int[] army = GameCanvas.armies[i][j];
                final int general = army[2];
                // Troop type comes from the fixed table, not from the saved general data.
                final byte type = GameCanvas.generalStats[general][3];
                army[0] = type;
                totalLeadership[type] += GameCanvas.generals[general][0];
            }
            for (int j = 0; j < 5; ++j) {
                final int[] army = GameCanvas.armies[i][j];
                final int general = army[2];
                final byte type = GameCanvas.generalStats[general][3];
                // Only types present among the side's slots are divided, so totalLeadership[type]
                // here already includes this general's own leadership.
                int troops = GameCanvas.supplies[i][type] * GameCanvas.generals[general][0] / totalLeadership[type] / 100 * 100;
                final int cap = maxTroops(general);
                if (troops > cap) {
                    troops = cap;
                }
                army[1] = troops;
                GameCanvas.remainingSupply[i][type] -= troops;
            }
        }
    }

    /**
     * Moves one season on, with four seasons to a year. It rounds every pool down to hundreds,
     * adds a fresh random recruit bonus and saves to slot 0. Each bonus is
     * randomVariance(base)*100, with player bases 75, 45 and 30 and enemy bases 120, 120 and 60.
     * Example: base 75 gives 57 to 93, so 5700 to 9300 troops.
     */
    private static void advanceSeason() {
        GameCanvas.progress[2]++;
        if (GameCanvas.progress[2] >= 4) {
            GameCanvas.progress[2] = 0;
            GameCanvas.progress[1]++;
        }
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                GameCanvas.supplies[i][j] = GameCanvas.supplies[i][j] / 100 * 100;
            }
        }
        if (GameCanvas.armyBonus == null) {
            GameCanvas.armyBonus = new int[2][3];
        }
        final int playerBase = 15;
        GameCanvas.armyBonus[0][0] = randomVariance(playerBase * 5) * 100;
        GameCanvas.armyBonus[0][1] = randomVariance(playerBase * 3) * 100;
        GameCanvas.armyBonus[0][2] = randomVariance(playerBase * 2) * 100;
        final int enemyBase = 30;
        GameCanvas.armyBonus[1][0] = randomVariance(enemyBase * 4) * 100;
        GameCanvas.armyBonus[1][1] = randomVariance(enemyBase * 4) * 100;
        GameCanvas.armyBonus[1][2] = randomVariance(enemyBase * 2) * 100;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                GameCanvas.supplies[i][j] += GameCanvas.armyBonus[i][j];
            }
        }
        saveSlot(0);
    }

    /**
     * Centres the view on the midpoint between the current and the next city, then clamps so
     * nothing outside the map shows. On an axis where the screen is larger than the map, the map
     * is centred instead. Example: cities (9,28) and (15,26) are at (54,168) and (90,156),
     * midpoint (72,162). On a 176x208 screen, x offset 88-72 = 16 is clamped to 0, and y is
     * 104-162 = -58 before the lower clamp.
     */
    private static void loadMapView() throws IOException {
        GameCanvas.stateTimer = 0;
        GameCanvas.mapImage = Image.createImage("/m.png");
        GameCanvas.mapTile = Image.createImage("/mbg.png");
        // Center the view between the current city and the next target.
        GameCanvas.mapOffsetX = GameCanvas.cityPositions[GameCanvas.progress[0]][0] * 6;
        GameCanvas.mapOffsetY = GameCanvas.cityPositions[GameCanvas.progress[0]][1] * 6;
        GameCanvas.mapOffsetX += GameCanvas.cityPositions[GameCanvas.progress[0] + 1][0] * 6;
        GameCanvas.mapOffsetY += GameCanvas.cityPositions[GameCanvas.progress[0] + 1][1] * 6;
        GameCanvas.mapOffsetX /= 2;
        GameCanvas.mapOffsetY /= 2;
        GameCanvas.mapOffsetX = GameCanvas.screenWidth / 2 - GameCanvas.mapOffsetX;
        GameCanvas.mapOffsetY = GameCanvas.screenHeight / 2 - GameCanvas.mapOffsetY;
        if (GameCanvas.mapOffsetX > 0) {
            GameCanvas.mapOffsetX = 0;
        }
        if (GameCanvas.mapOffsetX < GameCanvas.screenWidth - GameCanvas.mapImage.getWidth()) {
            GameCanvas.mapOffsetX = GameCanvas.screenWidth - GameCanvas.mapImage.getWidth();
        }
        if (GameCanvas.mapOffsetY > 0) {
            GameCanvas.mapOffsetY = 0;
        }
        if (GameCanvas.mapOffsetY < GameCanvas.screenHeight - GameCanvas.mapImage.getHeight()) {
            GameCanvas.mapOffsetY = GameCanvas.screenHeight - GameCanvas.mapImage.getHeight();
        }
        if (GameCanvas.screenWidth > GameCanvas.mapImage.getWidth()) {
            GameCanvas.mapOffsetX = (GameCanvas.screenWidth - GameCanvas.mapImage.getWidth()) / 2;
        }
        if (GameCanvas.screenHeight > GameCanvas.mapImage.getHeight()) {
            GameCanvas.mapOffsetY = (GameCanvas.screenHeight - GameCanvas.mapImage.getHeight()) / 2;
        }
        setSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
    }

    private static void unloadMapView() {
        GameCanvas.mapImage = null;
        GameCanvas.mapTile = null;
        System.gc();
    }

    /**
     * Any confirm or back key leaves. After a conquest, the map was shown on the way into 22, so
     * the flag is cleared and 22 opens. When opened from the info menu, the map returns to 23.
     */
    private static void handleMapBack() {
        if (GameCanvas.pendingKey == 1 || GameCanvas.pendingKey == 2 || GameCanvas.pendingKey == 7) {
            if (GameCanvas.conquered) {
                GameCanvas.conquered = false;
                changeState((byte) 22);
            }
            else {
                changeState((byte) 23);
            }
        }
    }

    /**
     * A 10-tick cycle with a repaint at 5 and at 0. drawWorldMap outlines the target city only
     * while the timer is below 5, so the outline blinks.
     */
    private static void tickTimer() {
        ++GameCanvas.stateTimer;
        if (GameCanvas.stateTimer == 5) {
            GameCanvas.needsRedraw = true;
        }
        if (GameCanvas.stateTimer == 10) {
            GameCanvas.stateTimer = 0;
            GameCanvas.needsRedraw = true;
        }
    }

    /**
     * Fills the screen, tiles mapTile over the map's area, draws the map, then marks the twelve
     * cities as 6x6 squares whose inner colour depends on their unlock flag. The next target,
     * progress[0]+1, gets two outline squares during the first half of the blink cycle.
     */
    private static void drawWorldMap(final Graphics g) {
        g.setColor(7811840);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        final int mapW = GameCanvas.mapImage.getWidth();
        final int mapH = GameCanvas.mapImage.getHeight();
        final int tileW = GameCanvas.mapTile.getWidth();
        for (int i = 0; i < mapW / tileW; ++i) {
            for (int j = 0; j < mapH / tileW; ++j) {
                g.drawImage(GameCanvas.mapTile, tileW * i + GameCanvas.mapOffsetX, tileW * j + GameCanvas.mapOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(GameCanvas.mapImage, GameCanvas.mapOffsetX, GameCanvas.mapOffsetY, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < 12; ++i) {
            final int x = GameCanvas.cityPositions[i][0] * 6 + GameCanvas.mapOffsetX;
            final int y = GameCanvas.cityPositions[i][1] * 6 + GameCanvas.mapOffsetY;
            g.setColor(0);
            g.fillRect(x, y, 6, 6);
            if (GameCanvas.unlocks[i] == 0) {
                g.setColor(16711680);
            }
            else {
                g.setColor(255);
            }
            g.fillRect(x + 1, y + 1, 4, 4);
            if (i == GameCanvas.progress[0] + 1 && GameCanvas.stateTimer < 5) {
                g.drawRect(x - 2, y - 2, 9, 9);
                g.drawRect(x - 3, y - 3, 11, 11);
            }
        }
    }

    /**
     * 32 lists both sides' pools per troop type, followed by the last recruit increase when
     * armyBonus exists. 33 lists the selected general's level, stats, troop type, troop cap and
     * description. '/' separates lines and '//' paragraphs for wrapText.
     */
    private static void buildBattleInfo() {
        String desc;
        if (GameCanvas.state == 32) {
            desc = "\u66f9\u519b";
            for (int i = 0; i < 3; ++i) {
                desc = desc + "/" + GameCanvas.troopTypes[i] + " " + GameCanvas.supplies[0][i];
                if (GameCanvas.armyBonus != null) {
                    desc = desc + " (+" + GameCanvas.armyBonus[0][i] + ")";
                }
            }
            desc += "//\u8881\u519b";
            for (int i = 0; i < 3; ++i) {
                desc = desc + "/" + GameCanvas.troopTypes[i] + " " + GameCanvas.supplies[1][i];
                if (GameCanvas.armyBonus != null) {
                    desc = desc + " (+" + GameCanvas.armyBonus[1][i] + ")";
                }
            }
            GameCanvas.selectedGeneral = -1;
        }
        else {
            desc = "\u7ea7\u522b " + GameCanvas.generals[GameCanvas.selectedGeneral][4];
            desc = desc + "/\u7edf\u5e05\u529b " + GameCanvas.generals[GameCanvas.selectedGeneral][0];
            desc = desc + "/\u6b66\u529b " + GameCanvas.generals[GameCanvas.selectedGeneral][1];
            desc = desc + "/\u667a\u529b " + GameCanvas.generals[GameCanvas.selectedGeneral][2];
            desc = desc + "/\u5175\u79cd " + GameCanvas.troopTypes[GameCanvas.generalStats[GameCanvas.selectedGeneral][3]];
            desc = desc + "/\u6700\u5927\u5175\u529b " + maxTroops(GameCanvas.selectedGeneral);
            desc = desc + "//" + GameCanvas.generalBios[GameCanvas.selectedGeneral];
        }
        setTextBox(desc, 6, GameCanvas.screenHeight - 6, 6, GameCanvas.screenWidth - 6, 16777215);
        setSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");
    }

    private static void drawInfoScreen(final Graphics g) {
        drawBackground(g, 0);
        drawText(g);
    }

    /**
     * Opens story storyIndex at its first line. selectedGeneral takes that line's entry from
     * stageTargets.
     */
    private static void showStoryText() {
        GameCanvas.storyLine = 0;
        final String text = GameCanvas.storyTexts[GameCanvas.storyIndex][GameCanvas.storyLine];
        GameCanvas.selectedGeneral = GameCanvas.stageTargets[GameCanvas.storyIndex][GameCanvas.storyLine];
        setTextBox(text, 6, GameCanvas.screenHeight - 6, 6, GameCanvas.screenWidth - 6, 16777215);
        setSoftKeys("\u786e\u5b9a", "\u8df3\u8fc7");
    }

    /**
     * The left soft key or fire shows the next line, or leaves to afterTextState after the last
     * one; the right soft key skips the rest. A -2 line becomes the finish date, with a different
     * header when finishBattle recorded a new best result.
     */
    private static void advanceStory() {
        if (GameCanvas.pendingKey == -1 && (GameCanvas.pendingRelease == 3 || GameCanvas.pendingRelease == 4)) {
            stopScroll();
            return;
        }
        switch (GameCanvas.pendingKey) {
            case 1:
            case 7: {
                if (GameCanvas.storyLine == GameCanvas.storyTexts[GameCanvas.storyIndex].length - 1) {
                    changeState(GameCanvas.afterTextState);
                    break;
                }
                ++GameCanvas.storyLine;
                String text = GameCanvas.storyTexts[GameCanvas.storyIndex][GameCanvas.storyLine];
                GameCanvas.selectedGeneral = GameCanvas.stageTargets[GameCanvas.storyIndex][GameCanvas.storyLine];
                GameCanvas.fullRedraw = true;
                if (GameCanvas.selectedGeneral == -2) {
                    final String header = GameCanvas.newRecord ? "\u65b0\u7684\u6700\u4f73\u6218\u7ee9\uff01//" : "\u6218\u7ee9//";
                    text = header + "\u5efa\u5b89" + GameCanvas.progress[1] + "\u5e74 " + GameCanvas.seasons[GameCanvas.progress[2]];
                }
                setTextBox(text, 6, GameCanvas.screenHeight - 6, 6, GameCanvas.screenWidth - 6, 16777215);
                break;
            }
            case 2: {
                changeState(GameCanvas.afterTextState);
                break;
            }
            case 3: {
                startScrollDown();
                break;
            }
            case 4: {
                startScrollUp();
                break;
            }
        }
    }

    /**
     * Sets up a battle. The player's side moves first. Each of the 12x12 ground cells has a 1 in
     * 32 chance each of kind 1 and kind 2, otherwise kind 0. Both sides are placed in their home
     * columns on the 6x6 board, the dialog geometry is fixed, and the battle images load, with the
     * ground set chosen by season and chance.
     */
    private static void initBattle() throws IOException {
        GameCanvas.turnSide = 0;
        GameCanvas.unitActed = new boolean[5];
        GameCanvas.boardTop = GameCanvas.screenHeight / 4;
        GameCanvas.terrain = new byte[12][12];
        for (int x = 0; x < 12; ++x) {
            for (int y = 0; y < 12; ++y) {
                final int roll = Math.abs(GameCanvas.random.nextInt()) % 32;
                if (roll == 0) {
                    GameCanvas.terrain[x][y] = 1;
                }
                else if (roll == 1) {
                    GameCanvas.terrain[x][y] = 2;
                }
                else {
                    GameCanvas.terrain[x][y] = 0;
                }
            }
        }
        GameCanvas.boardUnits = new byte[6][6];
        for (int x = 0; x < 6; ++x) {
            for (int y = 0; y < 6; ++y) {
                GameCanvas.boardUnits[x][y] = -1;
            }
        }
        for (int side = 0; side < 2; ++side) {
            for (int slot = 0; slot < 5; ++slot) {
                int x;
                int y;
                // Slots 0, 3 and 4 stand in the outer column (0 or 5), and slots 1 and 2 in the
                // next one (1 or 4). In the outer column slot 3 takes row 0 or 1, slot 0 row 2 or
                // 3, and slot 4 row 4 or 5. In the inner column slot 1 takes rows 0 to 2 and slot
                // 2 rows 3 to 5. The ranges never overlap, so no two units share a cell.
                if (slot != 1 && slot != 2) {
                    if (side == 0) {
                        x = 0;
                    }
                    else {
                        x = 5;
                    }
                    final int span = 2;
                    y = Math.abs(GameCanvas.random.nextInt()) % span;
                    if (slot == 0) {
                        y += span;
                    }
                    if (slot == 4) {
                        y += span * 2;
                    }
                }
                else {
                    if (side == 0) {
                        x = 1;
                    }
                    else {
                        x = 4;
                    }
                    final int span = 3;
                    y = Math.abs(GameCanvas.random.nextInt()) % span;
                    if (slot == 2) {
                        y += span;
                    }
                }
                // 0 to 4 are player units and 5 to 9 enemy units.
                GameCanvas.boardUnits[x][y] = (byte) (side * 5 + slot);
            }
        }
        GameCanvas.moveReach = new byte[6][6][3];
        // Six sevenths of the screen wide but at least 96, and two thirds as high; 176 wide gives
        // 150x100. The text area starts after the 24-pixel portrait and its margins.
        GameCanvas.dialogW = GameCanvas.screenWidth * 6 / 7;
        if (GameCanvas.dialogW < 96) {
            GameCanvas.dialogW = 96;
        }
        GameCanvas.dialogH = GameCanvas.dialogW * 2 / 3;
        GameCanvas.dialogX = (GameCanvas.screenWidth - GameCanvas.dialogW) / 2;
        GameCanvas.dialogY = (GameCanvas.screenHeight - GameCanvas.dialogH) / 2;
        GameCanvas.textTop = GameCanvas.dialogY + 7;
        GameCanvas.textBottom = GameCanvas.dialogY + GameCanvas.dialogH - 7;
        GameCanvas.textLeft = GameCanvas.dialogX + 24 + 11;
        GameCanvas.textRight = GameCanvas.dialogX + GameCanvas.dialogW - 7;
        GameCanvas.portraits[1] = Image.createImage("/f1.png");
        GameCanvas.unitSprites[1] = Image.createImage("/u1.png");
        GameCanvas.bgTile = Image.createImage("/bk.png");
        // Seasons 0 to 2 usually use ground dn<season>, with a 1 in 4 chance of dn4; season 3 uses
        // dn3. The strip along the top edge of the board is md0, or md3 with a 1 in 4 chance,
        // except in season 3, which picks md3 or md4 evenly.
        final int roll = Math.abs(GameCanvas.random.nextInt()) % 4;
        if (GameCanvas.progress[2] < 3) {
            if (roll == 3) {
                GameCanvas.groundImage = Image.createImage("/dn4.png");
            }
            else {
                GameCanvas.groundImage = Image.createImage("/dn" + GameCanvas.progress[2] + ".png");
            }
            if (Math.abs(GameCanvas.random.nextInt()) % 4 != 3) {
                GameCanvas.terrainTile = Image.createImage("/md0.png");
            }
            else {
                GameCanvas.terrainTile = Image.createImage("/md3.png");
            }
        }
        else {
            GameCanvas.groundImage = Image.createImage("/dn3.png");
            if (roll < 2) {
                GameCanvas.terrainTile = Image.createImage("/md3.png");
            }
            else {
                GameCanvas.terrainTile = Image.createImage("/md4.png");
            }
        }
        GameCanvas.hatchTile = Image.createImage("/h.png");
        GameCanvas.selectFrame = Image.createImage("/hm.png");
        GameCanvas.moveFrame = Image.createImage("/hf.png");
        GameCanvas.markerImage = Image.createImage("/r.png");
        if (GameCanvas.saveData[2] == 1) {
            playSound("f");
        }
    }

    private static void unloadBattle() {
        GameCanvas.unitActed = null;
        GameCanvas.terrain = null;
        GameCanvas.boardUnits = null;
        GameCanvas.moveReach = null;
        GameCanvas.portraits[1] = null;
        GameCanvas.unitSprites[1] = null;
        GameCanvas.bgTile = null;
        GameCanvas.groundImage = null;
        GameCanvas.terrainTile = null;
        GameCanvas.hatchTile = null;
        GameCanvas.selectFrame = null;
        GameCanvas.moveFrame = null;
        GameCanvas.markerImage = null;
        System.gc();
    }

    /**
     * 60 goes straight to the city banner (61). 88 comes after unloadBattle: a quit battle
     * (afterBattle set) ends the session through 98, and a finished one returns to the campaign
     * through 21.
     */
    private static void advanceFromBattle() {
        if (GameCanvas.state == 60) {
            changeState((byte) 61);
        }
        else if (GameCanvas.afterBattle) {
            changeState((byte) 98);
        }
        else {
            changeState((byte) 21);
        }
    }

    /**
     * Ground cell (c, r) is drawn at (20c + mapOffsetX, boardTop + 20r + mapOffsetY). The band
     * above the board is drawn only while its bottom edge is on screen. After it, only the range
     * of ground cells that clampCamera found visible is drawn.
     */
    private static void drawBattleMap(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (GameCanvas.boardTop + GameCanvas.mapOffsetY >= 0) {
            g.setColor(6741503);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.boardTop);
            g.setColor(3381759);
            g.fillRect(0, 0, GameCanvas.screenWidth, (GameCanvas.boardTop - 20) / 2);
            for (int col = GameCanvas.viewMinCol; col <= GameCanvas.viewMaxCol; ++col) {
                g.drawImage(GameCanvas.bgTile, 20 * col + GameCanvas.mapOffsetX, (GameCanvas.boardTop - 20) / 2 + GameCanvas.mapOffsetY, Graphics.TOP | Graphics.LEFT);
            }
            final int terrainW = GameCanvas.terrainTile.getWidth();
            int drawX = GameCanvas.mapOffsetX;
            final int drawY = GameCanvas.boardTop - GameCanvas.terrainTile.getHeight() + GameCanvas.mapOffsetY;
            // terrainTile repeats across the board's 240-pixel width, skipping copies that are
            // fully off screen.
            for (int j = 0; j < 240 / terrainW; ++j) {
                if (drawX + terrainW >= 0 && drawX < GameCanvas.screenWidth) {
                    g.drawImage(GameCanvas.terrainTile, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
                drawX += terrainW;
            }
        }
        int cellX = 20 * GameCanvas.viewMinCol + GameCanvas.mapOffsetX;
        for (int col = GameCanvas.viewMinCol; col <= GameCanvas.viewMaxCol; ++col) {
            int cellY = 20 * GameCanvas.viewMinRow + GameCanvas.boardTop + GameCanvas.mapOffsetY;
            for (int row = GameCanvas.viewMinRow; row <= GameCanvas.viewMaxRow; ++row) {
                // groundImage holds one 20x20 picture per ground kind, side by side.
                drawImageClipped(g, GameCanvas.groundImage, cellX, cellY, 20 * GameCanvas.terrain[col][row], 0, 20, 20);
                cellY += 20;
            }
            cellX += 20;
        }
    }

    /**
     * Panel with a three-line border and corner pieces. When tiled, the first hatch tile sits at
     * the left or top edge and the rest are aligned so the last ends at the right or bottom edge;
     * the overlap absorbs sizes that are not a multiple of the tile. Example: width 50 with
     * 16-pixel tiles puts tiles at x, x+2, x+18 and x+34. An odd remainder moves the later tiles
     * back one pixel.
     */
    private static void drawFramePanel(final Graphics g, final int x, final int y, final int w, final int h, final boolean tiled) {
        if (tiled) {
            final int tileW = GameCanvas.hatchTile.getWidth();
            for (int i = 0; i <= w / tileW; ++i) {
                for (int j = 0; j <= h / tileW; ++j) {
                    int drawX = x;
                    int drawY = y;
                    if (i > 0) {
                        final int stripe = w % tileW;
                        drawX += stripe + tileW * (i - 1);
                        if (stripe % 2 == 1) {
                            --drawX;
                        }
                    }
                    if (j > 0) {
                        final int stripe = h % tileW;
                        drawY += stripe + tileW * (j - 1);
                        if (stripe % 2 == 1) {
                            --drawY;
                        }
                    }
                    g.drawImage(GameCanvas.hatchTile, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        else {
            g.setColor(6706449);
            g.fillRect(x, y, w, h);
        }
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(11176021);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
        final int cornerW = GameCanvas.frameCorner.getWidth() / 2;
        final int dx = x + w - cornerW;
        final int dy = y + h - cornerW;
        drawImageClipped(g, GameCanvas.frameCorner, x, y, 0, 0, cornerW, cornerW);
        drawImageClipped(g, GameCanvas.frameCorner, x, dy, 0, cornerW, cornerW, cornerW);
        drawImageClipped(g, GameCanvas.frameCorner, dx, y, cornerW, 0, cornerW, cornerW);
        drawImageClipped(g, GameCanvas.frameCorner, dx, dy, cornerW, cornerW, cornerW, cornerW);
    }

    /**
     * Brings the 40-pixel cell under the cursor on screen. Cells in columns 0 to 2 end at the
     * horizontal centre, cells in columns 3 to 5 start there, and the cell is centred vertically.
     * Example: a 176-pixel screen and cursorX 1 give 88-40-40 = 8, which the clamp lowers to 0.
     */
    private static void centerMapOnUnit() {
        if (GameCanvas.cursorX < 3) {
            GameCanvas.mapOffsetX = GameCanvas.screenWidth / 2 - 40 - 40 * GameCanvas.cursorX;
        }
        else {
            GameCanvas.mapOffsetX = GameCanvas.screenWidth / 2 - 40 * GameCanvas.cursorX;
        }
        GameCanvas.mapOffsetY = (GameCanvas.screenHeight - 40) / 2 - 40 * GameCanvas.cursorY - GameCanvas.boardTop;
        clampCamera();
    }

    /**
     * Keeps the 240x240 board, with the band of height boardTop above it, covering the screen:
     * each offset ranges from screen size minus board size up to 0. The offsets are then turned
     * into the range of visible 20-pixel ground cells, capped at index 11. Example: x offset -64
     * on a 176 screen gives columns 3 to 11. A full repaint follows because everything shifts.
     */
    private static void clampCamera() {
        if (GameCanvas.mapOffsetX > 0) {
            GameCanvas.mapOffsetX = 0;
        }
        if (GameCanvas.mapOffsetX + 240 < GameCanvas.screenWidth) {
            GameCanvas.mapOffsetX = GameCanvas.screenWidth - 240;
        }
        if (GameCanvas.mapOffsetY > 0) {
            GameCanvas.mapOffsetY = 0;
        }
        // boardTop is added because the board starts below the band.
        if (GameCanvas.mapOffsetY + 240 + GameCanvas.boardTop < GameCanvas.screenHeight) {
            GameCanvas.mapOffsetY = GameCanvas.screenHeight - 240 - GameCanvas.boardTop;
        }
        GameCanvas.viewMinCol = -GameCanvas.mapOffsetX / 20;
        GameCanvas.viewMaxCol = (GameCanvas.screenWidth - GameCanvas.mapOffsetX) / 20;
        if (GameCanvas.viewMaxCol >= 12) {
            GameCanvas.viewMaxCol = 11;
        }
        // Rows are counted from below the band. A negative result means the band is visible, so
        // the first row is 0.
        GameCanvas.viewMinRow = (-GameCanvas.mapOffsetY - GameCanvas.boardTop) / 20;
        if (GameCanvas.viewMinRow < 0) {
            GameCanvas.viewMinRow = 0;
        }
        GameCanvas.viewMaxRow = (GameCanvas.screenHeight - GameCanvas.mapOffsetY - GameCanvas.boardTop) / 20;
        if (GameCanvas.viewMaxRow >= 12) {
            GameCanvas.viewMaxRow = 11;
        }
        GameCanvas.needsRedraw = true;
        GameCanvas.fullRedraw = true;
    }

    /**
     * City banner: the camera sits on the top-left cell and there are no soft keys.
     * tickBattleDelay leaves after nine ticks.
     */
    private static void startBattle() {
        GameCanvas.stateTimer = 0;
        GameCanvas.cursorX = 0;
        GameCanvas.cursorY = 0;
        centerMapOnUnit();
        setSoftKeys(null, null);
    }

    /**
     * Any key sets the timer so that the update of the same pass reaches 9 and switches to 62.
     */
    private static void fastForward() {
        GameCanvas.stateTimer = 9;
    }

    private static void tickBattleDelay() {
        ++GameCanvas.stateTimer;
        if (GameCanvas.stateTimer >= 9) {
            changeState((byte) 62);
        }
    }

    private static void drawCityName(final Graphics g) {
        drawCenteredText(g, GameCanvas.cityNames[GameCanvas.campaignTarget]);
    }

    private static void drawCenteredText(final Graphics g, final String text) {
        drawBattleMap(g);
        final int w = GameCanvas.font.stringWidth(text) + 18;
        final int h = GameCanvas.fontHeight + 18;
        final int x = (GameCanvas.screenWidth - w) / 2;
        final int y = (GameCanvas.screenHeight - h) / 2;
        drawFramePanel(g, x, y, w, h, true);
        g.setColor(0);
        g.drawString(text, x + 9, y + 8, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 9, y + 10, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 8, y + 9, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 10, y + 9, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(text, x + 9, y + 9, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Every unit of turnSide that still has troops is marked as due to act, and every unit of that
     * side gets movement 10. The side banner then shows for six ticks.
     */
    private static void startTurn() {
        for (int slot = 0; slot < 5; ++slot) {
            GameCanvas.unitActed[slot] = (GameCanvas.armies[GameCanvas.turnSide][slot][1] > 0);
            GameCanvas.armies[GameCanvas.turnSide][slot][3] = 10;
        }
        GameCanvas.stateTimer = 0;
        GameCanvas.cursorX = 0;
        GameCanvas.cursorY = 0;
        centerMapOnUnit();
    }

    /**
     * Any key sets the timer so that the update of the same pass switches to unit selection.
     */
    private static void setTurnDelay() {
        GameCanvas.stateTimer = 6;
    }

    private static void tickTurnDelay() {
        ++GameCanvas.stateTimer;
        if (GameCanvas.stateTimer >= 6) {
            changeState((byte) 64);
        }
    }

    private static void drawSideLabel(final Graphics g) {
        if (GameCanvas.turnSide == 0) {
            drawCenteredText(g, "\u66f9\u519b");
        }
        else {
            drawCenteredText(g, "\u8881\u519b");
        }
    }

    /**
     * Command menu for selUnit, centred over the board. Items 0, 2 and 3 need full movement (10),
     * so they are off once the unit has moved; item 1 needs at least 4 left. Without an adjacent
     * enemy all three attacks are off, while item 4 is never disabled. hasAttackTarget also marks
     * the neighbour cells in moveReach, which 65 then uses for targeting.
     */
    private static void loadCommandMenu() {
        GameCanvas.menuItems = new String[5];
        GameCanvas.menuItems[0] = "\u884c\u519b";
        GameCanvas.menuItems[1] = "\u653b\u51fb";
        GameCanvas.menuItems[2] = "\u5f3a\u653b";
        GameCanvas.menuItems[3] = "\u5077\u88ad";
        GameCanvas.menuItems[4] = "\u5f85\u547d";
        final int n = GameCanvas.menuItems.length;
        GameCanvas.menuHeights = new int[n];
        GameCanvas.menuEnabled = new boolean[n];
        GameCanvas.menuWidth = GameCanvas.screenWidth / 3;
        for (int i = 0; i < n; ++i) {
            GameCanvas.menuHeights[i] = GameCanvas.fontHeight + 3;
            GameCanvas.menuEnabled[i] = true;
            final int w = GameCanvas.font.stringWidth(GameCanvas.menuItems[i]);
            if (GameCanvas.menuWidth < w) {
                GameCanvas.menuWidth = w;
            }
        }
        GameCanvas.menuWidth += 18;
        GameCanvas.menuHeight = (GameCanvas.fontHeight + 3) * n + 12;
        if (GameCanvas.menuHeight > GameCanvas.screenHeight) {
            GameCanvas.menuHeight = GameCanvas.screenHeight;
        }
        GameCanvas.menuX = (GameCanvas.screenWidth - GameCanvas.menuWidth) / 2;
        GameCanvas.menuY = (GameCanvas.screenHeight - GameCanvas.menuHeight) / 2;
        if (GameCanvas.selUnit[3] < 10) {
            GameCanvas.menuEnabled[0] = false;
            GameCanvas.menuEnabled[2] = false;
            GameCanvas.menuEnabled[3] = false;
        }
        if (GameCanvas.selUnit[3] < 4) {
            GameCanvas.menuEnabled[1] = false;
        }
        if (!hasAttackTarget()) {
            GameCanvas.menuEnabled[1] = false;
            GameCanvas.menuEnabled[2] = false;
            GameCanvas.menuEnabled[3] = false;
        }
        setMenuBounds(GameCanvas.menuY + 2, GameCanvas.menuY + GameCanvas.menuHeight - 2, GameCanvas.menuX + 2, GameCanvas.menuX + GameCanvas.menuWidth - 2);
    }

    /**
     * The map and frame are painted only on full redraws. The gradient inside the frame and the
     * items are repainted every time, which erases the old highlight.
     */
    private static void drawCommandMenu(final Graphics g) {
        if (GameCanvas.fullRedraw) {
            drawBattleMap(g);
            drawFramePanel(g, GameCanvas.menuX, GameCanvas.menuY, GameCanvas.menuWidth, GameCanvas.menuHeight, true);
            GameCanvas.fullRedraw = false;
        }
        fillGradient(g, GameCanvas.menuX + 9, GameCanvas.menuY + 3, GameCanvas.menuX + GameCanvas.menuWidth - 9, GameCanvas.menuY + GameCanvas.menuHeight - 3, 10027008, 0, true);
        paintMenu(g);
    }

    /**
     * Items 0 to 3 become battleAction and open target selection (65). Item 4 ends this unit's
     * action without doing anything.
     */
    private static void handleCommandChoice() {
        if (GameCanvas.menuSel < 4) {
            GameCanvas.battleAction = (byte) GameCanvas.menuSel;
            changeState((byte) 65);
        }
        else {
            endAction();
        }
    }

    /**
     * A unit that has not moved returns to unit selection. One that moved goes back to its start
     * cell with full movement, and the movement step (65 with battleAction 0) opens again,
     * recomputing the range from there.
     */
    private static void cancelCommand() {
        if (GameCanvas.selUnit[3] == 10) {
            changeState((byte) 64);
        }
        else {
            // Undo the move: put the unit back where it started.
            GameCanvas.boardUnits[GameCanvas.fromX][GameCanvas.fromY] = GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY];
            GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY] = -1;
            GameCanvas.cursorX = GameCanvas.fromX;
            GameCanvas.cursorY = GameCanvas.fromY;
            centerMapOnUnit();
            GameCanvas.selUnit[3] = 10;
            GameCanvas.battleAction = 0;
            changeState((byte) 65);
        }
    }

    /**
     * True when a neighbour cell from collectNeighbors holds an enemy (board value 5 or more). The
     * first one found becomes targetX/targetY, where 65 puts the cursor. Calling this overwrites
     * moveReach[..][..][2].
     */
    private static boolean hasAttackTarget() {
        final byte[][] neighbors = collectNeighbors();
        for (int i = 0; i < neighbors.length; ++i) {
            if (GameCanvas.boardUnits[neighbors[i][0]][neighbors[i][1]] >= 5) {
                GameCanvas.targetX = neighbors[i][0];
                GameCanvas.targetY = neighbors[i][1];
                return true;
            }
        }
        return false;
    }

    /**
     * In 64 the cursor is put on the first slot of turnSide still due to act (the computer side
     * also selects that unit), and the view is centred on it. In 65 on the player's turn, either
     * the movement range is computed from the cursor (type 1 pays 3 per cell, others 4) or the
     * cursor jumps to the first attack target. On the computer's turn, aiAct or aiMoveClose has
     * already set the cursor and battleAction.
     */
    private static void prepareUnitTurn() {
        GameCanvas.stateTimer = 0;
        GameCanvas.dialogOpen = false;
        GameCanvas.pendingDir = -1;
        if (GameCanvas.state == 64) {
            for (int i = 0; i < 5; ++i) {
                if (GameCanvas.unitActed[i]) {
                    if (GameCanvas.turnSide == 1) {
                        GameCanvas.selIndex = i;
                        GameCanvas.selUnit = GameCanvas.armies[1][GameCanvas.selIndex];
                        GameCanvas.selTroopType = GameCanvas.selUnit[0];
                    }
                    GameCanvas.cursorX = 0;
                    while (GameCanvas.cursorX < 6) {
                        GameCanvas.cursorY = 0;
                        while (GameCanvas.cursorY < 6) {
                            if (5 * GameCanvas.turnSide + i == GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY]) {
                                centerMapOnUnit();
                                return;
                            }
                            ++GameCanvas.cursorY;
                        }
                        ++GameCanvas.cursorX;
                    }
                }
            }
        }
        else if (GameCanvas.turnSide == 0) {
            if (GameCanvas.battleAction == 0) {
                if (GameCanvas.selTroopType == 1) {
                    computeMoveRange(3);
                }
                else {
                    computeMoveRange(4);
                }
            }
            else {
                GameCanvas.cursorX = GameCanvas.targetX;
                GameCanvas.cursorY = GameCanvas.targetY;
            }
        }
    }

    /**
     * With the quit dialog open, confirm ends the battle through 88 with afterBattle set, and the
     * right soft key closes the dialog. On the player's turn, the left soft key opens the quit
     * dialog (64) or returns to the command menu (65), and the right soft key or fire selects.
     * Other keys do nothing on the computer's turn.
     */
    private static void handleBattleKey() {
        if (GameCanvas.dialogOpen) {
            if (GameCanvas.pendingKey == -1 && (GameCanvas.pendingRelease == 3 || GameCanvas.pendingRelease == 4)) {
                stopScroll();
                return;
            }
            switch (GameCanvas.pendingKey) {
                case 1:
                case 7: {
                    GameCanvas.afterBattle = true;
                    changeState((byte) 88);
                    break;
                }
                case 2: {
                    GameCanvas.dialogOpen = false;
                    GameCanvas.needsRedraw = true;
                    GameCanvas.fullRedraw = true;
                    break;
                }
                case 3: {
                    startScrollDown();
                    break;
                }
                case 4: {
                    startScrollUp();
                    break;
                }
            }
            return;
        }
        if (GameCanvas.turnSide == 0) {
            // A release stops the held direction. A press alone only records the direction, and
            // tickBattle, run right after in the same pass, moves the cursor every tick until the
            // release. A press and release handled together move one cell here directly.
            if (GameCanvas.pendingRelease != -1) {
                GameCanvas.pendingDir = -1;
            }
            switch (GameCanvas.pendingKey) {
                case 1: {
                    if (GameCanvas.state == 64) {
                        GameCanvas.dialogOpen = true;
                        setTextBox("\u9000\u51fa\u6e38\u620f\uff1f", GameCanvas.textTop, GameCanvas.textBottom, GameCanvas.textLeft, GameCanvas.textRight, 16777215);
                        break;
                    }
                    // Going back from 65 puts the cursor on the unit's start cell if it has not
                    // moved, otherwise on the cell it moved to.
                    if (GameCanvas.selUnit[3] == 10) {
                        GameCanvas.cursorX = GameCanvas.fromX;
                        GameCanvas.cursorY = GameCanvas.fromY;
                    }
                    else {
                        GameCanvas.cursorX = GameCanvas.moveTargetX;
                        GameCanvas.cursorY = GameCanvas.moveTargetY;
                    }
                    centerMapOnUnit();
                    changeState((byte) 63);
                    break;
                }
                case 2:
                case 7: {
                    selectTarget();
                    break;
                }
                case 3: {
                    if (GameCanvas.pendingRelease == -1) {
                        GameCanvas.pendingDir = GameCanvas.pendingKey;
                        break;
                    }
                    if (GameCanvas.cursorY > 0) {
                        --GameCanvas.cursorY;
                        centerMapOnUnit();
                    }
                    break;
                }
                case 4: {
                    if (GameCanvas.pendingRelease == -1) {
                        GameCanvas.pendingDir = GameCanvas.pendingKey;
                        break;
                    }
                    if (GameCanvas.cursorY < 5) {
                        ++GameCanvas.cursorY;
                        centerMapOnUnit();
                    }
                    break;
                }
                case 5: {
                    if (GameCanvas.pendingRelease == -1) {
                        GameCanvas.pendingDir = GameCanvas.pendingKey;
                        break;
                    }
                    if (GameCanvas.cursorX > 0) {
                        --GameCanvas.cursorX;
                        centerMapOnUnit();
                    }
                    break;
                }
                case 6: {
                    if (GameCanvas.pendingRelease == -1) {
                        GameCanvas.pendingDir = GameCanvas.pendingKey;
                        break;
                    }
                    if (GameCanvas.cursorX < 5) {
                        ++GameCanvas.cursorX;
                        centerMapOnUnit();
                    }
                    break;
                }
            }
        }
    }

    /**
     * In 64, picks the player's unit under the cursor if it is still due to act, and opens its
     * command menu. In 65 for a move, any reached cell except the start is accepted: the path is
     * built back from the cursor and the unit's movement becomes what remains there. For an
     * attack, the cell must be a marked neighbour holding an enemy (board value 5 to 9, enemy slot
     * value-5).
     */
    private static void selectTarget() {
        if (GameCanvas.state == 64) {
            final byte unit = GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY];
            if (unit > -1 && unit < 5 && GameCanvas.unitActed[unit]) {
                GameCanvas.fromX = GameCanvas.cursorX;
                GameCanvas.fromY = GameCanvas.cursorY;
                GameCanvas.selIndex = unit;
                GameCanvas.selUnit = GameCanvas.armies[0][GameCanvas.selIndex];
                GameCanvas.selTroopType = GameCanvas.selUnit[0];
                changeState((byte) 63);
            }
        }
        else if (GameCanvas.battleAction == 0) {
            // Movement left: 6 or 2 at cost 4; 7, 4 or 1 at cost 3; 10 only on the start cell.
            final byte reach = GameCanvas.moveReach[GameCanvas.cursorX][GameCanvas.cursorY][2];
            if (reach >= 0 && reach < 10) {
                GameCanvas.moveTargetX = GameCanvas.cursorX;
                GameCanvas.moveTargetY = GameCanvas.cursorY;
                if (GameCanvas.selTroopType == 1) {
                    buildPath(3);
                }
                else {
                    buildPath(4);
                }
                GameCanvas.selUnit[3] = reach;
                changeState((byte) 66);
            }
        }
        else if (GameCanvas.moveReach[GameCanvas.cursorX][GameCanvas.cursorY][2] >= 0) {
            final int enemy = GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY] - 5;
            if (enemy >= 0) {
                GameCanvas.enemyIndex = enemy;
                GameCanvas.enemyUnit = GameCanvas.armies[1][GameCanvas.enemyIndex];
                GameCanvas.enemyTroopType = GameCanvas.enemyUnit[0];
                changeState((byte) 67);
            }
        }
    }

    /**
     * Runs every tick in 64 and 65. With the quit dialog open it only scrolls. On the player's
     * turn a held direction moves the cursor one cell per tick. Every sixth tick the computer side
     * takes one step: choosing with aiAct, then moving along the chosen path or attacking the
     * player unit under the cursor. Repaints at timer 0 and 3 drive the cursor blink.
     */
    private static void tickBattle() {
        if (GameCanvas.dialogOpen) {
            scrollTextStep();
            GameCanvas.needsRedraw = true;
            return;
        }
        if (GameCanvas.turnSide == 0) {
            switch (GameCanvas.pendingDir) {
                case 3: {
                    if (GameCanvas.cursorY > 0) {
                        --GameCanvas.cursorY;
                        centerMapOnUnit();
                    }
                    break;
                }
                case 4: {
                    if (GameCanvas.cursorY < 5) {
                        ++GameCanvas.cursorY;
                        centerMapOnUnit();
                    }
                    break;
                }
                case 5: {
                    if (GameCanvas.cursorX > 0) {
                        --GameCanvas.cursorX;
                        centerMapOnUnit();
                    }
                    break;
                }
                case 6: {
                    if (GameCanvas.cursorX < 5) {
                        ++GameCanvas.cursorX;
                        centerMapOnUnit();
                    }
                    break;
                }
            }
        }
        ++GameCanvas.stateTimer;
        if (GameCanvas.stateTimer > 5) {
            GameCanvas.stateTimer = 0;
            if (GameCanvas.turnSide == 1) {
                if (GameCanvas.state == 64) {
                    aiAct();
                }
                else if (GameCanvas.battleAction == 0) {
                    if (GameCanvas.selTroopType == 1) {
                        buildPath(3);
                    }
                    else {
                        buildPath(4);
                    }
                    GameCanvas.selUnit[3] = GameCanvas.moveReach[GameCanvas.cursorX][GameCanvas.cursorY][2];
                    changeState((byte) 66);
                }
                else {
                    // On the computer's turn the target is a player unit, whose board value equals
                    // its slot.
                    GameCanvas.enemyIndex = GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY];
                    GameCanvas.enemyUnit = GameCanvas.armies[0][GameCanvas.enemyIndex];
                    GameCanvas.enemyTroopType = GameCanvas.enemyUnit[0];
                    changeState((byte) 67);
                }
            }
        }
        if (GameCanvas.stateTimer == 0 || GameCanvas.stateTimer == 3) {
            GameCanvas.needsRedraw = true;
        }
    }

    /**
     * Full redraws repaint the ground, the marked cells in 65, every unit and the info panel.
     * Other passes repaint only the cursor cell, its highlight, its unit and the blinking outline.
     * Units of the side to play that are still due to act get a marker on their cell's edge. The
     * info panel goes to the right when the cursor is in columns 0 to 2 and to the left otherwise,
     * opposite where centerMapOnUnit places the cell.
     */
    private static void drawBattleBoard(final Graphics g) {
        if (GameCanvas.dialogOpen) {
            drawBattleMap(g);
            drawDialog(g, 1);
            return;
        }
        if (GameCanvas.fullRedraw) {
            drawBattleMap(g);
            if (GameCanvas.state == 65) {
                for (int i = 0; i < 6; ++i) {
                    for (int j = 0; j < 6; ++j) {
                        if (GameCanvas.moveReach[i][j][2] >= 0) {
                            final int x = 40 * i + GameCanvas.mapOffsetX;
                            final int y = 40 * j + GameCanvas.boardTop + GameCanvas.mapOffsetY;
                            // In a move, cells left with less than 4 movement, where no attack can
                            // follow, use one frame and the rest use the other.
                            if (GameCanvas.battleAction == 0 && GameCanvas.moveReach[i][j][2] < 4) {
                                g.drawImage(GameCanvas.selectFrame, x, y, Graphics.TOP | Graphics.LEFT);
                            }
                            else {
                                g.drawImage(GameCanvas.moveFrame, x, y, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }
        }
        final int x2 = 40 * GameCanvas.cursorX + GameCanvas.mapOffsetX;
        final int y2 = 40 * GameCanvas.cursorY + GameCanvas.boardTop + GameCanvas.mapOffsetY;
        if (GameCanvas.state == 65 && GameCanvas.moveReach[GameCanvas.cursorX][GameCanvas.cursorY][2] >= 0) {
            if (GameCanvas.battleAction == 0 && GameCanvas.moveReach[GameCanvas.cursorX][GameCanvas.cursorY][2] < 4) {
                g.drawImage(GameCanvas.selectFrame, x2, y2, Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(GameCanvas.moveFrame, x2, y2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (GameCanvas.stateTimer < 3) {
            g.setColor(16777215);
        }
        else {
            g.setColor(12268288);
        }
        g.drawRect(x2, y2, 39, 39);
        g.drawRect(x2 + 1, y2 + 1, 37, 37);
        int shownGeneral = -1;
        int barX = 0;
        int portraitX = 0;
        int nameX = 0;
        for (int j = 0; j < 6; ++j) {
            for (int k = 0; k < 6; ++k) {
                if (GameCanvas.boardUnits[j][k] > -1 && (GameCanvas.fullRedraw || (j == GameCanvas.cursorX && k == GameCanvas.cursorY))) {
                    final int side = GameCanvas.boardUnits[j][k] / 5;
                    final int slot = GameCanvas.boardUnits[j][k] % 5;
                    final int type = GameCanvas.armies[side][slot][0];
                    // ux is the cell's horizontal centre. uy puts the 7-pixel troop count 2 pixels
                    // above the cell's bottom, and the soldier stands on top of it.
                    int ux = 40 * j + 20 + GameCanvas.mapOffsetX;
                    final int uy = 40 * (k + 1) - 7 + GameCanvas.boardTop + GameCanvas.mapOffsetY - 2;
                    drawNumber(g, GameCanvas.armies[side][slot][1], ux + 12, uy);
                    final int soldierY = uy - GameCanvas.unitSizes[type];
                    drawSoldier(g, side, type, 0, ux - GameCanvas.unitSizes[type] / 2, soldierY);
                    if (GameCanvas.turnSide == side && !GameCanvas.unitActed[slot]) {
                        if (side == 0) {
                            ux -= 20;
                        }
                        else {
                            ux += 20 - GameCanvas.markerImage.getWidth();
                        }
                        final int markerY = 40 * k + GameCanvas.boardTop + GameCanvas.mapOffsetY;
                        g.drawImage(GameCanvas.markerImage, ux, markerY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (j == GameCanvas.cursorX && k == GameCanvas.cursorY) {
                        shownGeneral = GameCanvas.armies[side][slot][2];
                        if (GameCanvas.cursorX < 3) {
                            portraitX = GameCanvas.screenWidth - 24 - 4;
                            barX = portraitX - 12;
                            nameX = barX - 3 - GameCanvas.font.stringWidth(GameCanvas.generalNames[shownGeneral]);
                        }
                        else {
                            portraitX = 0;
                            barX = 28;
                            nameX = barX + 15;
                        }
                    }
                }
            }
        }
        if (GameCanvas.fullRedraw && shownGeneral >= 0) {
            drawPortrait(g, shownGeneral, portraitX + 1, 1, true);
            g.setColor(16768256);
            g.drawRect(portraitX, 0, 27, 35);
            g.fillRect(barX, 0, 12, 36);
            for (int n = 0; n <= 2; ++n) {
                final int bx = barX + 3 * n + 2;
                final int by = 2;
                g.setColor(0);
                g.fillRect(bx, by, 2, 32);
                final int h = GameCanvas.generals[shownGeneral][n] * 32 / 100;
                g.setColor(GameCanvas.barColors[n]);
                g.fillRect(bx, by + 32 - h, 2, h);
            }
            final int ty = 5;
            g.setColor(16777215);
            g.drawString(GameCanvas.generalNames[shownGeneral], nameX, ty + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.generalNames[shownGeneral], nameX, ty - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.generalNames[shownGeneral], nameX + 1, ty, Graphics.TOP | Graphics.LEFT);
            g.drawString(GameCanvas.generalNames[shownGeneral], nameX - 1, ty, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
            g.drawString(GameCanvas.generalNames[shownGeneral], nameX, ty, Graphics.TOP | Graphics.LEFT);
        }
        GameCanvas.fullRedraw = false;
    }

    /**
     * Resets every cell to unmarked (-1) and gives the unit's own cell the full movement 10 before
     * flooding. Cost 4 reaches one step with 6 left and two steps with 2; cost 3 reaches three
     * steps with 7, 4 and 1 left.
     */
    private static void computeMoveRange(final int cost) {
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 6; ++j) {
                GameCanvas.moveReach[i][j][0] = -1;
                GameCanvas.moveReach[i][j][1] = -1;
                GameCanvas.moveReach[i][j][2] = -1;
            }
        }
        GameCanvas.moveReach[GameCanvas.cursorX][GameCanvas.cursorY][2] = 10;
        floodMoveRange(GameCanvas.cursorX, GameCanvas.cursorY, cost);
    }

    // Records for each reachable cell the cell it was reached from and the movement left.
    private static void floodMoveRange(final int x, final int y, final int cost) {
        for (int d = 0; d < 4; ++d) {
            final int nx = x + GameCanvas.directions[d][0];
            final int ny = y + GameCanvas.directions[d][1];
            // Only the four straight directions, and only into empty cells, so units block paths.
            if (nx >= 0 && nx < 6 && ny >= 0 && ny < 6 && GameCanvas.boardUnits[nx][ny] == -1) {
                final int remainingMove = GameCanvas.moveReach[x][y][2] - cost;
                // A cell changes only when this route leaves more movement, so a shorter route
                // found later overwrites a longer one and floods again from there. Every stored
                // predecessor therefore lies on a shortest route.
                if (remainingMove > GameCanvas.moveReach[nx][ny][2]) {
                    GameCanvas.moveReach[nx][ny][0] = (byte) x;
                    GameCanvas.moveReach[nx][ny][1] = (byte) y;
                    GameCanvas.moveReach[nx][ny][2] = (byte) remainingMove;
                    // Recursion stops where another step could not be paid.
                    if (remainingMove >= cost) {
                        floodMoveRange(nx, ny, cost);
                    }
                }
            }
        }
    }

    /**
     * Each step costs exactly cost, so the path has (10 - remaining)/cost + 1 cells including the
     * start. Example: cost 4 with 2 left gives 3 cells. The array is filled from the end by
     * following the predecessors stored by floodMoveRange.
     */
    private static void buildPath(final int cost) {
        final int pathLen = (10 - GameCanvas.moveReach[GameCanvas.cursorX][GameCanvas.cursorY][2]) / cost + 1;
        GameCanvas.movePath = new byte[pathLen][2];
        GameCanvas.movePath[pathLen - 1][0] = GameCanvas.cursorX;
        GameCanvas.movePath[pathLen - 1][1] = GameCanvas.cursorY;
        for (int i = pathLen - 2; i >= 0; --i) {
            GameCanvas.movePath[i][0] = GameCanvas.moveReach[GameCanvas.movePath[i + 1][0]][GameCanvas.movePath[i + 1][1]][0];
            GameCanvas.movePath[i][1] = GameCanvas.moveReach[GameCanvas.movePath[i + 1][0]][GameCanvas.movePath[i + 1][1]][1];
        }
    }

    /**
     * Lists the in-bounds cells next to the cursor: the four straight neighbours, or all eight for
     * troop type 2. The first pass only counts them to size the array. It also clears
     * moveReach[..][..][2] and sets 1 on these cells, which is how 65 marks and checks attack
     * targets.
     */
    private static byte[][] collectNeighbors() {
        int n = 4;
        if (GameCanvas.selTroopType == 2) {
            n = 8;
        }
        int count = 0;
        for (int d = 0; d < n; ++d) {
            final int nx = GameCanvas.cursorX + GameCanvas.directions[d][0];
            final int ny = GameCanvas.cursorY + GameCanvas.directions[d][1];
            if (nx >= 0 && nx < 6 && ny >= 0 && ny < 6) {
                ++count;
            }
        }
        for (int x = 0; x < 6; ++x) {
            for (int y = 0; y < 6; ++y) {
                GameCanvas.moveReach[x][y][2] = -1;
            }
        }
        final byte[][] result = new byte[count][2];
        int index = 0;
        for (int d = 0; d < n; ++d) {
            final int nx = GameCanvas.cursorX + GameCanvas.directions[d][0];
            final int ny = GameCanvas.cursorY + GameCanvas.directions[d][1];
            if (nx >= 0 && nx < 6 && ny >= 0 && ny < 6) {
                result[index][0] = (byte) nx;
                result[index][1] = (byte) ny;
                ++index;
                GameCanvas.moveReach[nx][ny][2] = 1;
            }
        }
        return result;
    }

    /**
     * Closes the current unit's action. Units with no troops leave the board, and the last one
     * found is kept for the defeat notice. A side with no troops left ends the battle through 68
     * and then 70. Otherwise the unit is marked done; if another unit of this side is still due,
     * play returns to 64, and if none is, turnSide switches and the next turn starts at 62. A
     * beaten general sends either path through 68 first.
     */
    private static void endAction() {
        GameCanvas.defeatedGeneral = -1;
        for (int x = 0; x < 6; ++x) {
            for (int y = 0; y < 6; ++y) {
                if (GameCanvas.boardUnits[x][y] >= 0) {
                    final int side = GameCanvas.boardUnits[x][y] / 5;
                    final int slot = GameCanvas.boardUnits[x][y] % 5;
                    if (GameCanvas.armies[side][slot][1] == 0) {
                        GameCanvas.defeatedGeneral = GameCanvas.armies[side][slot][2];
                        GameCanvas.boardUnits[x][y] = -1;
                    }
                }
            }
        }
        boolean playerWipe = true;
        boolean enemyWipe = true;
        for (int slot = 0; slot < 5; ++slot) {
            if (GameCanvas.armies[0][slot][1] > 0) {
                playerWipe = false;
            }
            if (GameCanvas.armies[1][slot][1] > 0) {
                enemyWipe = false;
            }
        }
        if (playerWipe) {
            GameCanvas.playerWon = false;
            if (GameCanvas.saveData[2] == 1) {
                playSound("l");
            }
            GameCanvas.afterTextState = 70;
            changeState((byte) 68);
            return;
        }
        if (enemyWipe) {
            GameCanvas.playerWon = true;
            if (GameCanvas.saveData[2] == 1) {
                playSound("w");
            }
            GameCanvas.afterTextState = 70;
            changeState((byte) 68);
            return;
        }
        // false marks the unit as done for this turn.
        GameCanvas.unitActed[GameCanvas.selIndex] = false;
        for (int slot = 0; slot < 5; ++slot) {
            if (GameCanvas.unitActed[slot]) {
                if (GameCanvas.defeatedGeneral == -1) {
                    changeState((byte) 64);
                }
                else {
                    GameCanvas.afterTextState = 64;
                    changeState((byte) 68);
                }
                return;
            }
        }
        if (GameCanvas.turnSide == 0) {
            GameCanvas.turnSide = 1;
        }
        else {
            GameCanvas.turnSide = 0;
        }
        if (GameCanvas.defeatedGeneral == -1) {
            changeState((byte) 62);
        }
        else {
            GameCanvas.afterTextState = 62;
            changeState((byte) 68);
        }
    }

    /**
     * Computer's move for selUnit: attack if a player unit is adjacent, otherwise end if it has
     * already moved, otherwise walk towards the player.
     */
    private static void aiAct() {
        if (tryAiAttack()) {
            centerMapOnUnit();
            changeState((byte) 65);
            return;
        }
        if (GameCanvas.selUnit[3] < 10) {
            endAction();
        }
        else {
            aiMoveClose();
        }
    }

    /**
     * Scores each adjacent player unit. An unmoved unit prefers a strong attack (2) when its
     * strength beats the target's and an ambush (3) when its intelligence does, keeping the
     * largest positive gap. Until a special attack is chosen, a plain attack (1) goes to the
     * largest leadership gap, even a negative one, so the neighbour with the lowest leadership.
     * Example: strength 85 against 70 gives gap 15 and a strong attack. Returns false when no
     * player unit is adjacent.
     */
    private static boolean tryAiAttack() {
        final byte[][] neighbors = collectNeighbors();
        final byte[] myStats = GameCanvas.generals[GameCanvas.selUnit[2]];
        int bestScore = -100;
        boolean plainOnly = true;
        for (int i = 0; i < neighbors.length; ++i) {
            final byte unit = GameCanvas.boardUnits[neighbors[i][0]][neighbors[i][1]];
            if (unit >= 0 && unit < 5) {
                final byte[] enemyStats = GameCanvas.generals[GameCanvas.armies[0][unit][2]];
                if (GameCanvas.selUnit[3] == 10) {
                    final int strengthGap = myStats[1] - enemyStats[1];
                    // plainOnly lets the first special attack replace a plain choice even when its
                    // gap is below that plain score.
                    if (strengthGap > 0 && (strengthGap > bestScore || plainOnly)) {
                        bestScore = strengthGap;
                        GameCanvas.cursorX = neighbors[i][0];
                        GameCanvas.cursorY = neighbors[i][1];
                        GameCanvas.battleAction = 2;
                        plainOnly = false;
                    }
                    final int intelligenceGap = myStats[2] - enemyStats[2];
                    if (intelligenceGap > 0 && (intelligenceGap > bestScore || plainOnly)) {
                        bestScore = intelligenceGap;
                        GameCanvas.cursorX = neighbors[i][0];
                        GameCanvas.cursorY = neighbors[i][1];
                        GameCanvas.battleAction = 3;
                        plainOnly = false;
                    }
                }
                if (plainOnly) {
                    final int leadershipGap = myStats[0] - enemyStats[0];
                    if (leadershipGap > bestScore) {
                        bestScore = leadershipGap;
                        GameCanvas.cursorX = neighbors[i][0];
                        GameCanvas.cursorY = neighbors[i][1];
                        GameCanvas.battleAction = 1;
                    }
                }
            }
        }
        return bestScore != -100;
    }

    /**
     * Picks the reached cell closest, by Manhattan distance, to any player unit, breaking ties by
     * more movement left. A cell next to a player unit is skipped when less than 4 movement would
     * remain there, since no attack could follow. If the best cell is the unit's own (10 left),
     * the action ends; otherwise the cursor marks the destination and tickBattle builds the path
     * on the next action tick.
     */
    private static void aiMoveClose() {
        if (GameCanvas.selTroopType == 1) {
            computeMoveRange(3);
        }
        else {
            computeMoveRange(4);
        }
        // 100 is above any distance on the board (at most 10), so the first allowed cell is always
        // taken.
        int bestDist = 100;
        for (byte x = 0; x < 6; ++x) {
            for (byte y = 0; y < 6; ++y) {
                final byte unit = GameCanvas.boardUnits[x][y];
                if (unit >= 0 && unit < 5) {
                    for (byte tx = 0; tx < 6; ++tx) {
                        for (byte ty = 0; ty < 6; ++ty) {
                            if (GameCanvas.moveReach[tx][ty][2] >= 0) {
                                final int dist = Math.abs(x - tx) + Math.abs(y - ty);
                                if (dist != 1 || GameCanvas.moveReach[tx][ty][2] >= 4) {
                                    if (dist < bestDist) {
                                        bestDist = dist;
                                        GameCanvas.cursorX = tx;
                                        GameCanvas.cursorY = ty;
                                    }
                                    else if (dist == bestDist && GameCanvas.moveReach[tx][ty][2] > GameCanvas.moveReach[GameCanvas.cursorX][GameCanvas.cursorY][2]) {
                                        GameCanvas.cursorX = tx;
                                        GameCanvas.cursorY = ty;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (GameCanvas.moveReach[GameCanvas.cursorX][GameCanvas.cursorY][2] == 10) {
            endAction();
            return;
        }
        centerMapOnUnit();
        GameCanvas.battleAction = 0;
        changeState((byte) 65);
    }

    /**
     * Puts the cursor on the first path cell, which is the unit's current cell, and restarts the
     * step timer.
     */
    private static void startPathAnim() {
        GameCanvas.stateTimer = 0;
        GameCanvas.pathStep = 0;
        GameCanvas.animDx = 0;
        GameCanvas.animDy = 0;
        GameCanvas.cursorX = GameCanvas.movePath[0][0];
        GameCanvas.cursorY = GameCanvas.movePath[0][1];
        centerMapOnUnit();
    }

    /**
     * Any confirm or back key puts the unit on the last path cell and sets the timer to 3. The
     * next animateMove then sees the path done and finishes the move in that tick.
     */
    private static void skipMoveAnim() {
        switch (GameCanvas.pendingKey) {
            case 1:
            case 2:
            case 7: {
                final byte unit = GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY];
                GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY] = -1;
                GameCanvas.pathStep = (byte) (GameCanvas.movePath.length - 1);
                GameCanvas.cursorX = GameCanvas.movePath[GameCanvas.pathStep][0];
                GameCanvas.cursorY = GameCanvas.movePath[GameCanvas.pathStep][1];
                GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY] = unit;
                GameCanvas.stateTimer = 3;
                break;
            }
        }
    }

    /**
     * Moves the unit one cell every four ticks: when the timer passes 4 the unit goes to the next
     * path cell and the timer restarts at 1. Between steps the sprite is drawn 10 pixels further
     * per tick towards the next cell, reaching 40 (one cell) at timer 4, and the camera follows by
     * 10 pixels. At the last cell it waits until the timer reaches 3, then ends the action if
     * under 4 movement is left. Otherwise the player gets the command menu when an enemy is
     * adjacent, and the computer calls aiAct again.
     */
    private static void animateMove() {
        ++GameCanvas.stateTimer;
        if (GameCanvas.stateTimer > 4) {
            GameCanvas.stateTimer = 1;
            final byte unit = GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY];
            GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY] = -1;
            ++GameCanvas.pathStep;
            GameCanvas.cursorX = GameCanvas.movePath[GameCanvas.pathStep][0];
            GameCanvas.cursorY = GameCanvas.movePath[GameCanvas.pathStep][1];
            GameCanvas.boardUnits[GameCanvas.cursorX][GameCanvas.cursorY] = unit;
        }
        if (GameCanvas.pathStep < GameCanvas.movePath.length - 1) {
            final int dx = (GameCanvas.movePath[GameCanvas.pathStep + 1][0] - GameCanvas.cursorX) * 10;
            final int dy = (GameCanvas.movePath[GameCanvas.pathStep + 1][1] - GameCanvas.cursorY) * 10;
            GameCanvas.animDx = dx * GameCanvas.stateTimer;
            GameCanvas.animDy = dy * GameCanvas.stateTimer;
            GameCanvas.mapOffsetX -= dx;
            GameCanvas.mapOffsetY -= dy;
            clampCamera();
            GameCanvas.needsRedraw = true;
        }
        else if (GameCanvas.stateTimer >= 3) {
            if (GameCanvas.selUnit[3] < 4) {
                endAction();
            }
            else if (GameCanvas.turnSide == 0) {
                if (hasAttackTarget()) {
                    changeState((byte) 63);
                }
                else {
                    endAction();
                }
            }
            else {
                aiAct();
            }
        }
    }

    /**
     * Repaints the whole board on every tick of a move. Units off screen are skipped unless they
     * are under the cursor. The moving unit, turnSide's slot selIndex, is offset by animDx/animDy
     * and shows walk sequence 1 indexed by the timer.
     */
    private static void drawUnits(final Graphics g) {
        drawBattleMap(g);
        for (int i = 0; i < 6; ++i) {
            for (int j = 0; j < 6; ++j) {
                if (GameCanvas.boardUnits[i][j] > -1) {
                    final int x = 40 * i + GameCanvas.mapOffsetX;
                    final int y = 40 * j + GameCanvas.boardTop + GameCanvas.mapOffsetY;
                    if ((x + 40 >= 0 && x < GameCanvas.screenWidth && y + 40 >= 0 && y < GameCanvas.screenHeight) || (i == GameCanvas.cursorX && j == GameCanvas.cursorY)) {
                        final int side = GameCanvas.boardUnits[i][j] / 5;
                        final int slot = GameCanvas.boardUnits[i][j] % 5;
                        final int type = GameCanvas.armies[side][slot][0];
                        int x2 = x + (40 - GameCanvas.unitSizes[type]) / 2;
                        int y2 = y + (40 - GameCanvas.unitSizes[type] - 7 - 2);
                        byte frame = 0;
                        if (side == GameCanvas.turnSide && slot == GameCanvas.selIndex && GameCanvas.pathStep < GameCanvas.movePath.length - 1) {
                            x2 += GameCanvas.animDx;
                            y2 += GameCanvas.animDy;
                            frame = GameCanvas.animFrames[type][1][GameCanvas.stateTimer];
                        }
                        drawSoldier(g, side, type, frame, x2, y2);
                    }
                }
            }
        }
    }

    /**
     * Sets up the combat scene. Sprite rows come from the screen height below boardTop, 20 pixels
     * each, and each side shows troops*rows/20000 + 1 of them. Example: a 208-pixel screen with
     * boardTop 52 gives 7 rows, and 16500 troops show 6. When both sides together have under 20000
     * troops, the rows shrink in proportion, with at least 1. The outcome is rolled here, before
     * any animation.
     */
    private static void prepareCombat() {
        if (GameCanvas.turnSide == 0) {
            GameCanvas.attackerSide = 0;
            GameCanvas.defenderSide = 1;
        }
        else {
            GameCanvas.attackerSide = 1;
            GameCanvas.defenderSide = 0;
        }
        GameCanvas.unitCount = (GameCanvas.screenHeight - GameCanvas.boardTop) / 20;
        GameCanvas.attackerCount = GameCanvas.unitCount * GameCanvas.selUnit[1] / 20000 + 1;
        GameCanvas.defenderCount = GameCanvas.unitCount * GameCanvas.enemyUnit[1] / 20000 + 1;
        if (GameCanvas.selUnit[1] + GameCanvas.enemyUnit[1] < 20000) {
            GameCanvas.unitCount = GameCanvas.unitCount * (GameCanvas.selUnit[1] + GameCanvas.enemyUnit[1]) / 20000;
        }
        if (GameCanvas.unitCount < 1) {
            GameCanvas.unitCount = 1;
        }
        GameCanvas.unitXs = new int[2][GameCanvas.unitCount];
        GameCanvas.unitYs = new int[2][GameCanvas.unitCount];
        for (int i = 0; i < GameCanvas.unitCount; ++i) {
            // The player's side stands on the left. When the player attacks, both lines end near x
            // 220 with a 40-pixel gap; when the player defends, both start near x 20. Odd rows are
            // staggered 10 pixels.
            if (GameCanvas.attackerSide == 0) {
                GameCanvas.unitXs[1][i] = 220 - GameCanvas.unitSizes[GameCanvas.enemyTroopType] - 10 * (i % 2);
                GameCanvas.unitXs[0][i] = GameCanvas.unitXs[1][i] - GameCanvas.unitSizes[GameCanvas.selTroopType] - 40;
            }
            else {
                GameCanvas.unitXs[0][i] = 20 + 10 * (i % 2);
                GameCanvas.unitXs[1][i] = GameCanvas.unitXs[0][i] + GameCanvas.unitSizes[GameCanvas.enemyTroopType] + 40;
            }
            // Puts each sprite's feet on its row line, with rows 20 pixels apart.
            GameCanvas.unitYs[GameCanvas.attackerSide][i] = GameCanvas.boardTop + 20 * (i + 1) - GameCanvas.unitSizes[GameCanvas.selTroopType];
            GameCanvas.unitYs[GameCanvas.defenderSide][i] = GameCanvas.boardTop + 20 * (i + 1) - GameCanvas.unitSizes[GameCanvas.enemyTroopType];
        }
        // The attacker first advances (phase 1). phaseList holds the sequences it plays after
        // contact.
        GameCanvas.attackerPhase = 1;
        GameCanvas.defenderPhase = 0;
        GameCanvas.phaseList = new byte[] { 3, 4, 3 };
        GameCanvas.phaseIndex = 0;
        GameCanvas.stateTimer = 0;
        if (GameCanvas.attackerSide == 0) {
            GameCanvas.cursorX = 5;
        }
        else {
            GameCanvas.cursorX = 0;
        }
        GameCanvas.cursorY = 0;
        centerMapOnUnit();
        rollCombat();
        String message = null;
        // Plain attacks go straight to the animation. Strong attacks and ambushes first show a
        // dialog line starting with the target general's name.
        if (GameCanvas.battleAction != 1 && GameCanvas.battleAction != 4) {
            GameCanvas.dialogOpen = true;
            GameCanvas.dialogState = 0;
            switch (GameCanvas.battleAction) {
                case 2: {
                    message = GameCanvas.generalNames[GameCanvas.enemyUnit[2]] + pickRandom(GameCanvas.strongAttackShouts);
                    // A won strong attack plays sequence 3 in all three steps. A lost one ends
                    // with sequence 4 in both later steps.
                    if (GameCanvas.lastRollWon) {
                        GameCanvas.phaseList[1] = 3;
                        break;
                    }
                    GameCanvas.phaseList[2] = 4;
                    break;
                }
                case 3: {
                    message = GameCanvas.generalNames[GameCanvas.enemyUnit[2]] + pickRandom(GameCanvas.ambushShouts);
                    // An ambush starts with the blinking sequence 2 and places the attacker 12
                    // pixels from the defender, so contact is made at once without an approach.
                    GameCanvas.phaseList[0] = 2;
                    if (GameCanvas.lastRollWon) {
                        GameCanvas.phaseList[1] = 3;
                    }
                    else {
                        GameCanvas.phaseList[2] = 4;
                    }
                    if (GameCanvas.turnSide == 0) {
                        for (int i = 0; i < GameCanvas.unitCount; ++i) {
                            GameCanvas.unitXs[0][i] = GameCanvas.unitXs[1][i] - 12 - GameCanvas.unitSizes[GameCanvas.selTroopType];
                        }
                        break;
                    }
                    for (int i = 0; i < GameCanvas.unitCount; ++i) {
                        GameCanvas.unitXs[1][i] = GameCanvas.unitXs[0][i] + 12 + GameCanvas.unitSizes[GameCanvas.enemyTroopType];
                    }
                    break;
                }
            }
            setTextBox(message, GameCanvas.textTop, GameCanvas.textBottom, GameCanvas.textLeft, GameCanvas.textRight, 16777215);
        }
        else {
            GameCanvas.dialogOpen = false;
        }
    }

    private static void cleanupCombat() {
        GameCanvas.unitXs = null;
        GameCanvas.unitYs = null;
        GameCanvas.phaseList = null;
        setSoftKeys(null, null);
        System.gc();
    }

    /**
     * While a dialog is open, a confirm key moves it on: a level-up message (state 2) ends the
     * action, a lost roll first shows a reply starting with the attacker's name (state 1), and
     * otherwise the dialog closes and the animation starts. With no dialog, a confirm key runs the
     * animation at once up to the damage display.
     */
    private static void handleCombatKey() {
        if (GameCanvas.dialogOpen) {
            if (GameCanvas.pendingKey == -1 && (GameCanvas.pendingRelease == 3 || GameCanvas.pendingRelease == 4)) {
                stopScroll();
                return;
            }
            switch (GameCanvas.pendingKey) {
                case 1:
                case 2:
                case 7: {
                    if (GameCanvas.dialogState == 2) {
                        endAction();
                        break;
                    }
                    if (!GameCanvas.lastRollWon && GameCanvas.dialogState <= 0) {
                        String reply;
                        if (GameCanvas.battleAction == 2) {
                            reply = GameCanvas.generalNames[GameCanvas.selUnit[2]] + pickRandom(GameCanvas.strongAttackReplies);
                        }
                        else {
                            reply = GameCanvas.generalNames[GameCanvas.selUnit[2]] + pickRandom(GameCanvas.ambushReplies);
                        }
                        GameCanvas.dialogState = 1;
                        setTextBox(reply, GameCanvas.textTop, GameCanvas.textBottom, GameCanvas.textLeft, GameCanvas.textRight, 16777215);
                        break;
                    }
                    GameCanvas.dialogOpen = false;
                    break;
                }
                case 3: {
                    startScrollDown();
                    break;
                }
                case 4: {
                    startScrollUp();
                    break;
                }
            }
        }
        else {
            switch (GameCanvas.pendingKey) {
                case 1:
                case 2:
                case 7: {
                    // Stops as soon as phase 0 starts, so the damage numbers still play and the
                    // action ends through the normal ticks.
                    while (GameCanvas.attackerPhase != 0) {
                        stepCombat();
                    }
                    break;
                }
            }
        }
    }

    /**
     * One animation tick. Phase 1 moves the attacker 6 pixels per tick until the facing edges are
     * 12 pixels apart or less, then starts phaseList[0]. When a sequence has shown all its frames,
     * the next entry starts, with the defender on the opposite sequence (4 against 3, otherwise
     * 3). After the list comes phase 0: eight ticks of damage numbers, then possible level-ups,
     * and the action ends unless a level-up message is open.
     */
    private static void stepCombat() {
        if (GameCanvas.dialogOpen) {
            scrollTextStep();
        }
        else {
            if (GameCanvas.attackerPhase == 1) {
                // Compares the lines' left edges. The width of side 0, which is always on the
                // left, is subtracted to get the gap.
                final int dist = GameCanvas.unitXs[1][0] - GameCanvas.unitXs[0][0];
                int gap;
                if (GameCanvas.turnSide == 0) {
                    gap = dist - GameCanvas.unitSizes[GameCanvas.selTroopType];
                }
                else {
                    gap = dist - GameCanvas.unitSizes[GameCanvas.enemyTroopType];
                }
                if (gap <= 12) {
                    GameCanvas.attackerPhase = GameCanvas.phaseList[0];
                    if (GameCanvas.attackerPhase == 2) {
                        GameCanvas.defenderPhase = 0;
                    }
                    else {
                        GameCanvas.defenderPhase = 4;
                    }
                    // -1 so the increment below starts the new sequence at frame 0.
                    GameCanvas.stateTimer = -1;
                }
            }
            ++GameCanvas.stateTimer;
            // Phase 1 only loops its walk frames. Other phases move on through the list.
            if (GameCanvas.stateTimer >= GameCanvas.animFrames[GameCanvas.selTroopType][GameCanvas.attackerPhase].length) {
                if (GameCanvas.attackerPhase != 1) {
                    ++GameCanvas.phaseIndex;
                    if (GameCanvas.attackerPhase == 0) {
                        GameCanvas.dialogOpen = false;
                        // Only player generals (0 to 7) show a level-up message, and exactly one
                        // of the two generals is the player's, so at most one message opens. The
                        // action then ends from handleCombatKey when the player dismisses it.
                        levelUp(GameCanvas.selUnit[2]);
                        levelUp(GameCanvas.enemyUnit[2]);
                        if (!GameCanvas.dialogOpen) {
                            endAction();
                        }
                        return;
                    }
                    if (GameCanvas.phaseIndex >= GameCanvas.phaseList.length) {
                        GameCanvas.attackerPhase = 0;
                        GameCanvas.defenderPhase = 0;
                    }
                    else {
                        GameCanvas.attackerPhase = GameCanvas.phaseList[GameCanvas.phaseIndex];
                        if (GameCanvas.attackerPhase == 3) {
                            GameCanvas.defenderPhase = 4;
                        }
                        else {
                            GameCanvas.defenderPhase = 3;
                        }
                    }
                }
                GameCanvas.stateTimer = 0;
            }
            if (GameCanvas.attackerPhase == 1) {
                if (GameCanvas.attackerSide == 0) {
                    for (int i = 0; i < GameCanvas.unitCount; ++i) {
                        GameCanvas.unitXs[GameCanvas.attackerSide][i] += 6;
                    }
                }
                else {
                    for (int i = 0; i < GameCanvas.unitCount; ++i) {
                        GameCanvas.unitXs[GameCanvas.attackerSide][i] -= 6;
                    }
                }
            }
            if (GameCanvas.stateTimer == 3 && ((GameCanvas.attackerPhase == 3 && GameCanvas.selTroopType != 2) || (GameCanvas.defenderPhase == 3 && GameCanvas.enemyTroopType != 2))) {
                if ((GameCanvas.attackerSide == 0 && GameCanvas.attackerPhase == 3) || (GameCanvas.defenderSide == 0 && GameCanvas.defenderPhase == 3)) {
                    for (int i = 0; i < GameCanvas.unitCount; ++i) {
                        GameCanvas.unitXs[0][i] += 6;
                        GameCanvas.unitXs[1][i] += 6;
                    }
                }
                else {
                    for (int i = 0; i < GameCanvas.unitCount; ++i) {
                        GameCanvas.unitXs[0][i] -= 6;
                        GameCanvas.unitXs[1][i] -= 6;
                    }
                }
            }
        }
        setSoftKeys(null, null);
        GameCanvas.needsRedraw = true;
    }

    /**
     * The dialog shows the attacker's portrait for the opening line (state 0), the target's
     * portrait for the reply (state 1) and the player's general for a level-up (state 2).
     * Otherwise each side draws its first attackerCount or defenderCount rows with the frame of
     * its current sequence at stateTimer.
     */
    private static void drawCombat(final Graphics g) {
        drawBattleMap(g);
        if (GameCanvas.dialogOpen) {
            int general;
            if (GameCanvas.dialogState == 0) {
                general = GameCanvas.selUnit[2];
            }
            else if (GameCanvas.dialogState == 1) {
                general = GameCanvas.enemyUnit[2];
            }
            else if (GameCanvas.turnSide == 0) {
                general = GameCanvas.selUnit[2];
            }
            else {
                general = GameCanvas.enemyUnit[2];
            }
            drawDialog(g, general);
        }
        else {
            for (int i = 0; i < GameCanvas.unitCount; ++i) {
                if (i < GameCanvas.attackerCount) {
                    drawSoldier(g, GameCanvas.attackerSide, GameCanvas.selTroopType, GameCanvas.animFrames[GameCanvas.selTroopType][GameCanvas.attackerPhase][GameCanvas.stateTimer], GameCanvas.unitXs[GameCanvas.attackerSide][i] + GameCanvas.mapOffsetX, GameCanvas.unitYs[GameCanvas.attackerSide][i] + GameCanvas.mapOffsetY);
                }
                if (i < GameCanvas.defenderCount) {
                    drawSoldier(g, GameCanvas.defenderSide, GameCanvas.enemyTroopType, GameCanvas.animFrames[GameCanvas.enemyTroopType][GameCanvas.defenderPhase][GameCanvas.stateTimer], GameCanvas.unitXs[GameCanvas.defenderSide][i] + GameCanvas.mapOffsetX, GameCanvas.unitYs[GameCanvas.defenderSide][i] + GameCanvas.mapOffsetY);
                }
            }
            if (GameCanvas.attackerPhase == 0) {
                // Show the losses of both sides rising above their front lines.
                final int y = GameCanvas.screenHeight - 10;
                int defenderX = GameCanvas.unitXs[GameCanvas.defenderSide][0] + GameCanvas.unitSizes[GameCanvas.enemyTroopType] + GameCanvas.mapOffsetX;
                int attackerX = GameCanvas.unitXs[GameCanvas.attackerSide][0] + GameCanvas.unitSizes[GameCanvas.selTroopType] + GameCanvas.mapOffsetX;
                // Both numbers are kept between x 25 and the screen edge, and the other number
                // moves by the same amount so they stay apart. 25 leaves room for five 5-pixel
                // characters left of the right edge.
                if (defenderX < 25) {
                    attackerX += 25 - defenderX;
                    defenderX = 25;
                }
                if (attackerX < 25) {
                    defenderX += 25 - attackerX;
                    attackerX = 25;
                }
                if (defenderX >= GameCanvas.screenWidth) {
                    attackerX -= defenderX - GameCanvas.screenWidth;
                    defenderX = GameCanvas.screenWidth;
                }
                if (attackerX >= GameCanvas.screenWidth) {
                    defenderX -= attackerX - GameCanvas.screenWidth;
                    attackerX = GameCanvas.screenWidth;
                }
                // attackDamage is what the defender lost, so it is shown over the defender's line.
                // Both numbers rise 2 pixels per tick.
                drawNumber(g, -GameCanvas.attackDamage, defenderX, y - GameCanvas.stateTimer * 2);
                drawNumber(g, -GameCanvas.defenseDamage, attackerX, y - GameCanvas.stateTimer * 2);
            }
        }
    }

    private static void drawDialog(final Graphics g, final int general) {
        drawFramePanel(g, GameCanvas.dialogX, GameCanvas.dialogY, GameCanvas.dialogW, GameCanvas.dialogH, false);
        drawPortrait(g, general, GameCanvas.dialogX + 5, GameCanvas.dialogY + (GameCanvas.dialogH - 32 - 2) / 2, false);
        g.setColor(0);
        g.drawRect(GameCanvas.textLeft - 2, GameCanvas.textTop - 2, GameCanvas.textRight - GameCanvas.textLeft + 3, GameCanvas.textBottom - GameCanvas.textTop + 3);
        g.setColor(4469504);
        g.fillRect(GameCanvas.textLeft - 1, GameCanvas.textTop - 1, GameCanvas.textRight - GameCanvas.textLeft + 2, GameCanvas.textBottom - GameCanvas.textTop + 2);
        drawText(g);
    }

    private static String pickRandom(final String[] texts) {
        return texts[Math.abs(GameCanvas.random.nextInt()) % texts.length];
    }

    /**
     * A general whose experience has reached the cap of 100 gains a level, experience restarts at
     * 0, and each of the three stats rises: by 1 or 2 for player generals (0 to 7) and by 2 to 4
     * for enemy generals, never past 100. Only a player general's level-up opens the dialog (state
     * 2), listing the old values and the gains.
     */
    private static void levelUp(final int general) {
        final byte[] stats = GameCanvas.generals[general];
        if (stats[5] == 100) {
            stats[4]++;
            stats[5] = 0;
            final int[] gains = new int[3];
            for (int n = 0; n <= 2; ++n) {
                if (general < 8) {
                    gains[n] = Math.abs(GameCanvas.random.nextInt()) % 2 + 1;
                }
                else {
                    gains[n] = Math.abs(GameCanvas.random.nextInt()) % 3 + 2;
                }
                if (gains[n] > 100 - stats[n]) {
                    gains[n] = 100 - stats[n];
                }
            }
            String message = "\u7ea7\u522b\u63d0\u5347/" + "/\u7edf\u5e05\u529b " + stats[0] + " + " + gains[0];
            message = message + "/\u6b66\u529b " + stats[1] + " + " + gains[1];
            message = message + "/\u667a\u529b " + stats[2] + " + " + gains[2];
            for (int n = 0; n <= 2; ++n) {
                stats[n] += gains[n];
            }
            if (general < 8) {
                setTextBox(message, GameCanvas.textTop, GameCanvas.textBottom, GameCanvas.textLeft, GameCanvas.textRight, 16777215);
                GameCanvas.dialogOpen = true;
                GameCanvas.dialogState = 2;
            }
        }
    }

    /**
     * Continues to the state endAction stored: 64, 62 or the result screen 70.
     */
    private static void handleDefeatKey() {
        if (GameCanvas.pendingKey == 1 || GameCanvas.pendingKey == 2 || GameCanvas.pendingKey == 7) {
            changeState(GameCanvas.afterTextState);
        }
    }

    private static void drawDefeatText(final Graphics g) {
        drawCenteredText(g, GameCanvas.generalNames[GameCanvas.defeatedGeneral] + "\u6218\u8d25");
    }

    /**
     * After the result, a confirm key applies it. A win makes the target the current city, unlocks
     * it and sets conquered so the campaign opens on the map. Cities 3, 5, 8 and 11 queue the next
     * story, and 5 and 8 also retire one enemy general each. Win or lose, each side's pools become
     * the unassigned troops plus every slot's survivors. A season passes, with a save, except
     * after city 11, and 88 then unloads the battle.
     */
    private static void finishBattle() {
        if (GameCanvas.pendingKey == 1 || GameCanvas.pendingKey == 2 || GameCanvas.pendingKey == 7) {
            GameCanvas.storyIndex = -1;
            if (GameCanvas.playerWon) {
                GameCanvas.progress[0] = GameCanvas.campaignTarget;
                GameCanvas.unlocks[GameCanvas.campaignTarget] = 1;
                GameCanvas.conquered = true;
                switch (GameCanvas.campaignTarget) {
                    case 3: {
                        GameCanvas.storyIndex = 1;
                        break;
                    }
                    case 5: {
                        GameCanvas.storyIndex = 2;
                        GameCanvas.generals[8][3] = 0;
                        break;
                    }
                    case 8: {
                        GameCanvas.storyIndex = 3;
                        GameCanvas.generals[13][3] = 0;
                        break;
                    }
                    case 11: {
                        GameCanvas.storyIndex = 4;
                        GameCanvas.newRecord = false;
                        // Insert the finishing date into the sorted list of best results.
                        for (int slot = 0; slot < 3; ++slot) {
                            // A finish is better when its year is smaller, or when the year is
                            // equal and the season earlier. Empty entries hold year 100, so any
                            // finish beats them. Later entries shift down one place and the third
                            // is dropped.
                            if (GameCanvas.progress[1] < GameCanvas.saveData[3 + slot * 2] || (GameCanvas.progress[1] == GameCanvas.saveData[3 + slot * 2] && GameCanvas.progress[2] < GameCanvas.saveData[3 + slot * 2 + 1])) {
                                for (int j = 2; j > slot; --j) {
                                    GameCanvas.saveData[3 + j * 2] = GameCanvas.saveData[3 + (j - 1) * 2];
                                    GameCanvas.saveData[3 + j * 2 + 1] = GameCanvas.saveData[3 + (j - 1) * 2 + 1];
                                }
                                GameCanvas.saveData[3 + slot * 2] = GameCanvas.progress[1];
                                GameCanvas.saveData[3 + slot * 2 + 1] = GameCanvas.progress[2];
                                final byte[][] record = new byte[1][];
                                record[0] = GameCanvas.saveData;
                                saveRecords(record, 0);
                                GameCanvas.newRecord = true;
                                break;
                            }
                        }
                        if (GameCanvas.saveData[2] == 1) {
                            playSound("e");
                        }
                        break;
                    }
                }
            }
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 3; ++j) {
                    GameCanvas.supplies[i][j] = GameCanvas.remainingSupply[i][j];
                }
                for (int j = 0; j < 5; ++j) {
                    final int[] army = GameCanvas.armies[i][j];
                    GameCanvas.supplies[i][army[0]] += army[1];
                }
            }
            if (GameCanvas.campaignTarget != 11) {
                advanceSeason();
            }
            GameCanvas.afterBattle = false;
            changeState((byte) 88);
        }
    }

    private static void drawResultText(final Graphics g) {
        if (GameCanvas.playerWon) {
            drawCenteredText(g, "\u80dc\u5229");
        }
        else {
            drawCenteredText(g, "\u5931\u8d25");
        }
    }

    /**
     * Decides the attack before it is animated. A strong attack (2) succeeds when the attacker's
     * strength minus the target's is at least a roll from -20 to 19. An ambush (3) compares
     * intelligence against a roll from -25 to 24. Success moves 50 from defence power to attack
     * power, and failure does the reverse. Example: a strength gap of 15 fails only on rolls 16 to
     * 19, so it succeeds in 36 of 40 cases.
     */
    private static void rollCombat() {
        switch (GameCanvas.battleAction) {
            case 1: {
                computeCombatStats();
                applyDamage();
                break;
            }
            case 2: {
                computeCombatStats();
                if (GameCanvas.generals[GameCanvas.selUnit[2]][1] - GameCanvas.generals[GameCanvas.enemyUnit[2]][1] >= Math.abs(GameCanvas.random.nextInt()) % 40 - 20) {
                    GameCanvas.lastRollWon = true;
                    GameCanvas.attackPower += 50;
                    GameCanvas.defensePower -= 50;
                }
                else {
                    GameCanvas.lastRollWon = false;
                    GameCanvas.attackPower -= 50;
                    GameCanvas.defensePower += 50;
                }
                applyDamage();
                break;
            }
            case 3: {
                computeCombatStats();
                if (GameCanvas.generals[GameCanvas.selUnit[2]][2] - GameCanvas.generals[GameCanvas.enemyUnit[2]][2] >= Math.abs(GameCanvas.random.nextInt()) % 50 - 25) {
                    GameCanvas.lastRollWon = true;
                    GameCanvas.attackPower += 50;
                    GameCanvas.defensePower -= 50;
                }
                else {
                    GameCanvas.lastRollWon = false;
                    GameCanvas.attackPower -= 50;
                    GameCanvas.defensePower += 50;
                }
                applyDamage();
                break;
            }
        }
    }

    /**
     * Attack power starts at 100 and defence power (the target hitting back) at 50. The troop-type
     * table adjusts both, the higher-level general's side gains 25 per level of difference, and
     * the leadership gap is added to attack and taken from defence. Example: type 0 attacking type
     * 1 at leadership 85 against 77 with equal levels gives attack 100-25+8 = 83 and defence
     * 50+50-8 = 92.
     */
    private static void computeCombatStats() {
        GameCanvas.attackPower = 100;
        GameCanvas.defensePower = 50;
        GameCanvas.attackPower += GameCanvas.terrainBonus[GameCanvas.selTroopType][GameCanvas.enemyTroopType];
        GameCanvas.defensePower += GameCanvas.terrainBonus[GameCanvas.enemyTroopType][GameCanvas.selTroopType];
        final int levelDiff = GameCanvas.generals[GameCanvas.selUnit[2]][4] - GameCanvas.generals[GameCanvas.enemyUnit[2]][4];
        if (levelDiff > 0) {
            GameCanvas.attackPower += levelDiff * 25;
        }
        if (levelDiff < 0) {
            GameCanvas.defensePower -= levelDiff * 25;
        }
        final int leadershipDiff = GameCanvas.generals[GameCanvas.selUnit[2]][0] - GameCanvas.generals[GameCanvas.enemyUnit[2]][0];
        GameCanvas.attackPower += leadershipDiff;
        GameCanvas.defensePower -= leadershipDiff;
    }

    /**
     * Clamps both powers to 25..400. Each side then loses about the other side's troops*power/500,
     * varied by up to 25% and capped at what it has. Both losses use troop counts from before
     * either is subtracted. Example: 16500 troops at attack 83 inflict 2739, varied to between
     * 2055 and 3423.
     */
    private static void applyDamage() {
        if (GameCanvas.attackPower < 25) {
            GameCanvas.attackPower = 25;
        }
        if (GameCanvas.attackPower > 400) {
            GameCanvas.attackPower = 400;
        }
        if (GameCanvas.defensePower < 25) {
            GameCanvas.defensePower = 25;
        }
        if (GameCanvas.defensePower > 400) {
            GameCanvas.defensePower = 400;
        }
        GameCanvas.attackDamage = randomVariance(GameCanvas.selUnit[1] * GameCanvas.attackPower / 500);
        GameCanvas.defenseDamage = randomVariance(GameCanvas.enemyUnit[1] * GameCanvas.defensePower / 500);
        if (GameCanvas.attackDamage > GameCanvas.enemyUnit[1]) {
            GameCanvas.attackDamage = GameCanvas.enemyUnit[1];
        }
        if (GameCanvas.defenseDamage > GameCanvas.selUnit[1]) {
            GameCanvas.defenseDamage = GameCanvas.selUnit[1];
        }
        GameCanvas.enemyUnit[1] -= GameCanvas.attackDamage;
        GameCanvas.selUnit[1] -= GameCanvas.defenseDamage;
        gainExperience();
    }

    /**
     * Experience gained is power*(20 - level)/100, so it shrinks as the level rises and stops at
     * level 20. The total is capped at 100, the value levelUp checks for. Example: attack power 83
     * at level 1 gives 83*19/100 = 15.
     */
    private static void gainExperience() {
        final byte[] selStats = GameCanvas.generals[GameCanvas.selUnit[2]];
        final byte[] enemyStats = GameCanvas.generals[GameCanvas.enemyUnit[2]];
        final int selGain = GameCanvas.attackPower * (20 - selStats[4]) / 100;
        final int enemyGain = GameCanvas.defensePower * (20 - enemyStats[4]) / 100;
        if (selStats[4] < 20) {
            int selExp = selGain + selStats[5];
            if (selExp > 100) {
                selExp = 100;
            }
            selStats[5] = (byte) selExp;
        }
        if (enemyStats[4] < 20) {
            int enemyExp = enemyGain + enemyStats[5];
            if (enemyExp > 100) {
                enemyExp = 100;
            }
            enemyStats[5] = (byte) enemyExp;
        }
    }

    /**
     * Returns base varied by -8/32 to +8/32, about 25% either way, in 17 steps with rounding
     * towards zero. Example: 100 gives 75 to 125.
     */
    private static int randomVariance(final int base) {
        return base + base * (Math.abs(GameCanvas.random.nextInt()) % 17 - 8) / 32;
    }

    /**
     * Leadership times 200, so 85 allows 17000 troops.
     */
    private static int maxTroops(final int general) {
        return GameCanvas.generals[general][0] * 2 * 100;
    }

    // Record 0 holds settings and best results; records 1..16 hold four save slots of four records each.
    public static byte[][] buildDefaultSave() {
        final byte[][] records = new byte[17][];
        // Sound starts on. Best-result years start at 100, the empty marker read by the menus and
        // by finishBattle.
        records[0] = new byte[13];
        records[0][0] = 0;
        records[0][1] = 0;
        records[0][2] = 1;
        for (int i = 0; i < 3; ++i) {
            records[0][3 + i * 2] = 100;
            records[0][3 + i * 2 + 1] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            records[0][9 + i] = 0;
        }
        initGameData();
        // Generals are flattened row by row at six bytes each, and the pools become six 4-byte
        // integers, side first. The four slots reference the same arrays.
        final byte[] generalData = new byte[96];
        for (int i = 0; i < 16; ++i) {
            for (int j = 0; j < 6; ++j) {
                generalData[i * 6 + j] = GameCanvas.generals[i][j];
            }
        }
        final byte[] supplyData = new byte[24];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                writeInt(GameCanvas.supplies[i][j], supplyData, (i * 3 + j) * 4);
            }
        }
        for (int k = 0; k < 4; ++k) {
            records[4 * k + 1] = GameCanvas.progress;
            records[4 * k + 2] = GameCanvas.unlocks;
            records[4 * k + 3] = generalData;
            records[4 * k + 4] = supplyData;
        }
        return records;
    }

    /**
     * Slot s occupies layout records 4s+1 to 4s+4 (store IDs 4s+2 to 4s+5): progress, unlocks, the
     * 96 general bytes and the 24 pool bytes, unpacked into the live arrays.
     */
    private static void loadSlot(final int slot) {
        final byte[][] records = new byte[4][];
        loadRecords(records, 4 * slot + 1);
        GameCanvas.progress = records[0];
        GameCanvas.unlocks = records[1];
        GameCanvas.generals = new byte[16][6];
        for (int i = 0; i < 16; ++i) {
            for (int j = 0; j < 6; ++j) {
                GameCanvas.generals[i][j] = records[2][i * 6 + j];
            }
        }
        GameCanvas.supplies = new int[2][3];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                GameCanvas.supplies[i][j] = readInt(records[3], (i * 3 + j) * 4);
            }
        }
    }

    /**
     * Updates record 0 first, writing it each time something changes: [0] once anything is saved,
     * [1] once a numbered slot is used, and [9+slot] the slot's current city for the menus. Then
     * it writes the slot's four records in the layout loadSlot reads.
     */
    private static void saveSlot(final int slot) {
        if (GameCanvas.saveData[0] == 0) {
            GameCanvas.saveData[0] = 1;
            final byte[][] record = new byte[1][];
            record[0] = GameCanvas.saveData;
            saveRecords(record, 0);
        }
        if (slot > 0 && GameCanvas.saveData[1] == 0) {
            GameCanvas.saveData[1] = 1;
            final byte[][] record = new byte[1][];
            record[0] = GameCanvas.saveData;
            saveRecords(record, 0);
        }
        if (GameCanvas.saveData[9 + slot] != GameCanvas.progress[0]) {
            GameCanvas.saveData[9 + slot] = GameCanvas.progress[0];
            final byte[][] record = new byte[1][];
            record[0] = GameCanvas.saveData;
            saveRecords(record, 0);
        }
        final byte[] generalData = new byte[96];
        for (int i = 0; i < 16; ++i) {
            for (int j = 0; j < 6; ++j) {
                generalData[i * 6 + j] = GameCanvas.generals[i][j];
            }
        }
        final byte[] supplyData = new byte[24];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 3; ++j) {
                writeInt(GameCanvas.supplies[i][j], supplyData, (i * 3 + j) * 4);
            }
        }
        final byte[][] records = new byte[4][];
        records[0] = GameCanvas.progress;
        records[1] = GameCanvas.unlocks;
        records[2] = generalData;
        records[3] = supplyData;
        saveRecords(records, 4 * slot + 1);
    }

    /**
     * Reads the screen size once; all layout uses these values. paint splits the soft-key banner
     * image into halves.
     */
    public void initCanvas() {
        GameCanvas.screenWidth = this.getWidth();
        GameCanvas.screenHeight = this.getHeight();
        GameCanvas.bufferWidth = GameCanvas.screenWidth;
        GameCanvas.bufferHeight = GameCanvas.screenHeight;
        try {
            GameCanvas.bannerImage = Image.createImage("/8.png");
            GameCanvas.bannerHalfWidth = GameCanvas.bannerImage.getWidth() / 2;
            GameCanvas.bannerHeight = GameCanvas.bannerImage.getHeight();
        }
        catch (IOException ex) {
            logException(ex);
        }
    }

    /**
     * Runs on the UI thread, and painting lets the loop hold off its logic meanwhile. The clip is
     * reset before and after the state's drawing because several routines narrow it. paint checks
     * only whether each soft-key label is null: a non-null label draws that half of the banner
     * image in its bottom corner. painting is cleared in finally even when drawing throws.
     */
    protected void paint(final Graphics g) {
        try {
            GameCanvas.painting = true;
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setFont(GameCanvas.font);
            renderState(g);
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.leftLabelText != null) {
                drawImageClipped(g, GameCanvas.bannerImage, 0, GameCanvas.screenHeight - GameCanvas.bannerHeight, 0, 0, GameCanvas.bannerHalfWidth, GameCanvas.bannerHeight);
            }
            if (GameCanvas.rightLabelText != null) {
                drawImageClipped(g, GameCanvas.bannerImage, GameCanvas.screenWidth - GameCanvas.bannerHalfWidth, GameCanvas.screenHeight - GameCanvas.bannerHeight, GameCanvas.bannerHalfWidth, 0, GameCanvas.bannerHalfWidth, GameCanvas.bannerHeight);
            }
        }
        catch (RuntimeException ex) {
            logException(ex);
        }
        finally {
            GameCanvas.painting = false;
        }
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        resume();
    }

    /**
     * Only stores the mapped code. The loop thread handles it in its next pass.
     */
    protected void keyPressed(final int keyCode) {
        try {
            GameCanvas.pendingKey = this.mapKey(keyCode);
            GameCanvas.lastKey = keyCode;
        }
        catch (RuntimeException ex) {
            logException(ex);
        }
    }

    protected void keyReleased(final int keyCode) {
        try {
            GameCanvas.pendingRelease = this.mapKey(keyCode);
            GameCanvas.lastRelease = keyCode;
        }
        catch (RuntimeException ex) {
            logException(ex);
        }
    }

    // 1 left soft key, 2 right soft key, 3 up, 4 down, 5 left, 6 right, 7 fire.
    private byte mapKey(final int keyCode) {
        // -6 and -7 are the soft keys. The rest go through game actions. Anything else maps to 0,
        // which still counts as an event.
        if (keyCode == -6) {
            return 1;
        }
        if (keyCode == -7) {
            return 2;
        }
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP: {
                return 3;
            }
            case Canvas.LEFT: {
                return 5;
            }
            case Canvas.RIGHT: {
                return 6;
            }
            case Canvas.DOWN: {
                return 4;
            }
            case Canvas.FIRE: {
                return 7;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * paint reads only whether each label is null.
     */
    public static void setSoftKeys(final String left, final String right) {
        GameCanvas.leftLabelText = left;
        GameCanvas.rightLabelText = right;
    }

    /**
     * Lays out the active list in the rectangle. When the list is shorter than the area, floor and
     * ceiling meet at the offset that centres it; otherwise it may scroll from its top at the
     * area's top to its bottom at the area's bottom. Example: area 12 to 190 with six 16-pixel
     * items gives floor 94, so both become 53 and the list spans 53 to 149. Selection restarts at
     * the first enabled item.
     */
    public static void setMenuBounds(final int top, final int bottom, final int left, final int right) {
        GameCanvas.boundsTop = top;
        GameCanvas.boundsBottom = bottom;
        GameCanvas.boundsLeft = left;
        GameCanvas.boundsRight = right;
        final int n = GameCanvas.menuHeights.length;
        int totalHeight = 0;
        GameCanvas.itemOffsets = new int[n];
        for (int i = 0; i < n; ++i) {
            GameCanvas.itemOffsets[i] = totalHeight;
            if (GameCanvas.menuEnabled[i]) {
                totalHeight += GameCanvas.menuHeights[i];
            }
        }
        GameCanvas.scrollFloor = GameCanvas.boundsBottom - totalHeight;
        GameCanvas.scrollCeil = GameCanvas.boundsTop;
        if (GameCanvas.scrollFloor > GameCanvas.scrollCeil) {
            GameCanvas.scrollFloor = (GameCanvas.scrollFloor + GameCanvas.scrollCeil) / 2;
            GameCanvas.scrollCeil = GameCanvas.scrollFloor;
        }
        GameCanvas.scrollOffset = GameCanvas.scrollCeil;
        GameCanvas.menuSel = -1;
        nextItem();
    }

    /**
     * Moves up with wrap-around, skipping disabled items, then scrolls to show the new item.
     */
    public static void prevItem() {
        final int n = GameCanvas.menuHeights.length;
        --GameCanvas.menuSel;
        if (GameCanvas.menuSel < 0) {
            GameCanvas.menuSel = n - 1;
        }
        while (!GameCanvas.menuEnabled[GameCanvas.menuSel]) {
            --GameCanvas.menuSel;
            if (GameCanvas.menuSel < 0) {
                GameCanvas.menuSel = n - 1;
            }
        }
        updateScroll();
    }

    public static void nextItem() {
        final int n = GameCanvas.menuHeights.length;
        ++GameCanvas.menuSel;
        if (GameCanvas.menuSel >= n) {
            GameCanvas.menuSel = 0;
        }
        while (!GameCanvas.menuEnabled[GameCanvas.menuSel]) {
            ++GameCanvas.menuSel;
            if (GameCanvas.menuSel >= n) {
                GameCanvas.menuSel = 0;
            }
        }
        updateScroll();
    }

    /**
     * Draws the enabled items at their offsets plus the scroll, clipped to the list area, then
     * restores the caller's clip.
     */
    public static void paintMenu(final Graphics g) {
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();
        g.setClip(GameCanvas.boundsLeft, GameCanvas.boundsTop, GameCanvas.boundsRight - GameCanvas.boundsLeft, GameCanvas.boundsBottom - GameCanvas.boundsTop);
        for (int i = 0; i < GameCanvas.menuHeights.length; ++i) {
            if (GameCanvas.menuEnabled[i]) {
                drawListItem(g, GameCanvas.itemOffsets[i] + GameCanvas.scrollOffset, i, GameCanvas.menuSel == i);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Aims to centre the selected item in the area, then clamps to the range from setMenuBounds so
     * the list does not scroll past its ends.
     */
    private static void updateScroll() {
        GameCanvas.scrollOffset = GameCanvas.boundsTop + (GameCanvas.boundsBottom - GameCanvas.boundsTop - GameCanvas.menuHeights[GameCanvas.menuSel]) / 2 - GameCanvas.itemOffsets[GameCanvas.menuSel];
        if (GameCanvas.scrollOffset > GameCanvas.scrollCeil) {
            GameCanvas.scrollOffset = GameCanvas.scrollCeil;
        }
        if (GameCanvas.scrollOffset < GameCanvas.scrollFloor) {
            GameCanvas.scrollOffset = GameCanvas.scrollFloor;
        }
    }

    /**
     * Wraps the text to the box width and resets scrolling to the top. textMinY lets the text rise
     * until its last line sits one font height above the bottom; text that fits gets min equal to
     * max and cannot scroll. Example: font height 13, box 6 to 202, 20 lines: min = 202 - 14*20 -
     * 13 = -91.
     */
    public static void setTextBox(final String text, final int top, final int bottom, final int left, final int right, final int color) {
        GameCanvas.wrappedLines = wrapText(text, right - left);
        GameCanvas.textBoxTop = top;
        GameCanvas.textBoxBottom = bottom;
        GameCanvas.textBoxLeft = left;
        GameCanvas.textBoxRight = right;
        GameCanvas.textColor = color;
        GameCanvas.textMinY = GameCanvas.textBoxBottom - (GameCanvas.fontHeight + 1) * GameCanvas.wrappedLines.length - GameCanvas.fontHeight;
        GameCanvas.textMaxY = GameCanvas.textBoxTop;
        if (GameCanvas.textMinY > GameCanvas.textMaxY) {
            GameCanvas.textMinY = GameCanvas.textMaxY;
        }
        GameCanvas.textY = GameCanvas.textMaxY;
        GameCanvas.textScrollDir = 0;
    }

    public static void startScrollDown() {
        GameCanvas.textScrollDir = 1;
    }

    public static void startScrollUp() {
        GameCanvas.textScrollDir = -1;
    }

    /**
     * Moves the text half a font height per call in textScrollDir, kept within textMinY..textMaxY.
     * A positive direction raises textY, moving the text down towards its start.
     */
    public static void scrollTextStep() {
        GameCanvas.textY += GameCanvas.textScrollDir * GameCanvas.fontHeight / 2;
        if (GameCanvas.textY < GameCanvas.textMinY) {
            GameCanvas.textY = GameCanvas.textMinY;
        }
        if (GameCanvas.textY > GameCanvas.textMaxY) {
            GameCanvas.textY = GameCanvas.textMaxY;
        }
    }

    public static void stopScroll() {
        GameCanvas.textScrollDir = 0;
    }

    /**
     * Lines are drawn fontHeight+1 apart starting at textY, clipped to the box. Empty lines are
     * not drawn but still take their space.
     */
    public static void drawText(final Graphics g) {
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();
        g.setClip(GameCanvas.textBoxLeft, GameCanvas.textBoxTop, GameCanvas.textBoxRight - GameCanvas.textBoxLeft, GameCanvas.textBoxBottom - GameCanvas.textBoxTop);
        g.setColor(GameCanvas.textColor);
        for (int i = 0; i < GameCanvas.wrappedLines.length; ++i) {
            if (GameCanvas.wrappedLines[i] != null && !GameCanvas.wrappedLines[i].equals("")) {
                g.drawString(GameCanvas.wrappedLines[i], GameCanvas.textBoxLeft, (GameCanvas.fontHeight + 1) * i + GameCanvas.textY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    // Splits text into lines that fit the width; '/' forces a line break.
    private static String[] wrapText(final String text, final int width) {
        final Vector lines = new Vector();
        int end = 0;
        while (end < text.length()) {
            // Leading spaces are skipped, along with a '/' right after one. A '//' pair yields an
            // empty line, which drawText leaves blank. Example: "ab//cd" gives "ab", "" and "cd".
            int begin = end;
            while (text.charAt(begin) == ' ') {
                ++begin;
                if (text.charAt(begin) == '/') {
                    ++begin;
                }
            }
            end = measureLine(text, begin, width);
            lines.addElement(text.substring(begin, end));
            if (end < text.length() && text.charAt(end) == '/') {
                ++end;
            }
        }
        final String[] lineArr = new String[lines.size()];
        for (int j = 0; j < lineArr.length; ++j) {
            lineArr[j] = (String) lines.elementAt(j);
        }
        return lineArr;
    }

    /**
     * Starts from the box width divided by the width of a reference character, plus one, then
     * extends while the substring stays narrower than the width. It then steps back one, to the
     * last length tried before the loop stopped. A '/' before that point ends the line there
     * instead. Lines can break at any character, not only at spaces.
     */
    private static int measureLine(final String text, final int begin, final int width) {
        final int breakIndex = text.indexOf('/', begin);
        int end;
        for (end = begin + (width / GameCanvas.font.stringWidth("\u4e2d") + 1); end <= text.length() && GameCanvas.font.substringWidth(text, begin, end - begin) < width; ++end) {
        }
        --end;
        if (breakIndex != -1 && breakIndex < end) {
            end = breakIndex;
        }
        else if (text.length() < end) {
            end = text.length();
        }
        return end;
    }

    /**
     * Reads records.length consecutive records. Array index i maps to store ID startIndex+1+i,
     * because record IDs start at 1. If the store does not exist yet, the array is filled from the
     * defaults and the whole store is created from them. Other store errors are only logged,
     * leaving unread entries unchanged.
     */
    public static void loadRecords(final byte[][] records, final int startIndex) {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("x", false);
                for (int i = 0; i < records.length; ++i) {
                    records[i] = rs.getRecord(startIndex + 1 + i);
                }
            }
            catch (RecordStoreNotFoundException ex) {
                final byte[][] defaults = buildDefaultSave();
                for (int i = 0; i < records.length; ++i) {
                    records[i] = defaults[startIndex + i];
                }
                // createRecords adds all 17 default records, including the ones just returned.
                createRecords(defaults);
            }
            catch (RecordStoreException ex) {
                logException(ex);
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception ex) {
                logException(ex);
            }
        }
    }

    /**
     * Overwrites records in place using the same index-to-ID mapping. If the store is missing, the
     * given records replace their entries in a full default set, and the store is created with all
     * 17.
     */
    public static void saveRecords(final byte[][] records, final int startIndex) {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("x", false);
                for (int i = 0; i < records.length; ++i) {
                    rs.setRecord(startIndex + 1 + i, records[i], 0, records[i].length);
                }
            }
            catch (RecordStoreNotFoundException ex) {
                final byte[][] defaults = buildDefaultSave();
                for (int i = 0; i < records.length; ++i) {
                    defaults[startIndex + i] = records[i];
                }
                createRecords(defaults);
            }
            catch (RecordStoreException ex) {
                logException(ex);
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception ex) {
                logException(ex);
            }
        }
    }

    /**
     * Adds the records in order to a newly created store, so its IDs 1 to 17 match layout indexes
     * 0 to 16.
     */
    private static void createRecords(final byte[][] records) {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore("x", true);
                for (int i = 0; i < records.length; ++i) {
                    rs.addRecord(records[i], 0, records[i].length);
                }
            }
            catch (RecordStoreException ex) {
                logException(ex);
            }
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (Exception ex) {
                logException(ex);
            }
        }
    }

    /**
     * Big-endian, four bytes. readInt reverses it, masking each byte to undo sign extension.
     * Example: 32000 is stored as 0, 0, 125, 0.
     */
    public static void writeInt(final int value, final byte[] data, final int offset) {
        data[offset + 0] = (byte) ((0xFF000000 & value) >> 24);
        data[offset + 1] = (byte) ((0xFF0000 & value) >> 16);
        data[offset + 2] = (byte) ((0xFF00 & value) >> 8);
        data[offset + 3] = (byte) (0xFF & value);
    }

    public static int readInt(final byte[] data, final int offset) {
        return (0xFF & data[offset + 0]) << 24 | (0xFF & data[offset + 1]) << 16 | (0xFF & data[offset + 2]) << 8 | (0xFF & data[offset + 3]);
    }

    // Draws the region (sx, sy, sw, sh) of src at (x, y), intersected with the current clip.
    public static void drawImageClipped(final Graphics g, final Image src, final int x, final int y, final int sx, final int sy, final int sw, final int sh) {
        final int oldClipX = g.getClipX();
        final int oldClipY = g.getClipY();
        final int oldClipWidth = g.getClipWidth();
        final int oldClipHeight = g.getClipHeight();
        // Nothing is drawn when the target does not meet the clip. Otherwise the clip is narrowed
        // to the target rectangle and the whole image is drawn shifted by (sx, sy), so only the
        // region lands there.
        if (x < oldClipX + oldClipWidth && x + sw >= oldClipX && y < oldClipY + oldClipHeight && y + sh >= oldClipY) {
            int newClipX = x;
            int newClipY = y;
            if (newClipX < oldClipX) {
                newClipX = oldClipX;
            }
            if (newClipY < oldClipY) {
                newClipY = oldClipY;
            }
            int newClipWidth = x + sw - newClipX;
            int newClipHeight = y + sh - newClipY;
            if (newClipX + newClipWidth > oldClipX + oldClipWidth) {
                newClipWidth = oldClipX + oldClipWidth - newClipX;
            }
            if (newClipY + newClipHeight > oldClipY + oldClipHeight) {
                newClipHeight = oldClipY + oldClipHeight - newClipY;
            }
            g.setClip(newClipX, newClipY, newClipWidth, newClipHeight);
            // Drawing the whole image shifted by (sx, sy) puts the wanted region exactly inside
            // the narrowed clip. Example: a 5x7 digit at source x 15 drawn at x 80 draws the strip
            // from x 65, and only 80 to 84 shows.
            g.drawImage(src, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        }
    }

    /**
     * Interpolates each RGB channel linearly from colorBegin on the first row or column to just
     * short of colorEnd on the last, with one line per step; x2 and y2 are exclusive. Example: a
     * red channel going from 200 to 0 over 100 rows is 100 at row 50.
     */
    public static void fillGradient(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int colorBegin, final int colorEnd, final boolean vertical) {
        final int rBegin = (colorBegin & 0xFF0000) >> 16;
        final int gBegin = (colorBegin & 0xFF00) >> 8;
        final int bBegin = colorBegin & 0xFF;
        final int rEnd = (colorEnd & 0xFF0000) >> 16;
        final int gEnd = (colorEnd & 0xFF00) >> 8;
        final int bEnd = colorEnd & 0xFF;
        final int rDiff = rEnd - rBegin;
        final int gDiff = gEnd - gBegin;
        final int bDiff = bEnd - bBegin;
        if (vertical) {
            for (int i = y1; i < y2; ++i) {
                g.setColor(rBegin + (i - y1) * rDiff / (y2 - y1), gBegin + (i - y1) * gDiff / (y2 - y1), bBegin + (i - y1) * bDiff / (y2 - y1));
                g.drawLine(x1, i, x2 - 1, i);
            }
        }
        else {
            for (int i = x1; i < x2; ++i) {
                g.setColor(rBegin + (i - x1) * rDiff / (x2 - x1), gBegin + (i - x1) * gDiff / (x2 - x1), bBegin + (i - x1) * bDiff / (x2 - x1));
                g.drawLine(i, y1, i, y2 - 1);
            }
        }
    }
}
