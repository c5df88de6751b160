package dalbelio.disciples;

import static dalbelio.disciples.Play.*;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InHost.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MagicTest implements GlobalConstants {

    /**
     * The fields are static because the methods run in name order on one game, and later methods
     * use what earlier ones set.
     */
    private static DisCanvas game;
    private static Battle battle;

    @Test
    public void a_spellsAreResearchedInTheCapitalOnceForTheirPrice() {
        game = newGame();
        battle = Battle.instance;
        walkTo(2, 4);
        waitState(GS_CAPITAL);
        press(DOWN, 4);
        press(FIRE);
        waitState(GS_CAPITAL_SPELLS);
        press(FIRE);
        waitState(GS_MAGIC_RESEARCH);
        press(FIRE);
        waitState(GS_CONFIRM);
        press(FIRE);
        waitState(GS_CAPITAL_SPELLS);
        assertTrue(game.spells[0]);
        // The level starts with 500 gold.
        assertEquals(500 - DisCanvas.SPELL_PRICE[0], game.res[0]);
        press(FIRE);
        waitState(GS_MAGIC_RESEARCH);
        // Researching the same spell a second time must leave the screen unchanged.
        press(FIRE);
        assertEquals("researched once", GS_MAGIC_RESEARCH, game.currGameState);
        press(SOFT2);
        waitState(GS_CAPITAL_SPELLS);
        press(UP);
        press(FIRE);
        waitState(GS_MAGIC_RESEARCH);
        // With no gold the research is refused with a tooltip. The gold is set back to 500
        // afterwards.
        game.res[0] = 0;
        press(FIRE);
        waitState(GS_TOOLTIP);
        press(FIRE);
        waitState(GS_MAGIC_RESEARCH);
        assertFalse(game.spells[4]);
        game.res[0] = 500;
        press(SOFT2);
        press(SOFT2);
        waitState(GS_CAPITAL);
        press(SOFT2);
        waitState(GS_GAME);
    }

    @Test
    public void b_aSpellIsCastOnAnArmyOfThePlayersForItsMana() {
        ArmyCharacter ac = hero();
        // Key 5 opens the magic book.
        press('5');
        waitState(GS_MAGIC_BOOK);
        press(DOWN);
        press(FIRE);
        waitState(GS_MAGIC_NOT_AVIABLE);
        press(FIRE);
        waitState(GS_MAGIC_BOOK);
        press(UP);
        press(FIRE);
        waitState(GS_MAGIC_CAST);
        assertEquals(CURSOR_MAGIC, game.cursorType);
        // No army of the player's stands on (3, 6), so casting there must not end the cast.
        cursorTo(3, 6);
        press(FIRE);
        assertEquals("no army of the player's there", GS_MAGIC_CAST, game.currGameState);
        cursorTo(ac.x, ac.y);
        press(FIRE);
        waitState(GS_GAME);
        // The level starts with 100 mana in res[1].
        assertEquals(100 - DisCanvas.SPELL_COST[0], game.res[1]);
        for (int i = 0; i < 6; i++) {
            if (ac.units[i] != -1) {
                // battleUnits holds 5 entries per unit, and entry 4 holds the marks as bit masks.
                assertEquals(MASK_INITIATIVE_10, game.army.battleUnits[ac.units[i] * 5 + 4] & MASK_INITIATIVE_10);
            }
        }
        // With 5 mana, spell 0 shows as not available.
        game.res[1] = 5;
        press('5');
        waitState(GS_MAGIC_BOOK);
        press(FIRE);
        waitState(GS_MAGIC_NOT_AVIABLE);
        press(FIRE);
        press(SOFT2);
        waitState(GS_GAME);
    }

    @Test
    public void c_theMarksCountInBattleUntilTheNextDay() {
        ArmyCharacter ac = hero();
        battle.prepareEssential(game.army.currId, (byte) 5);
        int slot = ac.leader;
        // Initiative is the base 50 plus 10 from the mark cast in the previous method.
        assertEquals(50 + 10, battle.getInitiative(slot));
        game.army.battleUnits[ac.units[slot] * 5 + 4] |= MASK_DAMAGE_33;
        // Worked with integer division, 50 * 133 / 100 = 66.
        assertEquals(50 * 133 / 100, battle.getDamage(slot));
        endTurn();
        assertEquals(2, game.day);
        battle.prepareEssential(game.army.currId, (byte) 5);
        // On the next day the marks no longer count, so the base values come back.
        assertEquals(50, battle.getInitiative(slot));
        assertEquals(50, battle.getDamage(slot));
    }
}
