/*
 * Plays both ends of a campaign level. Taking the computer's capital wins and loads the next
 * level's briefings, while losing the player's capital ends at the main menu. Each test starts a
 * new game. capitals[0][0] and capitals[1][0] give the army indexes of the player's and the
 * computer's capitals.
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
public class CampaignTest implements GlobalConstants {

    private static DisCanvas game;

    @Test
    public void a_takingTheComputersCapitalWinsTheLevelAndLoadsTheNext() {
        game = newGame();
        ArmyCharacter capital = (ArmyCharacter) game.army.armyVector.elementAt(game.capitals[1][0]);
        // A leader at 1 hit point lets the capital fall in one fight.
        game.army.battleUnits[capital.units[capital.leader] * 5 + 1] = 1;
        place(hero(), 20, 18);
        game.army.calculateVision();
        cursorTo(20, 16);
        press(FIRE);
        assertEquals(TARGET_BUILDING, game.army.targetID);
        press(FIRE);
        waitState(GS_BATTLE);
        fight();
        waitState(GS_BRIEFING);
        // The win briefing comes first, then the next level's briefing and a message, before its
        // 16-wide map opens.
        assertEquals(45, game.toolTipStringId);
        assertEquals(1, game.currentLevel);
        press(FIRE);
        waitState(GS_BRIEFING);
        assertEquals(41, game.toolTipStringId);
        assertEquals(16, game.map.width);
        press(FIRE);
        waitState(GS_MESSAGE);
        press(FIRE);
        waitState(GS_GAME);
    }

    @Test
    public void b_losingTheCapitalToTheComputerEndsTheGame() {
        game = newGame();
        ArmyCharacter capital = (ArmyCharacter) game.army.armyVector.elementAt(game.capitals[0][0]);
        // With every place empty the capital has no defenders, so the computer placed nearby can
        // take it once SOFT2 ends the turn.
        for (int i = 0; i < 6; i++) {
            capital.units[i] = -1;
        }
        place(hero(), 10, 10);
        ArmyCharacter computer = (ArmyCharacter) game.army.armyVector.elementAt(3);
        place(computer, 3, 6);
        press(SOFT2);
        waitState(GS_BRIEFING);
        assertEquals(442, game.toolTipStringId);
        press(FIRE);
        waitState(GS_MAIN_MENU);
    }
}
