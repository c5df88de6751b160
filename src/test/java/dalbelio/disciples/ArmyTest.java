/*
 * Drives the army screen with simulated key presses to check swapping places, dismissing a unit,
 * equipping artefacts and using a potion, then checks the in-hand list of a bare ArmyCharacter.
 * The tests run in name order because only a_ creates the game and keeps it, with the battle, in
 * static fields. b_ to d_ go on from the screen and army the previous test left, so the swap in a_
 * decides which unit stands at each place later. selectPlace and artefactAction wrap the key
 * sequences and assert each screen they pass through.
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
public class ArmyTest implements GlobalConstants {

    private static DisCanvas game;
    private static Battle battle;

    /** Moves the army screen's selection to a place: UP/DOWN in a column, LEFT/RIGHT between them. */
    private static void selectPlace(int place) {
        // Presses DOWN while the selection shares a column with the target (places 0–2 or 3–5),
        // otherwise LEFT from the first column or RIGHT from the second. Example: from 1 to 4 it
        // presses LEFT, then DOWN until it reaches 4. The cap of six presses ends the loop if the
        // place is never reached, and the assert below then fails.
        for (int i = 0; i < 6 && battle.selectedUnitIndex != place; i++) {
            press(battle.selectedUnitIndex / 3 == place / 3 ? DOWN : battle.selectedUnitIndex < 3 ? LEFT : RIGHT);
        }
        assertEquals(place, battle.selectedUnitIndex);
    }

    /** Opens the inventory and the action menu of an artefact, and chooses one of its actions. */
    private static void artefactAction(int slot, int action) {
        // The inventory opens from place 0 with RIGHT, so the selection is moved there first,
        // whatever the caller left selected.
        selectPlace(0);
        press(RIGHT);
        waitState(GS_ARTEFACT_EQUIP);
        assertTrue(game.artInt);
        // Each try opens the action menu of the current artefact and stops when it belongs to the
        // wanted slot. Otherwise SOFT2 closes the menu and DOWN moves to the next artefact, for up
        // to 30 tries.
        for (int i = 0; i < 30; i++) {
            press(FIRE);
            waitState(GS_ARTEFACT_ACTION);
            if (game.selArt == slot) {
                break;
            }
            press(SOFT2);
            waitState(GS_ARTEFACT_EQUIP);
            press(DOWN);
        }
        // DOWN moves from the first entry by the action's index, so action 0 is the first entry.
        press(DOWN, action);
        press(FIRE);
        waitUntil("the action is done", new Condition() {
            public boolean holds() {
                return game.currGameState != GS_ARTEFACT_ACTION;
            }
        });
        // Back on the inventory, LEFT returns to the army screen; any other state, such as the
        // healing choice in d_, is left to the caller.
        if (game.currGameState == GS_ARTEFACT_EQUIP) {
            press(LEFT);
        }
    }

    @Test
    public void a_unitsSwapPlacesAndTheLeaderMovesWithItsUnit() {
        game = newGame();
        battle = Battle.instance;
        press('1');
        waitState(GS_ARMYSCREEN);
        ArmyCharacter ac = hero();
        short squire = ac.units[0], knight = ac.units[1];
        selectPlace(0);
        press(FIRE);
        selectPlace(1);
        press(FIRE);
        assertEquals(knight, ac.units[0]);
        assertEquals(squire, ac.units[1]);
        // The leader index now points at place 0, where the knight stands after the swap.
        assertEquals(0, ac.leader);
        // SOFT1 opens the selected unit's info and SOFT2 closes it, leaving the army screen open
        // for the next test.
        press(SOFT1);
        waitState(GS_BATTLE_UNIT_INF);
        press(SOFT2);
        waitState(GS_ARMYSCREEN);
    }

    @Test
    public void b_aUnitThatIsNotTheLeaderIsDismissedAfterTheConfirmation() {
        ArmyCharacter ac = hero();
        int count = game.army.battleUnitsCount;
        selectPlace(0);
        // Key 0 on the leader's place dismisses nothing and asks no confirmation.
        press('0');
        assertEquals(GS_ARMYSCREEN, game.currGameState);
        selectPlace(4);
        press('0');
        // On place 4 the same key asks for a confirmation; accepting it empties that place to -1
        // and lowers the count by one.
        waitState(GS_CONFIRM);
        press(FIRE);
        waitState(GS_ARMYSCREEN);
        assertEquals(-1, ac.units[4]);
        assertEquals(count - 1, game.army.battleUnitsCount);
    }

    @Test
    public void c_artefactsAreEquippedOnlyWithTheirAbility() {
        ArmyCharacter ac = hero();
        ac.addArtefact(ARTEFACT_SWORD_OF_RAGE);
        ac.addArtefact(ARTEFACT_BANNER_OF_DEFENCE);
        ac.addArtefact(ARTEFACT_BOOTS_OF_SPEED);
        // Action 0 equips an artefact, or takes it off when it is already equipped.
        artefactAction(2, 0);
        assertTrue(ac.isEquipped((byte) 2));
        artefactAction(3, 0);
        assertFalse("a banner needs the banner ability", ac.isEquipped((byte) 3));
        artefactAction(4, 0);
        assertFalse("boots need the travel items ability", ac.isEquipped((byte) 4));
        ac.abilities[ABILITY_TRAVEL_ITEMS] = true;
        // The maximum is read before the boots go on, so the assert can see their bonus: 10 / 4 is
        // 2 in integer division.
        int mp = ac.maxMP(PLAYER_ID, false);
        artefactAction(4, 0);
        assertTrue(ac.isEquipped((byte) 4));
        assertEquals(mp + 10 / 4, ac.maxMP(PLAYER_ID, false));
        artefactAction(2, 0);
        assertFalse("taken off", ac.isEquipped((byte) 2));
        // Reopens the inventory to show an artefact's info and come back, ending on the army
        // screen.
        press(RIGHT);
        waitState(GS_ARTEFACT_EQUIP);
        press(SOFT1);
        waitState(GS_ARTEFACT_INF);
        press(FIRE);
        waitState(GS_ARTEFACT_EQUIP);
        press(LEFT);
        waitState(GS_ARMYSCREEN);
    }

    @Test
    public void d_potionsGoInHandAndHealAHurtUnitOnly() {
        ArmyCharacter ac = hero();
        // On the potion in slot 0, action 0 puts it in hand, and doing it again takes it out.
        artefactAction(0, 0);
        assertEquals(1, ac.handcount);
        artefactAction(0, 0);
        assertEquals(0, ac.handcount);
        short squire = ac.units[1];
        // Action 1 uses the potion. FIRE on the still-selected place 0 ends with tooltip -298 and
        // leaves the potion in place.
        artefactAction(0, 1);
        waitState(GS_HEALING);
        press(FIRE);
        waitState(GS_TOOLTIP);
        assertEquals(-298, game.toolTipStringId);
        press(FIRE);
        waitState(GS_ARMYSCREEN);
        assertTrue(ac.findArtefact(ARTEFACT_RESTORATION));
        // Offset 1 of the squire's five shorts holds its hit points; 30 gives the potion a hurt
        // unit to heal.
        game.army.battleUnits[squire * 5 + 1] = 30;
        artefactAction(0, 1);
        waitState(GS_HEALING);
        // DOWN moves the healing choice to place 1, where a_ put the squire.
        press(DOWN);
        assertEquals(1, battle.selectedUnitIndex);
        press(FIRE);
        waitState(GS_ARMYSCREEN);
        assertEquals(100, game.army.battleUnits[squire * 5 + 1]);
        assertFalse(ac.findArtefact(ARTEFACT_RESTORATION));
    }

    @Test
    public void e_theInHandListFollowsAnArtefactUsedUp() {
        ArmyCharacter ac = new ArmyCharacter((byte) 0, (byte) 0, (byte) 0, PLAYER_ID);
        ac.addArtefact(SPHERE_OF_FIRE);
        // After the three calls the in-hand list holds two entries, slots 2 and 1 in that order.
        ac.handEquip((byte) 0);
        ac.handEquip((byte) 1);
        ac.handEquip((byte) 2);
        assertEquals(2, ac.handcount);
        assertEquals(2, ac.inhand[0]);
        assertEquals(1, ac.inhand[1]);
        // Deleting slot 1 drops its in-hand entry. The entry for slot 2 becomes 1, because the
        // sphere moves down a slot.
        ac.delArtefact((byte) 1);
        assertEquals(1, ac.handcount);
        assertEquals(1, ac.inhand[0]);
        assertEquals(SPHERE_OF_FIRE, ac.slot[ac.inhand[0]]);
    }
}
