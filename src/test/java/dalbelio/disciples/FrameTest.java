/*
 * Plays the start of level 0 from the main menu and checks what the map screen shows and holds.
 * This covers the briefing and first message, the hero's start cell and day, the cursor and
 * camera, and the map, armies and towns read from the shipped level. The methods run in name order
 * on the one running game, so b_ and c_ use the map that a_ opened.
 */
package dalbelio.disciples;

import static dalbelio.disciples.Play.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InHost.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrameTest implements GlobalConstants {

    @Test
    public void a_newGameFromTheMainMenuReachesTheFirstLevelsMap() {
        DisCanvas game = game();
        waitState(GS_MAIN_MENU);
        // The strings and battle animations are already loaded once the main menu shows.
        assertNotNull(Globals.mStringArr);
        assertNotNull(Battle.instance.animation[167]);
        press(FIRE);
        waitState(GS_BRIEFING);
        assertEquals(0, game.currentLevel);
        assertEquals(40, game.toolTipStringId);
        press(FIRE);
        waitState(GS_MESSAGE);
        assertEquals(66, game.toolTipStringId);
        press(FIRE);
        waitState(GS_GAME);
        assertEquals(24, game.map.width);
        assertEquals(2, hero().x);
        assertEquals(5, hero().y);
        assertEquals(1, game.day);
        assertTrue((game.map.tiles[2][5] & 0x40) != 0);
        assertTrue((game.map.tiles[20][17] & 0x40) == 0);
    }

    @Test
    public void b_arrowKeysMoveTheCursorAndTheCameraFollows() {
        DisCanvas game = game();
        int x = game.cursorX;
        press(RIGHT);
        assertEquals(x + 1, game.cursorX);
        press(DOWN);
        press(LEFT);
        assertEquals(x, game.cursorX);
        // The camera stays at 0 while the cursor is near the left edge; after the far move, the
        // 1500 ms sleep gives it time to scroll.
        assertEquals(0, game.map.cameraX);
        cursorTo(20, 17);
        sleep(1500);
        assertTrue(game.map.cameraX > 0);
        assertTrue(game.map.cameraY > 0);
        // Column 23 is the last of the 24-wide map, so RIGHT there leaves the cursor in place.
        cursorTo(23, 19);
        press(RIGHT);
        assertEquals(23, game.cursorX);
    }

    @Test
    public void c_theShippedLevelReadsBack() {
        DisCanvas game = game();
        Map map = game.map;
        assertEquals(20, map.height);
        assertEquals(9, map.layer3Count);
        assertEquals(3, map.mapItemsCount);
        assertEquals(10, map.triggersCount);
        assertEquals(8, game.army.armyVector.size());
        assertEquals(3, game.townsCount);
        int[] owners = {PLAYER_TOWN_ID, COMPUTER_TOWN_ID, NEUTRAL_TOWN_ID};
        for (int t = 0; t < 3; t++) {
            // capitals[t][0] indexes the town's army in armyVector and capitals[t][2] its layer3
            // row, whose column 5 holds the town's own index t.
            ArmyCharacter town = (ArmyCharacter) game.army.armyVector.elementAt(game.capitals[t][0]);
            assertEquals(owners[t], town.owner);
            assertEquals(t, map.layer3[game.capitals[t][2]][5]);
        }
        assertEquals(-1, game.capitals[0][1]);
        assertEquals(0x80, map.tiles[1][1] & 0x80);
        assertEquals(0, map.tiles[2][4] & 0x80);
    }
}
