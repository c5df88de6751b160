package dalbelio.disciples;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ArmyController implements GlobalConstants, StringParamInterface {
    //<editor-fold defaultstate="collapsed" desc="Classbody">
    public static ArmyController instance;
    /**
     * Draw order: armyVector indices of armies with owner 2 or below, sorted by ascending y by
     * calculateSequence, with -1 filling the unused tail. It is static, so it is shared by every
     * instance.
     */
    public static byte[] armySequenceDraw;
    /**
     * Working copy of initMap for one path search. initPathEngine copies initMap in and may wall
     * off fogged cells, then fillMap overwrites cells with flood costs. Only initMap() allocates
     * it.
     */
    private byte[][] pathMap;
    /**
     * Persistent obstacle grid indexed [x][y]. Each cell holds WALL_VALUE, FREE_VALUE or
     * ROAD_VALUE, and it is kept current as armies step (old cell freed, new cell walled) and as
     * items are picked up.
     */
    public byte[][] initMap;
    /**
     * Path stored as (x, y) byte pairs, with cell k at path[2k] and path[2k + 1]. computePath
     * loops only while pathLength is at most 100, so at most 101 cells are written into the 128
     * pairs this holds.
     */
    public byte[] path;
    /**
     * Index in armyVector of the selected army, or -1. Most path, movement and artefact methods
     * read the current army through it and assume it is valid.
     */
    public byte currId;
    /**
     * Index of the next path cell moveArmyOneCell will step into; it runs from 0 up to pathLength
     * - 1.
     */
    public int pathPtr;
    /**
     * Number of cells to walk. For interaction targets, the cell at index pathLength is the target
     * itself; it is never walked and is read by checkTarget.
     */
    public int pathLength;
    /**
     * One of the TARGET_* kinds, or -1 for none. The value -1 is also how callers learn that
     * computePath failed, and it makes moveArmyOneCell stop.
     */
    public byte targetID;
    /**
     * Set by checkTarget, sellArtifact and buyArtifact to the artefact involved in the last
     * pickup, sale or purchase; -1 when there is nothing to show.
     */
    public byte item = -1;
    private int mapWidth, mapHeight;
    //
    public int armyX, armyY;        // текущие координаты армии на карте
    public int armyNewX, armyNewY;    // следующие
    public byte armyDistX, armyDistY;// конечные (цель пути)
    //
    public int pathTick;
    public Vector armyVector;// вектор с параметрами всех армий
    //
    public short[] battleUnits;//параметры юнитов, по 5 short на юнит
    public int battleUnitsCount = 0;//счетчик для массива

    /**
     * Publishes itself as instance first and takes the map size from DisCanvas.instance.map, so
     * that canvas and Map.instance must already exist. pathMap and initMap stay null until
     * initMap() is called.
     */
    public ArmyController() {
        instance = this;
        mapWidth = DisCanvas.instance.map.width;
        mapHeight = DisCanvas.instance.map.height;
        armyVector = new Vector();
        path = new byte[256];
        pathLength = 0;
        pathPtr = 0;
        currId = -1;
        battleUnits = new short[1750];
        battleUnitsCount = 0;
        armySequenceDraw = new byte[128];
        enemyMap = new byte[Map.instance.width][Map.instance.height];
    }

    /**
     * Removing an army shifts every later army down one index. currId, armySequenceDraw, enemyMap
     * and the capitals table are not adjusted here, and the army's battleUnits records stay in the
     * table.
     */
    public void delArmy(int id) {
        armyVector.removeElementAt(id);
    }

    public byte getX(int id) {
        ArmyCharacter tempArmy = (ArmyCharacter) armyVector.elementAt(id);
        return tempArmy.x;
    }

    public byte getY(int id) {
        ArmyCharacter tempArmy = (ArmyCharacter) armyVector.elementAt(id);
        return tempArmy.y;
    }
    /////////////////
    ////// batleUnits control - 5 shorts per unit: type, HP, static param 5 of the previous level, level, flags (0x100)
    /////////////////

    public void removeBattleUnit(int index) {
        // An empty slot value (-1) does nothing, so callers can pass a slot value straight in.
        if (index == -1) {
            return;
        }
        // Shifts every later record down one record (5 shorts) to keep the table packed. The loop
        // bound uses the already decremented count, so it copies exactly the records after the
        // removed one.
        int start = index * 5;
        battleUnitsCount--;
        for (int i = start; i < battleUnitsCount * 5; i++) {
            battleUnits[i] = battleUnits[i + 5];
        }
        // References to the removed record are cleared before the renumbering pass. In the
        // opposite order, a slot that pointed at index + 1 would be decremented to index and then
        // wrongly cleared.
        for (int i = 0; i < armyVector.size(); i++) {
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(i);
            for (byte j = 0; j < 6; j++) {
                if (ac.units[j] == index) {
                    ac.units[j] = -1;
                }
            }
        }
        // Renumbers slots above the removed index to follow the shift. For example, removing
        // record 2 turns an army's slots {2, 3} into {-1, 2}.
        for (int i = 0; i < armyVector.size(); i++) {
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(i);
            for (byte j = 0; j < 6; j++) {
                if (ac.units[j] > index) {
                    ac.units[j]--;
                }
            }
        }
    }

    /**
     * Appends a record for unit type u and returns its index, which becomes an army slot value. An
     * input of -1 returns -1, so empty slots pass through addArmy unchanged.
     */
    public short addBattleUnit(byte u) {
        if (DisCanvas._a0()) {
            return 0;
        }
        if (u == -1) {
            return -1;
        }
        battleUnits[battleUnitsCount * 5 + 0] = u;
        // unitStaticParams holds 6 shorts per unit type, and entry 0 is taken as the starting HP.
        short hp = Battle.instance.unitStaticParams[u * 6 + 0];
        battleUnits[battleUnitsCount * 5 + 1] = hp;
        battleUnits[battleUnitsCount * 5 + 2] = 0;
        // For types 15 to 41 that are not the first of their section, field 2 takes static param 5
        // of type u - 1. typeSection ends as the last section in UNITS_TYPE_START whose start is
        // at or below u.
        if (u > 14 && u < 42) {
            byte typeSection = -1;
            for (byte m = 0; m < 8; m++) {
                if (u >= DisCanvas.UNITS_TYPE_START[m]) {
                    typeSection = m;
                }
            }
            if (u > DisCanvas.UNITS_TYPE_START[typeSection] && typeSection > -1) {
                battleUnits[battleUnitsCount * 5 + 2] = Battle.instance.unitStaticParams[(u - 1) * 6 + 5];
            }
        }
        battleUnits[battleUnitsCount * 5 + 4] = 0;
        // Level counts from the start of the last section whose start is at or below u. With a
        // section starting at 20, type 22 gets level 3; a type below every start keeps level 1.
        byte level = 1;
        for (int i = 0; i < 8; i++) {
            if (u >= DisCanvas.UNITS_TYPE_START[i]) {
                level = (byte) (u - DisCanvas.UNITS_TYPE_START[i] + 1);
            }
        }
        battleUnits[battleUnitsCount * 5 + 3] = level;
        // Types 8 to 14 start with MASK_OVERLEVELLED set in the flags field.
        if (u >= 8 && u <= 14) {
            battleUnits[battleUnitsCount * 5 + 4] |= MASK_OVERLEVELLED;
        }
        // The count is raised before returning, hence the index returned is count - 1.
        battleUnitsCount++;
        return (short) (battleUnitsCount - 1);
    }

    public void addArmy(byte x, byte y, byte leader, byte owner, byte u0, byte u1, byte u2, byte u3, byte u4, byte u5, byte id, boolean visible) {
        ArmyCharacter character = new ArmyCharacter(x, y, leader, owner);
        // Position of the cell centre at 16 units per cell: cell 3 gives 3 * 16 + 8 = 56, the same
        // unit that animStep's shifts and moveArmyOneCell's 16-step use.
        character.globalX = x * 16 + 8;
        character.globalY = y * 16 + 8;
        character.id = id;
        character.visible = visible;
        // Each slot gets its own new record, so two armies never share one; a unit type of -1
        // leaves the slot at -1.
        character.units[0] = addBattleUnit(u0);
        character.units[1] = addBattleUnit(u1);
        character.units[2] = addBattleUnit(u2);
        character.units[3] = addBattleUnit(u3);
        character.units[4] = addBattleUnit(u4);
        character.units[5] = addBattleUnit(u5);
        // Runs only after all six slots are filled.
        character.initGlobalParams();
        // The army is appended at the end, so its index is armyVector.size() - 1, which
        // hireLeaders relies on when recording a town's stationed army.
        armyVector.addElement(character);
    }

    public int getScreenX(int x) {
        return Map.instance.getScreenX(x);
    }

    public int getScreenY(int y) {
        return Map.instance.getScreenY(y);
    }

    public void drawArmies(Graphics g) {
        // Walks the draw order rather than armyVector, so armies with smaller y are painted first.
        // calculateSequence must have run since the last change in positions or in the number of
        // armies.
        for (int n = 0; n < armyVector.size(); n++) {
            if (armySequenceDraw[n] != -1) {
                ArmyCharacter tempArmy = (ArmyCharacter) armyVector.elementAt(armySequenceDraw[n]);
                // Bit 64 of a tile is set by calculateVision, so armies on cells it has not
                // revealed are skipped, as are hidden armies. The selected army gets the
                // highlighted draw.
                if (((Map.instance.tiles[tempArmy.x][tempArmy.y] & 64) != 0) && tempArmy.visible) {
                    tempArmy.draw(g, currId == armySequenceDraw[n]);
                }
            }
        }
    }

    /**
     * Gives each army with owner below 3 a random starting frame and tick so that idle animations
     * do not run in step. Armies with no leader slot or an empty leader slot are skipped.
     */
    public void shuffleAnimation() {
        for (int n = 0; n < armyVector.size(); n++) {
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(n);
            if (ac.owner < 3) {
                if (ac.leader != -1 && ac.units[ac.leader] != -1) {
                    // Field 0 of the leader's record is its unit type.
                    int unitType = battleUnits[ac.units[ac.leader] * 5 + 0];
                    int animIndex = -1;
                    // Types 0 to 7 have 8 hero animations each: one per direction, plus 4 for the
                    // selected army while onTourney. For example, type 2 facing 1 uses
                    // HEROES_ANIMATIONS + 17, or + 21 on tourney. Other types map one to one from
                    // NEUTRAL_ANIMATIONS, with type 8 using the first entry.
                    if (unitType <= 7) {
                        animIndex = Battle.HEROES_ANIMATIONS + unitType * 8;//get anim id from unit id
                        animIndex += ac.direction;//get anim id depending on army direction
                        if (DisCanvas.instance.onTourney && currId == n) {
                            animIndex += 4;//get anim id depending on current tourney
                        }
                    } else {
                        animIndex = Battle.NEUTRAL_ANIMATIONS + (unitType - 7) - 1;//get anim id from unit type
                    }
                    // animation[index][0] is the frame count, and the random frame is taken modulo
                    // it, so any frame can be the start.
                    int framesCount = Battle.instance.animation[animIndex][0];
                    ac.frame = (byte) (Globals.rand(100) % framesCount);
                    int frameStart = Battle.instance.getFrame(animIndex, ac.frame);
                    // getFrame returns the offset of the frame's record. Entry +1 is its delay,
                    // halved here, and entries +2 and +3 are the x and y shifts that animStep
                    // applies.
                    int delay = Battle.instance.animation[animIndex][frameStart + 1] / 2;
                    ac.tick = (byte) (Globals.rand(5) % delay);
                }
            }
        }
    }

    /**
     * Advances the animation of each visible army with owner below 3 by one tick, and moves its
     * pixel position by the shift stored with each frame it leaves. The animation index is chosen
     * as in shuffleAnimation.
     */
    public void animStep() {
        for (int n = 0; n < armyVector.size(); n++) {
            ArmyCharacter tempArmy = (ArmyCharacter) armyVector.elementAt(n);
            if (tempArmy.owner < 3 && tempArmy.visible) {
                int unitType = battleUnits[tempArmy.units[tempArmy.leader] * 5 + 0];
                int animIndex = -1;
                if (unitType <= 7) {
                    animIndex = Battle.HEROES_ANIMATIONS + unitType * 8;//get anim id from unit id
                    animIndex += tempArmy.direction;//get anim id depending on army direction
                    if (DisCanvas.instance.onTourney && currId == n) {
                        animIndex += 4;//get anim id depending on current tourney
                    }
                } else {
                    animIndex = Battle.NEUTRAL_ANIMATIONS + (unitType - 7) - 1;//get anim id from unit type
                }
                int frameStart = Battle.instance.getFrame(animIndex, tempArmy.frame);
                int delay = Battle.instance.animation[animIndex][frameStart + 1] / 2;
                tempArmy.tick++;
                // During the AI turn or a fast move the delay is ignored, so every call advances a
                // frame.
                if (tempArmy.tick >= delay || aiTurn || DisCanvas.instance.fastMove) {
                    tempArmy.tick = 0;
                    //step forward
                    tempArmy.frame++;
                    // frameStart was taken before the increment, so the shift applied belongs to
                    // the frame being left; the modulo below only keeps the index inside the frame
                    // count.
                    int xShift = Battle.instance.animation[animIndex][frameStart + 2];
                    int yShift = Battle.instance.animation[animIndex][frameStart + 3];
                    tempArmy.globalX += xShift;
                    tempArmy.globalY += yShift;
                    // animShift only accumulates while onTourney; moveArmyOneCell turns each 16 of
                    // it into one cell step.
                    if (DisCanvas.instance.onTourney) {
                        tempArmy.animShiftX += xShift;
                        tempArmy.animShiftY += yShift;
                    }
                    tempArmy.frame %= Battle.instance.animation[animIndex][0];

                }
            }
        }
    }

    public byte getId(int x, int y) {
        return getId(x, y, false);
    }

    /**
     * Returns the first visible army on the cell in armyVector order; unless allOwners is set,
     * only owners below 3 count. The counter is a byte, so this assumes fewer than 128 armies.
     */
    public byte getId(int x, int y, boolean allOwners) {
        for (byte i = 0; i < armyVector.size(); i++) {
            ArmyCharacter temp = (ArmyCharacter) armyVector.elementAt(i);
            if (temp.visible && (allOwners || temp.owner < 3) && temp.x == x && temp.y == y) {
                return i;
            }
        }
        return -1;
    }

    public byte getId() {
        return currId;
    }

    public byte getOwner(int id) {
        if (DisCanvas._a1()) {
            return 0;
        }
        // Any id outside armyVector, including -1, gives -1, so the result of getId can be passed
        // in without a check.
        if (id <= armyVector.size() - 1 && id >= 0) {
            ArmyCharacter armyChar = (ArmyCharacter) armyVector.elementAt(id);
            return armyChar.owner;
        }

        return -1;
    }

    public byte getOwner() {
        return getOwner(currId);
    }

    /*
     * Path engine
     */
    public void clearPath() {
        // Resets the target and the path counters, which stops moveArmyOneCell at its next call.
        targetID = -1;
        pathLength = 0;
        pathPtr = 0;
    }

    public void markArmy(byte id) {
        // currId is set before any check, so an army with owner 3 or above still becomes selected;
        // only the resume step is skipped for it.
        currId = id;
        if (id != -1 && currId < armyVector.size()) {
            ArmyCharacter temp = (ArmyCharacter) armyVector.elementAt(currId);
            if (temp.owner >= 3) {
                return;
            } else if (temp.destX != -1 && temp.destY != -1 && (temp.x != temp.destX || temp.y != temp.destY)) {
                DisCanvas.instance.toTarget(temp.destX, temp.destY);
            }
        }
    }

    public boolean isMarked() {
        if (currId > -1) {
            return true;
        } else {
            return false;
        }
    }

    public void unmarkArmy() {
        // Clears the selection and the path together, so the path is never walked by a different
        // army.
        currId = -1;
        clearPath();
    }

    /**
     * True only when an army is selected, a target is set and the stored destination is (x, y),
     * meaning a path to this cell has already been computed.
     */
    public boolean toAim(int x, int y) {
        if (isMarked()) {
            if ((armyDistX == x) && (armyDistY == y) && (targetID != -1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets the path counters, refreshes pathMap from initMap and floods it. computePath must set
     * armyX/armyY and armyDistX/armyDistY before this call.
     */
    private void initPathEngine() {
        pathPtr = 0;
        pathLength = 0;
        // The counters are bytes, so this loop only ends for maps with fewer than 128 cells per
        // side.
        for (byte i = 0; i < mapHeight; i++) {
            for (byte j = 0; j < mapWidth; j++) {
                pathMap[j][i] = initMap[j][i];
            }
        }
        // On the player's turn, unrevealed cells become walls so routes never cross fog; the AI
        // searches the whole map.
        if (!aiTurn) {
            visionOnMap();
        }
        fillMap();
    }

    /**
     * Resolves what happens when the selected army reaches its target, then clears the destination
     * and the path. The target cell is path[pathLength * 2], one entry past the last walked cell,
     * where both computePath and moveArmyOneCell leave it.
     */
    private void checkTarget() {
        ArmyCharacter temp = (ArmyCharacter) armyVector.elementAt(currId);
        switch (targetID) {
            case TARGET_ENEMY:
                // When the player attacks, the player's army is passed first to prepare.
                if (!aiTurn) {
                    DisCanvas.instance.battle.prepare(currId, getId(path[pathLength * 2], path[pathLength * 2 + 1]));
                } else if (getOwner(getId(path[pathLength * 2], path[pathLength * 2 + 1])) != 0) {
                    DisCanvas.instance.battle.fastBattle(currId, getId(path[pathLength * 2], path[pathLength * 2 + 1]));
                } else {
                    // When an AI army attacks the player's army, the arguments are swapped so that
                    // the player's army still comes first.
                    DisCanvas.instance.battle.prepare(getId(path[pathLength * 2], path[pathLength * 2 + 1]), currId);
                }
                break;
            case TARGET_BUILDING:
                // The town is found from the army's own cell. For the player, layer3 column 5 of
                // that town gives the capitals index; the AI uses aiPreyId, which computeWeight
                // set to a capitals index.
                DisCanvas.instance.currentTownId = Map.instance.isTownBodyOnCell(temp.x, temp.y, false);
                int currTown;
                if (!aiTurn) {
                    currTown = Map.instance.layer3[DisCanvas.instance.currentTownId][5];
                } else {
                    currTown = aiPreyId;
                }
                // capitals[t][0] is an armyVector index; that army's owner and slots decide the
                // outcome below. Its animation shift is zeroed on every visit.
                ArmyCharacter ac = (ArmyCharacter) instance.armyVector.elementAt(DisCanvas.instance.capitals[currTown][0]);
                ac.animShiftX = 0;
                ac.animShiftY = 0;
                if (!aiTurn) {
                    // An owner with owner % 3 == 0 (0 or 3) opens the capital screen; any other
                    // owner leads to a fight or a capture without one.
                    if (ac.owner % 3 == 0) {
                        DisCanvas.instance.nextGameState = GS_CAPITAL;
                    } else {
                        boolean townIsEmpty = true;
                        for (int i = 0; i < 6; i++) {
                            if (ac.units[i] != -1) {
                                townIsEmpty = false;
                            }
                        }
                        // A garrison with at least one filled slot is fought. An empty one is
                        // taken through prepareEssential and endBattle(1) with no fight.
                        if (!townIsEmpty) {
                            DisCanvas.instance.battle.prepare(currId, DisCanvas.instance.capitals[currTown][0]);
                            ac.isInTownAdditionalCheck = true;

                        } else {
                            DisCanvas.instance.battle.prepareEssential(currId, DisCanvas.instance.capitals[currTown][0]);
                            DisCanvas.instance.battle.endBattle((byte) 1);
                        }
                    }
                } else {
                    ac.isInTownAdditionalCheck = true;
                    // For owners 1 and 4, the arriving AI army is recorded in capitals[t][1] as
                    // the town's stationed army, which hireLeaders and computeWeight both test.
                    if (ac.owner == 1 || ac.owner == 4) {
                        DisCanvas.instance.capitals[currTown][1] = currId;
                    } else {
                        boolean townIsEmpty = true;
                        for (int i = 0; i < 6; i++) {
                            if (ac.units[i] != -1) {
                                townIsEmpty = false;
                            }
                        }
                        // An empty garrison is captured at once. A garrison whose owner is not 3
                        // is fought with fastBattle; an owner 3 garrison gets a full prepare with
                        // the town's army first.
                        if (townIsEmpty) {
                            DisCanvas.instance.battle.prepareEssential(currId, DisCanvas.instance.capitals[currTown][0]);
                            DisCanvas.instance.battle.endBattle((byte) 1);
                            DisCanvas.instance.findLeaderInCapital(DisCanvas.instance.currentTownId);
                        } else if (getOwner(DisCanvas.instance.capitals[currTown][0]) != 3) {
                            DisCanvas.instance.battle.fastBattle(currId, DisCanvas.instance.capitals[currTown][0]);
                        } else {
                            DisCanvas.instance.battle.prepare(DisCanvas.instance.capitals[currTown][0], currId);
                        }
                    }
                }
                break;
            case TARGET_ARTEFACT:
                // isItemOnCell returns a mapItems index. The cell is freed in initMap right away
                // so the army can walk over it later.
                item = Map.instance.isItemOnCell(path[pathLength * 2], path[pathLength * 2 + 1]);
                initMap[path[pathLength * 2]][path[pathLength * 2 + 1]] = FREE_VALUE;
                if (item != -1) {
                    // Kind 101 carries an artefact id in column 3. If addArtefact refuses it, the
                    // break leaves the item on the map and skips the artefact screen; otherwise
                    // item switches from map index to artefact id before the map entry is deleted.
                    if (Map.instance.mapItems[item][2] == 101) {
                        if (!temp.addArtefact(Map.instance.mapItems[item][3])) {
                            break;
                        }
                        int tmp = item;
                        item = Map.instance.mapItems[item][3];
                        Map.instance.deleteItem(tmp);
                    } else {
                        // Any other item kind adds 100 to res[owner * 3] and leaves nothing to
                        // show.
                        DisCanvas.instance.res[getOwner() * 3] += 100;
                        Map.instance.deleteItem(item);
                        item = -1;
                    }
                }
                if (!aiTurn) {
                    DisCanvas.instance.nextGameState = GS_ARTEFACT;
                }
                break;
            // Both market kinds open the selling screen in non-exchange mode for the player; the
            // AI buys separately in buyArt.
            case TARGET_MARKET:
            case TARGET_MAGIC_MARKET:
                if (!aiTurn) {
                    DisCanvas.instance.nextGameState = GS_SELL_ARTEFACTS;
                    DisCanvas.instance.exchange = false;
                }
                break;
            case TARGET_MINE:
                // When the player (owner 0) reaches a mine whose owner field is non-zero, a
                // message is queued with the leader as avatar and the army's move points drop to
                // 0. Either way, the mine's owner field is then set to the mover's owner.
                if (getOwner() == 0 && Map.instance.layer3[Map.instance.isMineOnCell(path[pathLength * 2], path[pathLength * 2 + 1])][4] != 0) {
                    DisCanvas.instance.toolTipStringId = 395;
                    DisCanvas.instance.toolTipString = "";
                    DisCanvas.instance.toolTipAvatarId = battleUnits[temp.units[temp.leader] * 5 + 0];
                    DisCanvas.instance.nextTriggerId = -1;
                    DisCanvas.instance.returnGameState = GS_GAME;
                    DisCanvas.instance.nextGameState = GS_MESSAGE;
                    temp.movePoints = 0;
                }
                Map.instance.layer3[Map.instance.isMineOnCell(path[pathLength * 2], path[pathLength * 2 + 1])][4] = getOwner(currId);
                break;
            case TARGET_TRAINING_CAMP:
                if (!aiTurn) {
                    DisCanvas.instance.nextGameState = GS_TRAINING_CAMP;
                }
                break;
            default:
                break;
        }
        // Every branch, including the early breaks, reaches this point: the destination is
        // forgotten, enemyMap is rebuilt for the new positions and the path is cleared.
        temp.destY = -1;
        temp.destX = -1;
        fillEnemyMap();
        clearPath();
    }

    /**
     * Returns the index of an army of a different owner in the 3 x 3 block around (ux, uy), centre
     * included, read from enemyMap; otherwise -1. It needs a valid currId and an up-to-date
     * fillEnemyMap.
     */
    public byte seeAround(int ux, int uy) {
        if (getOwner() == -1) {
            return -1;
        }
        if (ux >= 0 && ux <= Map.instance.width - 1 && uy >= 0 && uy <= Map.instance.height - 1) {
            // On the player's turn, a cell that calculateVision has not revealed reports nothing.
            if ((Map.instance.tiles[ux][uy] & 64) == 0 && !instance.aiTurn) {
                return -1;
            }
            // The scan runs over x offsets from -1 first, so with several enemies the one at the
            // smallest x offset, then the smallest y offset, is returned.
            for (byte x = -1; x <= 1; x++) {
                for (byte y = -1; y <= 1; y++) {
                    if (ux + x >= 0 && ux + x <= Map.instance.width - 1
                            && uy + y >= 0 && uy + y <= Map.instance.height - 1) {
                        if (enemyMap[ux + x][uy + y] != -1) {
                            if (getOwner(enemyMap[ux + x][uy + y]) != getOwner()) {
                                return enemyMap[ux + x][uy + y];
                            }
                        }
                    }
                }
            }
            return -1;
        }
        return -1;
    }

    public void setTarget(byte target) {
        targetID = target;
    }

    /**
     * Builds the path for the selected army to (newX, newY) under the current targetID; on failure
     * targetID or the path is cleared. It also records the enemies met along the route in
     * wayMonster and moreThenOneMonster for AI scoring.
     */
    public void computePath(byte newX, byte newY) {
        if (currId == -1) {
            targetID = -1;
            return;
        }
        // A plain move onto a wall or an unrevealed cell is refused before any search.
        if (targetID == TARGET_CELL) {
            if ((Map.instance.tiles[newX][newY] & 0x80) != 0) {//Проверка на стены и здания
                targetID = -1;
                return;
            }
            //Проверка на туман войны
            if ((Map.instance.tiles[newX][newY] & 64) == 0) {
                targetID = -1;
                return;
            }
        }
        // Distinct enemy indices met along the route; only the first one and whether there is more
        // than one are kept.
        byte[] wayMonstersArr = new byte[128];
        byte wayMonstersCount = 0;
        wayMonster = -1;
        moreThenOneMonster = false;
        // A selection beyond the end of armyVector is dropped instead of being read.
        if (currId >= armyVector.size()) {
            unmarkArmy();
            return;
        }
        ArmyCharacter temp = (ArmyCharacter) armyVector.elementAt(currId);
        armyX = temp.x;
        armyY = temp.y;
        // The destination is also stored on the army so markArmy can resume it later.
        temp.destX = newX;
        armyDistX = newX;
        temp.destY = newY;
        armyDistY = newY;
        initPathEngine();
        do {
            // armyX/armyY act as the cursor of this walk; the army's own cell is not changed here.
            if (armyX == armyDistX && armyY == armyDistY) {
                switch (targetID) {
                    default:
                        break;
                    case TARGET_ENEMY:
                    case TARGET_ARTEFACT:
                    case TARGET_MARKET:
                    case TARGET_OLDBUILDING:
                    case TARGET_MINE:
                    case TARGET_MAGIC_MARKET:
                    case TARGET_TRAINING_CAMP:
                    case TARGET_TOWER:
                        // For interaction targets the last cell is the target itself and is
                        // dropped, so the army stops next to it. If that leaves nothing to walk
                        // and no AI trial is running, the target is resolved at once.
                        pathLength--;
                        if (!inAI && pathLength == 0) {
                            checkTarget();
                        }
                        break;
                }
                return;
            } else {
                // Steps to the lowest-valued cell of the flooded pathMap and stores it as cell
                // pathLength.
                findNext();
                path[pathLength * 2] = (byte) armyNewX;
                path[pathLength * 2 + 1] = (byte) armyNewY;
                // Each new cell is checked for adjacent enemies, and repeats are filtered so the
                // count is of different armies.
                byte m = seeAround(armyNewX, armyNewY);
                boolean rep = false;
                if (m != -1) {

                    for (byte b = 0; b < wayMonstersCount; b++) {
                        if (wayMonstersArr[b] == m) {
                            rep = true;
                            break;
                        }
                    }
                    if (!rep) {
                        wayMonstersArr[wayMonstersCount] = m;
                        wayMonstersCount++;
                    }
                }
                if (wayMonstersCount > 1) {
                    moreThenOneMonster = true;
                }
                if (wayMonstersCount > 0) {
                    wayMonster = wayMonstersArr[0];
                }
                armyX = armyNewX;
                armyY = armyNewY;
                pathLength++;
            }
        } while (pathLength <= 100);
        clearPath();
    }

    /**
     * Turns the army toward path cell pathPtr: 0 for smaller y, 1 for larger x, 2 for larger y, 3
     * for smaller x. Later tests win, so a change in x overrides a change in y.
     */
    private void dirMaker(ArmyCharacter ac) {
        if (ac.y > path[pathPtr * 2 + 1]) {
            ac.direction = 0;
        }
        if (ac.x < path[pathPtr * 2]) {
            ac.direction = 1;
        }
        if (ac.y < path[pathPtr * 2 + 1]) {
            ac.direction = 2;
        }
        if (ac.x > path[pathPtr * 2]) {
            ac.direction = 3;
        }
    }

    /**
     * Triggers are stored flat, TRIGGERS_PARAM_COUNT bytes each. Returns the position of the first
     * trigger with this id, or -1.
     */
    public int getTriggerIndex(byte id) {
        for (int i = 0; i < Map.instance.triggersCount; i++) {
            byte triggerId = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ID];
            if (id == triggerId) {
                return i;
            }
        }
        return -1;
    }

    public void activateTrigger(byte id) {
        // An id of -1 or an unknown id ends a chain. Actions that show something pass the
        // follow-up id to DisCanvas.nextTriggerId; instant actions recurse into next straight
        // away.
        if (id == -1) {
            return;
        }
        int index = getTriggerIndex(id);
        if (index == -1) {
            return;
        }
        byte type = Map.instance.triggers[index * TRIGGERS_PARAM_COUNT + TRIGGER_TYPE];

        byte next = Map.instance.triggers[index * TRIGGERS_PARAM_COUNT + TRIGGER_NEXT];

        byte param1 = Map.instance.triggers[index * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM1];
        byte param2 = Map.instance.triggers[index * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM2];
        switch (type) {
            // For a message, param1 is the string id and param2 the avatar; next is stored in
            // nextTriggerId.
            case TRIGGER_TYPE_MESSAGE:
                DisCanvas.instance.toolTipStringId = (short) (0 + param1);
                DisCanvas.instance.toolTipAvatarId = param2;
                DisCanvas.instance.nextGameState = GS_MESSAGE;
                DisCanvas.instance.nextTriggerId = next;
                break;
            // Reveals the first army whose id equals param1, then continues with next. If no army
            // matches, the chain stops here.
            case TRIGGER_TYPE_CREATE_ARMY:
                for (int i = 0; i < armyVector.size(); i++) {
                    ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(i);
                    if (ac.id == param1) {
                        ac.visible = true;
                        activateTrigger(next);
                        return;
                    }
                }
                break;
            // The briefing text is 45 plus the current level, read before the level is raised; the
            // game then goes through the briefing to GS_LOAD_GAME.
            case TRIGGER_TYPE_VICTORY:
                DisCanvas.instance.toolTipStringId = (short) (45 + DisCanvas.instance.currentLevel);
                DisCanvas.instance.currentLevel++;
                DisCanvas.instance.returnGameState = GS_LOAD_GAME;
                DisCanvas.instance.nextTriggerId = -1;
                DisCanvas.instance.nextGameState = GS_BRIEFING;
                Battle.instance.victory = true;
                break;
            case TRIGGER_TYPE_DEFEAT:
                DisCanvas.instance.toolTipStringId = 442;
                DisCanvas.instance.returnGameState = GS_MAIN_MENU;
                DisCanvas.instance.nextTriggerId = -1;
                DisCanvas.instance.nextGameState = GS_BRIEFING;
                Battle.instance.defeat = true;
                break;
            // The state that was about to start is saved in returnGameState so it can resume after
            // GS_DELAY, with next queued.
            case TRIGGER_TYPE_DELAY:
                DisCanvas.instance.delayLength = param1;
                DisCanvas.instance.nextTriggerId = next;
                DisCanvas.instance.returnGameState = DisCanvas.instance.nextGameState;
                DisCanvas.instance.nextGameState = GS_DELAY;
                break;
            // Fires next, param1 and param2 in that order, each with its own chain.
            case TRIGGER_TYPE_ACTIVATOR:
                activateTrigger(next);
                activateTrigger(param1);
                activateTrigger(param2);
                break;
            // Any other type is an event trigger. Activating it only arms it by setting ENABLED,
            // and one of the check methods fires it later.
            default:
                Map.instance.triggers[index * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED] = 1;
                break;
        }
    }

    /**
     * Fires each armed ON_HAS_TOWNS trigger when every army matching param1, param2 or param3 has
     * owner 0. A param of -1 matches every army, so it then requires all armies to have owner 0.
     */
    public void checkHasTownsTriggers() {
        for (int i = 0; i < Map.instance.triggersCount; i++) {

            byte type = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_TYPE];

            byte enabled = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED];

            byte param1 = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM1];
            byte param2 = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM2];
            byte param3 = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM3];
            if (type == TRIGGER_TYPE_ON_HAS_TOWNS && enabled != 0) {
                boolean allTownsCaptured = true;
                for (int j = 0; j < armyVector.size(); j++) {
                    ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(j);
                    if ((ac.id == param1 || param1 == -1) && ac.owner != 0) {
                        allTownsCaptured = false;
                        break;
                    }
                    if ((ac.id == param2 || param2 == -1) && ac.owner != 0) {
                        allTownsCaptured = false;
                        break;
                    }
                    if ((ac.id == param3 || param3 == -1) && ac.owner != 0) {
                        allTownsCaptured = false;
                        break;
                    }
                }
                if (allTownsCaptured) {
                    System.out.println("qwerty");
                    // The pending game state is applied first, so a state queued by the fired
                    // chain becomes the next pending one.
                    DisCanvas.instance.currGameState = DisCanvas.instance.nextGameState;
                    byte next = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_NEXT];
                    activateTrigger(next);
                    // The trigger is disarmed after firing, so it ends up disarmed even if its
                    // chain re-armed it.
                    Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED] = 0;
                }
            }
        }
    }

    /**
     * Scans armed battle-end and capture triggers after a battle between armyWin and armyLose.
     */
    public void checkBattleEndTriggers(byte armyWin, byte armyLose) {
        for (int i = 0; i < Map.instance.triggersCount; i++) {
            byte type = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_TYPE];
            byte enabled = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED];
            byte param1 = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM1];
            byte param2 = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM2];
            if (type == TRIGGER_TYPE_ON_END_BATTLE && enabled != 0) {
                // Both indices are read here without a -1 check, so they must be valid whenever an
                // armed ON_END_BATTLE trigger exists.
                ArmyCharacter ac1 = (ArmyCharacter) armyVector.elementAt(armyWin);
                ArmyCharacter ac2 = (ArmyCharacter) armyVector.elementAt(armyLose);
                if ((param1 == ac1.id || param1 == -1) && (param2 == ac2.id || param2 == -1)) {
                    DisCanvas.instance.returnGameState = GS_GAME;
                    byte next = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_NEXT];
                    // The trigger is disarmed before firing, so a chain that re-arms it leaves it
                    // armed.
                    Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED] = 0;
                    activateTrigger(next);
                }
            }

            // For a capture trigger, param1 matches the winner's owner and param2 the loser's id.
            // The first match returns to the capital screen and ends the whole scan.
            if (type == TRIGGER_TYPE_ON_CAPTURE && enabled != 0) {
                if (armyWin != -1 && armyLose != -1) {
                    ArmyCharacter ac1 = (ArmyCharacter) armyVector.elementAt(armyWin);
                    ArmyCharacter ac2 = (ArmyCharacter) armyVector.elementAt(armyLose);
                    if ((param1 == ac1.owner || param1 == -1) && (param2 == ac2.id || param2 == -1)) {
                        System.out.println("On capture town trigger");
                        DisCanvas.instance.returnGameState = GS_CAPITAL;
                        byte next = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_NEXT];
                        Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED] = 0;
                        activateTrigger(next);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Fires each armed ON_POINT trigger whose param1 and param2 equal (x, y) and then disarms it,
     * so each fires once.
     */
    public void checkPointTriggers(byte x, byte y) {
        for (int i = 0; i < Map.instance.triggersCount; i++) {
            byte type = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_TYPE];
            byte enabled = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED];
            if (type == TRIGGER_TYPE_ON_POINT && enabled != 0) {
                byte triggerX = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM1];
                byte triggerY = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM2];
                if (triggerX == x && triggerY == y) {
                    byte next = Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_NEXT];
                    activateTrigger(next);
                    Map.instance.triggers[i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED] = 0;
                }
            }
        }
    }

    /**
     * Called repeatedly while the selected army walks; returns false when the walk ends, is
     * blocked or has no target. A cell step happens only after animStep has built up a full cell
     * of animShift, and each step costs one move point.
     */
    public boolean moveArmyOneCell() {
        if (currId == -1) {
            DisCanvas.instance.fastMove = false;
            return false;
        }
        if (targetID == -1) {
            DisCanvas.instance.fastMove = false;
            return false;
        }
        ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(currId);
        if (pathPtr < pathLength && ac.movePoints > 0) {
            // The checks run only on every fourth pathTick.
            if (pathTick % 4 == 0) {
                boolean needMove = false;
                // Each axis gives back 16 per crossed cell and keeps the remainder, so the
                // animation offset stays within one cell.
                if (ac.animShiftX >= 16) {
                    ac.animShiftX -= 16;
                    needMove = true;
                }
                if (ac.animShiftX <= -16) {
                    ac.animShiftX += 16;
                    needMove = true;
                }
                if (ac.animShiftY >= 16) {
                    ac.animShiftY -= 16;
                    needMove = true;
                }
                if (ac.animShiftY <= -16) {
                    ac.animShiftY += 16;
                    needMove = true;
                }
                dirMaker(ac);
                DisCanvas.instance.gameStill = 0;
                if (needMove) {
                    Map.instance.armyStep = true;

                    // Freeing the old cell and walling the new one keeps initMap in step with army
                    // positions for later searches.
                    initMap[ac.x][ac.y] = FREE_VALUE;

                    ac.x = path[pathPtr * 2];
                    ac.y = path[pathPtr * 2 + 1];
                    ac.isInTownAdditionalCheck = true;
                    initMap[ac.x][ac.y] = WALL_VALUE;

                    checkPointTriggers(ac.x, ac.y);

                    ac.findInFrontObjects();

                    // An enemy next to the new cell cuts the walk short. With pathPtr 2,
                    // pathLength becomes 3 and cell 3 is set to the enemy's position, so the end
                    // branch below runs and checkTarget starts the fight.
                    int monster = seeAround(ac.x, ac.y);
                    if (monster != -1) {
                        if (getOwner(monster) != getOwner(currId)) {
                            targetID = TARGET_ENEMY;
                            pathLength = pathPtr + 1;
                            path[pathLength * 2] = getX(monster);
                            path[pathLength * 2 + 1] = getY(monster);
                        }
                    }
                    // On reaching the last cell, or when a stop was requested, the step is paid,
                    // the animation is reset and the target is resolved.
                    if (pathPtr == pathLength - 1 || DisCanvas.instance.wantToStop) {
                        DisCanvas.instance.gameStill = 1;
                        Map.instance.draw();
                        ac.frame = 0;
                        ac.tick = 0;
                        ac.movePoints--;
                        // On an early stop, the cursor is aimed again at the next unwalked cell.
                        if (pathPtr != pathLength - 1 && DisCanvas.instance.wantToStop) {
                            DisCanvas.instance.toTarget(path[(pathPtr + 1) * 2], path[(pathPtr + 1) * 2 + 1]);
                        }
                        checkTarget();
                        DisCanvas.instance.wantToStop = false;
                        DisCanvas.instance.fastMove = false;
                        return false;
                    } else {
                        // The draw order is recomputed because y may have changed.
                        ac.movePoints--;
                        pathPtr++;
                        calculateSequence();
                        DisCanvas.instance.gameStill = 1;
                    }
                }
            }
        } else if (ac.movePoints <= 0) {
            ac.frame = 0;
            ac.tick = 0;
            DisCanvas.instance.fastMove = false;
            return false;
        }
        return true;
    }

    /**
     * Turns every unrevealed cell of pathMap into a wall. It writes pathMap, so it only has effect
     * after initPathEngine has copied initMap in.
     */
    public void visionOnMap() {
        for (int j = 0; j < mapHeight; j++) {
            for (int i = 0; i < mapWidth; i++) {
                if ((Map.instance.tiles[i][j] & 64) == 0) {//if we can't see on this cell mark this cell forbidden
                    pathMap[i][j] = WALL_VALUE;
                }
            }
        }
    }

    /**
     * Allocates both grids and builds the obstacle map: walls for tile bit 0x80, map items, mines
     * and other visible armies with owner below 3, and free cells elsewhere.
     */
    public void initMap() {
        initMap = new byte[mapWidth][mapHeight];
        pathMap = new byte[mapWidth][mapHeight];
        for (int i = 0; i < Map.instance.natureCount; i++) {
            if (Map.instance.nature[i][2] > 0 && Map.instance.nature[i][2] < 10) {
                initMap[Map.instance.nature[i][0]][Map.instance.nature[i][1]] = ROAD_VALUE;
            }
        }
        for (int j = 0; j < mapHeight; j++) {
            for (int i = 0; i < mapWidth; i++) {
                if ((Map.instance.tiles[i][j] & 0x80) != 0) {//Проверка на стены и здания
                    initMap[i][j] = WALL_VALUE;
                } else if (Map.instance.isItemOnCell(i, j) != -1) {
                    initMap[i][j] = WALL_VALUE;
                } else {
                    initMap[i][j] = FREE_VALUE;
                }
            }
        }
        // Mine entries of layer3 (MINE_GOLD to MINE_LIFE) are walls. fillMap later overwrites the
        // destination cell, so a walled cell can still be the target of a path.
        for (int i = 0; i < Map.instance.layer3Count; i++) {
            if (Map.instance.layer3[i][2] >= MINE_GOLD && Map.instance.layer3[i][2] <= MINE_LIFE) {
                initMap[Map.instance.layer3[i][0]][Map.instance.layer3[i][1]] = WALL_VALUE;
            }
        }
        for (int i = 0; i < Map.instance.mapItemsCount; i++) {
            initMap[Map.instance.mapItems[i][0]][Map.instance.mapItems[i][1]] = WALL_VALUE;
        }
        // The selected army's own cell is left free; other armies count only if they are visible
        // and have owner below 3.
        for (int i = 0; i < armyVector.size(); i++) {
            if (i != currId) {
                ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(i);
                if (ac.visible && ac.owner < 3) {
                    initMap[ac.x][ac.y] = WALL_VALUE;
                }
            }
        }
    }

    /**
     * Sets the revealed bit 64 on every in-map cell within a disc of radius vision; with vision 2
     * that is the 13 cells where x * x + y * y <= 4. The bit is only ever set, never cleared, so
     * revealed cells stay revealed.
     */
    public void calculateVision(int acx, int acy, int vision) {

        for (int y = -vision; y <= vision; y++) {
            for (int x = -vision; x <= vision; x++) {
                if (acx + x >= 0 && acy + y >= 0 && acx + x < Map.instance.width && acy + y < Map.instance.height) {
                    if (x * x + y * y <= vision * vision) {
                        Map.instance.tiles[acx + x][acy + y] |= 64;
                    }
                }
            }
        }
    }

    /**
     * Only visible armies with owner % 3 == 0 reveal the map.
     */
    public void calculateVision() {
        for (int i = 0; i < armyVector.size(); i++) {
            ArmyCharacter ta = ((ArmyCharacter) armyVector.elementAt(i));
            if (ta.visible && (ta.owner % 3 == 0)) {
                calculateVision(ta.x, ta.y, ta.vision);
            }
        }

    }

    /**
     * Floods pathMap from the destination toward the start and returns true once the start is
     * reached. Pass count takes each cell holding exactly count and gives free neighbours count +
     * 2 and road neighbours count + 1. Only unassigned cells change, so each cell keeps the first
     * cost it receives.
     */
    public boolean fillMap() {
        pathMap[armyDistX][armyDistY] = DESTINATION_VALUE;
        pathMap[armyX][armyY] = START_VALUE;
        byte count = 0;
        byte maxCount = 100;
        // On the AI's turn the flood stops after 24 passes instead of 100, limiting how far a
        // route can extend.
        if (aiTurn) {
            maxCount = 24;
        }
        for (; count < maxCount; count++) {
            for (int j = 0; j < mapHeight; j++) {
                for (int i = 0; i < mapWidth; i++) {
                    if (pathMap[i][j] == count) {
                        for (byte x = -1; x <= 1; x++) {
                            for (byte y = -1; y <= 1; y++) {
                                // Only the four orthogonal neighbours are visited; diagonals are
                                // skipped.
                                if (Globals.abs(x) + Globals.abs(y) == 2) {
                                    continue;
                                }
                                if (i + x < 0 || i + x > mapWidth - 1 || j + y < 0 || j + y > mapHeight - 1) {
                                    continue;
                                }
                                // The flood stops as soon as the start is adjacent, which leaves
                                // farther cells unassigned; that is enough for findNext walking
                                // from the start.
                                if (pathMap[i + x][j + y] == START_VALUE) {
                                    return true;
                                }
                                if (pathMap[i + x][j + y] == FREE_VALUE) {
                                    pathMap[i + x][j + y] = (byte) (count + 2);
                                }
                                if (pathMap[i + x][j + y] == ROAD_VALUE) {
                                    pathMap[i + x][j + y] = (byte) (count + 1);
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves the walk cursor to the lowest pathMap value among the four orthogonal neighbours and
     * the cell itself. Ties keep the first cell scanned (x offset -1 first). If nothing is below
     * 127, armyNewX/armyNewY keep their previous values.
     */
    public void findNext() {
        byte min = 127;
        for (byte i = -1; i <= 1; i++) {
            for (byte j = -1; j <= 1; j++) {
                if (Globals.abs(i) + Globals.abs(j) == 2) {
                    continue;
                }
                if (armyX + i < 0 || armyX + i > mapWidth - 1 || armyY + j < 0 || armyY + j > mapHeight - 1) {
                    continue;
                }
                if (pathMap[armyX + i][armyY + j] < min) {
                    min = pathMap[armyX + i][armyY + j];
                    armyNewX = (byte) (armyX + i);
                    armyNewY = (byte) (armyY + j);
                }
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Abilities ">
    public void restoreHP() {
        // Adds 15 HP to each leader with natural healing, capped at its total: 90 of 100 becomes
        // 100 and 50 becomes 65. Other units are untouched.
        if (DisCanvas._a1()) {
            return;
        }
        for (int i = 0; i < armyVector.size(); i++) {
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(i);
            if (ac.leader != -1 && ac.units[ac.leader] != -1) {
                short hpleft = battleUnits[ac.units[ac.leader] * 5 + 1];
                short hpmax = Battle.instance.getHpTotalGlobal(ac.units[ac.leader]);
                if (ac.abilities[ABILITY_NATURAL_HEALING] && hpleft < hpmax) {
                    if (hpleft + 15 >= hpmax) {
                        battleUnits[ac.units[ac.leader] * 5 + 1] = hpmax;
                    } else {
                        battleUnits[ac.units[ac.leader] * 5 + 1] += 15;
                    }
                }
            }
        }
    }

    /**
     * Passes the owner and refill true to each army's maxMP; which armies actually change is
     * decided there.
     */
    public void restoreMP(byte owner) {
        for (int i = 0; i < armyVector.size(); i++) {
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(i);
            ac.maxMP(owner, true);
        }
    }

    /**
     * Reports whether the selected army has the rods ability; computeWeight only scores mines for
     * such armies.
     */
    public boolean DruidHero() {
        ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(currId);
        if (ac.abilities[ABILITY_RODS]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Selects the next visible army of the given owner after currId, wrapping around. With currId
     * -1 the search starts at index 0, and the current army is checked last.
     */
    public void findNextHero(byte owner) {
        if (DisCanvas._a0()) {
            return;
        }

        int newHero = -1;
        int ind = (currId + 1) % armyVector.size();
        for (int c = 0; c < armyVector.size(); c++) {
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(ind);
            if (ac.visible && getOwner(ind) == owner) {
                newHero = ind;
                break;
            }
            ind = (ind + 1) % armyVector.size();
        }
        if (newHero != -1) {
            unmarkArmy();
            markArmy((byte) newHero);
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(newHero);
            // The camera move and cursor update are repeated 50 times with the same target;
            // cursorFloatX/Y hold the cell scaled by 10000.
            for (int i = 0; i < 50; i++) {
                int x = Map.instance.getScreenX(ac.x);
                int y = Map.instance.getScreenY(ac.y);
                Map.instance.moveCamera(x, y, true);
                DisCanvas.instance.cursorFloatX = ac.x * 10000;
                DisCanvas.instance.cursorFloatY = ac.y * 10000;
                DisCanvas.instance.cursorX = ac.x;
                DisCanvas.instance.cursorY = ac.y;
            }
        }
    }

    /**
     * Passes the id to the selected army; currId must be valid, as in the two methods below.
     */
    public byte artefactType(byte id) {
        ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(currId);
        return ac.artefactType(id);
    }

    public byte getCurrHeroArt(byte id) {
        // A slot id of -1 returns -1 without reading the army.
        if (id == -1) {
            return -1;
        }
        ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(currId);
        return ac.slot[id];
    }

    public boolean isArtEquip(byte id) {
        ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(currId);
        return ac.isEquipped(id);
    }

    /**
     * Outside exchange mode the artefact is sold for artefacts_cost into res[owner * 3]; in
     * exchange mode it is given to exchangeArmy instead. Slot numbers out of range do nothing.
     */
    public void sellArtifact(byte selArt) {
        ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(currId);
        if (selArt > -1 && selArt < ac.slotcount) {
            byte artId = ac.slot[selArt];
            if (!DisCanvas.instance.exchange) {
                DisCanvas.instance.res[getOwner() * 3] += DisCanvas.artefacts_cost[artId];
            } else {
                ArmyCharacter ac1 = (ArmyCharacter) armyVector.elementAt(DisCanvas.instance.exchangeArmy);
                ac1.addArtefact(artId);
            }
            // The id is copied into item before delArtefact changes the slots.
            item = ac.slot[selArt];
            ac.delArtefact(selArt);
        } else {
            return;
        }
    }

    /**
     * Buys from the current market's list. An artefact the owner cannot afford leaves both money
     * and inventory unchanged.
     */
    public void buyArtifact(byte selArt) {
        ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(currId);
        if (selArt > -1 && selArt < DisCanvas.artefacts_at_market[DisCanvas.instance.marketId].length) {
            byte artId = DisCanvas.artefacts_at_market[DisCanvas.instance.marketId][selArt];
            if (DisCanvas.instance.res[getOwner() * 3] < DisCanvas.artefacts_cost[artId]) {
                return;
            }
            DisCanvas.instance.res[getOwner() * 3] -= DisCanvas.artefacts_cost[artId];
            item = DisCanvas.artefacts_at_market[DisCanvas.instance.marketId][selArt];
            ac.addArtefact(artId);
        } else {
            return;
        }
    }
    // </editor-fold>

    public byte isAlliedArmiesAround() {
        // Looks for armies of the selected army's owner in the 8 surrounding cells: returns -1 for
        // none, -2 for more than one, or the index of the single one. Armies on the cell itself
        // are not counted.
        if (currId == -1) {
            return -1;
        }
        ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(currId);
        int x = ac.x;
        int y = ac.y;
        byte owner = ac.owner;
        int aroundN = 0;
        byte armyId = -1;
        for (byte j = 0; j < armyVector.size(); j++) {
            ac = (ArmyCharacter) armyVector.elementAt(j);
            if (ac.owner == owner) {
                if (x == ac.x + 1 && y == ac.y) {
                    armyId = j;
                    aroundN++;
                }
                if (x == ac.x - 1 && y == ac.y) {
                    armyId = j;
                    aroundN++;
                }
                if (x == ac.x && y == ac.y - 1) {
                    armyId = j;
                    aroundN++;
                }
                if (x == ac.x && y == ac.y + 1) {
                    armyId = j;
                    aroundN++;
                }
                if (x == ac.x + 1 && y == ac.y + 1) {
                    armyId = j;
                    aroundN++;
                }
                if (x == ac.x - 1 && y == ac.y - 1) {
                    armyId = j;
                    aroundN++;
                }
                if (x == ac.x + 1 && y == ac.y - 1) {
                    armyId = j;
                    aroundN++;
                }
                if (x == ac.x - 1 && y == ac.y + 1) {
                    armyId = j;
                    aroundN++;
                }
            }
        }
        if (aroundN == 0) {
            return -1;
        }
        if (aroundN > 1) {
            return -2;
        }
        return armyId;
    }

    /**
     * Selection sort of armies with owner 2 or below into armySequenceDraw by ascending y, with
     * ties going to the lower index and -1 in the tail. For example, army 0 at y 5, army 1 with
     * owner 3 and army 2 at y 2 give {2, 0, -1}.
     */
    public void calculateSequence() {
        if (armyVector.size() == 0) {
            armySequenceDraw[0] = -1;
        }
        byte rockCnt = -1;
        // Slot j is cleared before slot rockCnt is written, and rockCnt never exceeds j, so slots
        // filled earlier are never overwritten.
        for (byte j = 0; j < armyVector.size(); j++) {
            armySequenceDraw[j] = -1;
            if (getOwner(j) <= 2) {
                rockCnt++;
                ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(j);
                byte ind = -1;
                byte minx = 127;
                for (byte i = 0; i < armyVector.size(); i++) {
                    if (getOwner(i) <= 2) {
                        ac = (ArmyCharacter) armyVector.elementAt(i);
                        if (ac.y < minx) {
                            boolean rep = false;
                            // Skips indices already placed in earlier slots.
                            for (byte k = 0; k < j; k++) {
                                if (armySequenceDraw[k] == i) {
                                    rep = true;
                                }
                            }
                            if (!rep) {
                                ind = i;
                                minx = ac.y;
                            }
                        }
                    }
                }
                armySequenceDraw[rockCnt] = ind;
                if (ind == -1) {
                    return;
                }
            }
        }
    }
    /*
     * AI engine
     */
    public byte aiPreyX, aiPreyY;
    /**
     * Set once ai() has gone past the last army this turn.
     */
    public boolean aiReady;
    public boolean moveArmy;
    /**
     * True for the whole AI turn. It changes the path search (no fog walls, 24 passes), seeAround,
     * animation speed and how checkTarget resolves arrivals.
     */
    public boolean aiTurn;
    /**
     * True only inside computeWeight, so trial computePath calls never resolve a target.
     */
    public boolean inAI = false;
    /**
     * Restoration and resurrection potions still needed to reach 2 of each, as set by
     * bottlesNeeded.
     */
    public byte nrest = 0, nress = 0;
    public boolean goToHeal = false;
    /*ai target*/

    public int aiPreyId;
    /**
     * Score of the best candidate found by computeWeight; 0 means none.
     */
    public int aiBestChoice;
    /**
     * Target kind of that candidate. aiPreyId is an index into mapItems, layer3, armyVector or
     * capitals depending on this kind.
     */
    public byte aiChoiceType;
    /**
     * Holds an army index per cell for visible armies with owner below 3, and -1 elsewhere;
     * rebuilt by fillEnemyMap.
     */
    public byte[][] enemyMap;
    /**
     * Set by computePath from the enemies met along the most recent path.
     */
    public boolean moreThenOneMonster;
    public byte wayMonster;
    /**
     * Index of the army ai() is working on; it advances by one when that army is done.
     */
    public byte unitCounter;
    /**
     * Number of ai() passes spent on the current army; the army is left after 3.
     */
    public byte armyIterCount;

    public void fillEnemyMap() {
        for (byte y = 0; y < Map.instance.height; y++) {
            for (byte x = 0; x < Map.instance.width; x++) {
                enemyMap[x][y] = -1;
            }
        }
        // When two armies share a cell, the one with the higher index wins.
        for (byte i = 0; i < armyVector.size(); i++) {
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(i);
            if (ac.owner < 3 && ac.visible) {
                enemyMap[ac.x][ac.y] = i;
            }
        }
    }

    /*ai functions*/
    public void initAI() {
        // Starts an AI turn at the first army.
        if (DisCanvas._a1()) {
            return;
        }
        unitCounter = 0;
        aiReady = false;
        aiTurn = true;
    }

    public void ai() {
        // Handles one army per call; while onTourney is set, it returns at once.
        if (DisCanvas.instance.onTourney) {
            return;
        }
        // New leaders are bought on every call, before the current army is looked at.
        hireLeaders();
        if (unitCounter < armyVector.size() && armyVector.size() != 0) {
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(unitCounter);
            boolean newAim = false;
            // Only owner 1 armies are played; the rest are simply stepped over.
            if (ac.owner == 1) {
                armyIterCount++;
                unmarkArmy();
                markArmy(unitCounter);
                reorderUnits(ac);
                if (Map.instance.isTownOnCell(ac.x, ac.y) != -1) {//if we are in town
                    healInTown(ac);
                    hireUnit(ac);
                }
                buyArt(ac);
                equipArmy(ac);
                healArmy(ac);
                // computeWeight leaves its last trial path behind, so the chosen target's path is
                // rebuilt here.
                newAim = computeWeight(ac);
                if (newAim) {
                    setTarget(aiChoiceType);
                    computePath(aiPreyX, aiPreyY);
                    // onTourney is set here, so ai() returns immediately until it is cleared.
                    DisCanvas.instance.onTourney = true;
                }
            }
            // Moves on when nothing was chosen, the move points are spent or three targets have
            // been tried; otherwise the same army gets another pass.
            if (!newAim || ac.movePoints == 0 || armyIterCount >= 3) {
                unitCounter++;
                armyIterCount = 0;
            }
        } else {
            // All armies done: the turn is handed back.
            aiReady = true;
            aiTurn = false;
        }
    }

    public void reorderUnits(ArmyCharacter ac) {
        short temp;
        // Puts the leader in slot 1 if it is UNIT_LEGION_DUKE and in slot 4 otherwise, then moves
        // each unit class to a fixed slot: possessed to 0, devil to 2, cultist to 3, gargoyle to
        // 5. Those target slots never include 1 or 4, so the second pass never moves the leader.
        // ac.leader must point to a filled slot.
        if (battleUnits[ac.units[ac.leader] * 5 + 0] == UNIT_LEGION_DUKE) {
            short temp1 = ac.units[1];
            ac.units[1] = ac.units[ac.leader];
            ac.units[ac.leader] = temp1;
            ac.leader = 1;
        } else {
            temp = ac.units[4];
            ac.units[4] = ac.units[ac.leader];
            ac.units[ac.leader] = temp;
            ac.leader = 4;
        }
        for (byte i = 0; i < 6; i++) {
            if (ac.units[i] != -1 && ac.leader != i) {
                short type = battleUnits[ac.units[i] * 5 + 0];
                if (type >= UNIT_LEGION_POSSESED && type < UNIT_LEGION_CULTIST) {
                    temp = ac.units[0];
                    ac.units[0] = ac.units[i];
                    ac.units[i] = temp;
                } else if (type >= UNIT_LEGION_CULTIST && type < UNIT_LEGION_GARGOYLE) {
                    temp = ac.units[3];
                    ac.units[3] = ac.units[i];
                    ac.units[i] = temp;
                } else if (type >= UNIT_LEGION_GARGOYLE && type < UNIT_LEGION_DEVIL) {
                    temp = ac.units[5];
                    ac.units[5] = ac.units[i];
                    ac.units[i] = temp;
                } else if (type >= UNIT_LEGION_DEVIL && type < UNIT_EMPIRE_GUARDIAN) {
                    temp = ac.units[2];
                    ac.units[2] = ac.units[i];
                    ac.units[i] = temp;
                }
            }
        }
    }

    public void hireUnit(ArmyCharacter ac) {
        // Fills one empty slot with the first missing class in the order possessed, cultist,
        // gargoyle, devil, paid from res[3]. If all four classes are present, a devil is hired.
        // Nothing happens when there is no empty slot, the units already reach leadership,
        // leadership is 6 or more, or res[3] is short.
        boolean possesed = false;
        boolean cultist = false;
        boolean gargoyle = false;
        boolean devil = false;
        byte empty = -1;
        if (ac.unitsCount() < ac.leadership && ac.leadership < 6) {
            for (byte b = 0; b < 6; b++) {
                if (ac.units[b] == -1) {
                    empty = b;
                } else {
                    short type = battleUnits[ac.units[b] * 5 + 0];
                    if (type >= UNIT_LEGION_POSSESED && type < UNIT_LEGION_CULTIST) {
                        possesed = true;
                    }
                    if (type >= UNIT_LEGION_CULTIST && type < UNIT_LEGION_GARGOYLE) {
                        cultist = true;
                    }
                    if (type >= UNIT_LEGION_GARGOYLE && type < UNIT_LEGION_DEVIL) {
                        gargoyle = true;
                    }
                    if (type >= UNIT_LEGION_DEVIL && type < UNIT_EMPIRE_GUARDIAN) {
                        devil = true;
                    }
                }
            }
            // empty holds the last free slot found.
            if (empty == -1) {
                return;
            }
            int lv = DisCanvas.instance.res[3];
            int cost;
            // Starting HP comes from a fixed unitStaticParams position for each class.
            if (!possesed) {
                if (DisCanvas.UNITS_COST[4] > lv) {
                    return;
                }
                cost = DisCanvas.UNITS_COST[4];
                battleUnits[battleUnitsCount * 5 + 0] = UNIT_LEGION_POSSESED;
                battleUnits[battleUnitsCount * 5 + 1] = Battle.instance.unitStaticParams[174];
            } else if (!cultist) {
                if (DisCanvas.UNITS_COST[5] > lv) {
                    return;
                }
                cost = DisCanvas.UNITS_COST[5];
                battleUnits[battleUnitsCount * 5 + 0] = UNIT_LEGION_CULTIST;
                battleUnits[battleUnitsCount * 5 + 1] = Battle.instance.unitStaticParams[198];
            } else if (!gargoyle) {
                if (DisCanvas.UNITS_COST[6] > lv) {
                    return;
                }
                cost = DisCanvas.UNITS_COST[6];
                battleUnits[battleUnitsCount * 5 + 0] = UNIT_LEGION_GARGOYLE;
                battleUnits[battleUnitsCount * 5 + 1] = Battle.instance.unitStaticParams[216];
            } else {
                if (DisCanvas.UNITS_COST[7] > lv) {
                    return;
                }
                cost = DisCanvas.UNITS_COST[7];
                battleUnits[battleUnitsCount * 5 + 0] = UNIT_LEGION_DEVIL;
                battleUnits[battleUnitsCount * 5 + 1] = Battle.instance.unitStaticParams[234];
            }
            // The record is written directly at level 1 with clear flags, without going through
            // addBattleUnit.
            battleUnits[battleUnitsCount * 5 + 2] = 0;
            battleUnits[battleUnitsCount * 5 + 4] = 0;
            battleUnits[battleUnitsCount * 5 + 3] = 1;
            battleUnitsCount++;
            ac.units[empty] = (short) (battleUnitsCount - 1);
            DisCanvas.instance.res[3] -= cost;
        }
    }

    public void hireLeaders() {
        // For each infernal capital, or neutral town whose layer3 column 4 is 1, that has no
        // stationed army, spawns a new owner 1 army with a single leader in slot 1 while owner 1
        // has fewer than 4 armies. The leader priority is duke (only when findMine(1) holds), then
        // baroness, counselor and archdevil. Any choice that cannot be afforded ends the whole
        // call.
        if (DisCanvas._a0()) {
            return;
        }
        boolean duke = false;
        boolean councelor = false;
        boolean baroness = false;
        boolean archdevil = false;
        short armCount = 0;
        for (byte i = 0; i < armyVector.size(); i++) {
            ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(i);
            if (ac.owner == 1) {
                armCount++;
                if (ac.units[ac.leader] != -1) {
                    if (battleUnits[ac.units[ac.leader] * 5 + 0] == UNIT_LEGION_DUKE) {
                        duke = true;
                    }
                    if (battleUnits[ac.units[ac.leader] * 5 + 0] == UNIT_LEGION_COUNSELOR) {
                        councelor = true;
                    }
                    if (battleUnits[ac.units[ac.leader] * 5 + 0] == UNIT_LEGION_BARONESS) {
                        baroness = true;
                    }
                    if (battleUnits[ac.units[ac.leader] * 5 + 0] == UNIT_LEGION_ARCHDEVIL) {
                        archdevil = true;
                    }
                }
            }
        }
        for (byte i = 0; i < Map.instance.layer3Count; i++) {
            if (Map.instance.layer3[i][2] == CAPITAL_INFERNAL || (Map.instance.layer3[i][2] == TOWN_NEUTRAL && Map.instance.layer3[i][4] == 1)) {//if town is city
                if (DisCanvas.instance.capitals[Map.instance.layer3[i][5]][1] == -1) {//if town has no military
                    if (armCount < 4) {
                        int lv = DisCanvas.instance.res[3];
                        // The spawn cell is one right of the town's corner and three below it, or
                        // two below when its capitals index is 2 or more.
                        byte armyX = (byte) (Map.instance.layer3[i][0] + 1);
                        byte armyY = (byte) (Map.instance.layer3[i][1] + 3);
                        if (Map.instance.layer3[i][5] >= 2) {
                            armyY--;
                        }
                        if (!duke && Map.instance.findMine((byte) 1)) {
                            if (DisCanvas.UNITS_COST[0] > lv) {
                                return;
                            }
                            addArmy(armyX, armyY, (byte) 1, (byte) 1, (byte) -1, UNIT_LEGION_DUKE, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, true);
                            DisCanvas.instance.res[3] -= DisCanvas.UNITS_COST[0];
                        } else if (!baroness) {
                            if (DisCanvas.UNITS_COST[2] > lv) {
                                return;
                            }
                            addArmy(armyX, armyY, (byte) 1, (byte) 1, (byte) -1, UNIT_LEGION_BARONESS, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, true);
                            DisCanvas.instance.res[3] -= DisCanvas.UNITS_COST[2];
                        } else if (!councelor) {
                            if (DisCanvas.UNITS_COST[1] > lv) {
                                return;
                            }
                            addArmy(armyX, armyY, (byte) 1, (byte) 1, (byte) -1, UNIT_LEGION_COUNSELOR, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, true);
                            DisCanvas.instance.res[3] -= DisCanvas.UNITS_COST[1];
                        } else {
                            if (DisCanvas.UNITS_COST[3] > lv) {
                                return;
                            }
                            addArmy(armyX, armyY, (byte) 1, (byte) 1, (byte) -1, UNIT_LEGION_ARCHDEVIL, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, true);
                            DisCanvas.instance.res[3] -= DisCanvas.UNITS_COST[3];
                        }
                        // The new army, last in armyVector, becomes the town's stationed army.
                        instance.calculateSequence();
                        DisCanvas.instance.capitals[Map.instance.layer3[i][5]][1] = (byte) (armyVector.size() - 1);
                    }
                }
            }
        }
    }

    public short getArmyState(ArmyCharacter ac) {
        // Scores free room under leadership at 50 per slot: leadership 4 with 2 units gives 100.
        byte deadUnit = 0;
        for (byte i = 0; i < 6; i++) {
            if (ac.units[i] != -1 && battleUnits[ac.units[i] * 5 + 1] <= 0) {
                deadUnit++;
            }
        }
        short ret = (short) ((ac.leadership - ac.unitsCount()) * 50);
        ret += deadUnit * 0;
        return ret;
    }

    public void buyArt(ArmyCharacter ac) {
        // Runs only when the cell at y - 1 holds a building and the potions are both needed and
        // affordable together. It buys the missing resurrection potions first, then restoration
        // ones, each only while the money lasts.
        if (Map.instance.isBuildingOnCell(ac.x, ac.y - 1) != -1 && bottlesNeeded(ac)) {
            if (DisCanvas.instance.res[ac.owner * 3] >= DisCanvas.artefacts_cost[ARTEFACT_RESTORATION] * nrest + DisCanvas.artefacts_cost[ARTEFACT_RESSURECTION] * nress) {
                for (byte i = 0; i < nress; i++) {
                    if (DisCanvas.instance.res[ac.owner * 3] >= DisCanvas.artefacts_cost[ARTEFACT_RESSURECTION]) {
                        ac.addArtefact(ARTEFACT_RESSURECTION);
                        DisCanvas.instance.res[ac.owner * 3] -= DisCanvas.artefacts_cost[ARTEFACT_RESSURECTION];
                    }
                }
                for (byte i = 0; i < nrest; i++) {
                    if (DisCanvas.instance.res[ac.owner * 3] >= DisCanvas.artefacts_cost[ARTEFACT_RESTORATION]) {
                        ac.addArtefact(ARTEFACT_RESTORATION);
                        DisCanvas.instance.res[ac.owner * 3] -= DisCanvas.artefacts_cost[ARTEFACT_RESTORATION];
                    }
                }
            }
        }
    }

    public boolean bottlesNeeded(ArmyCharacter hero) {
        // Aims for 2 of each potion: a stack of 1 restoration and no resurrection gives nrest 1
        // and nress 2. Returns false when nothing is needed or res[3] cannot cover all of it.
        nrest = -1;
        nress = -1;
        for (byte b = 0; b < hero.slotcount; b++) {
            if (hero.slot[b] == ARTEFACT_RESTORATION) {
                if (hero.counts[b] < 2) {
                    nrest = (byte) (2 - hero.counts[b]);
                } else {
                    nrest = 0;
                }
            }
            if (hero.slot[b] == ARTEFACT_RESSURECTION) {
                if (hero.counts[b] < 2) {
                    nress = (byte) (2 - hero.counts[b]);
                } else {
                    nress = 0;
                }
            }
        }
        if (nrest == -1) {
            nrest = 2;
        }
        if (nress == -1) {
            nress = 2;
        }
        if (nrest <= 0 && nress <= 0) {
            return false;
        }
        if (DisCanvas.instance.res[3] < DisCanvas.artefacts_cost[ARTEFACT_RESTORATION] * nrest + DisCanvas.artefacts_cost[ARTEFACT_RESSURECTION] * nress) {
            return false;
        }
        return true;
    }

    public void equipArmy(ArmyCharacter hero) {
        // For swords, travel items and banners, equips the matching item in the highest slot
        // index; every shield and armour is equipped. best collects slot indices of the current
        // type.
        byte[] best = new byte[3];
        byte c = 0;
        for (byte b = 0; b < hero.slotcount; b++) {
            if (hero.artefactType(hero.slot[b]) == ITEM_SWORD) {
                best[c] = b;
                c++;
            }
        }
        byte m = -1;
        byte p = -1;
        for (byte b = 0; b < c; b++) {
            if (best[b] > m) {
                m = best[b];
                p = b;
            }
        }
        if (p != -1) {
            hero.artefactEquip(best[p]);
        }
        c = 0;
        for (byte b = 0; b < hero.slotcount; b++) {
            if (hero.artefactType(hero.slot[b]) == ITEM_TRAVEL) {
                best[c] = b;
                c++;
            }
        }
        m = -1;
        p = -1;
        for (byte b = 0; b < c; b++) {
            if (best[b] > m) {
                m = best[b];
                p = b;
            }
        }
        if (p != -1) {
            hero.artefactEquip(best[p]);
        }
        c = 0;
        for (byte b = 0; b < hero.slotcount; b++) {
            if (hero.artefactType(hero.slot[b]) == ITEM_BANNER) {
                best[c] = b;
                c++;
            }
        }
        m = -1;
        p = -1;
        for (byte b = 0; b < c; b++) {
            if (best[b] > m) {
                m = best[b];
                p = b;
            }
        }
        if (p != -1) {
            hero.artefactEquip(best[p]);
        }
        c = 0;
        for (byte b = 0; b < hero.slotcount; b++) {
            if (hero.artefactType(hero.slot[b]) == ITEM_SHIELD || hero.artefactType(hero.slot[b]) == ITEM_ARMOR) {
                hero.artefactEquip(b);
            }
        }
    }

    public void healArmy(ArmyCharacter hero) {
        // Uses potions on units missing more than 10 HP. A living unit uses restoration for up to
        // 100 HP (30 of 150 becomes 130, 80 becomes 150); a dead unit (HP 0 or less) uses
        // resurrection and returns with 1 HP.
        for (byte i = 0; i < 6; i++) {
            if (hero.units[i] != -1) {
                short hpTotal = Battle.instance.getHpTotalGlobal(hero.units[i]);
                if (hpTotal - battleUnits[hero.units[i] * 5 + 1] > 10) {
                    if (battleUnits[hero.units[i] * 5 + 1] > 0) {
                        if (hero.findArtefact(ARTEFACT_RESTORATION)) {
                            hero.delArtefact(hero.getArtefactSlot(ARTEFACT_RESTORATION));
                            if (battleUnits[hero.units[i] * 5 + 1] + 100 > hpTotal) {
                                battleUnits[hero.units[i] * 5 + 1] = hpTotal;
                            } else {
                                battleUnits[hero.units[i] * 5 + 1] += 100;
                            }
                        }
                    } else {
                        if (hero.findArtefact(ARTEFACT_RESSURECTION)) {
                            hero.delArtefact(hero.getArtefactSlot(ARTEFACT_RESSURECTION));
                            battleUnits[hero.units[i] * 5 + 1] = 1;
                        }
                    }
                }
            }
        }
    }

    public void healInTown(ArmyCharacter hero) {
        // Pays 1 of res[owner * 3] per HP. A living unit is fully healed if the treasury exceeds
        // the missing HP; otherwise it gets everything left, so 80 missing with 50 available heals
        // 50 and empties the treasury. A dead unit is revived at 1 HP for its full total. An empty
        // treasury ends the loop.
        for (byte i = 0; i < 6; i++) {
            if (hero.units[i] != -1) {
                if (DisCanvas.instance.res[hero.owner * 3] <= 0) {
                    return;
                }
                short hpTotal = Battle.instance.getHpTotalGlobal(hero.units[i]);
                short toHeal = (short) (hpTotal - battleUnits[hero.units[i] * 5 + 1]);
                if (toHeal > 0) {
                    if (battleUnits[hero.units[i] * 5 + 1] > 0) {
                        if (DisCanvas.instance.res[hero.owner * 3] > toHeal) {
                            DisCanvas.instance.res[hero.owner * 3] -= toHeal;
                            battleUnits[hero.units[i] * 5 + 1] = hpTotal;
                        } else {
                            battleUnits[hero.units[i] * 5 + 1] += DisCanvas.instance.res[hero.owner * 3];
                            DisCanvas.instance.res[hero.owner * 3] = 0;
                        }
                    } else if (DisCanvas.instance.res[hero.owner * 3] >= hpTotal) {
                        battleUnits[hero.units[i] * 5 + 1] = 1;
                        DisCanvas.instance.res[hero.owner * 3] -= hpTotal;
                    }
                }
            }
        }
    }

    public boolean computeWeight(ArmyCharacter unit) {
        // Scores every candidate within a square window around the army and stores the best in
        // aiPreyId, aiPreyX/Y, aiChoiceType and aiBestChoice; returns false when none scores above
        // 0. Each candidate gets a trial computePath with inAI set, and its score falls with
        // distance and with a risky enemy on the route.
        aiBestChoice = 0;
        int selW = 0;
        aiChoiceType = -1;
        aiPreyId = -1;
        inAI = true;
        // The window is 4 after a success, grows by 1 per empty result up to 12, then starts again
        // at 4.
        if (!unit.noTarget) {
            unit.currentWindow = 4;
        } else if (unit.noTarget && unit.currentWindow < 12) {
            unit.currentWindow++;
        } else if (unit.currentWindow >= 12) {
            unit.currentWindow = 4;
        }
        DisCanvas.instance.currentTownId = -1;
        // Artefacts start at 1400. They use a strict comparison, so between artefacts with equal
        // scores the earlier one stays.
        for (byte i = 0; i < Map.instance.mapItemsCount; i++) {
            if (Globals.abs(unit.x - Map.instance.mapItems[i][0]) <= unit.currentWindow) {
                if (Globals.abs(unit.y - Map.instance.mapItems[i][1]) <= unit.currentWindow) {
                    setTarget(TARGET_ARTEFACT);
                    computePath(Map.instance.mapItems[i][0], Map.instance.mapItems[i][1]);
                    // maxMP(owner, false) is also used below as the divisor for whole turns.
                    unit.maxMP(unit.owner, false);
                    selW = 1400;
                    // Distance cost is 10 per cell if the path fits in the remaining move points;
                    // otherwise 10 per remaining point plus 100 per further turn. For a path of 12
                    // with 5 points left and a maximum of 5: 1400 - 50 - (7 / 5 + 1) * 100 = 1150.
                    if (unit.movePoints - pathLength >= 0) {
                        selW -= pathLength * 10;
                    } else {
                        selW -= unit.movePoints * 10;
                        selW -= ((pathLength - unit.movePoints) / unit.maxMP(unit.owner, false) + 1) * 100;
                    }
                    // One enemy on the route with a win chance under 50 costs 300 plus 50 per
                    // missing point, so a chance of 40 costs 800; two or more enemies set the
                    // score to zero.
                    if (!moreThenOneMonster) {
                        if (wayMonster != -1) {
                            int chance = Battle.instance.computeChances(unitCounter, wayMonster);
                            if (chance < 50) {
                                selW -= 300 + (50 - chance) * 50;
                            }
                        }
                    } else {
                        selW = 0;
                    }
                    if (selW < 0) {
                        selW = 0;
                    }
                    // targetID is -1 when computePath found no route.
                    if (targetID != -1) {
                        if (selW > aiBestChoice) {
                            aiPreyId = i;
                            aiPreyX = Map.instance.mapItems[i][0];
                            aiPreyY = Map.instance.mapItems[i][1];
                            aiBestChoice = selW;
                            aiChoiceType = TARGET_ARTEFACT;
                        }
                    }
                }
            }
        }
        selW = aiBestChoice;
        //mines
        if (DruidHero()) {
            // Mines start at 1200 and are only scored for rods armies and for mines whose owner is
            // not 1.
            for (byte i = 0; i < Map.instance.layer3Count; i++) {
                if (Map.instance.layer3[i][2] >= MINE_GOLD && Map.instance.layer3[i][2] <= MINE_LIFE) {
                    if (Map.instance.layer3[i][4] != 1) {
                        if (Globals.abs(unit.x - Map.instance.layer3[i][0]) <= unit.currentWindow) {
                            if (Globals.abs(unit.y - Map.instance.layer3[i][1]) <= unit.currentWindow) {
                                setTarget(TARGET_MINE);
                                computePath(Map.instance.layer3[i][0], Map.instance.layer3[i][1]);
                                unit.maxMP(unit.owner, false);
                                selW = 1200;
                                if (unit.movePoints - pathLength >= 0) {
                                    selW -= pathLength * 10;
                                } else {
                                    selW -= unit.movePoints * 10;
                                    selW -= ((pathLength - unit.movePoints) / unit.maxMP(unit.owner, false) + 1) * 100;
                                }
                                if (!moreThenOneMonster) {
                                    if (wayMonster != -1) {
                                        int chance = Battle.instance.computeChances(unitCounter, wayMonster);
                                        if (chance < 50) {
                                            selW -= 300 + (50 - chance) * 50;
                                        }
                                    }
                                } else {
                                    selW = 0;
                                }
                                // When findMine(1) is false and res[3] is below 100, gold mines
                                // get 1000 extra.
                                if (!Map.instance.findMine((byte) 1) && DisCanvas.instance.res[3] < 100) {
                                    if (Map.instance.layer3[i][2] == MINE_GOLD) {
                                        selW += 1000;
                                    }
                                }
                                if (selW < 0) {
                                    selW = 0;
                                }
                                if (targetID != -1) {
                                    // From here on, ties go to the later candidate because the
                                    // comparison is >=.
                                    if (selW >= aiBestChoice) {
                                        aiPreyId = i;
                                        aiPreyX = Map.instance.layer3[i][0];
                                        aiPreyY = Map.instance.layer3[i][1];
                                        aiBestChoice = selW;
                                        aiChoiceType = TARGET_MINE;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        selW = aiBestChoice;
        //attack
        for (byte i = 0; i < armyVector.size(); i++) {
            // Enemies start at 1400 regardless of the win chance against them; only enemies on the
            // route lower the score.
            if (i != currId) {
                ArmyCharacter ac = (ArmyCharacter) armyVector.elementAt(i);
                if (ac.visible && ac.owner < 3) {
                    if (ac.owner != getOwner(currId)) {
                        if (Globals.abs(unit.x - ac.x) <= unit.currentWindow) {
                            if (Globals.abs(unit.y - ac.y) <= unit.currentWindow) {
                                setTarget(TARGET_ENEMY);
                                computePath(ac.x, ac.y);
                                unit.maxMP(unit.owner, false);
                                selW = 1400;
                                int win = Battle.instance.computeChances(unitCounter, i);
                                if (win < 50) {
                                    selW -= (50 - win) * 0;
                                }
                                if (unit.movePoints - pathLength >= 0) {
                                    selW -= pathLength * 10;
                                } else {
                                    selW -= unit.movePoints * 10;
                                    selW -= ((pathLength - unit.movePoints) / unit.maxMP(unit.owner, false) + 1) * 100;
                                }
                                if (!moreThenOneMonster) {
                                    if (wayMonster != -1) {
                                        int chance = Battle.instance.computeChances(unitCounter, wayMonster);
                                        if (chance < 50) {
                                            selW -= 300 + (50 - chance) * 50;
                                        }
                                    }
                                } else {
                                    selW = 0;
                                }
                                if (selW < 0) {
                                    selW = 0;
                                }
                                if (targetID != -1) {
                                    if (selW >= aiBestChoice) {
                                        aiPreyId = i;
                                        aiPreyX = ac.x;
                                        aiPreyY = ac.y;
                                        aiBestChoice = selW;
                                        aiChoiceType = TARGET_ENEMY;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        selW = aiBestChoice;
        //shrine
        for (byte i = 0; i < Map.instance.layer3Count; i++) {
            // Layer3 kind 56 is scored as a market at the cell one right of and one below its
            // corner: 1200 plus 25 per potion needed, or 0 when none are needed.
            if (Map.instance.layer3[i][2] == 56) {
                if (Globals.abs(unit.x - Map.instance.layer3[i][0]) <= unit.currentWindow) {
                    if (Globals.abs(unit.y - Map.instance.layer3[i][1]) <= unit.currentWindow) {
                        setTarget(TARGET_MARKET);
                        computePath((byte) (Map.instance.layer3[i][0] + 1), (byte) (Map.instance.layer3[i][1] + 1));
                        unit.maxMP(unit.owner, false);
                        selW = 1200;
                        if (!bottlesNeeded(unit)) {
                            selW = 0;
                        } else {
                            selW += nrest * 25;
                            selW += nress * 25;
                        }
                        if (unit.movePoints - pathLength >= 0) {
                            selW -= pathLength * 10;
                        } else {
                            selW -= unit.movePoints * 10;
                            selW -= ((pathLength - unit.movePoints) / unit.maxMP(unit.owner, false) + 1) * 100;
                        }
                        if (!moreThenOneMonster) {
                            if (wayMonster != -1) {
                                int chance = Battle.instance.computeChances(unitCounter, wayMonster);
                                if (chance < 50) {
                                    selW -= 300 + (50 - chance) * 50;
                                }
                            }
                        } else {
                            selW = 0;
                        }
                        // In the same money shortage, markets, free capitals and capitals are all
                        // set to zero.
                        if (!Map.instance.findMine((byte) 1) && DisCanvas.instance.res[3] < 100) {
                            selW = 0;
                        }
                        if (selW < 0) {
                            selW = 0;
                        }
                        if (targetID != -1) {
                            if (selW >= aiBestChoice) {
                                aiPreyId = i;
                                aiPreyX = (byte) (Map.instance.layer3[i][0] + 1);
                                aiPreyY = (byte) (Map.instance.layer3[i][1] + 1);
                                aiBestChoice = selW;
                                aiChoiceType = TARGET_MARKET;
                            }
                        }
                    }
                }
            }
        }
        selW = aiBestChoice;
        //"free" capitals
        for (byte i = 0; i < DisCanvas.instance.townsCount; i++) {
            // Owner 4 capitals with no stationed army: base 500 plus the free room bonus.
            if (getOwner(DisCanvas.instance.capitals[i][0]) == 4) {
                if (DisCanvas.instance.capitals[i][1] == -1) {
                    byte entY = 3;
                    byte currTownId = DisCanvas.instance.capitals[i][2];
                    if (Map.instance.layer3[currTownId][2] == TOWN_NEUTRAL) {
                        entY = 2;
                    }
                    // Being at the entrance already ends the whole capital scan with break, not
                    // just this candidate.
                    if (Map.instance.layer3[currTownId][0] + 1 == unit.x && Map.instance.layer3[currTownId][1] + entY == unit.y) {
                        break;
                    }
                    setTarget(TARGET_BUILDING);
                    computePath((byte) (Map.instance.layer3[currTownId][0] + 1), (byte) (Map.instance.layer3[currTownId][1] + entY));
                    unit.maxMP(unit.owner, false);
                    selW = 500;
                    if (unit.movePoints - pathLength >= 0) {
                        selW -= pathLength * 10;
                    } else {
                        selW -= unit.movePoints * 10;
                        selW -= ((pathLength - unit.movePoints) / unit.maxMP(unit.owner, false) + 1) * 100;
                    }
                    if (!moreThenOneMonster) {
                        if (wayMonster != -1) {
                            int chance = Battle.instance.computeChances(unitCounter, wayMonster);
                            if (chance < 50) {
                                selW -= 300 + (50 - chance) * 50;
                            }
                        }
                    } else {
                        selW = 0;
                    }
                    // An army with no free room scores zero for these capitals.
                    short addit = getArmyState(unit);
                    if (addit > 0) {
                        selW += addit;
                    } else {
                        selW = 0;
                    }
                    if (!Map.instance.findMine((byte) 1) && DisCanvas.instance.res[3] < 100) {
                        selW = 0;
                    }
                    boolean isAlliedInTown = false;
                    if (DisCanvas.instance.capitals[i][1] != -1) {
                        isAlliedInTown = true;
                    }
                    // An army standing on a cell that isTownOnCellAi reports as a town also scores
                    // zero here.
                    if (Map.instance.isTownOnCellAi(unit.x, unit.y) != -1) {
                        isAlliedInTown = true;
                    }
                    if (isAlliedInTown) {
                        selW = 0;
                    }
                    if (selW < 0) {
                        selW = 0;
                    }
                    if (targetID != -1) {
                        if (selW >= aiBestChoice) {
                            aiPreyId = i;
                            aiPreyX = (byte) (Map.instance.layer3[currTownId][0] + 1);
                            aiPreyY = (byte) (Map.instance.layer3[currTownId][1] + entY);
                            aiBestChoice = selW;
                            aiChoiceType = TARGET_BUILDING;
                            DisCanvas.instance.currentTownId = currTownId;
                        }
                    }
                }
            }
        }
        selW = aiBestChoice;
        //capitals
        for (byte i = 0; i < DisCanvas.instance.townsCount; i++) {
            // Every other capital: base 1600, minus 50 per point of win chance under 50 against
            // its garrison, then the same distance and route costs.
            if (getOwner(DisCanvas.instance.capitals[i][0]) != 4) {
                byte entY = 3;
                int currTownId = DisCanvas.instance.capitals[i][2];
                if (Map.instance.layer3[currTownId][2] == TOWN_NEUTRAL) {
                    entY = 2;
                }
                if (Map.instance.layer3[currTownId][0] + 1 == unit.x && Map.instance.layer3[currTownId][1] + entY == unit.y) {
                    break;
                }
                setTarget(TARGET_BUILDING);
                computePath((byte) (Map.instance.layer3[currTownId][0] + 1), (byte) (Map.instance.layer3[currTownId][1] + entY));
                unit.maxMP(unit.owner, false);
                selW = 1600;
                int chance = Battle.instance.computeChances(unitCounter, DisCanvas.instance.capitals[i][0]);
                if (chance < 50) {
                    selW -= (50 - chance) * 50;
                }
                if (unit.movePoints - pathLength >= 0) {
                    selW -= pathLength * 10;
                } else {
                    selW -= unit.movePoints * 10;
                    selW -= ((pathLength - unit.movePoints) / unit.maxMP(unit.owner, false) + 1) * 100;
                }
                if (!moreThenOneMonster) {
                    if (wayMonster != -1) {
                        chance = Battle.instance.computeChances(unitCounter, wayMonster);
                        if (chance < 50) {
                            selW -= 300 + (50 - chance) * 50;
                        }
                    }
                } else {
                    selW = 0;
                }
                if (!Map.instance.findMine((byte) 1) && DisCanvas.instance.res[3] < 100) {
                    selW = 0;
                }
                if (selW < 0) {
                    selW = 0;
                }
                if (targetID != -1) {
                    if (selW >= aiBestChoice) {
                        aiPreyId = i;
                        aiPreyX = (byte) (Map.instance.layer3[currTownId][0] + 1);
                        aiPreyY = (byte) (Map.instance.layer3[currTownId][1] + entY);
                        aiBestChoice = selW;
                        aiChoiceType = TARGET_BUILDING;
                        DisCanvas.instance.currentTownId = DisCanvas.instance.capitals[i][2];
                    }
                }
            }
        }
        // Trial searches are over, so later computePath calls may resolve targets again.
        inAI = false;
        if (aiBestChoice == 0) {
            aiPreyId = -1;
        }
        // Leaving a town frees its stationed-army slot, so hireLeaders may staff it again.
        if (aiPreyId != -1) {
            unit.isInTownAdditionalCheck = false;
            if (unit.isInTown()) {
                byte i = Map.instance.isTownOnCellAi(unit.x, unit.y);
                if (i != -1) {
                    byte j = Map.instance.layer3[i][5];
                    if (j != -1) {
                        DisCanvas.instance.capitals[j][1] = -1;
                    }
                }
            }

            System.out.println("aiChoiceType=" + aiChoiceType);
        } else {
            // noTarget widens the window on the next call.
            unit.noTarget = true;
            return false;
        }
        return true;
    }
//</editor-fold>
}
