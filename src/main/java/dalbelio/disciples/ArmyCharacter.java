/*
 * Represents a party on the map: its tile and pixel position, owner, six unit entries with one
 * leader, an inventory of artefact ids with stack counts, and two equip views. The equip views are
 * equip, indexed by item type, and inhand, with up to two hand items; both store inventory slot
 * indexes rather than artefact ids. initGlobalParams and maxMP read the leader's type from
 * ArmyController.instance.battleUnits, which has five entries per unit with the type first, to set
 * vision, leadership and move points. Equipped artefacts add bonuses through isEquippedArt, which
 * the calculate methods and maxMP consult. delArtefact compacts the inventory and shifts the
 * stored slot indexes so equip and inhand keep pointing at the same items.
 */
package dalbelio.disciples;

import javax.microedition.lcdui.Graphics;

public class ArmyCharacter implements GlobalConstants, StringParamInterface {

    public byte destX = -1;
    public byte destY = -1;

    public byte x;
    public byte y;

    /**
     * Pixel position that draw offsets by the map camera; x and y are the tile indexes used for
     * map lookups.
     */
    public int globalX;
    public int globalY;

    public byte owner;
    public byte movePoints;
    public byte leader;
    public byte leadership;
    public byte vision;
    public byte direction;

    public byte frame = 0;
    public byte tick = 0;
    public byte animShiftX = 0;
    public byte animShiftY = 0;

    public boolean visible;
    public byte id;
    public boolean noTarget;
    public byte currentWindow;

    /**
     * Each entry encodes an object as index plus type times 1000, so nature objects keep their
     * index and layer3 object 4 becomes 1004.
     */
    public short[] inFrontObjects;
    public byte inFrontObjectsCount;

    /**
     * Each entry is multiplied by 5 to index battleUnits; unitsCount treats -1 as an empty
     * position.
     */
    public short[] units = {0, 0, 0, 0, 0, 0};
    public byte heroName;

    public boolean isInTownAdditionalCheck = true;

    public boolean[] abilities;

    /**
     * Artefact ids in the first slotcount entries, with counts holding the stack size at the same
     * index; addArtefact stops at 30 distinct ids.
     */
    public byte[] slot;
    /**
     * Slot indexes of hand items, with handcount saying how many leading entries are valid; the
     * newest item is always at index 0.
     */
    public byte[] inhand = {-1, -1};
    public byte handcount;
    public byte[] counts;
    /**
     * Indexed by the item type from artefactType, holding a slot index or -1, so each type holds
     * at most one item.
     */
    public byte[] equip = {-1, -1, -1, -1, -1, -1};
    public byte slotcount;
    /**
     * Base move points per hero type 0 to 7; initGlobalParams and maxMP read it only for leader
     * types up to 7.
     */
    public static byte[] gmHeroesParam = {10, 15, 10, 10, 10, 15, 10, 10};

    /**
     * Maps an artefact id to its item category; any id not listed gives -1.
     */
    public byte artefactType(byte artefact) {
        switch (artefact) {
            case ARTEFACT_RESTORATION:
            case ARTEFACT_RESSURECTION:
                return ITEM_BOTTLE;
            case ARTEFACT_BOOTS_OF_SPEED:
            case ARTEFACT_BOOTS_OF_FLYING:
                return ITEM_TRAVEL;
            case ARTEFACT_BANNER_OF_DEFENCE:
            case ARTEFACT_BANNER_OF_SPEED:
            case ARTEFACT_BANNER_OF_POWER:
                return ITEM_BANNER;
            case ARTEFACT_RUNE_KNIFE:
            case ARTEFACT_SLEDGE_OF_GODS:
            case ARTEFACT_SWORD_OF_RAGE:
                return ITEM_SWORD;
            case ARTEFACT_DRAGON_SHIELD:
                return ITEM_SHIELD;
            case ARTEFACT_MITHRIL_ARMOR:
                return ITEM_ARMOR;
            case ARTEFACT_DEFENCE_OF_PARENTS:
            case ARTEFACT_WEB_OF_FEAR:
                return ITEM_TALISMAN;
            case SPHERE_OF_RESTORATION:
            case SPHERE_OF_LIFE:
            case SPHERE_OF_FIRE:
            case SPHERE_OF_LIGHTING:
            case SPHERE_OF_POWER:
                return ITEM_SPHERE;
        }
        return -1;
    }

