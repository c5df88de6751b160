package dalbelio.disciples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** Plays the running game as a user does: keys in, the game's state out. */
public class Play implements GlobalConstants {

    /**
     * Arrow, fire and soft keys use negative codes, while STAR and POUND are their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
            STAR = '*', POUND = '#';
    private static final long TIMEOUT = 30000;

    public interface Condition {
        boolean holds();
    }

    /**
     * This waits up to TIMEOUT for the canvas and returns null if it never appears.
     */
    public static DisCanvas game() {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (DisCanvas.instance == null && System.currentTimeMillis() < end) {
            sleep(20);
        }
        return DisCanvas.instance;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, and waits until the game has handled it. */
    public static void press(int keyCode) {
        DisCanvas game = game();
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        // The key queue is read through the instance again on each check.
        waitUntil("the key " + keyCode + " is handled", new Condition() {
            public boolean holds() {
                return DisCanvas.instance.keyQueueLength == 0;
            }
        });
        // Three ticks let the game act on the key before the test reads its state.
        sleep(3 * DisCanvas.TICK_TIME);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public static void waitUntil(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what + " (state " + game().currGameState + ")");
            }
            sleep(10);
        }
    }

    public static void waitState(final int state) {
        waitUntil("state " + state, new Condition() {
            public boolean holds() {
                DisCanvas game = DisCanvas.instance;
                // Requiring the next state too means the switch into the state has finished.
                return game != null && game.currGameState == state && game.nextGameState == state;
            }
        });
    }

    /** Starts level 0 as New game does, and closes its briefing and first message. */
    public static DisCanvas newGame() {
        DisCanvas game = game();
        waitUntil("the game is loaded", new Condition() {
            public boolean holds() {
                // The level is only set once loading is past GS_MAIN_LOAD.
                return DisCanvas.instance.currGameState > GS_MAIN_LOAD;
            }
        });
        // These fields are set directly instead of going through the menu.
        game.currentLevel = 0;
        game.nextGameState = GS_LOAD_GAME;
        waitState(GS_BRIEFING);
        press(FIRE);
        waitState(GS_MESSAGE);
        press(FIRE);
        waitState(GS_GAME);
        return game;
    }

    /** Puts the cursor on a cell with the arrow keys. */
    public static void cursorTo(int x, int y) {
        DisCanvas game = game();
        // Each axis gets at most 40 presses, so a cursor that is stuck fails the asserts below
        // instead of looping.
        for (int i = 0; i < 40 && game.cursorX != x; i++) {
            press(game.cursorX < x ? RIGHT : LEFT);
        }
        for (int i = 0; i < 40 && game.cursorY != y; i++) {
            press(game.cursorY < y ? DOWN : UP);
        }
        assertEquals(x, game.cursorX);
        assertEquals(y, game.cursorY);
    }

    /** FIRE twice on a cell: the path, then the walk; waits until the walk ends. */
    public static void walkTo(int x, int y) {
        cursorTo(x, y);
        press(FIRE);
        press(FIRE);
        waitUntil("the walk ends", new Condition() {
            public boolean holds() {
                return !DisCanvas.instance.onTourney;
            }
        });
        sleep(3 * DisCanvas.TICK_TIME);
    }

    /** The right soft key: the computer's turn, then the player's turn of the next day. */
    public static void endTurn() {
        int day = game().day;
        press(SOFT2);
        waitNextDay(day);
    }

    public static void waitNextDay(final int day) {
        waitUntil("the next day", new Condition() {
            public boolean holds() {
                DisCanvas game = DisCanvas.instance;
                // Both states back in GS_GAME on day + 1 mean the computer's turn is over.
                return game.day == day + 1 && game.currGameState == GS_GAME && game.nextGameState == GS_GAME;
            }
        });
    }

    public static ArmyCharacter hero() {
        ArmyController army = game().army;
        return (ArmyCharacter) army.armyVector.elementAt(army.currId);
    }

    /** Sets an army down on a cell, as if it had walked there. */
    public static void place(ArmyCharacter ac, int x, int y) {
        ArmyController army = game().army;
        // The old cell is freed and the new one blocked, then enemy map and sequence are rebuilt
        // as after a walk.
        army.initMap[ac.x][ac.y] = FREE_VALUE;
        ac.x = (byte) x;
        ac.y = (byte) y;
        // The pixel position is the centre of a 16-pixel cell. For example, cell 3 gives 3 * 16 +
        // 8 = 56.
        ac.globalX = x * 16 + 8;
        ac.globalY = y * 16 + 8;
        army.initMap[x][y] = WALL_VALUE;
        army.fillEnemyMap();
        army.calculateSequence();
    }

    public static boolean inBattle() {
        byte state = game().currGameState;
        // A tooltip, or an attack that has been queued, still counts as battle.
        return state == GS_BATTLE || state == GS_BATTLE_ATTACK || state == GS_TOOLTIP
                || game().nextGameState == GS_BATTLE_ATTACK;
    }

    /** Waits for the player's turn in battle; false when the battle is over. */
    public static boolean playersTurn() {
        waitUntil("the player's turn or the end of the battle", new Condition() {
            public boolean holds() {
                DisCanvas game = DisCanvas.instance;
                Battle battle = Battle.instance;
                // Attacking indices below 6 are the player's units. Units 6 to 11 are the other
                // side, shown in the right frames.
                return !inBattle() || game.currGameState == GS_BATTLE && game.nextGameState == GS_BATTLE
                        && battle.attackingUnitIndex < 6 && !battle.battleFinished;
            }
        });
        return inBattle();
    }

    /** Opens the left (key 1) or right (key 3) frames and moves their selection to a unit. */
    public static void select(int unit) {
        Battle battle = Battle.instance;
        boolean right = unit >= 6;
        if (right ? !battle.drawRightFrames : !battle.drawLeftFrames) {
            press(right ? '3' : '1');
        }
        for (int i = 0; i < 8 && battle.selectedUnitIndex != unit; i++) {
            // The frames hold units in groups of three. DOWN moves within a group, and RIGHT moves
            // to the next group.
            press(battle.selectedUnitIndex / 3 == unit / 3 ? DOWN : RIGHT);
        }
        assertEquals(unit, battle.selectedUnitIndex);
    }

    /** Plays the player's side to the end: attacks what it may, skips the turn otherwise. */
    public static void fight() {
        Battle battle = Battle.instance;
        // At most 100 turns, so a battle that never ends fails the assert below.
        for (int turn = 0; turn < 100 && playersTurn(); turn++) {
            int target = -1;
            for (int i = 6; i < 12 && target == -1; i++) {
                // A unit with no damage cannot attack, so its turn is skipped.
                if (battle.getDamage(battle.attackingUnitIndex) > 0 && battle.canAttack(i)) {
                    target = i;
                }
            }
            if (target == -1) {
                // Key 9 skips the turn.
                press('9');
            } else {
                select(target);
                press(FIRE);
            }
        }
        assertFalse("the battle ends", inBattle());
    }
}
