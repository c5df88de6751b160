/*
 * Runs the whole game on one J2ME canvas as a state machine driven by the byte fields
 * nextGameState and currGameState. A thread calls run, which ticks about every 50 ms and then
 * repaints. Key events arrive on the system thread; keyPressed queues them under a lock, and tick
 * takes at most one per tick. On each state change, tick calls enterState once, then keyProcess
 * and stateTick act on the current state, and paint draws it. Gold and mana in res, the town rows
 * in capitals, known spells and the fixed-point cursor are shared by the map, town, market and
 * magic screens. save and load write and read the same fields in the same order.
 */
package dalbelio.disciples;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class DisCanvas extends Canvas implements Runnable, GlobalConstants, KeyCodeInterface, SoftKeyParam {

    /**
     * Set only by the no-argument constructor; the constructor taking a Midlet leaves it
     * untouched.
     */
    public static DisCanvas instance;

    // unit lines: first type of each line, 4 Empire lines then 4 Legion lines
    public static final byte[] UNITS_TYPE_START = {15, 19, 23, 26, 29, 33, 36, 39};
    // upgrades in each line 1..8 (index 0 unused)
    public static final byte[] BUILDING_TYPE_COUNT = {0, 3, 3, 2, 2, 3, 2, 2, 2};
    // upgrading from real level r in line l needs building BUILDING_TYPE_START[l] + r - 2
    public static final byte[] BUILDING_TYPE_START = {0, 1, 4, 7, 9, 1, 4, 6, 8};
    // buildings of a race: the line each stands in, its price, its name string
    public static final byte[][] RACE_BUILDINGS_LINE = {{1, 1, 1, 2, 2, 2, 3, 3, 4, 4}, {5, 5, 5, 6, 6, 7, 7, 8, 8}};
    /**
     * Indexed by the building's position in RACE_BUILDINGS_LINE for either race, so the second
     * race, with nine buildings, uses only the first nine prices.
     */
    public static final short[] BUILDING_COST = {150, 300, 500, 150, 300, 500, 250, 450, 250, 450};
    /**
     * String id of the first building name of each race; drawBuildings adds the building index, so
     * race 1's building 3 is string 139 + 3 = 142.
     */
    public static final short[] BUILDING_NAME = {129, 139};
    // the five spells: the mark each sets on a unit, its research price in gold, its cost in mana
    public static final short[] SPELL_MASK = {MASK_INITIATIVE_10, MASK_DAMAGE_10, MASK_DEFENCE_20, MASK_DAMAGE_33,
        MASK_INITIATIVE_30};
    public static final short[] SPELL_PRICE = {100, 150, 200, 300, 400};
    public static final short[] SPELL_COST = {10, 15, 20, 30, 40};
    // [0..3] the four leaders of a race, [4..7] the first unit of its lines 1..4
    public static final short[] UNITS_COST = {200, 250, 300, 250, 50, 60, 80, 70};
    /**
     * Gold price of each artefact id; market stock entries and ac.slot values both index it.
     */
    public static final short[] artefacts_cost = {
        50, 100, 200, 400, 300, 300, 300, 150, 250, 350,
        200, 300, 100, 150, 150, 100, 150, 200, 250, 250,
        100, 100, 100, 100, 100
    };
    /**
     * Artefact ids on sale, one row per marketId: toTarget sets 0 for a building of type 56 and 1
     * for type 57.
     */
    public static final byte[][] artefacts_at_market = {
        {0, 1, 2, 4, 5, 7, 8, 10, 11},
        {3, 6, 9, 13, 14, 15, 16, 17, 18, 19}
    };
    // image ids of Map.natureImg: map objects (0..4), then unitType + 3
    public static final int[] imgNames = {
        IMG_worldset, IMG_waterfall, IMG_part, IMG_g0, IMG_g1, IMG_g2, IMG_g3, IMG_g4, IMG_g5, IMG_g6, IMG_g7,
        IMG_n0, IMG_n1, IMG_n2, IMG_n3, IMG_n4, IMG_n5, IMG_n6
    };

    /**
     * Once the level counter reaches this value, finishing a briefing leads to the main menu
     * instead of loading a level.
     */
    public static final int LEVELS_COUNT = 2;
    /**
     * Target length of one loop pass in milliseconds; delays and animations counted in ticks
     * assume it, so 20 ticks is about one second.
     */
    public static final int TICK_TIME = 50;
    /**
     * Number of rows in capitals; save and load always write and read all of them.
     */
    public static final int MAX_TOWNS = 16;

    // the canvas's own strings
    public static final short STR_NEW_GAME = 0, STR_HELP = 2, STR_EXIT = 4, STR_CONFIRM_EXIT = 5,
            STR_BACK_TO_GAME = 6, STR_END_TURN = 7, STR_ARMY = 8, STR_MINIMAP = 9, STR_OBJECTIVES = 10,
            STR_MAIN_MENU = 12, STR_LOADING = 13, STR_DAY = 14, STR_FOUND = 15, STR_GOLD_100 = 16,
            STR_BUY = 17, STR_SELL = 18, STR_CONFIRM_BUY = 20, STR_CONFIRM_SELL = 21, STR_TRAINING_CAMP = 22,
            STR_CONFIRM_TRAIN = 23, STR_NO_GOLD = 24, STR_GOLD = 25, STR_XP = 26, STR_CHOOSE_ABILITY = 27,
            STR_BATTLE_MENU = 28, STR_CONFIRM_EXIT_GAME = 29, STR_CONFIRM_DISMISS = 30, STR_EQUIP = 31,
            STR_UNEQUIP = 32, STR_TO_HAND = 33, STR_FROM_HAND = 34, STR_USE = 35, STR_UNITS = 36,
            STR_HIRE_UNIT = 37, STR_HIRE_LEADER = 38, STR_BUILDINGS = 39, STR_BRIEFING = 40,
            STR_CONFIRM_BUILD = 42, STR_CONFIRM_HEAL = 43, STR_GIVE = 47, STR_OWNERS = 48, STR_HEAL = 51,
            STR_LEAVE = 53, STR_OBJECTIVES_TEXT = 56, STR_INVENTORY = 69, STR_MOVE_POINTS = 72,
            STR_COST = 73, STR_BUILT = 74, STR_INFO = 77, STR_COMPUTER_TURN = 84, STR_LOAD_GAME = 1,
            STR_ABOUT = 3, STR_SAVE_GAME = 11, STR_SAVED = 54, STR_NOTHING_SAVED = 55, STR_AUTOSAVE = 79,
            STR_SAVED_GAME = 83, STR_HELP_TOPICS = 209, STR_HELP_TEXTS = 213, STR_ABOUT_TEXT = 217,
            STR_SPELLS = 78, STR_SPELL_NAMES = 218, STR_SPELL_TEXTS = 223, STR_CONFIRM_RESEARCH = 76,
            STR_NOT_AVAILABLE = 75, STR_MANA = 70, STR_NOT_SAVED = 80,
            STR_ARTEFACT_INFO = 184;

    /**
     * Order must match the case numbers in keyProcess for GS_MAIN_MENU: index 0 starts a new game,
     * 4 asks to exit.
     */
    public static final short[] MAIN_MENU = {STR_NEW_GAME, STR_LOAD_GAME, STR_HELP, STR_ABOUT, STR_EXIT};
    /**
     * Order must match the cases of ingameMenuKey, where index 8 asks to leave the game.
     */
    public static final short[] INGAME_MENU = {STR_BACK_TO_GAME, STR_END_TURN, STR_ARMY, STR_MINIMAP, STR_OBJECTIVES,
        STR_SAVE_GAME, STR_LOAD_GAME, STR_HELP, STR_MAIN_MENU};
    /**
     * Index is both the help menu selection and the offset added to STR_HELP_TEXTS by textId.
     */
    public static final byte[] HELP_STATES = {GS_HELP, GS_HELP_IN_TOWN, GS_HELP_IN_BATTLE, GS_HELP_ARMY};

    public Midlet midlet;
    private boolean running;
    /**
     * Holds up to eight pending keys; presses arriving while it is full are dropped.
     */
    private int[] keyQueue = new int[8];
    int keyQueueLength;
    /**
     * heldKey and heldTicks track the key still pressed for moveCursor's acceleration; cursorSpeed
     * is the current step in fixed-point units per tick.
     */
    private int heldKey, heldTicks, cursorSpeed;
    /**
     * False until loadStep finishes; until then tick ignores keys and paint only shows the loading
     * bar.
     */
    private boolean loaded;

    /**
     * keyProcess and other code request a state by writing nextGameState; tick applies it on its
     * next pass, so several writes in one pass keep only the last.
     */
    public byte nextGameState = GS_MAIN_LOAD, currGameState = -1, returnGameState = GS_GAME, lastGameState;
    /**
     * Ticks spent in the current state, reset to 0 on each change; loadStep, GS_DELAY and the cast
     * animation count with it.
     */
    public int gameStateTicks;
    public byte gameStill = 1, oldGameStill;

    public Map map;
    public ArmyController army;
    public Battle battle;

    /**
     * Six resource counters; res[0] is gold spent on everything, res[1] or res[2] is the player's
     * mana as chosen by manaIndex, and drawTopBar shows the first three.
     */
    public int[] res = new int[6];
    /**
     * One row per town: [0] garrison army index, [1] army index of the leader on the entry cell or
     * -1, [3 + b] non-zero once building b stands; manaIndex reads [2] of row PLAYER_ID as a
     * layer3 index. Ten buildings at offset 3 fill the 13 bytes.
     */
    public byte[][] capitals = new byte[MAX_TOWNS][13];
    /**
     * currentTownId is a layer3 index, while currentTown is the capitals row taken from
     * layer3[currentTownId][5].
     */
    public byte townsCount, currentTownId, currentTown = -1, marketId, exchangeArmy, id, currentLevel;
    public boolean exchange;
    public int day;
    /**
     * True for each spell researched; the index matches SPELL_MASK, SPELL_PRICE and SPELL_COST.
     */
    public boolean[] spells = new boolean[SPELL_MASK.length];
    /**
     * Set by loadLevel and newDay so the first GS_GAME tick afterwards runs checkDayTriggers once.
     */
    private boolean dayTriggersPending;

    public byte selUnit = -1, selArt = -1;
    public boolean artInt, leader, onTourney, fastMove, wantToStop, nextGameStateChanged;
    /**
     * Trigger to fire when a GS_MESSAGE or GS_DELAY ends; -1 means none.
     */
    public byte nextTriggerId = -1;
    public short delayLength;
    public short[] xpGet = new short[6];

    /**
     * The float fields hold cell coordinates scaled by 10000 (cell 3 is 30000) so held keys can
     * move less than a cell per tick; clipCursor rounds them into cursorX and cursorY.
     */
    public int cursorFloatX, cursorFloatY, cursorX, cursorY, cursorType;

    public String toolTipString = "";
    public short toolTipStringId, toolTipAvatarId;
    public String[] interfaceString = {"", ""};
    public short[] interfaceTextId = {0, 0};
    /**
     * Top-left corner of the message box drawn by drawInterface and of the avatar beside it.
     */
    public int[] interfacePoints = {28, 50};

    public Image bufferImg, userBarImg, userBarBufferImg, frameImg, levelUpImg, avatarsImg, inventoryImg,
            artefactsBar, mineRods, cityPartyImg, gameCursorSelection, gameCursorOver;
    public Image cursorImg, topBarImg, softBarImg, artefactsImg, resIcons, magicIcons, magicOverlay;
    public Graphics bufferGraphics, userBarBufferGraphics;
    public int userBarHeight = USER_BAR_HEIGHT;

    // menus, lists and confirmations
    private int menuSel, listSel, confirmType, marketSide;
    /**
     * States to return to from a confirmation, a tooltip, a scrolling text and the load or help
     * menu, each recorded by enterState or confirm.
     */
    private byte confirmReturn, tooltipReturn, textReturn, menuReturn;
    private StringProcessor textProc;

    public DisCanvas(Midlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Marks every town row as having no leader on its entry cell before any level is read.
     */
    public DisCanvas() {
        instance = this;
        setFullScreenMode(true);
        for (int i = 0; i < MAX_TOWNS; i++) {
            capitals[i][1] = -1;
        }
    }

    /**
     * Asks the midlet to set itself up before the canvas is shown.
     */
    public void start() {
        midlet.initialize();
        midlet.showCanvas();
    }

    public static boolean _a0() {
        return false;
    }

    public static boolean _a1() {
        return false;
    }

    public static boolean isOverlayActive() {
        return false;
    }

    public static boolean isPanelActive() {
        return false;
    }

    /**
     * Class.getResourceAsStream returns null when the resource does not exist, so callers must
     * check.
     */
    public static InputStream openResource(Class c, String name) {
        return c.getResourceAsStream(name);
    }

    // ------------------------------------------------------------------ loop and keys

    public void run() {
        // The loop ends when running is cleared by the exit confirmation or when the midlet
        // instance is gone.
        running = true;
        while (running && Midlet.instance != null) {
            long start = System.currentTimeMillis();
            try {
                // A runtime error in one tick is printed and the loop goes on, so one bad state
                // does not stop the game thread.
                tick();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            repaint();
            // Waits for paint to finish before timing the sleep, so drawing counts toward the tick
            // length.
            serviceRepaints();
            // Sleeps for what is left of the 50 ms tick, at least 5 ms: a 38 ms pass sleeps 12 ms,
            // a 60 ms pass sleeps 5 ms.
            long wait = TICK_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Runs on the system event thread; the key is only queued here and handled later by tick on
     * the game thread.
     */
    protected void keyPressed(int keyCode) {
        int key = toKey(keyCode);
        if (key == PM_NONE) {
            return;
        }
        // The lock is shared with nextKey, which shifts the array on the game thread.
        synchronized (keyQueue) {
            if (keyQueueLength < keyQueue.length) {
                keyQueue[keyQueueLength++] = key;
            }
        }
        // Restarts the held count so moveCursor waits CURSOR_RELEASE_DELAY ticks before
        // accelerating.
        heldKey = key;
        heldTicks = 0;
    }

    /**
     * Releasing any key ends the hold, even when a different key is still pressed.
     */
    protected void keyReleased(int keyCode) {
        heldKey = PM_NONE;
    }

    /**
     * Digits are mapped by their offset from KEY_NUM0 and answered before getGameAction runs, so a
     * digit that a device also maps to a direction still yields its PM_NUM code.
     */
    private int toKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return PM_NUM0 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return PM_STAR;
            case KEY_POUND:
                return PM_POUND;
            case L_SOFTKEY:
                return PM_SOFT1;
            case R_SOFTKEY:
                return PM_SOFT2;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return PM_UP;
            case RIGHT:
                return PM_RIGHT;
            case DOWN:
                return PM_DOWN;
            case LEFT:
                return PM_LEFT;
            case FIRE:
                return PM_FIRE;
        }
        return PM_NONE;
    }

    /**
     * Takes the oldest key and shifts the rest down one place; answers PM_NONE when the queue is
     * empty.
     */
    private int nextKey() {
        synchronized (keyQueue) {
            if (keyQueueLength == 0) {
                return PM_NONE;
            }
            int key = keyQueue[0];
            keyQueueLength--;
            System.arraycopy(keyQueue, 1, keyQueue, 0, keyQueueLength);
            return key;
        }
    }

    public void tick() {
        // The state switch comes first so enterState prepares the new state before its first key
        // or tick; gameStateTicks is 0 during that first stateTick.
        if (nextGameState != currGameState) {
            lastGameState = currGameState;
            currGameState = nextGameState;
            gameStateTicks = 0;
            enterState();
        }
        // Only one queued key is handled per tick; the rest wait for later ticks.
        if (loaded) {
            int key = nextKey();
            if (key != PM_NONE) {
                keyProcess(key);
            }
        }
        stateTick();
        heldTicks++;
        gameStateTicks++;
    }

    /**
     * Tooltip, confirmation and battle help count as battle states so that opening them mid-battle
     * does not free the battle.
     */
    private boolean isBattleState(byte state) {
        return state == GS_BATTLE || state == GS_BATTLE_ATTACK || state == GS_BATTLE_UNIT_INF
                || state == GS_BATTLE_MENU || state == GS_BATTLE_USE_ITEM || state == GS_BATTLE_SELECT_TARGET
                || state == GS_TOOLTIP || state == GS_CONFIRM || state == GS_HELP_IN_BATTLE;
    }

    private void enterState() {
        menuSel = 0;
        // Leaving battle for a non-battle state releases the battle graphics, hides the unit
        // frames and puts the cursor back on the selected hero.
        if (isBattleState(lastGameState) && !isBattleState(currGameState) && battle.bg != null) {
            battle.free();
            battle.drawLeftFrames = battle.drawRightFrames = battle.drawAnyFrames = false;
            centerCursorOnHero();
        }
        switch (currGameState) {
            case GS_MAIN_MENU:
                if (map != null) {
                    map.destroy();
                }
                break;
            case GS_GAME:
                currentTown = -1;
                artInt = false;
                // The hero bar is shown only when an army is selected.
                userBarHeight = army.isMarked() ? USER_BAR_HEIGHT : 0;
                map.moveCamera(0, 0, false);
                map.draw();
                gameStill = 1;
                break;
            case GS_BATTLE:
                // Places the cursor on the battle field only when the battle starts, not when
                // returning from a menu, tooltip or attack.
                if (lastGameState != GS_BATTLE_ATTACK && !isBattleState(lastGameState)) {
                    toolTipString = "";
                    // Converts a screen pixel to the fixed-point scale used in battle (10000 per
                    // 16 pixels), the same scale clipCursor bounds in battle.
                    cursorFloatX = (battle.unitPos[7] - 8 + map.cameraX) * 10000 / 16;
                    cursorFloatY = (battle.unitPos[19] - 8 - 17 + map.cameraY) * 10000 / 16;
                }
                break;
            case GS_BATTLE_UNIT_INF:
                // Keeps the state to return to unless coming back from a tooltip or message, which
                // would otherwise overwrite it.
                if (lastGameState != GS_TOOLTIP && lastGameState != GS_MESSAGE) {
                    returnGameState = lastGameState;
                }
                leader = isLeaderSelected();
                break;
            case GS_ARMYSCREEN:
                // Hero army on the left, no army on the right, selection kept within places 0..5.
                showArmies(army.currId, (byte) -1, 5, 0);
                selUnit = -1;
                if (inventoryImg == null) {
                    inventoryImg = Globals.loadImage(IMG_inventory);
                }
                battle.drawUserBar();
                break;
            case GS_TRAINING_CAMP:
            case GS_HEALING:
                showArmies(army.currId, (byte) -1, 5, 0);
                artInt = false;
                break;
            case GS_CAPITAL:
                // Also looks up which leader stands at the entry, shows it with the garrison on
                // the right and selects it on the map.
                currentTown = map.layer3[currentTownId][5];
                findLeaderInCapital(currentTownId);
                showArmies(capitals[currentTown][1], capitals[currentTown][0], 11, 7);
                if (capitals[currentTown][1] != -1) {
                    army.markArmy(capitals[currentTown][1]);
                }
                selUnit = -1;
                break;
            case GS_CAPITAL_UNITS:
                showArmies(capitals[currentTown][1], capitals[currentTown][0], 11, 7);
                break;
            case GS_MINIMAP:
                map.initMinimap();
                break;
            case GS_ENDOFTURN:
                // Starts the computer side only once; reentering during its turn leaves the AI
                // state alone.
                if (!army.aiTurn) {
                    army.unmarkArmy();
                    army.initAI();
                }
                break;
            case GS_NEW_DAY:
                newDay();
                break;
            case GS_LOAD_GAME:
                loadLevel();
                break;
            case GS_BRIEFING:
            case GS_OBJECTIVES:
            case GS_HELP:
            case GS_HELP_IN_TOWN:
            case GS_HELP_IN_BATTLE:
            case GS_HELP_ARMY:
            case GS_ABOUT:
                // Builds the scroll text once on entry; keyProcess scrolls it and paint draws it.
                textProc = new StringProcessor(textId(currGameState), 200, 220, StringProcessor.LAYOUT_LEFT);
                // The briefing returns through returnGameState, and a tooltip returning here must
                // not replace the state the text came from.
                if (currGameState != GS_BRIEFING && lastGameState != GS_TOOLTIP) {
                    textReturn = lastGameState;
                }
                break;
            case GS_HELP_MENU:
            case GS_LOADING_GAME:
                // Only a menu is recorded as the return point, so coming back from a help text
                // still returns to the original menu.
                if (lastGameState == GS_MAIN_MENU || lastGameState == GS_INGAME_MENU) {
                    menuReturn = lastGameState;
                }
                break;
            case GS_SAVING_GAME:
                // Saving happens on entry; the tooltip that follows returns to the map.
                tooltip(save(RECORD_STORE_FILE_NAME) ? STR_SAVED : STR_NOT_SAVED);
                break;
            case GS_TOOLTIP:
                // After a confirmation the tooltip returns where the confirmation would have;
                // after saving it returns to the map.
                tooltipReturn = lastGameState == GS_CONFIRM ? confirmReturn
                        : lastGameState == GS_SAVING_GAME ? GS_GAME : lastGameState;
                break;
            case GS_SELL_ARTEFACTS:
                // A fresh market starts on the stock list; in exchange mode it starts on the
                // hero's inventory, since the stock list is hidden.
                if (lastGameState == GS_GAME) {
                    marketSide = exchange ? 1 : 0;
                    listSel = 0;
                }
                break;
        }
    }

    /** Puts the armies of the frames' two sides into the battle, and the selection on a place of them. */
    private void showArmies(byte left, byte right, int lastPlace, int firstSelected) {
        battle.army1 = left;
        battle.army2 = right;
        if (battle.imageIndexes == null) {
            battle.createArrays();
        }
        // Keeps the current selection when it lies within 0..lastPlace, otherwise moves it to
        // firstSelected.
        if (battle.selectedUnitIndex < 0 || battle.selectedUnitIndex > lastPlace) {
            battle.selectedUnitIndex = (byte) firstSelected;
        }
    }

    /**
     * Places 0..5 belong to army1 and 6..11 to army2, and the remainder by 6 is the slot: place 8
     * is slot 2 of army2.
     */
    private boolean isLeaderSelected() {
        int armyIndex = battle.selectedUnitIndex < 6 ? battle.army1 : battle.army2;
        if (armyIndex == -1) {
            return false;
        }
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(armyIndex);
        return ac.leader == battle.selectedUnitIndex % 6;
    }

    private void stateTick() {
        switch (currGameState) {
            case GS_MAIN_LOAD:
                loadStep();
                break;
            case GS_GAME:
                // Refreshed every map tick so any message or delay opened from the map returns to
                // it.
                returnGameState = GS_GAME;
                if (dayTriggersPending) {
                    dayTriggersPending = false;
                    checkDayTriggers();
                }
                if (onTourney) {
                    walkTick();
                } else {
                    moveCursor();
                    map.moveCamera();
                    updateCursorType();
                    army.animStep();
                }
                break;
            case GS_ENDOFTURN:
                returnGameState = GS_ENDOFTURN;
                // During the computer turn a walking army is moved first, then the AI runs until
                // it reports ready, then a new day begins.
                if (onTourney) {
                    walkTick();
                } else if (!army.aiReady) {
                    army.ai();
                } else {
                    nextGameState = GS_NEW_DAY;
                }
                break;
            case GS_BATTLE:
            case GS_BATTLE_SELECT_TARGET:
                battle.battleTick();
                break;
            case GS_BATTLE_ATTACK:
                battle.battleAttackTick();
                break;
            case GS_DELAY:
                // Waits delayLength ticks, so 20 ticks is about one second.
                if (gameStateTicks >= delayLength) {
                    nextGameState = returnGameState;
                    // The pending id is cleared before the call, so an id stored during
                    // activateTrigger is kept rather than wiped.
                    byte trigger = nextTriggerId;
                    nextTriggerId = -1;
                    army.activateTrigger(trigger);
                }
                break;
            case GS_MAGIC_CAST:
                moveCursor();
                map.moveCamera();
                cursorType = CURSOR_MAGIC;
                break;
            case GS_MAGIC_CAST_ANIMATION:
                // The overlay blinks for 20 ticks, then the map resumes.
                if (gameStateTicks >= 20) {
                    nextGameState = GS_GAME;
                }
                break;
        }
    }

    private void keyProcess(int key) {
        switch (currGameState) {
            case GS_MAIN_MENU:
                switch (menuKey(key, MAIN_MENU.length)) {
                    case 0:
                        currentLevel = 0;
                        nextGameState = GS_LOAD_GAME;
                        break;
                    case 1:
                        nextGameState = GS_LOADING_GAME;
                        break;
                    case 2:
                        nextGameState = GS_HELP_MENU;
                        break;
                    case 3:
                        nextGameState = GS_ABOUT;
                        break;
                    case 4:
                        nextGameState = GS_CONFIRM_EXIT;
                        break;
                }
                break;
            case GS_LOADING_GAME:
                // Index 0 loads the player's save, 1 the autosave; load sets the next state itself
                // on success.
                if (menuKey(key, 2) != -1) {
                    if (!load(menuSel == 0 ? RECORD_STORE_FILE_NAME : AUTOSAVE_FILE_NAME)) {
                        tooltip(STR_NOTHING_SAVED);
                    }
                } else if (key == PM_SOFT2) {
                    nextGameState = menuReturn;
                }
                break;
            case GS_HELP_MENU:
                if (menuKey(key, 4) != -1) {
                    nextGameState = HELP_STATES[menuSel];
                } else if (key == PM_SOFT2) {
                    nextGameState = menuReturn;
                }
                break;
            case GS_CONFIRM_EXIT:
                if (key == PM_SOFT1 || key == PM_FIRE) {
                    running = false;
                    Midlet.quitApp();
                } else if (key == PM_SOFT2) {
                    nextGameState = GS_MAIN_MENU;
                }
                break;
            case GS_BRIEFING:
            case GS_OBJECTIVES:
            case GS_HELP:
            case GS_HELP_IN_TOWN:
            case GS_HELP_IN_BATTLE:
            case GS_HELP_ARMY:
            case GS_ABOUT:
                // Arrows scroll; in any other text a further key closes it, while the briefing
                // only continues on FIRE or the left soft key.
                if (key == PM_DOWN) {
                    textProc.scrollDown(10);
                } else if (key == PM_UP) {
                    textProc.scrollUp(10);
                } else if (currGameState != GS_BRIEFING && key != PM_NONE) {
                    nextGameState = textReturn;
                } else if (key == PM_FIRE || key == PM_SOFT1) {
                    nextGameState = returnGameState;
                    // After the last level the briefing leads to the main menu.
                    if (returnGameState == GS_LOAD_GAME && currentLevel >= LEVELS_COUNT) {
                        nextGameState = GS_MAIN_MENU;
                    }
                }
                break;
            case GS_GAME:
                gameKey(key);
                break;
            case GS_ENDOFTURN:
                if (key == PM_POUND) {
                    fastMove = true;
                }
                break;
            case GS_INGAME_MENU:
                ingameMenuKey(key);
                break;
            case GS_ARTEFACT:
            case GS_ARTEFACT_INF:
            case GS_TOOLTIP:
                if (key == PM_FIRE || key == PM_SOFT1 || key == PM_SOFT2) {
                    toolTipString = "";
                    // Artefact information returns to the equip screen, a found artefact returns
                    // to the map.
                    nextGameState = currGameState == GS_TOOLTIP ? tooltipReturn
                            : currGameState == GS_ARTEFACT_INF ? GS_ARTEFACT_EQUIP : GS_GAME;
                }
                break;
            case GS_MINIMAP:
                // Any key closes the minimap and frees its buffer.
                map.destroyMinimap();
                nextGameState = GS_GAME;
                break;
            case GS_MESSAGE:
                // Same as GS_DELAY: closing the message fires the pending trigger after clearing
                // it.
                if (key == PM_FIRE || key == PM_SOFT1 || key == PM_SOFT2) {
                    toolTipString = "";
                    nextGameState = returnGameState;
                    byte trigger = nextTriggerId;
                    nextTriggerId = -1;
                    army.activateTrigger(trigger);
                }
                break;
            case GS_XP_GET:
                if (key == PM_FIRE || key == PM_SOFT1 || key == PM_SOFT2) {
                    toolTipString = "";
                    nextGameState = returnGameState;
                }
                break;
            case GS_SELECT_ABILITY:
                // listKey bounds the selection by the abilities offered; only FIRE grants the
                // selected one and returns.
                if (listKey(key, battle.availAbCount) && key == PM_FIRE) {
                    ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(battle.winId);
                    byte ability = battle.availAb[listSel];
                    ac.abilities[ability] = true;
                    ac.postAbilitySelect(ability);
                    listSel = 0;
                    nextGameState = returnGameState;
                }
                break;
            case GS_BATTLE:
                battle.battleKeyProcess(key);
                break;
            case GS_BATTLE_UNIT_INF:
                battle.battleInfKeyProcess(key);
                break;
            case GS_BATTLE_MENU:
                // menuKey answers the index only on FIRE, so the other entries are checked through
                // menuSel together with FIRE.
                if (menuKey(key, 3) == 0) {
                    nextGameState = GS_BATTLE;
                } else if (menuSel == 1 && key == PM_FIRE) {
                    nextGameState = GS_HELP_IN_BATTLE;
                } else if (menuSel == 2 && key == PM_FIRE) {
                    confirm(CONFIRM_EXIT_GAME);
                } else if (key == PM_SOFT2) {
                    nextGameState = GS_BATTLE;
                }
                break;
            case GS_BATTLE_USE_ITEM:
                useItemKey(key);
                break;
            case GS_BATTLE_SELECT_TARGET:
                if (key == PM_FIRE || key == PM_SOFT1) {
                    // The item's owner is army1; the target is taken from army1 or army2 by the
                    // selected place, and only an occupied place is acted on.
                    ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(battle.army1);
                    ArmyCharacter target = (ArmyCharacter) army.armyVector.elementAt(
                            battle.selectedUnitIndex < 6 ? battle.army1 : battle.army2);
                    if (battle.getBattleUnitIndex(battle.selectedUnitIndex) != -1) {
                        battle.applyArtefact(ac, target, GS_BATTLE);
                    }
                } else if (key == PM_SOFT2) {
                    nextGameState = GS_BATTLE;
                } else if (key <= PM_LEFT || key == PM_NUM1 || key == PM_NUM3) {
                    battle.battleKeyProcess(key);
                }
                break;
            case GS_CONFIRM:
                if (key == PM_SOFT1 || key == PM_FIRE) {
                    // The return state is set before confirmed runs, so actions such as leaving
                    // the game or researching can override it.
                    nextGameState = confirmReturn;
                    confirmed();
                } else if (key == PM_SOFT2) {
                    nextGameState = confirmReturn;
                }
                break;
            case GS_SELL_ARTEFACTS:
                marketKey(key);
                break;
            case GS_TRAINING_CAMP:
                if (key == PM_FIRE) {
                    confirm(CONFIRM_TRAIN_UNIT);
                } else if (key == PM_SOFT2) {
                    nextGameState = GS_GAME;
                } else {
                    // Other keys move the frame selection; artInt is forced off so the inventory
                    // list cannot take focus here.
                    battle.asKey(key);
                    artInt = false;
                }
                break;
            case GS_ARMYSCREEN:
            case GS_ARTEFACT_EQUIP:
                armyScreenKey(key);
                break;
            case GS_ARTEFACT_ACTION:
                artefactActionKey(key);
                break;
            case GS_HEALING:
                if (key == PM_SOFT2) {
                    nextGameState = GS_ARMYSCREEN;
                } else {
                    battle.healKey(key);
                }
                break;
            case GS_CAPITAL:
                capitalKey(key);
                break;
            case GS_CAPITAL_UNITS:
                if (key == PM_SOFT1) {
                    // Information opens only for an occupied place.
                    if (battle.getBattleUnitIndex(battle.selectedUnitIndex) != -1) {
                        nextGameState = GS_BATTLE_UNIT_INF;
                    }
                } else if (key == PM_SOFT2) {
                    selUnit = -1;
                    nextGameState = GS_CAPITAL;
                } else {
                    battle.capitalUnitsKey(key);
                }
                break;
            case GS_CAPITAL_HIRE_UNIT:
            case GS_CAPITAL_HIRE_LEADER:
                hireKey(key);
                break;
            case GS_CAPITAL_SPELLS:
            case GS_MAGIC_RESEARCH:
            case GS_MAGIC_BOOK:
                spellsKey(key);
                break;
            case GS_MAGIC_NOT_AVIABLE:
                nextGameState = GS_MAGIC_BOOK;
                break;
            case GS_MAGIC_CAST:
                castKey(key);
                break;
            case GS_CAPITAL_BUILD:
                // The list has one line per building of the town's race; FIRE asks for
                // confirmation only when canBuild allows it.
                if (listKey(key, RACE_BUILDINGS_LINE[capitalRace()].length) && key == PM_FIRE) {
                    if (canBuild(listSel)) {
                        confirm(CONFIRM_BUILD);
                    }
                } else if (key == PM_SOFT2) {
                    nextGameState = GS_CAPITAL;
                }
                break;
        }
    }

    // ------------------------------------------------------------------ loading

    private void loadStep() {
        // Spreads loading over ticks 1 to 6 so paint can redraw the bar between steps; tick 0 does
        // nothing.
        switch (gameStateTicks) {
            case 1:
                // Strings come first because every later screen reads them through string.
                Globals.readStrings("/strings");
                break;
            case 2:
                Globals.loadIntArray();
                break;
            case 3:
                userBarImg = Globals.loadImage(IMG_userbar);
                frameImg = Globals.loadImage(IMG_battle_frame);
                levelUpImg = Globals.loadImage(IMG_levelup);
                avatarsImg = Globals.loadImage(IMG_avatars);
                artefactsBar = Globals.loadImage(IMG_art_bar);
                mineRods = Globals.loadImage(IMG_rods);
                cityPartyImg = Globals.loadImage(IMG_city_party);
                gameCursorSelection = Globals.loadImage(IMG_cursor_selection);
                gameCursorOver = Globals.loadImage(IMG_cursor_over);
                cursorImg = Globals.loadImage(IMG_cursor);
                topBarImg = Globals.loadImage(IMG_topbar);
                softBarImg = Globals.loadImage(IMG_softbar);
                artefactsImg = Globals.loadImage(IMG_artefacts);
                resIcons = Globals.loadImage(IMG_res_icons);
                magicIcons = Globals.loadImage(IMG_magic_icons);
                magicOverlay = Globals.loadImage(IMG_magic_overlay);
                Globals.font1 = Globals.loadImage(IMG_font);
                break;
            case 4:
                // The map buffer is larger than the screen by 48 and 32 pixels.
                bufferImg = Image.createImage(SCREEN_W + 48, SCREEN_H + 32);
                bufferGraphics = bufferImg.getGraphics();
                userBarBufferImg = Image.createImage(SCREEN_W, USER_BAR_HEIGHT);
                userBarBufferGraphics = userBarBufferImg.getGraphics();
                break;
            case 5:
                battle = new Battle();
                battle.loadAnimation();
                battle.lifeMeterImg = Globals.loadImage(IMG_lifeMeter);
                break;
            case 6:
                // From here tick processes keys and paint leaves the loading bar.
                loaded = true;
                nextGameState = GS_MAIN_MENU;
                break;
        }
    }

    /**
     * Rebuilds the level numbered currentLevel from scratch; load also calls it and then
     * overwrites the saved parts.
     */
    public void loadLevel() {
        if (map != null) {
            map.destroy();
        }
        onTourney = fastMove = wantToStop = false;
        userBarHeight = USER_BAR_HEIGHT;
        map = new Map(this);
        map.natureImg = new Image[imgNames.length];
        map.tilesImg = Globals.loadImage(IMG_tiles);
        map.waterImg = Globals.loadImage(IMG_water);
        map.pathFlags = Globals.loadImage(IMG_flags);
        // Clears every town row and marks it as having no leader before map.read fills it.
        for (int i = 0; i < MAX_TOWNS; i++) {
            for (int j = 0; j < capitals[i].length; j++) {
                capitals[i][j] = 0;
            }
            capitals[i][1] = -1;
        }
        map.read("/level" + currentLevel);
        // Army setup runs in this order after the map is read, since each step works on the armies
        // and map the previous ones produced.
        map.findTownArmies();
        army.findNextHero(PLAYER_ID);
        army.initMap();
        army.fillEnemyMap();
        army.calculateSequence();
        army.calculateVision();
        // Starting resources; index 0 is gold.
        res = new int[] {500, 100, 0, 500, 0, 100};
        day = 1;
        spells = new boolean[SPELL_MASK.length];
        dayTriggersPending = true;
        toolTipString = "";
        // The briefing text id is STR_BRIEFING plus the level, so level 1 shows string 41.
        toolTipStringId = (short) (STR_BRIEFING + currentLevel);
        returnGameState = GS_GAME;
        nextGameState = GS_BRIEFING;
    }

    // ------------------------------------------------------------------ the map turn

    private void gameKey(int key) {
        // While the hero walks, # speeds the walk and any other key asks it to stop.
        if (onTourney) {
            if (key == PM_POUND) {
                fastMove = true;
            } else {
                wantToStop = true;
            }
            return;
        }
        switch (key) {
            case PM_UP:
            case PM_RIGHT:
            case PM_DOWN:
            case PM_LEFT:
                cursorHandle(key);
                break;
            case PM_FIRE:
                fireOnMap();
                break;
            case PM_SOFT1:
                nextGameState = GS_INGAME_MENU;
                break;
            case PM_SOFT2:
                nextGameState = GS_ENDOFTURN;
                break;
            case PM_STAR:
                army.findNextHero(PLAYER_ID);
                break;
            case PM_NUM1:
                if (army.isMarked()) {
                    nextGameState = GS_ARMYSCREEN;
                }
                break;
            case PM_NUM3:
                nextGameState = GS_MINIMAP;
                break;
            case PM_NUM5:
                listSel = 0;
                nextGameState = GS_MAGIC_BOOK;
                break;
            case PM_NUM7: {
                byte allied = army.isAlliedArmiesAround();
                if (allied >= 0) {
                    exchangeArmy = allied;
                    exchange = true;
                    nextGameState = GS_SELL_ARTEFACTS;
                }
                break;
            }
        }
    }

    /**
     * FIRE on an own army opens it or selects it, on an own town opens the capital, and elsewhere
     * moves the selected hero.
     */
    private void fireOnMap() {
        byte unit = map.isUnitOnCell(cursorX, cursorY);
        if (unit != -1 && army.getOwner(unit) == PLAYER_ID) {
            if (unit == army.currId) {
                // FIRE on the already selected hero opens its town when it stands in one,
                // otherwise its army screen.
                nextGameState = hero().isInTown() ? GS_CAPITAL : GS_ARMYSCREEN;
            } else {
                army.unmarkArmy();
                army.markArmy(unit);
                userBarHeight = USER_BAR_HEIGHT;
            }
            return;
        }
        byte town = map.isTownBodyOnCell(cursorX, cursorY, false);
        // The town must have a capitals row and its garrison must belong to PLAYER_TOWN_ID before
        // its screen opens.
        if (town != -1 && map.isTownOnCellAi(cursorX, cursorY) == -1 && map.layer3[town][5] != -1
                && army.getOwner(capitals[map.layer3[town][5]][0]) == PLAYER_TOWN_ID) {
            currentTownId = town;
            nextGameState = GS_CAPITAL;
            return;
        }
        if (!army.isMarked()) {
            return;
        }
        // When toAim answers true the hero starts walking from path step 0; otherwise the cell
        // becomes a new target and a path is computed.
        if (army.toAim(cursorX, cursorY)) {
            army.pathTick = 0;
            onTourney = true;
        } else {
            toTarget((byte) cursorX, (byte) cursorY);
        }
    }

    /**
     * Checks the cell in a fixed order (army, town, item, mine, building) and the first match sets
     * the target kind; an empty cell stays TARGET_CELL.
     */
    public void toTarget(byte x, byte y) {
        byte target = TARGET_CELL;
        byte building;
        byte unit = map.isUnitOnCell(x, y);
        if (unit != -1) {
            // An army of the same owner as the current army gets TARGET_NOPATH, which clears the
            // path instead of computing one.
            target = army.getOwner(unit) != army.getOwner() ? TARGET_ENEMY : TARGET_NOPATH;
        } else if (map.isTownOnCell(x, y) != -1) {
            target = TARGET_BUILDING;
        } else if (map.isItemOnCell(x, y) != -1) {
            target = TARGET_ARTEFACT;
        } else if (map.isMineOnCell(x, y) != -1) {
            target = TARGET_MINE;
        } else if ((building = map.isBuildingOnCell(x, y)) != -1) {
            // Building type 56 is the market with stock row 0, type 57 the magic market with row
            // 1, any other building a training camp.
            switch (map.layer3[building][2]) {
                case 56:
                    target = TARGET_MARKET;
                    marketId = 0;
                    break;
                case 57:
                    target = TARGET_MAGIC_MARKET;
                    marketId = 1;
                    break;
                default:
                    target = TARGET_TRAINING_CAMP;
                    break;
            }
        }
        army.setTarget(target);
        if (target == TARGET_NOPATH) {
            army.clearPath();
            return;
        }
        army.computePath(x, y);
    }

    /**
     * Moves the walking army one cell per tick and recomputes vision after each step.
     */
    private void walkTick() {
        army.pathTick++;
        army.animStep();
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(army.currId);
        boolean walking = army.moveArmyOneCell();
        army.calculateVision();
        // When the walk ends the pixel position is snapped to the cell centre: cell 5 gives 5 * 16
        // + 8 = 88.
        if (!walking) {
            onTourney = false;
            ac.globalX = ac.x * 16 + 8;
            ac.globalY = ac.y * 16 + 8;
            ac.animShiftX = 0;
            ac.animShiftY = 0;
            if (currGameState == GS_GAME) {
                centerCursorOnHero();
            }
            gameStill = 1;
        }
        // The camera follows during the player's turn, and during the computer turn only when
        // isUnitOnCell reports an army on the walker's cell.
        if (map.isUnitOnCell(ac.x, ac.y) != -1 || !army.aiTurn) {
            map.moveCamera(ac.globalX - map.cameraX, ac.globalY - map.cameraY + 17, false);
        }
    }

    private void centerCursorOnHero() {
        // Does nothing without a selected army or when currId is past the end of the army list.
        if (army != null && army.isMarked() && army.currId < army.armyVector.size()) {
            ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(army.currId);
            cursorFloatX = ac.x * 10000;
            cursorFloatY = ac.y * 10000;
            cursorX = ac.x;
            cursorY = ac.y;
        }
    }

    private void updateCursorType() {
        byte unit = map.isUnitOnCell(cursorX, cursorY);
        if (unit != -1) {
            cursorType = army.getOwner(unit) == PLAYER_ID ? CURSOR_ACTIVE : CURSOR_ATTACK;
        } else if (map.isTownOnCell(cursorX, cursorY) != -1) {
            cursorType = CURSOR_ENTER_TOWN;
        } else {
            cursorType = CURSOR_NORMAL;
        }
    }

    /**
     * The entry cell is one cell right of the town's origin and two cells down for a neutral town,
     * three otherwise; hireKey places new leaders on the same cell.
     */
    public void findLeaderInCapital(byte layer3Index) {
        byte town = map.layer3[layer3Index][5];
        if (town == -1) {
            return;
        }
        int x = map.layer3[layer3Index][0] + 1;
        int y = map.layer3[layer3Index][1] + (map.layer3[layer3Index][2] == TOWN_NEUTRAL ? 2 : 3);
        // Cleared first so no match leaves -1; with several matches the last one in the list wins.
        capitals[town][1] = -1;
        for (int i = 0; i < army.armyVector.size(); i++) {
            ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(i);
            // Only armies with owner below 3 that are visible count as leaders in the town.
            if (ac.owner < 3 && ac.visible && ac.x == x && ac.y == y) {
                capitals[town][1] = (byte) i;
            }
        }
    }

    /**
     * Restores move points and hit points, collects resources for both sides and clears spells,
     * then autosaves the new day before returning to the map.
     */
    private void newDay() {
        day++;
        army.restoreMP(PLAYER_ID);
        army.restoreMP(COMPUTER_ID);
        army.restoreHP();
        map.restoreRes(PLAYER_ID);
        map.restoreRes(COMPUTER_ID);
        battle.clearMagic();
        // Triggers for the new day run on the next map tick, after the state change.
        dayTriggersPending = true;
        army.unmarkArmy();
        army.findNextHero(PLAYER_ID);
        save(AUTOSAVE_FILE_NAME);
        nextGameState = GS_GAME;
    }

    /**
     * Briefings use toolTipStringId, objectives and help add an offset to a base id; any other
     * state gets 0.
     */
    private int textId(byte state) {
        switch (state) {
            case GS_BRIEFING:
                return toolTipStringId;
            case GS_OBJECTIVES:
                return STR_OBJECTIVES_TEXT + currentLevel;
            case GS_ABOUT:
                return STR_ABOUT_TEXT;
        }
        for (int i = 0; i < HELP_STATES.length; i++) {
            if (HELP_STATES[i] == state) {
                return STR_HELP_TEXTS + i;
            }
        }
        return 0;
    }

    /** Writes the whole game to a record store; false when it could not. */
    public boolean save(String storeName) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(currentLevel);
            out.writeInt(day);
            for (int i = 0; i < res.length; i++) {
                out.writeInt(res[i]);
            }
            for (int i = 0; i < map.width; i++) {
                out.write(map.tiles[i]);
            }
            // Counts are written as single bytes, and load reads them with readByte.
            out.writeByte(map.mapItemsCount);
            for (int i = 0; i < map.mapItemsCount; i++) {
                out.write(map.mapItems[i]);
            }
            for (int i = 0; i < map.layer3Count; i++) {
                out.write(map.layer3[i]);
            }
            out.write(map.triggers);
            out.writeByte(townsCount);
            for (int i = 0; i < MAX_TOWNS; i++) {
                out.write(capitals[i]);
            }
            out.writeInt(army.battleUnitsCount);
            // Each battle unit takes UNIT_DPARAM_COUNT shorts in the flat battleUnits array.
            for (int i = 0; i < army.battleUnitsCount * UNIT_DPARAM_COUNT; i++) {
                out.writeShort(army.battleUnits[i]);
            }
            out.writeByte(army.armyVector.size());
            for (int i = 0; i < army.armyVector.size(); i++) {
                ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(i);
                // Fifteen bytes per army in this order; load reads them into a 15-byte array by
                // the same positions.
                out.write(new byte[] {ac.x, ac.y, ac.owner, ac.leader, ac.movePoints, ac.leadership, ac.vision,
                    ac.direction, ac.id, ac.currentWindow, ac.heroName, ac.handcount, ac.slotcount, ac.inhand[0],
                    ac.inhand[1]});
                out.writeBoolean(ac.visible);
                out.writeBoolean(ac.noTarget);
                for (int j = 0; j < 6; j++) {
                    out.writeShort(ac.units[j]);
                    out.writeByte(ac.equip[j]);
                }
                for (int j = 0; j < ac.abilities.length; j++) {
                    out.writeBoolean(ac.abilities[j]);
                }
                // Only the used inventory slots are written, slotcount bytes of artefact ids and
                // then as many counts.
                out.write(ac.slot, 0, ac.slotcount);
                out.write(ac.counts, 0, ac.slotcount);
            }
            out.writeByte(army.currId);
            for (int i = 0; i < spells.length; i++) {
                out.writeBoolean(spells[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                // A new store gets its first record, which the record store numbers 1; later saves
                // overwrite record 1, the one load reads.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // The store is closed even when writing the record throws.
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Reads a game written by save; false when the store holds none. */
    public boolean load(String storeName) {
        byte[] data;
        try {
            // Opening with false fails when the store does not exist, which this answers with
            // false.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            data = store.getRecord(1);
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            currentLevel = in.readByte();
            // Rebuilds the saved level first, so the arrays read below already have the level's
            // sizes and readFully fills them in place.
            loadLevel();
            day = in.readInt();
            for (int i = 0; i < res.length; i++) {
                res[i] = in.readInt();
            }
            for (int i = 0; i < map.width; i++) {
                in.readFully(map.tiles[i]);
            }
            map.mapItemsCount = in.readByte();
            map.mapItems = new byte[map.mapItemsCount][5];
            for (int i = 0; i < map.mapItemsCount; i++) {
                in.readFully(map.mapItems[i]);
            }
            for (int i = 0; i < map.layer3Count; i++) {
                in.readFully(map.layer3[i]);
            }
            in.readFully(map.triggers);
            townsCount = in.readByte();
            for (int i = 0; i < MAX_TOWNS; i++) {
                in.readFully(capitals[i]);
            }
            army.battleUnitsCount = in.readInt();
            for (int i = 0; i < army.battleUnitsCount * UNIT_DPARAM_COUNT; i++) {
                army.battleUnits[i] = in.readShort();
            }
            army.armyVector.removeAllElements();
            int armies = in.readByte();
            for (int i = 0; i < armies; i++) {
                byte[] b = new byte[15];
                in.readFully(b);
                // Positions 2 and 3 hold owner and leader as written by save; the constructor
                // takes them as leader then owner.
                ArmyCharacter ac = new ArmyCharacter(b[0], b[1], b[3], b[2]);
                ac.movePoints = b[4];
                ac.leadership = b[5];
                ac.vision = b[6];
                ac.direction = b[7];
                ac.id = b[8];
                ac.currentWindow = b[9];
                ac.heroName = b[10];
                ac.handcount = b[11];
                ac.slotcount = b[12];
                ac.inhand[0] = b[13];
                ac.inhand[1] = b[14];
                // Pixel positions are not saved and are rebuilt from the cell, 16 pixels per cell
                // plus 8.
                ac.globalX = ac.x * 16 + 8;
                ac.globalY = ac.y * 16 + 8;
                ac.visible = in.readBoolean();
                ac.noTarget = in.readBoolean();
                for (int j = 0; j < 6; j++) {
                    ac.units[j] = in.readShort();
                    ac.equip[j] = in.readByte();
                }
                for (int j = 0; j < ac.abilities.length; j++) {
                    ac.abilities[j] = in.readBoolean();
                }
                in.readFully(ac.slot, 0, ac.slotcount);
                in.readFully(ac.counts, 0, ac.slotcount);
                army.armyVector.addElement(ac);
            }
            army.unmarkArmy();
            // The saved current army becomes the selected one.
            army.markArmy(in.readByte());
            for (int i = 0; i < spells.length; i++) {
                spells[i] = in.readBoolean();
            }
            army.initMap();
            army.fillEnemyMap();
            army.calculateSequence();
            // Triggers for the loaded day are not run again.
            dayTriggersPending = false;
            centerCursorOnHero();
            // Overrides the briefing state that loadLevel requested.
            nextGameState = GS_GAME;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void checkDayTriggers() {
        // Triggers sit in a flat array, TRIGGERS_PARAM_COUNT values each, so trigger 2 starts at 2
        // * TRIGGERS_PARAM_COUNT.
        for (int i = 0; i < map.triggersCount; i++) {
            if (map.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_TYPE] == TRIGGER_TYPE_ON_DAY
                    && map.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED] != 0
                    && map.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM1] == day) {
                // A day trigger is disabled before it fires, so it runs only once even if the day
                // is checked again.
                map.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED] = 0;
                army.activateTrigger(map.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_NEXT]);
            }
        }
    }

    private void ingameMenuKey(int key) {
        switch (menuKey(key, INGAME_MENU.length)) {
            case 0:
                nextGameState = GS_GAME;
                break;
            case 1:
                nextGameState = GS_ENDOFTURN;
                break;
            case 2:
                // The army screen needs a selected army; without one the menu returns to the map.
                nextGameState = army.isMarked() ? GS_ARMYSCREEN : GS_GAME;
                break;
            case 3:
                nextGameState = GS_MINIMAP;
                break;
            case 4:
                nextGameState = GS_OBJECTIVES;
                break;
            case 5:
                nextGameState = GS_SAVING_GAME;
                break;
            case 6:
                nextGameState = GS_LOADING_GAME;
                break;
            case 7:
                nextGameState = GS_HELP_MENU;
                break;
            case 8:
                confirm(CONFIRM_EXIT_GAME);
                break;
        }
        // The right soft key closes the menu whatever the selection.
        if (key == PM_SOFT2) {
            nextGameState = GS_GAME;
        }
    }

    private ArmyCharacter hero() {
        return (ArmyCharacter) army.armyVector.elementAt(army.currId);
    }

    private void marketKey(int key) {
        ArmyCharacter ac = hero();
        // Side 0 is the market stock, side 1 the hero's inventory; the list length follows the
        // side in focus.
        int count = marketSide == 0 ? artefacts_at_market[marketId].length : ac.slotcount;
        if (key == PM_LEFT || key == PM_RIGHT) {
            // In exchange mode only the inventory is shown, so left and right do not switch sides.
            if (!exchange) {
                marketSide = 1 - marketSide;
                listSel = 0;
            }
        } else if (key == PM_SOFT2) {
            exchange = false;
            nextGameState = GS_GAME;
        } else if (listKey(key, count) && key == PM_FIRE) {
            // In exchange mode FIRE calls sellArtifact at once with the selected inventory slot,
            // without confirmation.
            if (exchange) {
                selArt = (byte) listSel;
                army.sellArtifact(selArt);
            } else if (marketSide == 0) {
                // Buying is refused before the confirmation when gold is below the price of the
                // stock item.
                if (res[0] < artefacts_cost[artefacts_at_market[marketId][listSel]]) {
                    tooltip(STR_NO_GOLD);
                } else {
                    confirm(CONFIRM_BUY_ARTEFACT);
                }
            } else {
                confirm(CONFIRM_SELL_ARTEFACT);
            }
        }
    }

    /**
     * Remembers the current state so both answers return to it.
     */
    private void confirm(int type) {
        confirmType = type;
        confirmReturn = currGameState;
        nextGameState = GS_CONFIRM;
    }

    private void tooltip(int stringId) {
        // Stored negated; paint reads it back through Globals.abs, so STR_NO_GOLD is kept as -24
        // and shown as string 24.
        toolTipStringId = (short) -stringId;
        nextGameState = GS_TOOLTIP;
    }

    private void confirmed() {
        switch (confirmType) {
            case CONFIRM_BUY_ARTEFACT:
                army.buyArtifact((byte) listSel);
                break;
            case CONFIRM_SELL_ARTEFACT:
                army.sellArtifact((byte) listSel);
                break;
            case CONFIRM_EXIT_GAME:
                nextGameState = GS_MAIN_MENU;
                break;
            case CONFIRM_TRAIN_UNIT:
                trainUnit();
                break;
            case CONFIRM_DISMISS_UNIT: {
                ArmyCharacter ac = hero();
                army.removeBattleUnit(ac.units[battle.selectedUnitIndex]);
                break;
            }
            case CONFIRM_BUILD:
                build(listSel);
                break;
            case CONFIRM_HEAL:
                army.healInTown(hero());
                break;
            case CONFIRM_MAGIC_RESEARCH:
                // listSel still points at the spell chosen on the research screen.
                res[0] -= SPELL_PRICE[listSel];
                spells[listSel] = true;
                nextGameState = GS_CAPITAL_SPELLS;
                break;
        }
    }

    /**
     * Buys the missing experience of the selected unit and levels it up; nothing happens for an
     * empty place or a unit that already needs a level-up.
     */
    private void trainUnit() {
        ArmyCharacter ac = hero();
        short unit = ac.units[battle.selectedUnitIndex];
        if (unit == -1 || battle.needLevelUp(unit)) {
            return;
        }
        // Price is the lacking experience times XP_COST: a unit needing 100 with 70 pays for 30; a
        // surplus is clamped to 0.
        int lacking = battle.getXPNextGlobal(unit) - army.battleUnits[unit * UNIT_DPARAM_COUNT + UNIT_XP];
        if (lacking < 0) {
            lacking = 0;
        }
        if (res[0] < lacking * XP_COST) {
            tooltip(STR_NO_GOLD);
            return;
        }
        res[0] -= lacking * XP_COST;
        army.battleUnits[unit * UNIT_DPARAM_COUNT + UNIT_XP] += lacking;
        battle.winId = army.currId;
        battle.levelUp(army.currId, unit);
        battle.checkLevelUp();
        // When checkLevelUp asks for an ability choice, the choice returns to the training camp.
        if (nextGameState == GS_SELECT_ABILITY) {
            returnGameState = GS_TRAINING_CAMP;
        }
    }

    // ------------------------------------------------------------------ army screen and inventory

    private void armyScreenKey(int key) {
        ArmyCharacter ac = hero();
        // With artInt set, keys act on the inventory list: left returns to the unit frames, the
        // left soft key shows artefact information, FIRE opens the action menu.
        if (artInt) {
            if (key == PM_LEFT) {
                artInt = false;
                nextGameState = GS_ARMYSCREEN;
            } else if (key == PM_SOFT1 && ac.slotcount > 0) {
                selArt = (byte) listSel;
                nextGameState = GS_ARTEFACT_INF;
            } else if (key == PM_SOFT2) {
                nextGameState = GS_GAME;
            } else if (listKey(key, ac.slotcount) && key == PM_FIRE) {
                selArt = (byte) listSel;
                nextGameState = GS_ARTEFACT_ACTION;
            }
            return;
        }
        switch (key) {
            case PM_SOFT2:
                selUnit = -1;
                nextGameState = GS_GAME;
                break;
            case PM_NUM0:
                // Dismissing needs a unit in the place, and the leader's place cannot be
                // dismissed.
                if (ac.units[battle.selectedUnitIndex] != -1 && ac.leader != battle.selectedUnitIndex) {
                    confirm(CONFIRM_DISMISS_UNIT);
                }
                break;
            default:
                battle.asKey(key);
                // battle.asKey may switch focus to the inventory; the list then starts at its
                // first line.
                if (artInt) {
                    listSel = 0;
                    nextGameState = GS_ARTEFACT_EQUIP;
                }
                battle.drawUserBar();
                break;
        }
    }

    /**
     * Builds the menu for the selected artefact: types 0..5 can be equipped or removed, talismans,
     * spheres and bottles can go to or from the hand, and bottles can be used; the result holds
     * only the entries that apply.
     */
    private short[] artefactActions() {
        ArmyCharacter ac = hero();
        byte type = ac.artefactType(ac.slot[selArt]);
        short[] actions = new short[3];
        int n = 0;
        if (type >= 0 && type <= 5) {
            actions[n++] = ac.isEquipped(selArt) ? STR_UNEQUIP : STR_EQUIP;
        }
        if (type == ITEM_TALISMAN || type == ITEM_SPHERE || type == ITEM_BOTTLE) {
            actions[n++] = ac.isHandEquip(selArt) ? STR_FROM_HAND : STR_TO_HAND;
        }
        if (type == ITEM_BOTTLE) {
            actions[n++] = STR_USE;
        }
        short[] result = new short[n];
        System.arraycopy(actions, 0, result, 0, n);
        return result;
    }

    private void artefactActionKey(int key) {
        ArmyCharacter ac = hero();
        short[] actions = artefactActions();
        // With no action for this artefact any key returns to the equip screen.
        if (key == PM_SOFT2 || actions.length == 0) {
            nextGameState = GS_ARTEFACT_EQUIP;
            return;
        }
        if (menuKey(key, actions.length) == -1) {
            return;
        }
        nextGameState = GS_ARTEFACT_EQUIP;
        // menuSel indexes the same list artefactActions built for the menu.
        switch (actions[menuSel]) {
            case STR_EQUIP:
                ac.artefactEquip(selArt);
                break;
            case STR_UNEQUIP:
                ac.artefactUnEquip(selArt);
                break;
            case STR_TO_HAND:
                ac.handEquip(selArt);
                break;
            case STR_FROM_HAND:
                ac.handUnEquip(selArt);
                break;
            case STR_USE:
                // Using a bottle opens the healing screen instead of acting at once.
                nextGameState = GS_HEALING;
                break;
        }
    }

    // ------------------------------------------------------------------ battle

    public void useItem() {
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(battle.army1);
        // Opens the item menu only when the attacking unit's type is below 4 and the army holds
        // something in hand, starting from hand slot 0.
        if (battle.getUnitType(battle.attackingUnitIndex) < 4 && ac.handcount > 0) {
            battle.currArtInhand = 0;
            nextGameState = GS_BATTLE_USE_ITEM;
        }
    }

    private void useItemKey(int key) {
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(battle.army1);
        switch (key) {
            case PM_LEFT:
            case PM_RIGHT:
                // Left and right swap the hand slot only when both hands hold an item.
                if (ac.handcount == 2) {
                    battle.currArtInhand = (byte) (1 - battle.currArtInhand);
                }
                break;
            case PM_FIRE:
            case PM_SOFT1:
                // The hand entry is an inventory slot index, which becomes the selected artefact.
                selArt = ac.inhand[battle.currArtInhand];
                nextGameState = GS_BATTLE_SELECT_TARGET;
                break;
            case PM_SOFT2:
                nextGameState = GS_BATTLE;
                break;
        }
    }

    /**
     * One press moves exactly one cell (10000 units) and resets the speed, so a held key
     * accelerates from zero afterwards.
     */
    public void cursorHandle(int key) {
        switch (key) {
            case PM_UP:
                cursorFloatY -= 10000;
                break;
            case PM_RIGHT:
                cursorFloatX += 10000;
                break;
            case PM_DOWN:
                cursorFloatY += 10000;
                break;
            case PM_LEFT:
                cursorFloatX -= 10000;
                break;
            default:
                return;
        }
        cursorSpeed = 0;
        clipCursor();
    }

    public void moveCursor() {
        boolean arrow = heldKey >= PM_UP && heldKey <= PM_LEFT;
        // After CURSOR_RELEASE_DELAY ticks of holding an arrow the speed grows each tick by
        // CURSOR_ACCELERATION up to CURSOR_MAX_SPEED.
        if (arrow && heldTicks > CURSOR_RELEASE_DELAY) {
            cursorSpeed = Math.min(cursorSpeed + CURSOR_ACCELERATION, CURSOR_MAX_SPEED);
            cursorFloatX += heldKey == PM_RIGHT ? cursorSpeed : heldKey == PM_LEFT ? -cursorSpeed : 0;
            cursorFloatY += heldKey == PM_DOWN ? cursorSpeed : heldKey == PM_UP ? -cursorSpeed : 0;
        } else if (cursorSpeed > 0) {
            // After release the cursor slows down; on the map it snaps to the nearest cell once it
            // stops, while battle keeps the free position.
            cursorSpeed = Math.max(cursorSpeed - CURSOR_DECELERATION, 0);
            if (cursorSpeed == 0 && !inBattle()) {
                cursorFloatX = Globals.round(cursorFloatX) * 10000;
                cursorFloatY = Globals.round(cursorFloatY) * 10000;
            }
        }
        clipCursor();
    }

    private boolean inBattle() {
        return currGameState == GS_BATTLE || currGameState == GS_BATTLE_ATTACK
                || currGameState == GS_BATTLE_SELECT_TARGET;
    }

    private void clipCursor() {
        if (inBattle()) {
            // In battle the cursor stays within the visible camera area, converted from pixels to
            // the 10000-per-16-pixel scale.
            cursorFloatX = Globals.clip(cursorFloatX, map.cameraX * 10000 / 16, (map.cameraX + 224) * 10000 / 16);
            cursorFloatY = Globals.clip(cursorFloatY, (map.cameraY - 17) * 10000 / 16, (map.cameraY + 272) * 10000 / 16);
        } else {
            // On the map the cursor stays on the grid: a map 40 cells wide allows 0..390000.
            cursorFloatX = Globals.clip(cursorFloatX, 0, (map.width - 1) * 10000);
            cursorFloatY = Globals.clip(cursorFloatY, 0, (map.height - 1) * 10000);
        }
        cursorX = Globals.round(cursorFloatX);
        cursorY = Globals.round(cursorFloatY);
    }

    // ------------------------------------------------------------------ capitals and towns

    private int capitalRace() {
        // 1 for an infernal capital, else 0; the value indexes RACE_BUILDINGS_LINE, BUILDING_NAME
        // and the unit and leader tables.
        return map.layer3[currentTownId][2] == CAPITAL_INFERNAL ? 1 : 0;
    }

    private boolean isCapital() {
        return map.layer3[currentTownId][2] != TOWN_NEUTRAL;
    }

    private void capitalKey(int key) {
        // Capitals show six entries, other towns four; the last is help in both, so entries 3 and
        // 4 are only reachable in a capital.
        int items = isCapital() ? 6 : 4;
        if (menuKey(key, items) == items - 1) {
            nextGameState = GS_HELP_IN_TOWN;
            return;
        }
        // Only FIRE acts on the selection; other keys only move it.
        switch (key == PM_FIRE ? menuSel : -1) {
            case 0:
                nextGameState = GS_CAPITAL_UNITS;
                break;
            case 1:
                // Healing needs a leader on the town's entry cell.
                if (capitals[currentTown][1] != -1) {
                    confirm(CONFIRM_HEAL);
                }
                break;
            case 2:
                nextGameState = GS_GAME;
                break;
            case 3:
                listSel = 0;
                nextGameState = GS_CAPITAL_BUILD;
                break;
            case 4:
                listSel = 0;
                nextGameState = GS_CAPITAL_SPELLS;
                break;
        }
        if (key == PM_SOFT2) {
            nextGameState = GS_GAME;
        }
    }

    // ------------------------------------------------------------------ magic

    private int manaIndex() {
        // The player's capital, found through capitals[PLAYER_ID][2], picks the mana counter:
        // res[2] for an infernal one, res[1] otherwise.
        return map.layer3[capitals[PLAYER_ID][2]][2] == CAPITAL_INFERNAL ? 2 : 1;
    }

    /**
     * Serves three screens: the capital's spell list opens research, research buys the spell, and
     * the magic book casts it; the right soft key steps back one screen.
     */
    private void spellsKey(int key) {
        if (key == PM_SOFT2) {
            nextGameState = currGameState == GS_MAGIC_RESEARCH ? GS_CAPITAL_SPELLS
                    : currGameState == GS_CAPITAL_SPELLS ? GS_CAPITAL : GS_GAME;
        } else if (currGameState == GS_MAGIC_RESEARCH) {
            // Research does not move the selection, so it buys the spell chosen on the list
            // before; a known spell ignores FIRE.
            if (key == PM_FIRE && !spells[listSel]) {
                if (res[0] < SPELL_PRICE[listSel]) {
                    tooltip(STR_NO_GOLD);
                } else {
                    confirm(CONFIRM_MAGIC_RESEARCH);
                }
            }
        } else if (listKey(key, SPELL_MASK.length) && key == PM_FIRE) {
            if (currGameState == GS_CAPITAL_SPELLS) {
                nextGameState = GS_MAGIC_RESEARCH;
            } else if (!spells[listSel] || res[manaIndex()] < SPELL_COST[listSel]) {
                nextGameState = GS_MAGIC_NOT_AVIABLE;
            } else {
                nextGameState = GS_MAGIC_CAST;
            }
        }
    }

    private void castKey(int key) {
        if (key == PM_SOFT2) {
            cursorType = CURSOR_NORMAL;
            nextGameState = GS_GAME;
        } else if (key == PM_FIRE) {
            byte target = map.isUnitOnCell(cursorX, cursorY);
            // The spell works only on the player's own armies; FIRE elsewhere does nothing.
            if (target == -1 || army.getOwner(target) != PLAYER_ID) {
                return;
            }
            ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(target);
            for (int i = 0; i < 6; i++) {
                if (ac.units[i] != -1) {
                    // The spell's mark is ORed into each unit's spell bits, so casting the same
                    // spell twice leaves them unchanged while mana is still charged.
                    army.battleUnits[ac.units[i] * UNIT_DPARAM_COUNT + UNIT_SPELLS] |= SPELL_MASK[listSel];
                }
            }
            res[manaIndex()] -= SPELL_COST[listSel];
            cursorType = CURSOR_NORMAL;
            nextGameState = GS_MAGIC_CAST_ANIMATION;
        } else {
            cursorHandle(key);
        }
    }

    /**
     * Hires the selected entry: leaders cost UNITS_COST[0..3], units UNITS_COST[4..7].
     */
    private void hireKey(int key) {
        if (key == PM_SOFT2) {
            selUnit = -1;
            nextGameState = GS_CAPITAL_UNITS;
            return;
        }
        if (!listKey(key, 4) || key != PM_FIRE) {
            return;
        }
        int race = capitalRace();
        boolean leaderHire = currGameState == GS_CAPITAL_HIRE_LEADER;
        // Second race, third unit: type UNITS_TYPE_START[6] = 36 for 80 gold; third leader: type 6
        // for 300.
        int cost = UNITS_COST[(leaderHire ? 0 : 4) + listSel];
        if (res[0] < cost) {
            tooltip(STR_NO_GOLD);
            return;
        }
        res[0] -= cost;
        selUnit = -1;
        nextGameState = GS_CAPITAL_UNITS;
        if (leaderHire) {
            // The new leader's army appears on the town's entry cell, as findLeaderInCapital
            // expects, and becomes the town's leader and the selected army.
            int x = map.layer3[currentTownId][0] + 1;
            int y = map.layer3[currentTownId][1] + (isCapital() ? 3 : 2);
            army.addArmy((byte) x, (byte) y, (byte) 1, PLAYER_ID, (byte) -1, (byte) (race * 4 + listSel),
                    (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) (100 + army.armyVector.size()), true);
            // addArmy appends, so the new army is the last element of the list.
            byte newArmy = (byte) (army.armyVector.size() - 1);
            capitals[currentTown][1] = newArmy;
            battle.army1 = newArmy;
            army.calculateSequence();
            army.fillEnemyMap();
            army.unmarkArmy();
            army.markArmy(newArmy);
        } else {
            ArmyCharacter garrison = (ArmyCharacter) army.armyVector.elementAt(capitals[currentTown][0]);
            // A hired unit fills the garrison place selected in the frames, taken modulo 6.
            garrison.units[battle.selectedUnitIndex % 6] = army.addBattleUnit(UNITS_TYPE_START[race * 4 + listSel]);
        }
    }

    /**
     * Refuses a building that stands or costs more gold than is held; the first of each line is
     * free to build, the others need the building before them.
     */
    private boolean canBuild(int building) {
        byte[] lines = RACE_BUILDINGS_LINE[capitalRace()];
        byte[] row = capitals[currentTown];
        if (row[3 + building] != 0 || res[0] < BUILDING_COST[building]) {
            return false;
        }
        return building == 0 || lines[building - 1] != lines[building] || row[3 + building - 1] != 0;
    }

    private void build(int building) {
        // Checked again at confirmation, since gold or buildings may have changed.
        if (!canBuild(building)) {
            return;
        }
        res[0] -= BUILDING_COST[building];
        capitals[currentTown][3 + building] = 1;
        // Upgrades depend on buildings (see BUILDING_TYPE_START), so level-ups are checked again
        // once one stands.
        battle.checkLevelUp();
    }

    // ------------------------------------------------------------------ menus and lists

    /** Moves the selection; answers the chosen item on FIRE, else -1. */
    private int menuKey(int key, int count) {
        if (key == PM_UP) {
            // Wraps around: with five items, up from 0 gives 4 and down from 4 gives 0.
            menuSel = (menuSel + count - 1) % count;
        } else if (key == PM_DOWN) {
            menuSel = (menuSel + 1) % count;
        } else if (key == PM_FIRE) {
            return menuSel;
        }
        return -1;
    }

    /** Moves the list selection; answers whether the list has an item under it. */
    private boolean listKey(int key, int count) {
        // Answers true for any key once the list has items, so callers also test for FIRE; an
        // empty list answers false.
        if (count <= 0) {
            return false;
        }
        if (key == PM_UP) {
            listSel = (listSel + count - 1) % count;
        } else if (key == PM_DOWN) {
            listSel = (listSel + 1) % count;
        }
        // A selection left from a longer list is pulled back inside: a list shrunk to 3 with
        // selection 4 selects 2.
        if (listSel >= count) {
            listSel = count - 1;
        }
        return true;
    }

    // ------------------------------------------------------------------ drawing

    protected void paint(Graphics g) {
        // Clears the whole screen black each frame before the state's drawing.
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(0x000000);
        g.fillRect(0, 0, SCREEN_W, SCREEN_H);
        if (!loaded) {
            drawLoading(g);
            return;
        }
        switch (currGameState) {
            case GS_MAIN_MENU:
                drawMenu(g, MAIN_MENU);
                break;
            case GS_LOADING_GAME:
                drawMenu(g, new short[] {STR_SAVED_GAME, STR_AUTOSAVE});
                drawSoftBar(g, SK_OK, SK_BACK);
                break;
            case GS_HELP_MENU:
                drawMenu(g, new short[] {STR_HELP_TOPICS, STR_HELP_TOPICS + 1, STR_HELP_TOPICS + 2, STR_HELP_TOPICS + 3});
                drawSoftBar(g, SK_OK, SK_BACK);
                break;
            case GS_CONFIRM_EXIT:
                drawText(g, string(STR_CONFIRM_EXIT));
                drawSoftBar(g, SK_YES, SK_NO);
                break;
            case GS_LOAD_GAME:
                drawText(g, string(STR_LOADING));
                break;
            case GS_BRIEFING:
            case GS_OBJECTIVES:
            case GS_HELP:
            case GS_HELP_IN_TOWN:
            case GS_HELP_IN_BATTLE:
            case GS_HELP_ARMY:
            case GS_ABOUT:
                textProc.paintContentScroll(g, 20, 40);
                drawSoftBar(g, SK_OK, SK_NONE);
                break;
            case GS_GAME:
            case GS_ENDOFTURN:
                drawGame(g);
                break;
            case GS_INGAME_MENU:
                drawGame(g);
                drawMenu(g, INGAME_MENU);
                break;
            case GS_MINIMAP:
                if (map.minimapBufferImg != null) {
                    map.drawMinimap(g);
                }
                drawTopBar(g);
                drawSoftBar(g, SK_BACK, SK_NONE);
                break;
            case GS_ARTEFACT:
                drawGame(g);
                drawText(g, string(STR_FOUND) + "^" + (army.item == -1 ? string(STR_GOLD_100) : string(159 + army.item)));
                break;
            case GS_MESSAGE:
                drawMessage(g, toolTipString.length() > 0 ? toolTipString : string(Globals.abs(toolTipStringId)),
                        toolTipAvatarId);
                drawSoftBar(g, SK_OK, SK_NONE);
                break;
            case GS_TOOLTIP:
                drawText(g, string(Globals.abs(toolTipStringId)));
                break;
            case GS_DELAY:
                drawGame(g);
                break;
            case GS_XP_GET:
                drawXpGet(g);
                break;
            case GS_SELECT_ABILITY:
                drawAbilities(g);
                break;
            case GS_BATTLE:
            case GS_BATTLE_ATTACK:
            case GS_BATTLE_SELECT_TARGET:
                battle.draw(g);
                break;
            case GS_BATTLE_MENU:
                battle.draw(g);
                drawMenu(g, new short[] {STR_BACK_TO_GAME, STR_HELP, STR_MAIN_MENU});
                break;
            case GS_BATTLE_USE_ITEM:
                battle.draw(g);
                drawUseItem(g);
                break;
            case GS_BATTLE_UNIT_INF:
                // Clears the interface texts before the battle info fills them, so no text from an
                // earlier message remains.
                interfaceString[0] = interfaceString[1] = "";
                interfaceTextId[0] = interfaceTextId[1] = 0;
                battle.drawBattleInf(g);
                drawSoftBar(g, leader ? 399 : SK_NONE, SK_BACK);
                break;
            case GS_CONFIRM:
                drawText(g, string(confirmText()));
                drawSoftBar(g, SK_YES, SK_NO);
                break;
            case GS_SELL_ARTEFACTS:
                drawMarket(g);
                break;
            case GS_TRAINING_CAMP:
            case GS_HEALING:
                battle.drawFrames(g, false);
                drawTrainingInfo(g);
                break;
            case GS_ARMYSCREEN:
            case GS_ARTEFACT_EQUIP:
                drawArmyScreen(g);
                break;
            case GS_ARTEFACT_INF: {
                ArmyCharacter ac = hero();
                drawText(g, string(159 + ac.slot[selArt]) + "^" + string(STR_ARTEFACT_INFO + ac.slot[selArt]));
                break;
            }
            case GS_ARTEFACT_ACTION:
                drawArmyScreen(g);
                drawMenu(g, artefactActions());
                break;
            case GS_CAPITAL:
                drawCapital(g);
                break;
            case GS_CAPITAL_UNITS:
                battle.drawFrames(g, false);
                battle.drawFrames(g, true);
                drawSoftBar(g, STR_INFO, SK_BACK);
                break;
            case GS_CAPITAL_HIRE_UNIT:
            case GS_CAPITAL_HIRE_LEADER:
                drawHire(g);
                break;
            case GS_CAPITAL_BUILD:
                drawBuildings(g);
                break;
            case GS_CAPITAL_SPELLS:
            case GS_MAGIC_BOOK:
                drawSpells(g);
                break;
            case GS_MAGIC_RESEARCH:
                drawText(g, string(STR_SPELL_NAMES + listSel) + "^" + string(STR_SPELL_TEXTS + listSel) + "^"
                        + string(STR_COST) + ":_" + SPELL_PRICE[listSel]);
                drawSoftBar(g, SK_OK, SK_BACK);
                break;
            case GS_MAGIC_NOT_AVIABLE:
                drawText(g, string(STR_NOT_AVAILABLE));
                break;
            case GS_MAGIC_CAST:
                drawGame(g);
                drawCursor(g);
                break;
            case GS_MAGIC_CAST_ANIMATION:
                drawGame(g);
                g.setClip(0, 17, SCREEN_W, 239);
                // The overlay shows on ticks 0 and 1 of every four and is hidden on 2 and 3,
                // giving a blink.
                if (gameStateTicks % 4 < 2) {
                    g.drawImage(magicOverlay, 0, 17, 0);
                }
                break;
        }
    }

    private void drawSpells(Graphics g) {
        drawTopBar(g);
        Globals.drawString(g, 8, 22, string(STR_SPELLS));
        for (int i = 0; i < SPELL_MASK.length; i++) {
            int y = 40 + i * 20;
            g.setClip(8, y, MAGIC_ICON_WIDTH, MAGIC_ICON_HEIGHT);
            // Each spell icon is cut from one strip by clipping and shifting the strip left by the
            // icon index times its width.
            g.drawImage(magicIcons, 8 - i * MAGIC_ICON_WIDTH, y, 0);
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            if (i == listSel) {
                g.setColor(SELECTION_COLOR);
                g.drawRect(6, y - 2, 200, 19);
            }
            // The magic book shows mana cost; the capital list shows the built label for known
            // spells and the price otherwise.
            Globals.drawString(g, 30, y + 2, string(STR_SPELL_NAMES + i) + "_"
                    + (currGameState == GS_MAGIC_BOOK ? SPELL_COST[i] + "_" + string(STR_MANA)
                    : spells[i] ? string(STR_BUILT) : String.valueOf(SPELL_PRICE[i])));
        }
        drawSoftBar(g, SK_OK, SK_BACK);
    }

    /**
     * Reads the string table loaded in the first loading step.
     */
    private String string(int id) {
        return (String) Globals.mStringArr.elementAt(id);
    }

    private void drawLoading(Graphics g) {
        int y = SCREEN_H - LOADING_BAR_BOTTOM_OFFSET;
        g.setColor(MENU_ITEM_COLOR);
        g.drawRect(LOADING_OFFSET_X, y, LOADING_BAR_WIDTH, LOADING_OFFSET_Y * 2);
        g.setColor(MENU_ITEM_ACTIVE_COLOR);
        // The bar grows with the loading tick: at tick 3 it is half full.
        g.fillRect(LOADING_OFFSET_X, y, LOADING_BAR_WIDTH * gameStateTicks / 6, LOADING_OFFSET_Y * 2);
    }

    private void drawMenu(Graphics g, short[] items) {
        // Items are stacked and centred vertically, each fontHeight plus twice
        // MAIN_MENU_ITEM_SPACE tall; the one at menuSel is drawn in the active colour.
        int h = fontHeight() + MAIN_MENU_ITEM_SPACE * 2;
        int y = (SCREEN_H - items.length * h) / 2;
        for (int i = 0; i < items.length; i++) {
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            g.setColor(i == menuSel ? MENU_ITEM_ACTIVE_COLOR : MENU_ITEM_COLOR);
            g.fillRect(40, y + i * h, 160, h - 2);
            String s = string(items[i]);
            Globals.drawString(g, (SCREEN_W - Globals.getStringWidth(s)) / 2, y + i * h + MAIN_MENU_ITEM_SPACE, s);
        }
    }

    private int fontHeight() {
        return unnamed.PointFont.getHeight();
    }

    private void drawText(Graphics g, String text) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(MENU_ITEM_COLOR);
        // Draws a fixed box in mid-screen and lays the text inside it with 5 pixels of margin.
        g.fillRect(20, 110, 200, 100);
        StringProcessor sp = new StringProcessor(text, 190, 90, StringProcessor.LAYOUT_CENTER);
        sp.drawCentered = true;
        sp.paintContent(g, 25, 115);
    }

    private void drawMessage(Graphics g, String text, int avatar) {
        interfaceString[0] = "";
        interfaceString[1] = text;
        drawInterface(g);
        battle.drawAvatar(g, interfacePoints[0], interfacePoints[1], avatar);
    }

    public void drawInterface(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setColor(MENU_ITEM_COLOR);
        g.fillRect(interfacePoints[0] - 8, interfacePoints[1] - 8, SCREEN_W - 2 * (interfacePoints[0] - 8), 230);
        // A non-empty string wins over its id, and an id of 0 or below means no text.
        String title = interfaceString[0].length() > 0 ? interfaceString[0]
                : interfaceTextId[0] > 0 ? string(interfaceTextId[0]) : "";
        String body = interfaceString[1].length() > 0 ? interfaceString[1]
                : interfaceTextId[1] > 0 ? string(interfaceTextId[1]) : "";
        new StringProcessor(title, 130, 36, StringProcessor.LAYOUT_LEFT).paintContent(g, interfacePoints[0] + 44,
                interfacePoints[1]);
        new StringProcessor(body, 170, 170, StringProcessor.LAYOUT_LEFT).paintContent(g, interfacePoints[0],
                interfacePoints[1] + 44);
    }

    public void drawTopBar(Graphics g) {
        g.setClip(0, 0, SCREEN_W, TOP_BAR_HEIGHT);
        g.drawImage(topBarImg, 0, 0, 0);
        int x = 2;
        // Draws the first three resources, each icon cut from a 16-pixel strip; drawInteger's
        // answer is used as the number's width to place the next icon.
        for (int i = 0; i < 3; i++) {
            g.setClip(x, 0, 16, 16);
            g.drawImage(resIcons, x - i * 16, 0, 0);
            x += 18;
            x += Globals.drawInteger(g, x, 4, res[i]) + 8;
        }
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        Globals.drawString(g, x, 2, string(STR_DAY));
        Globals.drawInteger(g, x + Globals.getStringWidth(string(STR_DAY)) + 4, 4, day);
    }

    public void drawSoftBar(Graphics g, int leftStringId, int rightStringId) {
        int y = SCREEN_H - SOFT_BAR_HEIGHT;
        g.setClip(0, y, SCREEN_W, SOFT_BAR_HEIGHT);
        g.drawImage(softBarImg, 0, y, 0);
        // SK_NONE leaves that side blank; the right label is aligned to the screen's right edge.
        if (leftStringId != SK_NONE) {
            Globals.drawString(g, SOFT_TEXT_OFFSET_X, y + SOFT_TEXT_OFFSET_Y, string(leftStringId));
        }
        if (rightStringId != SK_NONE) {
            String s = string(rightStringId);
            Globals.drawString(g, SCREEN_W - SOFT_TEXT_OFFSET_X - Globals.getStringWidth(s), y + SOFT_TEXT_OFFSET_Y, s);
        }
    }

    public void drawCursor(Graphics g) {
        int x = map.getScreenXFloat(cursorFloatX);
        int y = map.getScreenYFloat(cursorFloatY);
        g.setClip(x, y, 16, 16);
        // The cursor image holds one 16-pixel row per cursor type, selected by shifting it up.
        g.drawImage(cursorImg, x, y - cursorType * 16, 0);
    }

    public void drawArtInhand(Graphics g) {
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(battle.army1);
        int y = 256 - artefactsBar.getHeight();
        g.setClip(208, y, 32, artefactsBar.getHeight());
        g.drawImage(artefactsBar, 208, y, 0);
        for (int i = 0; i < 2; i++) {
            if (ac.inhand[i] != -1) {
                // Hand slot 0 is drawn on the right at x 225, slot 1 at x 209.
                drawArtefactIcon(g, i == 0 ? 225 : 209, y + 1, ac.slot[ac.inhand[i]]);
            }
        }
    }

    private void drawArtefactIcon(Graphics g, int x, int y, int artefact) {
        g.setClip(x, y, ARTEFACT_ICON_SIZE, ARTEFACT_ICON_SIZE);
        g.drawImage(artefactsImg, x - artefact * ARTEFACT_ICON_SIZE, y, 0);
    }

    private void drawGame(Graphics g) {
        map.draw(g);
        // The map cursor is hidden while the hero walks and outside the plain map state.
        if (currGameState == GS_GAME && !onTourney) {
            drawCursor(g);
        }
        drawTopBar(g);
        if (army.isMarked() && userBarHeight > 0) {
            drawHeroBar(g, hero());
        }
        if (currGameState == GS_ENDOFTURN) {
            drawSoftBar(g, STR_COMPUTER_TURN, SK_NONE);
        } else {
            drawSoftBar(g, SK_MENU, STR_END_TURN);
        }
    }

    private void drawHeroBar(Graphics g, ArmyCharacter ac) {
        int y = 306 - USER_BAR_HEIGHT;
        g.setClip(0, y, SCREEN_W, USER_BAR_HEIGHT);
        g.drawImage(userBarImg, 0, y, 0);
        // The bar image is drawn at both edges to cover the screen width.
        g.drawImage(userBarImg, SCREEN_W - userBarImg.getWidth(), y, 0);
        // Only the frame is drawn when the army has no leader or the leader's place is empty.
        if (ac.leader == -1 || ac.units[ac.leader] == -1) {
            return;
        }
        short unit = ac.units[ac.leader];
        battle.drawAvatar(g, AVATAR_POS_X, y + AVATAR_POS_Y, army.battleUnits[unit * UNIT_DPARAM_COUNT + UNIT_TYPE]);
        String s = string(85 + army.battleUnits[unit * UNIT_DPARAM_COUNT + UNIT_TYPE]) + "^HP:_"
                + army.battleUnits[unit * UNIT_DPARAM_COUNT + UNIT_HP_LEFT] + "/" + battle.getHpTotalGlobal(unit) + "^"
                + string(STR_MOVE_POINTS) + ":_" + ac.movePoints;
        new StringProcessor(s, 180, 50, StringProcessor.LAYOUT_LEFT).paintContent(g, 50, y + 4);
    }

    private void drawXpGet(Graphics g) {
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(battle.winId);
        String s = string(STR_XP) + "^";
        for (int i = 0; i < 6; i++) {
            if (ac.units[i] != -1 && xpGet[i] > 0) {
                // Lists only units in the winning army that gained experience.
                s += string(85 + army.battleUnits[ac.units[i] * UNIT_DPARAM_COUNT + UNIT_TYPE]) + ":_+" + xpGet[i] + "^";
            }
        }
        drawText(g, s + toolTipString);
        drawSoftBar(g, SK_OK, SK_NONE);
    }

    private void drawAbilities(Graphics g) {
        short[] items = new short[battle.availAbCount];
        for (int i = 0; i < items.length; i++) {
            items[i] = (short) (battle.availAb[i] == ABILITY_FIRST_STRIKE ? 414 : 400 + battle.availAb[i]);
        }
        // listKey moves listSel while drawMenu highlights menuSel, so the two are synced here.
        menuSel = listSel;
        Globals.drawString(g, 20, 20, string(STR_CHOOSE_ABILITY));
        drawMenu(g, items);
    }

    private void drawUseItem(Graphics g) {
        ArmyCharacter ac = (ArmyCharacter) army.armyVector.elementAt(battle.army1);
        int artefact = ac.slot[ac.inhand[battle.currArtInhand]];
        drawText(g, string(159 + artefact) + "^" + string(STR_ARTEFACT_INFO + artefact));
        drawSoftBar(g, STR_USE, SK_BACK);
    }

    private int confirmText() {
        switch (confirmType) {
            case CONFIRM_BUY_ARTEFACT:
                return STR_CONFIRM_BUY;
            case CONFIRM_SELL_ARTEFACT:
                return STR_CONFIRM_SELL;
            case CONFIRM_EXIT_GAME:
                return STR_CONFIRM_EXIT_GAME;
            case CONFIRM_TRAIN_UNIT:
                return STR_CONFIRM_TRAIN;
            case CONFIRM_DISMISS_UNIT:
                return STR_CONFIRM_DISMISS;
            case CONFIRM_BUILD:
                return STR_CONFIRM_BUILD;
            case CONFIRM_MAGIC_RESEARCH:
                return STR_CONFIRM_RESEARCH;
        }
        // Any type not listed is the heal confirmation.
        return STR_CONFIRM_HEAL;
    }

    private void drawList(Graphics g, int x, int y, String[] lines, int sel, boolean active) {
        for (int i = 0; i < lines.length; i++) {
            g.setClip(0, 0, SCREEN_W, SCREEN_H);
            if (active && i == sel) {
                g.setColor(SELECTION_COLOR);
                // Rows are 14 pixels apart; the frame marks the selection only in the list that
                // has focus.
                g.drawRect(x - 2, y + i * 14 - 1, 112, 13);
            }
            Globals.drawString(g, x, y + i * 14, lines[i]);
        }
    }

    private String[] inventoryLines(ArmyCharacter ac, boolean prices) {
        String[] lines = new String[ac.slotcount];
        for (int i = 0; i < ac.slotcount; i++) {
            // A star marks equipped artefacts and a plus those held in hand, followed by name,
            // count and, when asked, price.
            lines[i] = (ac.isEquipped((byte) i) ? "*" : ac.isHandEquip((byte) i) ? "+" : "") + string(159 + ac.slot[i])
                    + "_x" + ac.counts[i] + (prices ? "_" + artefacts_cost[ac.slot[i]] : "");
        }
        return lines;
    }

    private void drawMarket(Graphics g) {
        ArmyCharacter ac = hero();
        drawTopBar(g);
        Globals.drawString(g, 8, 24, string(exchange ? STR_GIVE : STR_BUY));
        Globals.drawString(g, 124, 24, string(STR_SELL));
        if (!exchange) {
            byte[] stock = artefacts_at_market[marketId];
            String[] lines = new String[stock.length];
            for (int i = 0; i < stock.length; i++) {
                lines[i] = string(159 + stock[i]) + "_" + artefacts_cost[stock[i]];
            }
            // The stock list is hidden in exchange mode; both lists share listSel and only the
            // side in focus shows it.
            drawList(g, 8, 40, lines, listSel, marketSide == 0);
        }
        drawList(g, 124, 40, inventoryLines(ac, !exchange), listSel, marketSide == 1);
        drawSoftBar(g, SK_OK, SK_BACK);
    }

    private void drawTrainingInfo(Graphics g) {
        ArmyCharacter ac = hero();
        short unit = ac.units[battle.selectedUnitIndex];
        String s = string(currGameState == GS_HEALING ? STR_HEAL : STR_TRAINING_CAMP);
        if (unit != -1 && currGameState == GS_TRAINING_CAMP) {
            // The price shown follows the same sum as trainUnit: missing experience, clamped at 0,
            // times XP_COST.
            s += "^" + string(STR_XP) + ":_" + army.battleUnits[unit * UNIT_DPARAM_COUNT + UNIT_XP] + "/"
                    + battle.getXPNextGlobal(unit) + "^" + string(STR_COST) + ":_"
                    + Math.max(0, battle.getXPNextGlobal(unit) - army.battleUnits[unit * UNIT_DPARAM_COUNT + UNIT_XP])
                    * XP_COST;
        }
        new StringProcessor(s, 110, 100, StringProcessor.LAYOUT_LEFT).paintContent(g, 124, 30);
        drawTopBar(g);
        drawSoftBar(g, SK_OK, SK_BACK);
    }

    private void drawArmyScreen(Graphics g) {
        ArmyCharacter ac = hero();
        battle.drawFrames(g, false);
        g.setClip(120, 17, 120, 239);
        g.drawImage(inventoryImg, 120, 17, 0);
        Globals.drawString(g, 124, 22, string(STR_INVENTORY));
        drawList(g, 124, 38, inventoryLines(ac, false), listSel, artInt);
        battle.drawUserBar(g);
        drawTopBar(g);
        drawSoftBar(g, STR_INFO, SK_BACK);
    }

    private void drawCapital(Graphics g) {
        ArmyCharacter town = (ArmyCharacter) army.armyVector.elementAt(capitals[currentTown][0]);
        drawTopBar(g);
        // The owner label is STR_OWNERS plus the garrison's owner modulo 3.
        Globals.drawString(g, 10, 24, string(STR_OWNERS + town.owner % 3));
        drawMenu(g, isCapital() ? new short[] {STR_UNITS, STR_HEAL, STR_LEAVE, STR_BUILDINGS, STR_SPELLS, STR_HELP}
                : new short[] {STR_UNITS, STR_HEAL, STR_LEAVE, STR_HELP});
        drawSoftBar(g, SK_OK, SK_BACK);
    }

    private void drawHire(Graphics g) {
        int race = capitalRace();
        boolean leaderHire = currGameState == GS_CAPITAL_HIRE_LEADER;
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            // Leaders are listed by type race * 4 + i, units by the first type of each line, with
            // the same prices hireKey charges.
            int type = leaderHire ? race * 4 + i : UNITS_TYPE_START[race * 4 + i];
            lines[i] = string(85 + type) + "_" + UNITS_COST[(leaderHire ? 0 : 4) + i];
        }
        drawTopBar(g);
        Globals.drawString(g, 8, 24, string(leaderHire ? STR_HIRE_LEADER : STR_HIRE_UNIT));
        drawList(g, 8, 44, lines, listSel, true);
        drawSoftBar(g, SK_OK, SK_BACK);
    }

    private void drawBuildings(Graphics g) {
        int race = capitalRace();
        String[] lines = new String[RACE_BUILDINGS_LINE[race].length];
        for (int i = 0; i < lines.length; i++) {
            // Names come from the race's base id plus the index, prices from BUILDING_COST, and
            // the built label from the town's flag at 3 + i.
            lines[i] = string(BUILDING_NAME[race] + i) + "_" + BUILDING_COST[i]
                    + (capitals[currentTown][3 + i] != 0 ? "_" + string(STR_BUILT) : "");
        }
        drawTopBar(g);
        drawList(g, 8, 24, lines, listSel, true);
        drawSoftBar(g, SK_OK, SK_BACK);
    }
}