    /**
     * The argument is a slot index; the item replaces whatever occupied its type's equip entry.
     * Banners and travel items need the matching ability, and types above ITEM_TALISMAN are not
     * placed in equip. postCalculate then trims move points.
     */
    public void artefactEquip(byte id) {
        byte i = artefactType(slot[id]);
        if (i == ITEM_BANNER && !abilities[ABILITY_BANNER]) {
            return;
        }
        if (i == ITEM_TRAVEL && !abilities[ABILITY_TRAVEL_ITEMS]) {
            return;
        }
        if (i > ITEM_TALISMAN) {
            return;
        }
        if (i != -1) {
            equip[i] = id;
        }
        postCalculate(i);
    }

    /**
     * Only the first handcount entries are compared, so stale values left past the count never
     * match.
     */
    public boolean isHandEquip(byte id) {
        if (handcount == 0) {
            return false;
        }
        if ((handcount == 1) && (inhand[0] == id)) {
            return true;
        }
        if ((handcount == 2) && ((inhand[1] == id) || (inhand[0] == id))) {
            return true;
        }
        return false;
    }

    /**
     * Only spheres, bottles and talismans go in hand, and a duplicate is ignored. Example: inhand
     * {3,-1} with one item, equipping 5 gives {5,3}; then equipping 7 gives {7,5}, dropping 3.
     */
    public void handEquip(byte id) {
        byte i = artefactType(slot[id]);
        // A negative count is clamped so the switch reaches case 0.
        if (handcount < 0) {
            handcount = 0;
        }
        if ((i == ITEM_SPHERE) || (i == ITEM_BOTTLE) || (i == ITEM_TALISMAN)) {
            switch (handcount) {
                case 0:
                    inhand[0] = id;
                    handcount = 1;
                    break;
                case 1:
                    if (inhand[0] != id) {
                        inhand[1] = inhand[0];
                        inhand[0] = id;
                        handcount = 2;
                    }
                    break;
                case 2:
                    if ((inhand[0] != id) && (inhand[1] != id)) {
                        inhand[1] = inhand[0];
                        inhand[0] = id;
                    }
                    break;
            }
        }
    }

    /**
     * Removing the front item of two moves the second forward; the old value left in inhand[1] is
     * ignored because handcount drops to 1.
     */
    public void handUnEquip(byte id) {
        switch (handcount) {
            case 1:
                if (inhand[0] == id) {
                    inhand[0] = -1;
                    handcount = 0;
                }
                break;
            case 2:
                if (inhand[0] == id) {
                    inhand[0] = inhand[1];
                    handcount = 1;
                } else {
                    if (inhand[1] == id) {
                        inhand[1] = -1;
                        handcount = 1;
                    }
                }
                break;
        }
    }

    /**
     * Clears every equip entry holding this slot, then passes the item type on so removing boots
     * can lower current move points.
     */
    public void artefactUnEquip(byte id) {
        byte i = artefactType(slot[id]);
        for (byte j = 0; j < 6; j++) {
            if (equip[j] == id) {
                equip[j] = -1;
            }
        }
        postCalculate(i);
    }

    /**
     * Only travel items affect a stored value: current move points are cut down to the new
     * maximum, never raised.
     */
    public void postCalculate(byte itemType) {
        switch (itemType) {
            case ITEM_TRAVEL:
                if (maxMP(owner, false) < movePoints) {
                    movePoints = maxMP(owner, false);
                }
                break;
        }
    }

