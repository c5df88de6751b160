/*
 * Plays battles through key presses and also calls Battle's rules directly. It covers a won fight
 * with item use and a level-up, the leader's info, a lost fight, a computer attack, melee reach,
 * damage, initiative order, ability choice and the computer's item use. The tests run in name
 * order and share the static game and battle. a_ and b_ play one game; c_, d_, e_ and i_ start new
 * ones, and f_ to h_ reuse the game e_ made. battleUnits holds five shorts per unit, which the
 * tests reach as the unit index times 5 plus an offset.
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
public class BattleTest implements GlobalConstants {

    private static DisCanvas game;
    private static Battle battle;

    /**
     * Returns the battle-unit index the hero holds at an army place.
     */
    private static short unit(int slot) {
        return hero().units[slot];
    }

    @Test
    public void a_aBattleWonWithAnItemUsedAndTheHerosLevelUp() {
        game = newGame();
        battle = Battle.instance;
        game.army.calculateVision(12, 10, 30);
        ArmyController army = game.army;
        // Puts the potion in slot 0 into the hero's hand, so key 7 can use it in battle.
        hero().handEquip((byte) 0);
        // Offset 1 holds hit points; 40 leaves the unit at place 0 hurt, ready for the potion.
        army.battleUnits[unit(0) * 5 + 1] = 40;
        // Offset 2 holds experience. One point short of the next level makes the fight level up
        // unit 1, which the level 2 assert and the ability screen rely on.
        army.battleUnits[unit(1) * 5 + 2] = (short) (battle.getXPNextGlobal(unit(1)) - 1);
        int armies = army.armyVector.size();
        // The first FIRE on the enemy marks it as the target, and the second starts the battle.
        cursorTo(5, 11);
        press(FIRE);
        assertEquals(TARGET_ENEMY, army.targetID);
        press(FIRE);
        waitState(GS_BATTLE);
        assertEquals(1, battle.army1);
        // Key 9 passes turns until unit 1 attacks, stopping early if the turn leaves the player.
        while (playersTurn() && battle.attackingUnitIndex != 1) {
            press('9');
        }
        // Opens the unit info, then the battle menu and its help page, closing each, before the
        // item is used.
        press('0');
        waitState(GS_BATTLE_UNIT_INF);
        press(SOFT2);
        waitState(GS_BATTLE);
        press(SOFT1);
        waitState(GS_BATTLE_MENU);
        press(DOWN);
        press(FIRE);
        waitState(GS_HELP_IN_BATTLE);
        press(FIRE);
        waitState(GS_BATTLE_MENU);
        press(FIRE);
        waitState(GS_BATTLE);
        assertNotNull(battle.bg);
        press('7');
        waitState(GS_BATTLE_USE_ITEM);
        press(FIRE);
        waitState(GS_BATTLE_SELECT_TARGET);
        // Place 1 is not hurt, so the potion is refused with tooltip -298; the turn stays with
        // unit 1 and the potion still counts once.
        select(1);
        press(FIRE);
        waitState(GS_TOOLTIP);
        assertEquals(-298, game.toolTipStringId);
        press(FIRE);
        waitState(GS_BATTLE);
        assertEquals(1, battle.attackingUnitIndex);
        assertEquals(1, hero().counts[0]);
        // The second try heals the hurt unit at place 0, which uses up the potion and empties the
        // hand.
        press('7');
        press(FIRE);
        waitState(GS_BATTLE_SELECT_TARGET);
        select(0);
        int hp = army.battleUnits[unit(0) * 5 + 1];
        press(FIRE);
        waitState(GS_BATTLE);
        assertTrue(army.battleUnits[unit(0) * 5 + 1] > hp);
        assertEquals(0, hero().handcount);
        assertFalse(hero().findArtefact(ARTEFACT_RESTORATION));
        // The rest of the fight ends in a level-up. FIRE takes the first ability offered, the
        // beaten army leaves the list and the background is released.
        fight();
        waitState(GS_SELECT_ABILITY);
        assertEquals(2, army.battleUnits[unit(1) * 5 + 3]);
        byte ability = battle.availAb[0];
        press(FIRE);
        waitState(GS_GAME);
        assertTrue(hero().abilities[ability]);
        assertEquals(armies - 1, army.armyVector.size());
        assertNull(battle.bg);
    }

    @Test
    public void b_theLeadersInfoListsItsAbilitiesAndGoesBackToTheArmy() {
        // Continues the game of a_ from the map: key 1 opens the army screen and DOWN steps to the
        // leader's place.
        press('1');
        waitState(GS_ARMYSCREEN);
        while (battle.selectedUnitIndex != hero().leader) {
            press(DOWN);
        }
        press(SOFT1);
        waitState(GS_BATTLE_UNIT_INF);
        assertTrue(game.leader);
        // SOFT1 in the leader's info opens a message that must contain string 400 somewhere after
        // its start.
        press(SOFT1);
        waitState(GS_MESSAGE);
        assertTrue(game.toolTipString.indexOf((String) Globals.mStringArr.elementAt(400)) > 0);
        press(FIRE);
        waitState(GS_ARMYSCREEN);
        press(SOFT2);
        waitState(GS_GAME);
    }

    @Test
    public void c_aBattleLostTakesTheHerosArmyOffTheMap() {
        game = newGame();
        ArmyCharacter dragon = (ArmyCharacter) game.army.armyVector.elementAt(game.army.armyVector.size() - 2);
        assertEquals(14, game.army.battleUnits[dragon.units[0] * 5]);
        ArmyCharacter ac = hero();
        // The hero stands one square left of the dragon, and the vision is recalculated before the
        // cursor targets it.
        place(ac, dragon.x - 1, dragon.y);
        game.army.calculateVision();
        cursorTo(dragon.x, dragon.y);
        press(FIRE);
        waitState(GS_BATTLE);
        fight();
        waitState(GS_GAME);
        // The lost battle removes the hero's army from the list and clears the mark.
        assertFalse(game.army.armyVector.contains(ac));
        assertFalse(game.army.isMarked());
    }

    @Test
    public void d_theComputerAttacksAWeakHeroInItsTurn() {
        game = newGame();
        // Every unit but the leader drops to 1 hit point, so the hero's army is weak when the
        // computer attacks.
        for (int i = 0; i < 6; i++) {
            if (i != hero().leader && hero().units[i] != -1) {
                game.army.battleUnits[hero().units[i] * 5 + 1] = 1;
            }
        }
        // The army at index 3 is the computer's. Placing it next to the hero and ending the turn
        // with SOFT2 lets it attack during its own turn.
        ArmyCharacter computer = (ArmyCharacter) game.army.armyVector.elementAt(3);
        assertEquals(COMPUTER_ID, computer.owner);
        place(computer, hero().x + 1, hero().y);
        press(SOFT2);
        waitState(GS_BATTLE);
        assertTrue(game.army.aiTurn);
        // army1 holds the player's army here as in a_, where the player attacked.
        assertEquals(PLAYER_ID, ((ArmyCharacter) game.army.armyVector.elementAt(battle.army1)).owner);
        fight();
        // The fight may leave the experience screen pending or open; FIRE closes it before the
        // wait for the next day.
        if (game.nextGameState == GS_XP_GET || game.currGameState == GS_XP_GET) {
            waitState(GS_XP_GET);
            press(FIRE);
        }
        waitNextDay(1);
        assertFalse(game.army.aiTurn);
    }

    @Test
    public void e_meleeReachesTheBackRowOnlyOverAnEmptyFrontRow() {
        game = newGame();
        // Sets up the battle of armies 1 and 4 directly; places 0 to 5 are the hero's side and 6
        // to 11 the enemy's.
        battle.prepareEssential((byte) 1, (byte) 4);
        battle.attackingUnitIndex = 1;
        assertTrue(battle.canAttack(6));
        assertFalse("the back row behind a living front row", battle.canAttack(9));
        assertFalse("not its own side", battle.canAttack(0));
        battle.attackingUnitIndex = 3;
        assertTrue("the archer shoots the back row", battle.canAttack(9));
        battle.attackingUnitIndex = 4;
        assertFalse("the healer heals its own side only", battle.canAttack(6));
        assertTrue(battle.canAttack(0));
        // With places 6 and 7 at zero hit points, the melee unit at 1 reaches place 9.
        game.army.battleUnits[battle.getBattleUnitIndex(6) * 5 + 1] = 0;
        game.army.battleUnits[battle.getBattleUnitIndex(7) * 5 + 1] = 0;
        battle.attackingUnitIndex = 1;
        assertTrue(battle.canAttack(9));
    }

    @Test
    public void f_damageCountsArtefactsAndDefence() {
        // Rebuilt, because e_ left two enemy units dead.
        battle.prepareEssential((byte) 1, (byte) 4);
        assertEquals(50, battle.getDamage(1));
        ArmyCharacter ac = hero();
        ac.addArtefact(ARTEFACT_SWORD_OF_RAGE);
        ac.artefactEquip((byte) (ac.slotcount - 1));
        // The sword adds a quarter in integer division: 50 + 50 / 4 = 62.
        assertEquals(62, battle.getDamage(1));
        // 25 / 4 is 6 in integer division, so the expected value is 1031.
        assertEquals("the archer's ranged 25, +25% for the army", 1000 + 25 + 25 / 4, battle.getDamage(3));
        short squire = battle.getBattleUnitIndex(0) == -1 ? -1 : ac.units[0];
        // Offset 4 holds flags. The defence flag cuts damage by a fifth, so a hit of 50 takes 40
        // hit points.
        game.army.battleUnits[squire * 5 + 4] |= MASK_DEFENCE_20;
        int hp = game.army.battleUnits[squire * 5 + 1];
        battle.makeDamageGlobal(squire, 50);
        assertEquals(hp - 40, game.army.battleUnits[squire * 5 + 1]);
        // At 45 hit points a hit of 50 would kill, but the 40 left after defence leaves 5, so the
        // defence applies before the hit points are checked.
        game.army.battleUnits[squire * 5 + 1] = 45;
        battle.makeDamageGlobal(squire, 50);
        assertEquals("more than the hit points before the defence, less after it", 5,
                game.army.battleUnits[squire * 5 + 1]);
    }

    @Test
    public void g_theAttackOrderFollowsInitiative() {
        battle.prepareEssential((byte) 1, (byte) 4);
        // Each entry needs at least the initiative of the next; the check stops at -1 or after 12
        // entries.
        for (int i = 1; i < 12 && battle.attackSequence[i] != -1; i++) {
            assertTrue(battle.getInitiative(battle.attackSequence[i - 1])
                    >= battle.getInitiative(battle.attackSequence[i]));
        }
    }

    @Test
    public void h_aLevelUpOffersTheAbilitiesOfTheNewLevel() {
        ArmyCharacter ac = hero();
        short knight = ac.units[ac.leader];
        battle.levelUp((byte) 1, knight);
        assertEquals(GS_SELECT_ABILITY, game.nextGameState);
        assertEquals(Battle.ABILITIES_PER_LEVEL[2] - 1, battle.availAbCount);
        for (int i = 0; i < battle.availAbCount; i++) {
            assertTrue(battle.availAb[i] != ABILITY_RODS);
        }
        // DOWN and FIRE take the second ability offered, which the hero must then have.
        press(DOWN);
        press(FIRE);
        waitState(GS_GAME);
        assertTrue(ac.abilities[battle.availAb[1]]);
    }

    @Test
    public void i_theComputersHeroHealsWithAnItemInHandAndThePlayersAttacksStayChecked() {
        game = newGame();
        battle = Battle.instance;
        ArmyCharacter computer = (ArmyCharacter) game.army.armyVector.elementAt(3);
        // The potion is in hand, the unit at place 0 is dead and the leader is hurt, so the
        // computer's item use must pass over the dead unit.
        computer.addArtefact(ARTEFACT_RESTORATION);
        computer.handEquip((byte) 0);
        game.army.battleUnits[computer.units[0] * 5 + 1] = 0;
        short leader = computer.units[computer.leader];
        game.army.battleUnits[leader * 5 + 1] = 50;
        place(hero(), computer.x - 1, computer.y);
        game.army.calculateVision();
        cursorTo(computer.x, computer.y);
        press(FIRE);
        waitState(GS_BATTLE);
        // Key 9 passes the player's turns until the computer uses the potion, at most 12 times.
        for (int turn = 0; turn < 12 && playersTurn() && computer.findArtefact(ARTEFACT_RESTORATION); turn++) {
            press('9');
        }
        assertFalse("the dead ally is passed over, the hurt leader healed", computer.findArtefact(ARTEFACT_RESTORATION));
        // The leader goes from 50 to 150 hit points.
        assertEquals(150, game.army.battleUnits[leader * 5 + 1]);
        assertTrue(playersTurn());
        assertEquals("the item ends the hero's turn only", 4, battle.attackingUnitIndex);
        press('9');
        assertTrue(playersTurn());
        int attacking = battle.attackingUnitIndex;
        // Selects one of the player's own units other than the attacker; FIRE on it keeps the
        // battle state and the same attacker.
        select(attacking == 0 ? 1 : 0);
        press(FIRE);
        assertEquals("no attack on its own side", GS_BATTLE, game.nextGameState);
        assertEquals(attacking, battle.attackingUnitIndex);
    }
}
