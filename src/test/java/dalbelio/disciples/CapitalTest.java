/*
 * Drives the player's capital screen by key presses on the running game and checks the fields each
 * action changes. The actions covered are entering the town, moving units between the hero's six
 * places and the garrison's six, hiring units and a leader, building and healing. The methods run
 * in name order and share the game and battle objects in static fields. Each one starts from the
 * screen, gold and units the one before left, so none can run alone; a_ starts level 0 with
 * newGame.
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
public class CapitalTest implements GlobalConstants {

    private static DisCanvas game;
    private static Battle battle;

    /** Moves the town's selection to a place: 0-5 the hero's army, 6-11 the garrison. */
    private static void selectPlace(int place) {
        for (int i = 0; i < 8 && battle.selectedUnitIndex != place; i++) {
            press(battle.selectedUnitIndex / 3 == place / 3 ? DOWN : RIGHT);
        }
        assertEquals(place, battle.selectedUnitIndex);
    }

    private static ArmyCharacter garrison() {
        // capitals[0][0] is the index in armyVector of the first capital's own army character,
        // whose units are the garrison.
        return (ArmyCharacter) game.army.armyVector.elementAt(game.capitals[0][0]);
    }

    private static void menu(int item) {
        waitState(GS_CAPITAL);
        // Counts DOWN presses from the first item, so it relies on the capital screen opening with
        // that item selected; the tests use 0 for units, 1 for healing, 2 for leaving, 3 for
        // buildings and 5 for help.
        press(DOWN, item);
        press(FIRE);
    }

    @Test
    public void a_aHeroWalkingIntoTheCapitalOpensItsScreen() {
        game = newGame();
        battle = Battle.instance;
        walkTo(2, 4);
        waitState(GS_CAPITAL);
        // A hero standing in the capital is recorded in capitals[0][1] as its army index;
        // FrameTest reads -1 there before any hero arrives.
        assertEquals(0, game.currentTown);
        assertEquals(game.army.currId, game.capitals[0][1]);
    }

    @Test
    public void b_unitsMoveBetweenTheHeroAndTheGarrisonWithinTheRules() {
        menu(0);
        waitState(GS_CAPITAL_UNITS);
        ArmyCharacter ac = hero();
        short squire = ac.units[0];
        selectPlace(0);
        // One FIRE picks up the unit at the selection, and a second FIRE on another place puts it
        // there, leaving -1 in the emptied place.
        press(FIRE);
        selectPlace(6);
        press(FIRE);
        assertEquals(squire, garrison().units[0]);
        assertEquals(-1, ac.units[0]);
        selectPlace(1);
        press(FIRE);
        selectPlace(8);
        press(FIRE);
        waitState(GS_TOOLTIP);
        // Refused moves show a tooltip with a negative id; FIRE closes it and the units screen
        // comes back.
        assertEquals(-452, game.toolTipStringId);
        press(FIRE);
        waitState(GS_CAPITAL_UNITS);
        selectPlace(7);
        press(FIRE);
        selectPlace(2);
        press(FIRE);
        waitState(GS_TOOLTIP);
        assertEquals(-451, game.toolTipStringId);
        press(FIRE);
        waitState(GS_CAPITAL_UNITS);
    }

    @Test
    public void c_hiringAUnitCostsGoldAndIsRefusedWithoutIt() {
        selectPlace(8);
        press(FIRE);
        waitState(GS_CAPITAL_HIRE_UNIT);
        press(FIRE);
        waitState(GS_CAPITAL_UNITS);
        // The hire is paid at UNITS_COST[4] out of 500 gold, and the hired unit fills garrison
        // place 8, which is units[2].
        assertEquals(500 - DisCanvas.UNITS_COST[4], game.res[0]);
        short hired = garrison().units[2];
        // Each unit owns five consecutive battleUnits entries starting at id * 5; the first is the
        // one compared with UNIT_EMPIRE_RANGER in the last test.
        assertEquals(15, game.army.battleUnits[hired * 5]);
        ArmyCharacter ac = hero();
        assertEquals(3, ac.unitsCount());
        selectPlace(6);
        press(FIRE);
        selectPlace(0);
        press(FIRE);
        assertEquals(4, ac.unitsCount());
        selectPlace(8);
        press(FIRE);
        selectPlace(2);
        press(FIRE);
        waitState(GS_TOOLTIP);
        assertEquals("the leadership limit", -450, game.toolTipStringId);
        press(FIRE);
        waitState(GS_CAPITAL_UNITS);
        // With 10 gold the hire is refused: a tooltip shows, and the hire screen comes back with
        // the gold and garrison place 9 (units[3]) unchanged.
        game.res[0] = 10;
        selectPlace(9);
        press(FIRE);
        waitState(GS_CAPITAL_HIRE_UNIT);
        press(FIRE);
        waitState(GS_TOOLTIP);
        press(FIRE);
        waitState(GS_CAPITAL_HIRE_UNIT);
        assertEquals(10, game.res[0]);
        assertEquals(-1, garrison().units[3]);
        // Gold is reset to 1000 for the building test, and the two SOFT2 presses back out to the
        // capital screen that menu waits for.
        game.res[0] = 1000;
        press(SOFT2);
        waitState(GS_CAPITAL_UNITS);
        press(SOFT2);
    }

    @Test
    public void d_buildingsStandInOrderAndUpgradeTheUnitsThatWaitForThem() {
        ArmyCharacter ac = hero();
        short squire = ac.units[0];
        // Setting the squire's offset-2 entry to the next level's threshold and calling levelUp
        // leaves it waiting for a level up, which the building then grants.
        game.army.battleUnits[squire * 5 + 2] = battle.getXPNextGlobal(squire);
        battle.levelUp((byte) game.army.currId, squire);
        assertTrue(battle.needLevelUp(squire));
        menu(3);
        waitState(GS_CAPITAL_BUILD);
        press(DOWN);
        press(FIRE);
        assertEquals("the second building of a line waits for the first", GS_CAPITAL_BUILD, game.currGameState);
        // UP returns to the first building, which needs no earlier one and asks for confirmation.
        press(UP);
        press(FIRE);
        waitState(GS_CONFIRM);
        press(FIRE);
        waitState(GS_CAPITAL_BUILD);
        assertEquals(1000 - DisCanvas.BUILDING_COST[0], game.res[0]);
        assertEquals(1, game.capitals[0][3]);
        // Building it costs BUILDING_COST[0] out of the 1000 set before, sets capitals[0][3] to 1
        // and turns the waiting squire's first entry from 15 into 16.
        assertEquals(16, game.army.battleUnits[squire * 5]);
        assertFalse(battle.needLevelUp(squire));
        press(SOFT2);
    }

    @Test
    public void e_healingInTheTownCostsAGoldPieceAHitPoint() {
        ArmyCharacter ac = hero();
        short knight = ac.units[ac.leader];
        // Taking 40 off the leader's offset-1 entry makes healing back to getHpTotalGlobal cost 40
        // gold.
        game.army.battleUnits[knight * 5 + 1] -= 40;
        int gold = game.res[0];
        menu(1);
        waitState(GS_CONFIRM);
        press(FIRE);
        waitState(GS_CAPITAL);
        assertEquals(battle.getHpTotalGlobal(knight), game.army.battleUnits[knight * 5 + 1]);
        assertEquals(gold - 40, game.res[0]);
        menu(5);
        waitState(GS_HELP_IN_TOWN);
        press(FIRE);
        waitState(GS_CAPITAL);
    }

    @Test
    public void f_aLeaderIsHiredIntoACapitalWithoutAHero() {
        menu(2);
        // Leaving the capital and walking the hero to (2,6) empties the town, so capitals[0][1]
        // reads -1 when FIRE at (2,2) reopens the screen.
        waitState(GS_GAME);
        walkTo(2, 6);
        int armies = game.army.armyVector.size();
        int gold = game.res[0];
        cursorTo(2, 2);
        press(FIRE);
        menu(0);
        waitState(GS_CAPITAL_UNITS);
        assertEquals(-1, game.capitals[0][1]);
        selectPlace(1);
        press(FIRE);
        // With no hero in the capital, FIRE on place 1 opens the leader hire list; DOWN takes its
        // second entry, priced at UNITS_COST[1].
        waitState(GS_CAPITAL_HIRE_LEADER);
        press(DOWN);
        press(FIRE);
        waitState(GS_CAPITAL_UNITS);
        // The new leader's army is appended at index armies, the old size, and becomes both the
        // capital's hero and the current army.
        assertEquals(armies + 1, game.army.armyVector.size());
        assertEquals(gold - DisCanvas.UNITS_COST[1], game.res[0]);
        assertEquals(armies, game.capitals[0][1]);
        assertEquals(armies, game.army.currId);
        assertEquals(UNIT_EMPIRE_RANGER, game.army.battleUnits[hero().units[hero().leader] * 5]);
        assertEquals(4, hero().y);
    }
}
