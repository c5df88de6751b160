/*
 * Checks saving and loading through the menus by comparing text snapshots of the game's state. It
 * also checks the help and about screens, the help text's wrapping and clipping, and a save that
 * fails. The methods run in name order and share the game and the saved snapshot in static fields.
 * a_ expects no save to exist yet, while b_ and c_ compare a state with itself after loading it.
 */
package dalbelio.disciples;

import static dalbelio.disciples.Play.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

@RunWith(InHost.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest implements GlobalConstants {

    private static DisCanvas game;
    private static String saved;

    /** Everything a save keeps, as text. */
    private static String snapshot() {
        // Joins level, day, resources, every tile, map items, layer3 rows, triggers, capitals and
        // each unit's five battleUnits entries. Then it adds one line per army with its fields,
        // units, abilities as 0 or 1 and artefact slots, and finally the current army. Only the
        // first mapItemsCount items and layer3Count rows are read, so entries past them do not
        // affect the comparison.
        StringBuffer s = new StringBuffer();
        Map map = game.map;
        s.append(game.currentLevel).append(' ').append(game.day).append(' ');
        for (int i = 0; i < game.res.length; i++) {
            s.append(game.res[i]).append(',');
        }
        for (int i = 0; i < map.width; i++) {
            for (int j = 0; j < map.height; j++) {
                s.append(map.tiles[i][j]).append(',');
            }
        }
        for (int i = 0; i < map.mapItemsCount; i++) {
            for (int j = 0; j < 5; j++) {
                s.append(map.mapItems[i][j]).append(',');
            }
        }
        for (int i = 0; i < map.layer3Count; i++) {
            for (int j = 0; j < 6; j++) {
                s.append(map.layer3[i][j]).append(',');
            }
        }
        for (int i = 0; i < map.triggers.length; i++) {
            s.append(map.triggers[i]).append(',');
        }
        for (int i = 0; i < game.townsCount; i++) {
            for (int j = 0; j < game.capitals[i].length; j++) {
                s.append(game.capitals[i][j]).append(',');
            }
        }
        for (int i = 0; i < game.army.battleUnitsCount * 5; i++) {
            s.append(game.army.battleUnits[i]).append(',');
        }
        for (int i = 0; i < game.army.armyVector.size(); i++) {
            ArmyCharacter ac = (ArmyCharacter) game.army.armyVector.elementAt(i);
            s.append("\n").append(ac.x).append(',').append(ac.y).append(',').append(ac.owner).append(',')
                    .append(ac.leader).append(',').append(ac.movePoints).append(',').append(ac.leadership).append(',')
                    .append(ac.vision).append(',').append(ac.id).append(',').append(ac.visible).append(',')
                    .append(ac.handcount).append(',').append(ac.inhand[0]).append(',').append(ac.inhand[1]);
            for (int j = 0; j < 6; j++) {
                s.append(',').append(ac.units[j]).append(',').append(ac.equip[j]);
            }
            for (int j = 0; j < ac.abilities.length; j++) {
                s.append(ac.abilities[j] ? '1' : '0');
            }
            for (int j = 0; j < ac.slotcount; j++) {
                s.append(',').append(ac.slot[j]).append('x').append(ac.counts[j]);
            }
        }
        return s.append("\n").append(game.army.currId).toString();
    }

    /** Save game in the in-game menu; waits for its tooltip. */
    private static void saveFromTheMenu() {
        // Item 5 of the in-game menu is counted from its first item; the tooltip that follows
        // carries the save's result.
        press(SOFT1);
        waitState(GS_INGAME_MENU);
        press(DOWN, 5);
        press(FIRE);
        waitState(GS_TOOLTIP);
    }

    private static void openLoadMenu() {
        waitState(GS_MAIN_MENU);
        // Load game is one below the first main menu item.
        press(DOWN);
        press(FIRE);
        waitState(GS_LOADING_GAME);
    }

    @Test
    public void a_loadingWithNothingSavedSaysSoAndStays() {
        game = game();
        openLoadMenu();
        // FIRE on the first slot with nothing stored shows the negated STR_NOTHING_SAVED id and
        // stays on the load screen.
        press(FIRE);
        waitState(GS_TOOLTIP);
        assertEquals(-DisCanvas.STR_NOTHING_SAVED, game.toolTipStringId);
        press(FIRE);
        waitState(GS_LOADING_GAME);
        press(SOFT2);
        waitState(GS_MAIN_MENU);
    }

    @Test
    public void b_aSavedGameComesBackAsItWasSaved() {
        newGame();
        walkTo(4, 6);
        press(FIRE);
        waitState(GS_GAME);
        ArmyCharacter ac = hero();
        // Sets an ability, an equipped artefact, a hand item, a unit's offset-4 entry and a
        // capital flag, so the saved state goes beyond the level's starting values.
        ac.abilities[ABILITY_MIGHT] = true;
        ac.addArtefact(ARTEFACT_DRAGON_SHIELD);
        ac.artefactEquip((byte) (ac.slotcount - 1));
        ac.handEquip((byte) 0);
        game.army.battleUnits[ac.units[0] * 5 + 4] = MASK_DEFENCE_20;
        game.capitals[0][5] = 1;
        saveFromTheMenu();
        assertEquals(-DisCanvas.STR_SAVED, game.toolTipStringId);
        // The snapshot is taken after the save; the walk and gold of 1 then change the state, and
        // the assertion proves that the later equality comes from loading.
        saved = snapshot();
        press(FIRE);
        waitState(GS_GAME);
        walkTo(4, 3);
        game.res[0] = 1;
        assertFalse(saved.equals(snapshot()));
        press(SOFT1);
        waitState(GS_INGAME_MENU);
        press(UP);
        press(FIRE);
        waitState(GS_CONFIRM);
        press(FIRE);
        openLoadMenu();
        press(FIRE);
        waitState(GS_GAME);
        assertEquals(saved, snapshot());
    }

    @Test
    public void c_theNewDayIsSavedAsTheAutosave() {
        endTurn();
        assertEquals(2, game.day);
        // The end of turn writes an autosave, read from the second load slot, hence the DOWN;
        // loading it must bring back the day-2 snapshot.
        String autosaved = snapshot();
        press(SOFT1);
        waitState(GS_INGAME_MENU);
        press(UP, 3);
        press(FIRE);
        waitState(GS_LOADING_GAME);
        press(DOWN);
        press(FIRE);
        waitState(GS_GAME);
        assertEquals(autosaved, snapshot());
    }

    @Test
    public void d_helpAndAboutScrollAndGoBack() {
        press(SOFT1);
        waitState(GS_INGAME_MENU);
        press(UP, 2);
        press(FIRE);
        waitState(GS_HELP_MENU);
        press(FIRE);
        waitState(GS_HELP);
        // Three DOWN presses scroll the help text without leaving it.
        press(DOWN, 3);
        assertTrue(game.currGameState == GS_HELP);
        press(FIRE);
        waitState(GS_HELP_MENU);
        press(SOFT2);
        waitState(GS_INGAME_MENU);
        press(UP);
        press(FIRE);
        waitState(GS_CONFIRM);
        press(FIRE);
        waitState(GS_MAIN_MENU);
        press(DOWN, 3);
        press(FIRE);
        waitState(GS_ABOUT);
        press(DOWN);
        press(SOFT2);
        waitState(GS_MAIN_MENU);
    }

    @Test
    public void e_theHelpTextLeavesRoomForItsScrollBarAndIsDrawnInItsBandOnly() {
        game = newGame();
        int help = DisCanvas.STR_HELP_TEXTS;
        // A 200 by 100 box overflows with the help text, so it needs a scroll bar, and its lines
        // equal those of a 196-wide box tall enough for everything: the scroll bar takes 4 pixels
        // of width.
        StringProcessor box = new StringProcessor(help, 200, 100, StringProcessor.LAYOUT_LEFT);
        assertTrue(box.contentHeight > box.height);
        StringProcessor narrower = new StringProcessor(help, 196, 1000, StringProcessor.LAYOUT_LEFT);
        assertArrayEquals(narrower.textLines, box.textLines);
        // A new mutable image is white, read back as -1, so any other pixel was drawn; each such
        // pixel must lie in the first 8 rows of 60, the band drawClippedString is given.
        Image image = Image.createImage(60, 40);
        Globals.drawClippedString(image.getGraphics(), 0, 0, "WW^WW", 0, 8);
        int[] rgb = new int[60 * 40];
        image.getRGB(rgb, 0, 60, 0, 0, 60, 40);
        int drawn = 0;
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] != -1) {
                assertTrue("nothing below the band", i < 8 * 60);
                drawn++;
            }
        }
        assertTrue("the first line is drawn", drawn > 0);
    }

    @Test
    public void f_aSaveThatFailsIsNotReportedAsSaved() throws Exception {
        game = newGame();
        // Adding two records and deleting the first leaves only record 2 in the store; with the
        // store in that shape, the save reports the negated STR_NOT_SAVED.
        RecordStore store = RecordStore.openRecordStore(RECORD_STORE_FILE_NAME, true);
        store.addRecord(new byte[1], 0, 1);
        store.addRecord(new byte[1], 0, 1);
        store.deleteRecord(1);
        store.closeRecordStore();
        saveFromTheMenu();
        assertEquals(-DisCanvas.STR_NOT_SAVED, game.toolTipStringId);
        press(FIRE);
        waitState(GS_GAME);
    }
}
