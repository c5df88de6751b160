/*
 * Plays turns on the level 0 map by keys and checks the controller state each action changes. It
 * covers choosing the current hero, picking up gold and artefacts, paths around blocked and unseen
 * cells, taking a mine, and the computer's turn and the new day. It also covers the market, the
 * minimap, the training camp, triggers, stopping a walk and handing artefacts to a neighbour. The
 * methods run in name order and keep one game in a static field, each relying on where the one
 * before left the hero, gold and day. Several call calculateVision first, because no path is found
 * into unseen cells.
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
public class MapTurnTest implements GlobalConstants {

    private static DisCanvas game;

    @Test
    public void a_fireMarksAHeroAndStarJumpsToTheNextOne() {
        game = newGame();
        // With the marks cleared, FIRE on the hero's start cell (2,5) makes army 1 current, and
        // STAR afterwards settles on army 1 again.
        game.army.unmarkArmy();
        cursorTo(2, 5);
        press(FIRE);
        assertEquals(1, game.army.currId);
        game.army.unmarkArmy();
        press(STAR);
        assertEquals(1, game.army.currId);
    }

    @Test
    public void b_walkingOntoGoldAndAnArtefactPicksThemUp() {
        int mp = hero().movePoints;
        cursorTo(4, 6);
        press(FIRE);
        // The first FIRE only computes the path and names the target; the second walks it, picking
        // up gold that takes res[0] to 600 while army.item stays -1.
        assertEquals(TARGET_ARTEFACT, game.army.targetID);
        assertTrue(game.army.pathLength > 0);
        press(FIRE);
        waitState(GS_ARTEFACT);
        assertEquals(600, game.res[0]);
        assertEquals(-1, game.army.item);
        assertTrue(hero().movePoints < mp);
        press(FIRE);
        waitState(GS_GAME);
        // Revealing the cells around (5,8) first lets a path reach it; the sword then ends up in
        // both army.item and the hero's slots, and the map's item count falls to 1 from the 3
        // FrameTest reads.
        game.army.calculateVision(5, 8, 1);
        walkTo(5, 8);
        waitState(GS_ARTEFACT);
        assertEquals(ARTEFACT_SWORD_OF_RAGE, game.army.item);
        assertTrue(hero().findArtefact(ARTEFACT_SWORD_OF_RAGE));
        assertEquals(1, game.map.mapItemsCount);
        press(FIRE);
        waitState(GS_GAME);
    }

    @Test
    public void c_pathsGoRoundBlockedCellsAndNotIntoTheFog() {
        ArmyController army = game.army;
        // targetID is set to TARGET_CELL before each computePath, because a refused path leaves it
        // at TARGET_NOPATH.
        army.setTarget(TARGET_CELL);
        army.computePath((byte) 20, (byte) 3);
        assertEquals("no path into the fog", TARGET_NOPATH, army.targetID);
        army.calculateVision(10, 5, 4);
        army.setTarget(TARGET_CELL);
        army.computePath((byte) 10, (byte) 5);
        assertEquals("no path onto a wall", TARGET_NOPATH, army.targetID);
        army.setTarget(TARGET_CELL);
        army.computePath((byte) 11, (byte) 5);
        assertEquals(TARGET_CELL, army.targetID);
        // path holds pathLength x,y pairs, with pair i starting at path[i * 2]; no cell on it has
        // the 0x80 bit of tiles set, and the last pair's x is the goal's 11.
        for (int i = 0; i < army.pathLength; i++) {
            assertEquals(0, game.map.tiles[army.path[i * 2]][army.path[i * 2 + 1]] & 0x80);
        }
        assertEquals(11, army.path[(army.pathLength - 1) * 2]);
        army.clearPath();
    }

    @Test
    public void d_takingAMineShowsTheMessageAndMakesItThePlayers() {
        game.army.calculateVision(6, 6, 1);
        walkTo(6, 6);
        waitState(GS_MESSAGE);
        assertEquals(395, game.toolTipStringId);
        press(FIRE);
        waitState(GS_GAME);
        // Taking the mine sets layer3 row 4, column 4 to PLAYER_ID and uses up all the hero's move
        // points.
        assertEquals(PLAYER_ID, game.map.layer3[4][4]);
        assertEquals(0, hero().movePoints);
    }

    @Test
    public void e_endOfTurnRunsTheComputerAndANewDayPaysTheMines() {
        int lifeMana = game.res[1];
        ArmyCharacter computer = (ArmyCharacter) game.army.armyVector.elementAt(3);
        int x = computer.x, y = computer.y;
        // The computer's hero, at armyVector index 3, is given the sword so that its turn can be
        // checked for equipping it.
        computer.addArtefact(ARTEFACT_SWORD_OF_RAGE);
        endTurn();
        assertEquals(2, game.day);
        // The new day adds 50 to res[1], the mines paying out, and gives the hero 10 move points
        // again.
        assertEquals(lifeMana + 50, game.res[1]);
        assertEquals(PLAYER_ID, hero().owner);
        assertEquals(10, hero().movePoints);
        assertTrue("the computer's hero moved", computer.x != x || computer.y != y);
        assertEquals("and took the gold by its capital", 0, game.map.mapItemsCount);
        // More than the 8 armies the level starts with means the computer hired during its turn.
        assertTrue("and hired with its gold", game.army.armyVector.size() > 8);
        assertTrue("and took up the sword it carries", computer.isEquippedArt(ARTEFACT_SWORD_OF_RAGE));
        assertFalse(game.army.aiTurn);
        // Once the turn is over, aiTurn is off and the player's heroes are marked again.
        assertTrue(game.army.isMarked());
    }

    @Test
    public void f_theMarketBuysAndSellsForGoldAndRefusesWithoutIt() {
        // A vision radius of 30 around (12,10) opens the map, so the walk to the market at (9,1)
        // finds a path.
        game.army.calculateVision(12, 10, 30);
        walkTo(9, 1);
        waitState(GS_SELL_ARTEFACTS);
        int gold = game.res[0];
        int potions = hero().counts[0];
        press(FIRE);
        waitState(GS_CONFIRM);
        press(FIRE);
        waitState(GS_SELL_ARTEFACTS);
        // FIRE and confirm buys the first entry at artefacts_cost[0], adding one to counts[0];
        // RIGHT, FIRE and confirm sells one back, and gold and count return to their values before
        // the purchase.
        assertEquals(gold - DisCanvas.artefacts_cost[0], game.res[0]);
        assertEquals(potions + 1, hero().counts[0]);
        press(RIGHT);
        press(FIRE);
        waitState(GS_CONFIRM);
        press(FIRE);
        waitState(GS_SELL_ARTEFACTS);
        assertEquals(gold, game.res[0]);
        assertEquals(potions, hero().counts[0]);
        // With 10 gold the purchase is refused by a tooltip and nothing changes; the gold is
        // restored afterwards.
        game.res[0] = 10;
        press(LEFT);
        press(FIRE);
        waitState(GS_TOOLTIP);
        press(FIRE);
        waitState(GS_SELL_ARTEFACTS);
        assertEquals(10, game.res[0]);
        assertEquals(potions, hero().counts[0]);
        game.res[0] = gold;
        press(SOFT2);
        waitState(GS_GAME);
    }

    @Test
    public void g_theMinimapOpensAndCloses() {
        // Key 3 opens the minimap, whose buffer image exists while it is shown and is null again
        // after closing.
        press('3');
        waitState(GS_MINIMAP);
        assertNotNull(game.map.minimapBufferImg);
        press(FIRE);
        waitState(GS_GAME);
        assertNull(game.map.minimapBufferImg);
    }

    @Test
    public void h_theTrainingCampSellsTheExperienceAUnitLacks() {
        // The new day gives the hero move points again for the walk to the training camp at
        // (9,10).
        endTurn();
        walkTo(9, 10);
        waitState(GS_TRAINING_CAMP);
        ArmyCharacter ac = hero();
        short squire = ac.units[0];
        // The price is the squire's missing experience, the next level's threshold less its
        // offset-2 entry, times XP_COST; after buying, its offset-3 entry reads 2.
        int lacking = Battle.instance.getXPNextGlobal(squire) - game.army.battleUnits[squire * 5 + 2];
        press(UP);
        assertEquals(0, Battle.instance.selectedUnitIndex);
        int gold = game.res[0] = 1000;
        press(FIRE);
        waitState(GS_CONFIRM);
        press(FIRE);
        waitState(GS_TRAINING_CAMP);
        assertEquals(gold - lacking * XP_COST, game.res[0]);
        assertEquals(2, game.army.battleUnits[squire * 5 + 3]);
        // With no gold, buying for the next unit ends in the tooltip whose id is the negated
        // STR_NO_GOLD.
        game.res[0] = 0;
        press(DOWN);
        press(FIRE);
        press(FIRE);
        waitState(GS_TOOLTIP);
        assertEquals(-DisCanvas.STR_NO_GOLD, game.toolTipStringId);
        press(FIRE);
        waitState(GS_TRAINING_CAMP);
        game.res[0] = 500;
        press(SOFT2);
        waitState(GS_GAME);
    }

    @Test
    public void i_aPointTriggerRunsItsChainToTheEnd() {
        // Army 7 starts hidden; the trigger at (12,9) shows message 67 and makes it visible, and
        // afterwards trigger 6's TRIGGER_ENABLED entry, in rows of seven, is 0.
        ArmyCharacter hidden = (ArmyCharacter) game.army.armyVector.elementAt(7);
        assertFalse(hidden.visible);
        hero().movePoints = 10;
        walkTo(12, 9);
        waitState(GS_MESSAGE);
        assertEquals(67, game.toolTipStringId);
        assertTrue(hidden.visible);
        press(FIRE);
        waitState(GS_GAME);
        assertEquals(0, game.map.triggers[6 * 7 + TRIGGER_ENABLED]);
    }

    @Test
    public void j_anyKeyStopsTheWalkAtTheNextCell() {
        // FIRE plans a path of more than three cells down column x to row 17 and the second FIRE
        // starts the walk; LEFT during the walk stops it before row 16 and clears wantToStop.
        hero().movePoints = 10;
        int x = hero().x;
        cursorTo(x, 17);
        press(FIRE);
        assertTrue(game.army.pathLength > 3);
        press(FIRE);
        press(LEFT);
        waitUntil("the walk stops", new Condition() {
            public boolean holds() {
                return !game.onTourney;
            }
        });
        assertTrue(hero().y < 16);
        assertFalse(game.wantToStop);
    }

    @Test
    public void k_starJumpsBetweenHeroesAndNeighboursHandOverArtefacts() {
        ArmyCharacter first = hero();
        // A second player army placed one cell right of the first joins the STAR order once
        // calculateSequence has run.
        game.army.addArmy((byte) (first.x + 1), first.y, (byte) 1, PLAYER_ID, (byte) -1, (byte) 1, (byte) -1,
                (byte) -1, (byte) -1, (byte) -1, (byte) 99, true);
        ArmyCharacter second = (ArmyCharacter) game.army.armyVector.lastElement();
        game.army.calculateSequence();
        press(STAR);
        assertSame(second, hero());
        press(STAR);
        assertSame(first, hero());
        int potions = second.counts[0];
        byte artefact = first.slot[0];
        // Key 7 opens the exchange with the neighbour, and FIRE hands over the first hero's slot 0
        // artefact, raising the second hero's count for it by one.
        press('7');
        waitState(GS_SELL_ARTEFACTS);
        assertTrue(game.exchange);
        press(FIRE);
        assertEquals(potions + 1, second.counts[second.getArtefactSlot(artefact)]);
        press(SOFT2);
        waitState(GS_GAME);
        assertFalse(game.exchange);
    }
}