    /**
     * Compares a slot index against equip; isEquippedArt is the variant that takes an artefact id.
     */
    public boolean isEquipped(byte id) {
        for (byte i = 0; i < 6; i++) {
            if (equip[i] == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resets leadership to 2 and vision to 3, then applies the leader type's bonuses. For owners 3
     * and up, a leader of type 8 to 41 is cleared, but the type already read is still used below.
     * Both pathfinding bonuses stack here: base 10 becomes 12, then 15.
     */
    public void initGlobalParams() {
        leadership = 2;
        vision = 3;
        if (leader == -1) {
            return;
        }
        if (units[leader] == -1) {
            return;
        }
        int id = ArmyController.instance.battleUnits[units[leader] * 5 + 0];
        if ((owner >= 3) && (id > 7) && (id < 42)) {
            leader = -1;
        }
        switch (id) {
            case UNIT_EMPIRE_KNIGHT:
            case UNIT_LEGION_DUKE:
                vision = 3;
                leadership = 4;
                break;
            case UNIT_EMPIRE_RANGER:
            case UNIT_LEGION_COUNSELOR:
                abilities[ABILITY_TRAVEL_ITEMS] = true;
                vision = 4;
                leadership = 4;
                break;
            case UNIT_EMPIRE_ARCHANGEL:
            case UNIT_LEGION_BARONESS:
                abilities[ABILITY_RODS] = true;
                vision = 3;
                leadership = 2;
                break;
            case UNIT_EMPIRE_WIZARD:
            case UNIT_LEGION_ARCHDEVIL:
                abilities[ABILITY_ORBS] = true;
                vision = 3;
                leadership = 4;
                break;
            case UNIT_EMPIRE_GUARDIAN:
            case UNIT_LEGION_GUARDIAN:
                leadership = 6;
                break;
        }
        if (id <= 7) {
            movePoints = gmHeroesParam[id];
        } else {
            movePoints = 0;
        }
        heroName = (byte) (id + 85);
        if (abilities[ABILITY_PATHFINDING]) {
            movePoints += movePoints / 5;
        }
        if (abilities[ABILITY_ADVANCED_PATHFINDING]) {
            movePoints += movePoints / 4;
        }
    }

    public ArmyCharacter() {
        this.init();
    }

    /**
     * Owner 0 starts with artefact ids 0 and 1 in its inventory.
     */
    public ArmyCharacter(byte x, byte y, byte leader, byte own) {
        currentWindow = 4;
        noTarget = false;
        this.x = x;
        this.y = y;
        this.leader = leader;
        owner = own;
        this.init();
        if (own == 0) {
            for (byte i = 0; i < 2; i++) {
                this.addArtefact(i);
            }
        }
    }

    /**
     * Both constructors call this after setting position, leader and owner, and it touches none of
     * those fields.
     */
    public void init() {
        slot = new byte[64];
        counts = new byte[64];
        direction = 2;
        slotcount = 0;
        handcount = 0;
        abilities = new boolean[FINAL_ABILITIES];
        for (int i = 0; i < FINAL_ABILITIES; i++) {
            abilities[i] = false;
        }
        inFrontObjectsCount = 0;
        inFrontObjects = new short[5];
        for (int i = 0; i < 3; i++) {
            inFrontObjects[i] = -1;
        }
    }

    public void setUnit(byte id, byte type) {
        units[id] = type;
    }

    /**
     * A duplicate id only increments its stack, even when the inventory is full. A new id takes
     * the next slot. The method returns false for a negative id or when 30 distinct ids are
     * already held.
     */
    public boolean addArtefact(byte id) {
        if (id < 0) {
            return false;
        }
        for (int i = 0; i < slotcount; i++) {
            if (slot[i] == id) {
                counts[i]++;
                return true;
            }
        }
        if (slotcount >= 30) {
            return false;
        }
        slot[slotcount] = id;
        counts[slotcount] = 1;
        slotcount++;
        return true;
    }

    /**
     * Scans nature objects and then layer3 objects, asking Map whether each is in front of this
     * party, and stores the matches in encoded form.
     */
    public void findInFrontObjects() {
        inFrontObjectsCount = 0;
        boolean inBuffer = true;
        int count = 0;
        for (int objType = 0; objType < 2; objType++) {
            if (objType == 0) {
                count = Map.instance.natureCount;
            }
            if (objType == 1) {
                count = Map.instance.layer3Count;
            }
            for (int i = 0; i < count; i++) {
                if (Map.instance.objectIsInFrontOfUnit(inBuffer, i, objType, this)) {
                    System.out.println("inFrontObjectsCount = " + inFrontObjectsCount);
                    inFrontObjects[inFrontObjectsCount] = (short) (i + objType * 1000);
                    inFrontObjectsCount++;
                }
            }
        }
    }

    /**
     * The argument is a slot index. The item is removed only when its stack reaches zero, after
     * which all later slots shift down by one and every stored index above it is decremented.
     * Example: an equip entry of 5 becomes 4 when slot 2 is removed.
     */
    public void delArtefact(byte index) {
        if (index == -1) {
            return;
        }
        counts[index]--;
        if (counts[index] > 0) {
            return;
        }
        for (byte j = 0; j < 6; j++) {
            if (equip[j] == index) {
                equip[j] = -1;
            }
            if (equip[j] > index) {
                equip[j]--;
            }
        }
        // Example with two hand items: inhand {2,5}, removing slot 2 makes inhand[0] 4 and
        // handcount 1; inhand[1] is then also decremented to 4 but lies past the count.
        switch (handcount) {
            case 1:
                if (inhand[0] == index) {
                    inhand[0] = -1;
                    handcount = 0;
                } else if (index < inhand[0]) {
                    inhand[0]--;
                }
                break;
            case 2:
                if (inhand[0] == index) {
                    if (index < inhand[1]) {
                        inhand[0] = (byte) (inhand[1] - 1);
                    } else {
                        inhand[0] = inhand[1];
                    }
                    handcount = 1;
                } else if (index < inhand[0]) {
                    inhand[0]--;
                }
                if (inhand[1] == index) {
                    inhand[1] = -1;
                    handcount = 1;
                } else if (index < inhand[1]) {
                    inhand[1]--;
                }
                break;
        }
        // Closes the gap left by the removed slot, keeping slot and counts aligned.
        for (int i = index; i < slotcount - 1; i++) {
            if (i + 1 < slotcount) {
                slot[i] = slot[i + 1];
                counts[i] = counts[i + 1];
            }
        }
        slotcount--;
    }

    /**
     * Applies the immediate stat effect of a newly chosen ability: each leadership level adds one
     * leadership and keen sight adds one vision.
     */
    public void postAbilitySelect(byte abGet) {
        switch (abGet) {
            case ABILITY_LEADERSHIP:
            case ABILITY_ADVANCED_LEADERSHIP:
                leadership++;
                break;
            case ABILITY_KEEN_SIGHT:
                vision++;
                break;
        }
    }

    public boolean findArtefact(byte artefact) {
        for (byte i = 0; i < slotcount; i++) {
            if (slot[i] == artefact) {
                return true;
            }
        }
        return false;
    }

    public byte getArtefactSlot(byte artefact) {
        for (byte i = 0; i < slotcount; i++) {
            if (slot[i] == artefact) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns only the bonus, not base plus bonus: a tenth of the base with the speed banner, so a
     * base of 45 gives 4.
     */
    public int calculateInitiative(int baseI) {
        int add = 0;
        if (isEquippedArt(ARTEFACT_BANNER_OF_SPEED)) {
            add += baseI / 10;
        }
        return add;
    }

    /**
     * Returns the summed bonus, each term a fraction of the base. A base of 60 with the rune knife
     * and sword of rage gives 6 plus 15, which is 21. It returns 0 whenever DisCanvas._a0() is
     * true.
     */
    public int calculateDamage(int baseD) {
        if (DisCanvas._a0()) {
            return 0;
        }
        int add = 0;
        if (isEquippedArt(ARTEFACT_BANNER_OF_POWER)) {
            add += baseD / 10;
        }
        if (isEquippedArt(ARTEFACT_RUNE_KNIFE)) {
            add += baseD / 10;
        }
        if (isEquippedArt(ARTEFACT_SLEDGE_OF_GODS)) {
            add += baseD / 6;
        }
        if (isEquippedArt(ARTEFACT_SWORD_OF_RAGE)) {
            add += baseD / 4;
        }
        return add;
    }

    /**
     * Flat bonuses: the banner of defence applies to any unit, while the shield and armor count
     * only for unit types up to 8. Banner plus armor on type 3 gives 25.
     */
    public int calculateDefence(short baseDef, short unitType) {
        int add = 0;
        if (isEquippedArt(ARTEFACT_BANNER_OF_DEFENCE)) {
            add += 10;
        }
        if (unitType <= 8) {
            if (isEquippedArt(ARTEFACT_DRAGON_SHIELD)) {
                add += 10;
            }
            if (isEquippedArt(ARTEFACT_MITHRIL_ARMOR)) {
                add += 15;
            }
        }
        return add;
    }

    /**
     * Finds each slot holding the artefact id and checks whether equip references that slot; hand
     * items are not consulted.
     */
    public boolean isEquippedArt(byte artId) {
        if (DisCanvas._a0()) {
            return false;
        }
        for (byte i = 0; i < slotcount; i++) {
            if (slot[i] == artId) {
                for (byte j = 0; j < 6; j++) {
                    if (equip[j] == i) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 with no leader or an empty leader position, and -1 for a non-hero leader type or a
     * different owner. Bonuses come from the base, not compounded, and advanced pathfinding
     * replaces plain pathfinding. Base 10 with advanced pathfinding and flying boots gives 10 plus
     * 2 plus 5, which is 17. Passing init true also stores the result.
     */
    public byte maxMP(byte owner, boolean init) {
        if (leader == -1) {
            return 0;
        }
        if (units[leader] == -1) {
            return 0;
        }
        short id = ArmyController.instance.battleUnits[units[leader] * 5 + 0];
        if (id > 7) {
            return -1;
        }
        byte movePoints = gmHeroesParam[id];
        byte newMovePoints = movePoints;
        if (this.owner != owner) {
            return -1;
        }
        if (abilities[ABILITY_ADVANCED_PATHFINDING]) {
            newMovePoints = (byte) (newMovePoints + movePoints / 4);
        } else if (abilities[ABILITY_PATHFINDING]) {
            newMovePoints = (byte) (newMovePoints + movePoints / 5);
        }
        if (isEquippedArt(ARTEFACT_BOOTS_OF_FLYING)) {
            newMovePoints = (byte) (newMovePoints + movePoints / 2);
        }
        if (isEquippedArt(ARTEFACT_BOOTS_OF_SPEED)) {
            newMovePoints = (byte) (newMovePoints + movePoints / 4);
        }
        movePoints = newMovePoints;
        if (init) {
            this.movePoints = movePoints;
        }
        return movePoints;
    }

    /**
     * Owners 3 and up are never drawn. The party shows only if its tile or one of the three tiles
     * above has bit 64 set. A town occupant draws the city party image and stops; otherwise the
     * leader's animation is drawn.
     */
    public void draw(Graphics g, boolean selected) {
        if (DisCanvas._a0()) {
            return;
        }
        boolean inBuffer = g == DisCanvas.instance.bufferGraphics;
        if (owner >= 3) {
            return;
        }
        int objX = globalX - Map.instance.cameraX;
        // Screen position is the global position minus the camera, shifted down 17 pixels, plus
        // buffer and shake offsets when active.
        int objY = globalY - Map.instance.cameraY + 17;
        if (inBuffer) {
            objX += Map.instance.bufferOffsetX;
            objY += Map.instance.bufferOffsetY;
        }
        if (Map.instance.shaking) {
            objX += Map.instance.shakeX;
            objY += Map.instance.shakeY;
        }
        boolean openedIsNear = false;
        int width = Map.instance.width;
        if ((y != 0) && ((Map.instance.tiles[x][y - 1] & 64) != 0)) {
            openedIsNear = true;
        }
        if ((x != width - 1) && (y != 0) && ((Map.instance.tiles[x + 1][y - 1] & 64) != 0)) {
            openedIsNear = true;
        }
        if ((x != 0) && (y != 0) && ((Map.instance.tiles[x - 1][y - 1] & 64) != 0)) {
            openedIsNear = true;
        }
        if ((!openedIsNear) && ((Map.instance.tiles[x][y] & 64) == 0)) {
            return;
        }
        if (selected) {
            int innOffsetX = -8;
            int innOffsetY = -8;
            g.setClip(objX + innOffsetX, objY + innOffsetY, 16, 16);
            g.drawImage(DisCanvas.instance.gameCursorSelection, objX + innOffsetX, objY + innOffsetY, 0);
        }
        if ((!selected) && (DisCanvas.instance.cursorX == x) && (DisCanvas.instance.cursorY == y)) {
            int innOffsetX = -8;
            int innOffsetY = -8;
            g.setClip(objX + innOffsetX, objY + innOffsetY, 16, 16);
            g.drawImage(DisCanvas.instance.gameCursorOver, objX + innOffsetX, objY + innOffsetY, 0);
        }
        if (isInTown() && this.isInTownAdditionalCheck) {
            g.setClip(objX - 7, objY - 17, 14, 17);
            // The image is a strip of 14-pixel cells per owner; owner 2 shifts it left 28 so the
            // third cell falls inside the clip.
            g.drawImage(DisCanvas.instance.cityPartyImg, objX - 7 - owner * 14, objY - 17, 0);
            return;
        }
        int unitType = ArmyController.instance.battleUnits[units[leader] * 5 + 0];
        int animIndex = -1;
        if (unitType <= 7) {
            // Heroes have eight animations each: direction picks one of the first four, and a
            // selected hero during a tourney uses the next four.
            animIndex = Battle.HEROES_ANIMATIONS + unitType * 8;
            animIndex += direction;
            if (DisCanvas.instance.onTourney && selected) {
                animIndex += 4;
            }
        } else {
            // Subtracting 8 maps type 8 to the first neutral animation.
            animIndex = Battle.NEUTRAL_ANIMATIONS + (unitType - 7) - 1;
        }
        Battle.instance.drawFrame(g, objX, objY, animIndex, unitType + 3, frame, false);
    }

    /**
     * Counts positions whose entry is not -1.
     */
    public byte unitsCount() {
        byte count = 0;
        for (int i = 0; i < 6; i++) {
            if (units[i] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Besides answering, it writes the town index into DisCanvas.instance.capitals, in the row
     * given by the town's layer3 entry 5, so each call from draw updates that table.
     */
    public boolean isInTown() {
        byte t = Map.instance.isTownOnCellAi(x, y);
        if (t != -1) {
            DisCanvas.instance.capitals[Map.instance.layer3[t][5]][2] = t;
            return true;
        }
        return false;
    }
}
