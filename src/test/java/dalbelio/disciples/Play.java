package dalbelio.disciples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Plays the running game as a user does: keys in, the game's state out. */
public class Play implements GlobalConstants {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
            STAR = '*', POUND = '#';
    private static final long TIMEOUT = 30000;

    public interface Condition {
        boolean holds();
    }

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
        waitUntil("the key " + keyCode + " is handled", new Condition() {
            public boolean holds() {
                return DisCanvas.instance.keyQueueLength == 0;
            }
        });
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
                return game != null && game.currGameState == state && game.nextGameState == state;
            }
        });
    }

    /** Starts level 0 as New game does, and closes its briefing and first message. */
    public static DisCanvas newGame() {
        DisCanvas game = game();
        waitState(GS_MAIN_MENU);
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
        while (game.cursorX != x) {
            press(game.cursorX < x ? RIGHT : LEFT);
        }
        while (game.cursorY != y) {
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

    public static ArmyCharacter hero() {
        ArmyController army = game().army;
        return (ArmyCharacter) army.armyVector.elementAt(army.currId);
    }
}
