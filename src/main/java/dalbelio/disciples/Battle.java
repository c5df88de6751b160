/*
 * Runs a turn-based fight between two armies laid out on twelve battle positions: 0–5 for the
 * first army and 6–11 for the second. Each position maps through ArmyCharacter.units to a
 * five-short record in ArmyController.battleUnits holding type, hit points, experience, level and
 * flag bits. prepare or prepareEssential orders the living units by initiative into
 * attackSequence. battleTick lets ai play second-side turns while the player picks targets through
 * battleKeyProcess and fire; battleAttackTick applies the damage once the attack state runs and
 * calls nextTurn after the attack, hurt and death animations finish. nextTurn ends the fight
 * through endBattle, which hands out experience, upgrades and artefacts, while fastBattle runs the
 * same ai and fire path with damage applied at once.
 */
package dalbelio.disciples;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle implements KeyCodeInterface, GlobalConstants, StringParamInterface, FontParam {
  /**
   * Set by the constructor so other code can reach the last created battle; asKey reads the
   * selection through it.
   */
  public static Battle instance;
  public Image bg = null;
  /**
   * Eighteen image slots: 0–11 hold unit sprite sheets loaded by createArmyImg, 12 the corpse, 13
   * the death animation and 14–17 the four hurt animations; drawFrame indexes it by image slot,
   * not by battle position.
   */
  public Image battleUnitsImg[];
  /**battle index -> image index*/
  public byte imageIndexes[];
  /**
   * Image slot to unit image id, used by createArmyImg to reuse a sheet already loaded for another
   * position; -1 marks a free slot.
   */
  public byte globalIndexes[];
  /**RIP image index*/
  public byte DEAD_INDEX = 12;
  /**screaming death image index*/
  public byte DEATH_INDEX = 13;
  /**hit image index*/
  public byte HURT_INDEX = 14;
  /**hurt animation type (0-3)*/
  public int hurtType = 0;
  /**
   * Next free unit image slot; createArmyImg advances it only when it loads a new sheet, and
   * createArrays resets it to 0 for each battle.
   */
  byte curImgIndex;
  public Image lifeMeterImg = null;
  /**
   * True in fastBattle: fire applies damage at once and calls nextTurn instead of entering the
   * attack state, nextTurn skips redrawing the user bar, and ai may end the battle early through
   * archEndBattle; prepare clears it.
   */
  public boolean fast;
  /**
   * Random offset added to background, shadows, cursors and units while shaking is on; draw
   * recomputes it on every call.
   */
  public int shakeX;
  public int shakeY;
  public boolean shaking = false;
  public byte selectedSideInFrame = 0;
  public byte selectedAtrefact = 0;
  /**
   * In-hand artefact slot picked by pressing fire on the artefacts bar: 0 when the cursor is right
   * of x 224, 1 otherwise, and -1 when fire lands on the battlefield.
   */
  public byte currArtInhand = -1;
  /**
   * Each is set by animStep when the attacker's attack animation, the current hurt variant or the
   * death animation completes one loop; battleAttackTick waits for all three before passing the
   * turn, and fire and resetAnimation clear them.
   */
  private boolean hurtAnimEnds;
  private boolean persAnimEnds;
  private boolean deathAnimEnds;
  public boolean victory = false;
  public boolean defeat = false;
  /**
   * Start indices into animation, assigned in loadAnimation: unit type t owns two entries from
   * BATTLE_ANIMATIONS + 2*t, idle then attack, and HURT_ANIMATION starts four consecutive hurt
   * variants.
   */
  public static int HEROES_ANIMATIONS;
  public static int NEUTRAL_ANIMATIONS;
  public static int BATTLE_ANIMATIONS;
  public static int DEAD_ANIMATION;
  public static int HURT_ANIMATION;
  public static int DEATH_ANIMATION;
  /**
   * Raw animation records: byte 0 is the frame count and bytes 1 and 2 the centre point, then each
   * frame has a 4-byte header (piece count first, delay in ticks second) followed by 6 bytes per
   * piece; getPiece walks this layout.
   */
  public byte[][] animation;
  /**
   * Frame and tick counters: entries 0–11 follow battle positions, 13–17 the shared death and hurt
   * animations by image slot.
   */
  public byte[] frames;
  public byte[] ticks;
  /**
   * Positions killed by the current attack; drawDeath plays the shared death animation over them
   * until that animation loops once.
   */
  public boolean justDead[];
  public byte army1=-1; //-1 means no first army
  public byte army2=-1; //-1 means no second army
  /**
   * Experience collected during the battle: makeDamage adds the victim type's reward to XP_1 when
   * a second-side unit dies and to XP_2 when a first-side unit dies, and addXP shares the winner's
   * total.
   */
  public short XP_1 = 0;
  public short XP_2 = 0;
  /**
   * Ability indices offered to a hero by levelUp; availAbCount tells how many entries are valid.
   */
  public byte[] availAb;
  public byte availAbCount = 0;
  /**
   * armyVector index of the winning army, corrected by endBattle after the loser is removed.
   */
  public byte winId;
  public boolean battleFinished = false;
  /**
   * Cleared by ai and set again by nextTurn; unit panels are drawn and the cursor selects units
   * only while it is true.
   */
  public boolean humanTurn = true;
  /**
   * Map cells of the two armies, copied in prepare to choose the battle background.
   */
  byte a1x,a2x,a1y,a2y;

  /**
   * Target position 0–11, or -1 when the cursor rests on no unit; the value 10 holds only until
   * prepareEssential places it.
   */
  public byte selectedUnitIndex = 10;
  public byte oldSelectedUnitIndex = 10;
  public Image cursorImg = null;
  public Image shadowImg = null;
  /**
   * Battle position whose turn it is, always taken from attackSequence[currentTurn].
   */
  public byte attackingUnitIndex;
  /**
   * In-hand slot of an artefact the AI used in a fast battle; while it is not -1, fire skips the
   * target check and the damage and only passes the turn, then resets it.
   */
  public byte applyArtefactAI = -1;
  /**
   * Whether the 2×3 unit panel of the first (left) or second (right) army is open; the key
   * handlers keep at most one open, and drawAnyFrames is true while either is.
   */
  public boolean drawLeftFrames = false;
  public boolean drawRightFrames = false;
  public boolean drawAnyFrames = false;
  /**
   * Six values per unit type, indexed type*6: hit points, coded damage, initiative, defence,
   * experience given to the killer, experience for the next level. The damage code adds 500 for
   * units that hit a whole side and 1000 for ranged units, and a negative value marks a healer, so
   * 540 is 40 to a whole side and -1020 a ranged heal of 20. The defence column is 0 in every row.
   */
  public short [] unitStaticParams = {
    150,50,50,0,60,150,
    90,1040,60,0,60,145,
    100,-40,10,0,40,100,
    90,540,60,0,60,150,
    150,50,50,0,60,150,
    90,1040,60,0,60,145,
    100,-40,10,0,50,120,
    65,530,60,0,60,150,
    65,25,65,0,25,95,
    110,35,75,0,35,120,
    120,35,50,0,45,150,
    50,15,30,0,15,85,
    40,1015,50,0,12,75,
    200,55,40,0,60,160,
    800,590,35,0,500,2275,
    100,25,50,0,20,80,
    150,50,50,0,60,475,
    200,75,50,0,120,950,
    275,100,50,0,200,1600,
    35,515,40,0,15,75,
    65,530,40,0,55,550,
    95,545,40,0,120,1200,
    125,560,40,0,210,2100,
    70,1025,60,0,20,70,
    90,1040,60,0,60,500,
    135,1060,60,0,180,1100,
    80,-1020,10,0,20,80,
    100,-540,10,0,140,1125,
    125,-570,10,0,305,2050,
    120,20,50,0,25,95,
    170,50,50,0,70,550,
    220,75,50,0,130,1050,
    270,100,50,0,215,1725,
    45,515,40,0,20,75,
    75,530,40,0,65,500,
    105,545,40,0,130,1325,
    90,1040,60,0,100,400,
    150,1065,60,0,410,1650,
    170,1085,60,0,810,2500,
    170,50,35,0,70,275,
    270,80,35,0,175,850,
    170,60,35,0,55,155,
    900,110,90,0,300,0,
    900,110,90,0,300,0,
 };
  /**
   * Number of leading ability indices a hero may choose from at the level used as index; levelUp
   * uses 14 once the level passes 13.
   */
  public static final byte[] ABILITIES_PER_LEVEL = { 3,5,6,8,9,11,12,13,13,13,13, 13, 13, 14 };
  /**
   * Screen centre of each battle position: x at [i], y at [i+12].
   */
  public int[] unitPos = new int[]
  {
    //x
    131,106,74,107,90,60,169,142,112,184,156,127,
    //y
    127,140,150,107,118,130,146,159,172,168,180,191,
  };

  public Battle(){
    instance = this;
  }

  /**
   * Resets the per-battle image bookkeeping; replacing the image array drops the sheets of the
   * previous battle, while lifeMeterImg is kept and loaded only once.
   */
  public void createArrays(){
    battleUnitsImg = new Image[18];
    imageIndexes = new byte[12];
    globalIndexes = new byte[13];
    clearArtefactMagic();
    for(int i = 0; i < 12; i ++){
      imageIndexes[i] = -1;
      globalIndexes[i] = -1;
    }
    curImgIndex = 0;
    if(lifeMeterImg == null){
      lifeMeterImg = Globals.loadImage( IMG_lifeMeter );
    }
  }
  
  /**
   * Fills imageIndexes for one half of the field, positions 0–5 or 6–11 when secArmy is set. A
   * unit's image id is the type in its battle record; if an earlier slot already holds that id the
   * position shares it, otherwise the next free slot is loaded. Two units of the same type in one
   * battle thus point to a single slot.
   */
  public void createArmyImg(int army,boolean secArmy){
    if(army == -1){
      return;
    }
    ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( army );
    for(int i = (secArmy ? 6 : 0); i < (secArmy ? 12 : 6); i ++){
      int unitIndex = ac.units[i%6];
      if(unitIndex == -1){
        imageIndexes[i] = -1;
      }else{
        int imageIndex = ArmyController.instance.battleUnits[unitIndex*5+0];
        if(imageIndex != -1){
          int imageExistsIndex = -1;
          for(int j = 0; j < curImgIndex; j ++){
            if(globalIndexes[j] == imageIndex){
              imageExistsIndex = j;
              break;
            }
          }
          // Provisional slot, replaced below when an existing slot matches.
          imageIndexes[i] = curImgIndex;
          if(imageExistsIndex == -1){
            if(battleUnitsImg[curImgIndex] == null){
              battleUnitsImg[curImgIndex] =Globals.loadImage((IMG_u0+imageIndex));
            }
            globalIndexes[curImgIndex] = (byte)imageIndex;
            curImgIndex ++;
          }else{
            imageIndexes[i] = (byte)imageExistsIndex;
          }
        }else{
          imageIndexes[i] = -1;
        }
      }
    }
  }

  /**
   * Loads the shared corpse, death and four hurt sheets into slots 12–17 when they are not present
   * yet.
   */
  public void addRIPandHurt(){
    if( battleUnitsImg[ DEAD_INDEX ] == null ) {
      battleUnitsImg[ DEAD_INDEX ] = Globals.loadImage( IMG_u_corpse );
    }
    if( battleUnitsImg[ DEATH_INDEX ] == null ) {
      battleUnitsImg[ DEATH_INDEX ] = Globals.loadImage( IMG_death );
    }
    for( int i = 0; i < 4; i ++ ) {
      if( battleUnitsImg[ HURT_INDEX + i ] == null ) {
        battleUnitsImg[ HURT_INDEX + i ] = Globals.loadImage( IMG_hurt0 + i );
      }
    }
  }

  /**
   * Runs each enabled on-attack trigger whose first parameter equals either army id: the pending
   * next state is saved as the return state, the trigger's follow-up is activated, and the trigger
   * is disabled so it fires once.
   */
  public void checkOnAttackTriggers( byte army1, byte army2 ) {
    for( int i = 0; i < Map.instance.triggersCount; i++ ) {
      byte type = Map.instance.triggers[ i * TRIGGERS_PARAM_COUNT + TRIGGER_TYPE ];
      byte enabled = Map.instance.triggers[ i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED ];
      if( type == TRIGGER_TYPE_ON_ATTACK && enabled != 0 ) {
        byte param1 = Map.instance.triggers[ i * TRIGGERS_PARAM_COUNT + TRIGGER_PARAM1 ];
        if( param1 == army1 || param1 == army2 ) {
          DisCanvas.instance.returnGameState = DisCanvas.instance.nextGameState;
          byte next = Map.instance.triggers[ i * TRIGGERS_PARAM_COUNT + TRIGGER_NEXT ];
          ArmyController.instance.activateTrigger( next );
          //disable trigger
          Map.instance.triggers[ i * TRIGGERS_PARAM_COUNT + TRIGGER_ENABLED ] = 0;
        }
      }
    }
  }
  
  /**
   * Sets up a shown battle. prepareEssential runs first because shuffleAnimation and drawUserBar
   * read units through the army1, army2 and selection it sets; nextGameState is set to the battle
   * state before checkOnAttackTriggers, which may save it as the state to return to.
   */
  public void prepare( byte firstArmy, byte secondArmy ) {
    ArmyCharacter ac1 = ( ArmyCharacter ) ArmyController.instance.armyVector.elementAt( firstArmy );
    ArmyCharacter ac2 = ( ArmyCharacter ) ArmyController.instance.armyVector.elementAt( secondArmy );
    XP_1 = 0;
    XP_2 = 0;
    fast = false;
    prepareEssential( firstArmy, secondArmy );
    a1x = ac1.x;
    a1y = ac1.y;
    a2x = ac2.x;
    a2y = ac2.y;
    // The background comes from the low six bits of the second army's tile: below 16 gives
    // background 2, 32 and up background 0, 16–31 background 1, and a town on the first army's
    // cell gives 3. Tile 69 keeps 69 & 63 = 5, so background 2.
    int curTileType = (0xFF & Map.instance.tiles[a2x][a2y]);
    curTileType = (curTileType & 0x3F);
    int locationType = 1;
    if( curTileType < 16 ) {
      locationType = 2;
    }
    if( curTileType >= 32 ) {
      locationType = 0;
    }
    if( Map.instance.isTownOnCellAi(a1x,a1y) != -1 ) {
      locationType = 3;//town
    }

    bg = Globals.loadImage( IMG_battle_bg0 + locationType );
    if( cursorImg == null ) {
      cursorImg = Globals.loadImage( IMG_battle_cursor );
    }
    if( shadowImg == null ) {
      shadowImg = Globals.loadImage( IMG_shadow );
    }
    if( lifeMeterImg == null ) {
      lifeMeterImg = Globals.loadImage( IMG_lifeMeter );
    }
    if( DisCanvas.instance.inventoryImg == null ){
      DisCanvas.instance.inventoryImg =Globals.loadImage( IMG_inventory );
    }

    DisCanvas.instance.cursorType = 0;
    createArrays();
    createArmyImg(firstArmy,false);
    createArmyImg(secondArmy,true);
    addRIPandHurt();
    resetAnimation();
    shuffleAnimation();
    DisCanvas.instance.nextGameState = GS_BATTLE;
    checkOnAttackTriggers( ac1.id, ac2.id );
    drawUserBar();
  }
  
  /**
   * Removes the three artefact effect bits from every battle record so effects from an earlier
   * battle do not carry into this one.
   */
  public void clearArtefactMagic(){
    for(int i = 0; i < ArmyController.instance.battleUnitsCount; i ++){
      ArmyController.instance.battleUnits[i*5+4] &= (~MASK_SPHERE_OF_POWER);
      ArmyController.instance.battleUnits[i*5+4] &= (~MASK_ARTEFACT_DEFENCE_OF_PARENTS);
      ArmyController.instance.battleUnits[i*5+4] &= (~MASK_ARTEFACT_WEB_OF_FEAR);
    }
  }

  /**
   * Removes the five spell bonus bits for initiative, damage and defence from every battle record.
   */
  public void clearMagic(){
    for(int i = 0; i < ArmyController.instance.battleUnitsCount; i ++){
      ArmyController.instance.battleUnits[i*5+4] &= (~MASK_INITIATIVE_10);
      ArmyController.instance.battleUnits[i*5+4] &= (~MASK_DAMAGE_10);
      ArmyController.instance.battleUnits[i*5+4] &= (~MASK_DEFENCE_20);
      ArmyController.instance.battleUnits[i*5+4] &= (~MASK_DAMAGE_33);
      ArmyController.instance.battleUnits[i*5+4] &= (~MASK_INITIATIVE_30);
    }
  }

  /**
   * Shared by prepare, computeChances and fastBattle: sets both armies, clears experience and the
   * finished flag, builds the initiative order and makes its first entry the attacker. The target
   * starts at position 1 of the other side: attacker 3 gives (1-0)*6+1 = 7, attacker 8 gives 1.
   */
  public void prepareEssential( byte firstArmy, byte secondArmy ) {
    army1 = firstArmy;
    army2 = secondArmy;
    XP_1 = 0;
    XP_2 = 0;
    battleFinished = false;
    attackSequence = new byte[12];//total 12 positions
    clearArtefactMagic();
    buildAttackSequence();
    currentTurn = 0;
    attackingUnitIndex = attackSequence[currentTurn];
    selectedUnitIndex = (byte)((1-attackingUnitIndex/6)*6+1);
    oldSelectedUnitIndex = selectedUnitIndex;
  }


  /**
   * Reads 168 records from the pack resource, each a one-byte length followed by that many bytes.
   * For four records the length byte is still read but replaced by a fixed size that does not fit
   * a byte. Any exception is printed, and the records after the failing one stay null.
   */
  public void readPakAnimation(){
    InputStream is = null;
    try{
      is = DisCanvas.openResource( getClass(), "/data.pak0" );
      DataInputStream dis = new DataInputStream( is );
      //total 168 animations
      for( short curAnimIndex = 0; curAnimIndex < 168; curAnimIndex ++ ) {
        int animSize = 0;
        animSize = dis.read();
        //sizes above 255 don't fit in one byte
        if( curAnimIndex == 80 ) {
          animSize = 0x1D7;
        }
        if( curAnimIndex == 82 ) {
          animSize = 0x135;
        }
        if( curAnimIndex == 158 ) {
          animSize = 0x137;
        }
        if( curAnimIndex == 163 ) {
          animSize = 0x33B;
        }
        animation[ curAnimIndex ] = new byte[ animSize ];
        for(int j = 0; j < animSize; j ++ ) {
          animation[ curAnimIndex ][ j ] = (byte)(dis.read() & 0xff);
        }
      }
      dis.close();
    } catch( Exception ex ) {
      ex.printStackTrace();
    }
  }
  

  /**
   * Allocates the animation table and counters, reads the pack and fixes the start indices used by
   * drawing and animStep; it must run before prepare, whose resetAnimation and shuffleAnimation
   * write into frames, ticks and justDead.
   */
  public void loadAnimation(){
    int animationsCount = 168;
    animation =new byte[animationsCount][];
    frames = new byte[21];
    ticks = new byte[21];
    justDead = new boolean[12];

    readPakAnimation();
    
    
    HEROES_ANIMATIONS = 0;
    NEUTRAL_ANIMATIONS = 64;
    BATTLE_ANIMATIONS = 71;
    DEAD_ANIMATION = 159;
    DEATH_ANIMATION = 160;
    HURT_ANIMATION = 161;
    resetAnimation();
    shuffleAnimation();
  }




  /**
   * Offset of a frame's 4-byte header, i.e. its first piece offset minus 4; frame 0 starts at 3,
   * right after the frame count and centre bytes.
   */
  public int getFrame(int index,int frameN){
    return getPiece(index,frameN,0)-4;
  }

  /**
   * Skips each earlier frame's 4-byte header plus 6 bytes per piece, then steps to the wanted
   * piece. If frame 0 has 2 pieces, piece 1 of frame 1 sits at 3 + (4+12) + 4 + 6 = 29.
   */
  public int getPiece(int index,int frameN,int pieceN){
    if( DisCanvas._a1() ) {
      return 0;
    }
    int fullSize = 0;
    fullSize +=   3;//header - frame count and center point
    for(int i = 0; i < frameN; i ++){
      int piecesCount = animation[index][fullSize+0];
      fullSize += 4; //info
      fullSize += piecesCount*6;//info
    }
    fullSize += 4;//info
    fullSize += pieceN*6;//info
    return fullSize;
  }


  /**
   * Maps a battle position to its record index in battleUnits: 0–5 read the first army's units,
   * 6–11 the second's. Returns -1 for positions outside 0–11, a missing or out-of-range army, or
   * an empty slot, and every getter below that takes a position checks for this -1.
   */
  public int getBattleUnitIndex(int i){
    if( DisCanvas._a0() ) {
      return 0;
    }
    if(i < 0 || i > 11){
      return -1;
    }
    ArmyCharacter ac;
    if(i < 6){
      if(army1 == -1){
        return -1;
      }
      if( ArmyController.instance.armyVector.size() <= army1 ) {
        return -1;
      }
      ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( army1 );
    }else{
      if(army2 == -1){
        return -1;
      }
      if( ArmyController.instance.armyVector.size() <= army2 ) {
        return -1;
      }
      ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( army2 );
    }
    return ac.units[i%6];
  }


  /**
   * Moves one column right in the on-screen column order 3–5, 0–2, 6–8, 9–11, keeping the row and
   * wrapping from 9 back to 3.
   */
  public byte[] nextUnitIndexOnRight = { 6, 7, 8, 0, 1, 2, 9, 10, 11, 3, 4, 5 };//0 -> 6, not 3
  /**
   * Moves one column left in the same order, wrapping from 3 to 9.
   */
  public byte[] nextUnitIndexOnLeft = { 3, 4, 5, 9, 10, 11, 0, 1, 2, 6, 7, 8 };//0 -> 3, not 6
  /**
   * Positions sorted by increasing screen y in unitPos (107, 118, 127, 130 … 191), so units lower
   * on screen are drawn later and overlap those above.
   */
  public byte[] drawingSequence = { 3, 4, 0, 5, 1, 6, 2, 7, 9, 8, 10, 11 };
  /**
   * Battle positions in turn order, highest initiative first; trailing -1 entries stand for units
   * that were dead or absent when it was built.
   */
  public byte[] attackSequence;
  public byte currentTurn;

  /**
   * Selection sort over the twelve positions: each pass takes the unplaced position with the
   * highest initiative among those with hit points left, ties going to the lower position because
   * the comparison is strict. Once no candidate remains each further pass writes -1, and humanTurn
   * follows whether the first attacker is on the first side.
   */
  public void buildAttackSequence() {
    int current = 0;
    for(int i = 0; i < 12; i ++ ){
      attackSequence[i] = -1;
    }
    current = 0;
    for(byte n = 0; n < 12; n ++ ){
      int max = -1;
      byte maxN = -1;
      for(byte i = 0; i < 12; i ++ ){
        boolean skip = false;
        for(int j = 0; j < 12; j ++ ){
          if(attackSequence[j] == i){
            skip = true;
          }
        }
        if(skip){
          continue;
        }
        int initiative = getInitiative(i);
        if(initiative > max && getHpLeft(i) > 0){
          max = initiative;
          maxN = i;
        }
      }
      attackSequence[current] = maxN;
      current ++;
    }
    humanTurn = (attackSequence[0]<6);
  }
  
  public void free(){
    for(int i = 0; i < 13; i ++){
      battleUnitsImg[i] = null;
    }
    battleUnitsImg[13] = null;
    battleUnitsImg = null;
    shadowImg = null;
    imageIndexes = null;
    DisCanvas.instance.inventoryImg = null;
    bg = null;
    cursorImg = null;
    System.gc();
  }



  /**
   * Plays the current hurt variant on the attack's target only in the attack state and until that
   * variant has looped once. For a whole-side attack it is drawn on every living unit of the
   * target's side, all sharing the frame counter of the hurt slot.
   */
  public void drawHurt( Graphics g, byte i ) {
    if(hurtAnimEnds){
      return;
    }
    boolean attacked = ( i == selectedUnitIndex );
    if( DisCanvas.instance.currGameState != GS_BATTLE_ATTACK || !attacked ) {
      return;
    }
    int attackingUnitDamage = getDamage( attackingUnitIndex );
    // Whole-side attackers have a damage code magnitude from 500 to 999; the same test recurs in
    // drawCursors, drawBattleInf, getKillCount, battleAttackTick, canAttack, fire and ai.
    boolean attackAll = Globals.abs( attackingUnitDamage ) >= 500 && Globals.abs( attackingUnitDamage ) < 1000;
    if( attackAll && selectedUnitIndex / 6 == i / 6 ) {
      attacked = true;
    }
    if( attackAll ) {
      byte init = (byte)( (i >= 6) ? 6 : 0 );
      for( byte j = init; j < init + 6; j ++ ) {
        if( getHpLeft( j ) > 0 ) {
          int x = unitPos[ j ];
          int y = unitPos[ j + 12 ];
          if( shaking ) {
            x += shakeX;
            y += shakeY;
          }
          drawFrame( g, x, y, HURT_ANIMATION + hurtType, HURT_INDEX + hurtType,
                     frames[ HURT_INDEX + hurtType ], true );
          System.out.println("hurt anim");
        }
      }
    } else {
      int x = unitPos[ i ];
      int y = unitPos[ i + 12 ];
      if( shaking ) {
        x += shakeX;
        y += shakeY;
      }
      drawFrame( g, x, y, HURT_ANIMATION +hurtType, HURT_INDEX+hurtType, frames[ HURT_INDEX+hurtType ], true );
    }
  }
  
  public void drawDeath( Graphics g, byte i ) {
    if( justDead[ i ] ) {
      drawFrame( g, unitPos[ i ], unitPos[ i + 12 ], DEATH_ANIMATION, DEATH_INDEX, frames[ DEATH_INDEX ], true );
    }
  }

  /**
   * Draws one animation frame around (x, y): each piece is a w×h rectangle of the sheet, and
   * clipping to its screen rectangle hides the rest of the sheet drawn at the shifted origin.
   * inBattle picks the battle image slots, otherwise map images loaded on first use.
   */
  public void drawFrame(Graphics g, int x, int y, int animIndex, int imageIndex, int frame, boolean inBattle){
    if( DisCanvas._a0() ) {
      return;
    }
    if( animIndex == -1 ) {
      return;
    }
    //get Frame start
    int frameStart = getFrame(animIndex, frame);
    //draw each part
    int piecesCount = animation[animIndex][frameStart + 0];
    // Centre and size bytes are masked to 0..255, while the piece positions below keep their sign
    // so pieces can lie left of or above the centre.
    int centerX = animation[animIndex][1] & 0xFF;
    int centerY = animation[animIndex][2] & 0xFF;
    for( int m = 0; m < piecesCount; m ++ ) {
      int pieceStart = getPiece(animIndex,frame,m);
      int xOffset = animation[animIndex][pieceStart+0] & 0xFF;
      int yOffset = animation[animIndex][pieceStart+1] & 0xFF;
      int w = animation[animIndex][pieceStart+2] & 0xFF;
      int h = animation[animIndex][pieceStart+3] & 0xFF;
      
      int posX = animation[animIndex][pieceStart+4];
      int posY = animation[animIndex][pieceStart+5];
      posX += x - centerX;
      posY += y - centerY;

      g.setClip( posX, posY, w, h );
      if( inBattle ) {
        g.drawImage( battleUnitsImg[ imageIndex ], posX - xOffset, posY - yOffset, 0 );
      } else {
        if( Map.instance.natureImg[ imageIndex ] == null ) {
          Map.instance.natureImg[ imageIndex ] = Globals.loadImage( DisCanvas.imgNames[ imageIndex ] );
        }
        g.drawImage( Map.instance.natureImg[ imageIndex ], posX - xOffset, posY - yOffset, 0 );
      }
    }
  }

  /**
   * Shadows go under the units in the same back-to-front order; each 31×13 shadow is placed 15 px
   * left of and 6 px above the unit point.
   */
  public void drawShadows(Graphics g){
    for(int n = 0; n < 12; n ++ ){
      byte i = drawingSequence[n];
      int unitType = getUnitType(i);
      if(unitType != -1){
        int x = unitPos[i] - 15;
        int y = unitPos[i+12] - 6;
        if( shaking ) {
          x += shakeX;
          y += shakeY;
        }
        g.setClip(x,y,31,13);
        g.drawImage(shadowImg, x, y, 0);
      }
    }
  }

  /**
   * Two passes: every unit and its death effect first, then the hurt effects, so a unit drawn
   * later cannot cover a hurt effect. In the attack state the attacker uses its second animation,
   * and a unit with zero hit points shows the corpse.
   */
  public void drawUnits(Graphics g){
    //first - draw units and death
    for(int n = 0; n < 12; n ++ ){
      byte i = drawingSequence[n];
      int unitType = getUnitType(i);
      if(unitType != -1){
        int animIndex = BATTLE_ANIMATIONS + unitType*2;
        int imageIndex = imageIndexes[i];
        if( imageIndex != -1 ) {
          if(DisCanvas.instance.currGameState == GS_BATTLE_ATTACK && attackingUnitIndex == i){
            animIndex ++;
          }
          if(getHpLeft(i) == 0){
            animIndex = DEAD_ANIMATION;
            imageIndex = DEAD_INDEX;
          }
          int x = unitPos[i];
          int y = unitPos[i+12];
          if( shaking ) {
            x += shakeX;
            y += shakeY;
          }
          drawFrame(g, x, y, animIndex, imageIndex, frames[i], true );
          drawDeath(g, i);
        }
      }
    }
    //second - draw hits
    for(int n = 0; n < 12; n ++ ){
      byte i = drawingSequence[n];
      int unitType = getUnitType(i);
      if(unitType != -1){
        int imageIndex = imageIndexes[i];
        if( imageIndex != -1 && imageIndex != DEAD_INDEX ) {
          // The hurt variant follows the attacker's damage code: negative gives 3, 501–539 gives
          // 1, 540–999 gives 2, anything else 0; draw also uses it to choose the shake strength.
          int damage = getDamage(attackingUnitIndex);
          hurtType = 0;
          if( damage < 0 ) {
            hurtType = 3;
          }
          if( damage > 500 && damage < 540 ) {
            hurtType = 1;
          }
          if( damage >= 540 && damage < 1000 ) {
            hurtType = 2;
          }
          drawHurt(g, i);
        }
      }
    }
  }


  /**
   * The cursor image holds two stacked markers: the clip shows the top half for the attacker and,
   * by drawing the image one height higher, the bottom half for targets. For a whole-side attacker
   * every occupied position of the selected side is marked.
   */
  public void drawCursors(Graphics g){
    int w = cursorImg.getWidth();
    int h = cursorImg.getHeight()/2;
    int x,y;
    x = unitPos[attackingUnitIndex] - w / 2;
    y = unitPos[attackingUnitIndex+12] - h / 2;
    if( shaking ) {
      x += shakeX;
      y += shakeY;
    }
    int color = 0;
    g.setClip(x,y,w,h);
    g.drawImage(cursorImg, x, y-color*h, 0);
    if(getBattleUnitIndex(selectedUnitIndex) == -1){
      return;
    }
    x = unitPos[selectedUnitIndex] - w / 2;
    y = unitPos[selectedUnitIndex+12] - h / 2;
    if( shaking ) {
      x += shakeX;
      y += shakeY;
    }
    color = 1;
    int damage = getDamage(attackingUnitIndex);
    boolean attackAll = Globals.abs(damage) >= 500 && Globals.abs(damage) < 1000;
    if( !attackAll ) {
      g.setClip(x,y,w,h);
      g.drawImage(cursorImg, x, y-color*h, 0);
    } else {
      for(int i = selectedUnitIndex / 6 * 6;i < selectedUnitIndex / 6 * 6 + 6;i ++ ){
        if(getBattleUnitIndex(i) != -1){
          x = unitPos[i] - w / 2;
          y = unitPos[i+12] - h / 2;
          if( shaking ) {
            x += shakeX;
            y += shakeY;
          }
          g.setClip(x,y,w,h);
          g.drawImage(cursorImg, x, y-color*h, 0);
        }
      }
    }
  }

  
  /**
   * Shaking starts in the attack state for hurt variants 1 and 2 and stops outside it; offsets are
   * random values shifted down by half the strength, 5 for variant 2 and 3 otherwise. Layers go
   * background, shadows, cursors, units, panels (outside the attack state on a human turn), bars,
   * the in-hand artefact for attacker types below 4, and the free cursor when no panel is open.
   */
  public void draw(Graphics g){
    if( DisCanvas.instance.currGameState == GS_BATTLE_ATTACK ) {
      if( hurtType == 1 || hurtType == 2 ) {
        shaking = true;
      }
    } else {
      shaking = false;
    }
    int shakeStrength = (hurtType == 2 ? 5 : 3);
    if( shaking ) {
      shakeX = Globals.rand( shakeStrength ) - shakeStrength / 2;
      shakeY = Globals.rand( shakeStrength ) - shakeStrength / 2;
    }
    int x = 0;
    int y = 17;
    if( shaking ) {
      x += shakeX;
      y += shakeY;
    }
    g.drawImage(bg, x, y, 0);
    drawShadows(g);
    drawCursors(g);
    drawUnits(g);
    if(DisCanvas.instance.currGameState != GS_BATTLE_ATTACK && humanTurn){
      if(drawLeftFrames){
        drawFrames(g, false);
      }
      if(drawRightFrames){
        drawFrames(g, true);
      }
    }
    drawUserBar(g);
    DisCanvas.instance.drawTopBar(g);
    if(DisCanvas.instance.currGameState == GS_BATTLE_SELECT_TARGET) {
      DisCanvas.instance.drawSoftBar(g, 429, 248);
    } else {
      DisCanvas.instance.drawSoftBar(g, 60, -1);
    }
    if( getUnitType(attackingUnitIndex) < 4 ) {
      DisCanvas.instance.drawArtInhand( g );
    }
    if(!drawAnyFrames){
      DisCanvas.instance.drawCursor(g);
    }
  }

  /**
   * Fills the two interface strings for the selected unit: name and level, then experience for
   * types below 42, hit points, damage or heal, the reach (6 for whole-side, else 1), initiative,
   * defence, an extra line for codes above 1000, and the army's leadership minus one for types
   * below 8 or above 41. Shown damage drops the 500/1000 code, so 1040 shows 40.
   */
  public void drawBattleInf(Graphics g){
    if( DisCanvas._a1() ) {
      return;
    }
    if( selectedUnitIndex == -1 ) {
      return;
    }
    ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(selectedUnitIndex < 6 ? (int)army1 : (int)army2);
    if( ac.units[ selectedUnitIndex % 6 ] == -1 ) {
      DisCanvas.instance.interfaceString[0] = "";
      DisCanvas.instance.interfaceTextId[0] = 0;
      DisCanvas.instance.interfaceString[1] = "";
      DisCanvas.instance.interfaceTextId[1] = 0;
      DisCanvas.instance.drawInterface(g);
      return;
    }
    int unitType = getUnitType(selectedUnitIndex);
    int hpTotal = getHpTotal(selectedUnitIndex);
    int hpLeft = getHpLeft(selectedUnitIndex);
    int damage = getDamage(selectedUnitIndex);
    int initiative = getInitiative(selectedUnitIndex);
    int defence = getDefence(selectedUnitIndex);
    int xp = getXP(selectedUnitIndex);
    int level = getLevel(selectedUnitIndex);
    short nextLevelXP = getXPNext(selectedUnitIndex);
    boolean attackAll = Globals.abs(damage) >= 500 && Globals.abs(damage) < 1000;
    String s = "";
    if( unitType < 42 ) {
      s = (String)Globals.mStringArr.elementAt( 398 )+":_"+xp+"/"+nextLevelXP+"^";
    }
    s += (String)Globals.mStringArr.elementAt( 337 )+":_"+hpLeft+"/"+hpTotal+"^"+(String)Globals.mStringArr.elementAt( (damage > 0)?(338):(339) )+":_";
    //1000 for range, 500 - mage
    s += Globals.abs(damage%500)+"^"+(String)Globals.mStringArr.elementAt( 340 )+":_"+((attackAll)?6:1)+"^"+(String)Globals.mStringArr.elementAt( 341 )+":_"+
    initiative+"^"+(String)Globals.mStringArr.elementAt( 292 )+":_"+defence;
    if(Globals.abs(damage) > 1000){
      s += "^"+(String)Globals.mStringArr.elementAt(342);
    }
    if( unitType < 8 || unitType > 41) {
      s+="^"+(String)Globals.mStringArr.elementAt( 343 )+":_"+(ac.leadership-1);
    }
    if( unitType < 42 ) {
      DisCanvas.instance.interfaceString[0] = ((String)Globals.mStringArr.elementAt( 85 + unitType ))+"^"+ (String)Globals.mStringArr.elementAt( 336 )+"_"+level;
    } else {
      DisCanvas.instance.interfaceTextId[0] = (short)(85 + unitType);
    }
    DisCanvas.instance.interfaceString[1] = s;
    DisCanvas.instance.drawInterface(g);
    int x = DisCanvas.instance.interfacePoints[0];
    int y = DisCanvas.instance.interfacePoints[1];
    drawBattleAvatar(g,x,y,selectedUnitIndex);
  }
  
  /**
   * Copies the prebuilt bar buffer to the screen at y 256; the no-argument drawUserBar rebuilds
   * that buffer when the selection, the turn or hit points change.
   */
  public void drawUserBar(Graphics g){
    int y = 256;
    g.setClip(0,y,SCREEN_W,USER_BAR_HEIGHT);
    g.drawImage(DisCanvas.instance.userBarBufferImg, 0, y, 0);
  }
  
  public void drawUserBar(){
    redrawUserBar(DisCanvas.instance.userBarBufferGraphics);
  }
  
  /**
   * Draws into the buffer at y 0 or straight to the screen at y 256, chosen by comparing g with
   * the buffer's Graphics. In battle the attacker is shown on its side when the selection is on
   * the other side or an empty slot, and the selection is always shown; on the army and artefact
   * screens only the current army's leader is shown on the left, the -1 call drawing nothing.
   */
  public void redrawUserBar(Graphics g){
    int y = 0;
    boolean drawToBuffer = (g == DisCanvas.instance.userBarBufferGraphics);
    if(!drawToBuffer){
      y = 256;
    }
    int currId = ArmyController.instance.getId();
    ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( currId );
    
    g.setClip(0,y,SCREEN_W,USER_BAR_HEIGHT);
    g.drawImage(DisCanvas.instance.userBarImg, 0, y, 0);
    g.drawImage(DisCanvas.instance.userBarImg, SCREEN_W-DisCanvas.instance.userBarImg.getWidth(), y, 0);
    if(DisCanvas.instance.currGameState != GS_ARMYSCREEN && DisCanvas.instance.currGameState != GS_ARTEFACT_EQUIP){
      if(attackingUnitIndex/6!=selectedUnitIndex/6 || getBattleUnitIndex(selectedUnitIndex) == -1){
        fillUserBar(g, attackingUnitIndex, attackingUnitIndex/6!= 0 );
      }
      fillUserBar(g, selectedUnitIndex, selectedUnitIndex/6!= 0 );
    }else{
      //draw only the army leader
      fillUserBar(g, -1, true );
      fillUserBar(g, ac.leader, false );
    }
  }
  
  /**
   * Avatars are 36×36 cells, five per row, in one sheet, and the clip leaves one cell visible.
   * Index 47 sits at column 47%5 = 2 and row 47/5 = 9, so the sheet shifts by 72 and 324 px;
   * negative indices use their absolute value.
   */
  public void drawAvatar(Graphics g, int x, int y, int index){
    g.setClip(x,y,36,36);
    int trueIndex = Globals.abs(index);
    int tileOffsetX = (trueIndex % 5) * 36;
    int tileOffsetY = (trueIndex / 5) * 36;
    g.drawImage(DisCanvas.instance.avatarsImg, x - tileOffsetX, y - tileOffsetY, 0);
  }

  /**
   * Uses the grave avatar at zero hit points and the empty one at -1 (no unit), otherwise the unit
   * type. For a hurt living unit the life meter covers the part below the remaining share: 60 of
   * 180 gives barHeight 12, so rows 12–35 get the overlay. A level-up mark is added when
   * needLevelUp holds and the unit is not overlevelled.
   */
  public void drawBattleAvatar(Graphics g, int x, int y, int i){
    int hpLeft = getHpLeft(i);
    int hpTotal = getHpTotal(i);
    int index = getUnitType(i);
    if(hpLeft == 0){
      index = 47;//grave
    }
    if(hpLeft < 0){
      index = 46;//empty
    }
    drawAvatar(g, x, y, index);
    if(index != 47 && index != 46){
      if(hpLeft != hpTotal && hpLeft != 0){
        int barHeight = hpLeft*36/hpTotal;
        g.setClip(x,y+barHeight,36,36-barHeight);
        g.drawImage(lifeMeterImg, x, y, 0);
      }
    }
    int battleIndex = getBattleUnitIndex(i);
    if(battleIndex != -1){
      short spells = ArmyController.instance.battleUnits[battleIndex*5+4];
      if( needLevelUp( battleIndex ) && ( spells & MASK_OVERLEVELLED ) == 0 ) {
        g.setClip(0,0,SCREEN_W,SCREEN_H);
        g.drawImage( DisCanvas.instance.levelUpImg, x + 36 - 6, y + 1, 0);
      }
    }
  }
  
  /**
   * Draws one unit's avatar and name/HP text into the bar: on the left with the avatar at x 8 and
   * text after it, on the right with the avatar at x 196 and text from x 129. Index -1 or an empty
   * position draws nothing.
   */
  public void fillUserBar(Graphics g, int index, boolean right){
    if( DisCanvas._a1() ) {
      return;
    }
    if(index == -1){
      return;
    }
    //getunit info
    int unitType = 0;
    int hpTotal = 0;
    int hpLeft = 0;
    unitType = getUnitType(index);
    hpTotal = getHpTotal(index);
    hpLeft = getHpLeft(index);
    int y = 0;
    boolean drawToBuffer = (g == DisCanvas.instance.userBarBufferGraphics);
    if(!drawToBuffer){
      y = 256;
    }
    int w = DisCanvas.instance.userBarImg.getWidth();
    int textWidth = w - 36 - 8 - 4;
    String s = "";
    s = (String)Globals.mStringArr.elementAt( 85 + unitType )+"^HP:_"+hpLeft+"/"+hpTotal;

    g.setClip(0,y,SCREEN_W,USER_BAR_HEIGHT);
    if(!right){
      if(unitType != -1){
        int x = 8;
        drawBattleAvatar(g,x,y+7,index);
        x += 36 + 3;
        StringProcessor stringProc = new StringProcessor( s, textWidth, 50, ( byte )2 );
        stringProc.drawCentered = true;
        stringProc.paintContent( g, x, y - 1 );
      }
    }else{
      if(unitType != -1){
        int x = 196;
        drawBattleAvatar(g,x,y+7,index);
        x = 129;
        StringProcessor stringProc = new StringProcessor( s, textWidth, 50, ( byte )2 );
        stringProc.drawCentered = true;
        stringProc.paintContent( g, x, y - 1 );
      }
    }
  }

  /**
   * Hit points clamped at 0, or -1 for no unit; callers rely on 0 meaning dead and -1 meaning
   * empty.
   */
  public int getHpLeft(int i){
    int anotherIndex = getBattleUnitIndex(i);
    if(anotherIndex == -1){
      return -1;
    }
    int hpLeft = ArmyController.instance.battleUnits[anotherIndex*5+1];
    if(hpLeft < 0){
      hpLeft = 0;
    }
    return hpLeft;
  }

  /**
   * Maximum hit points of a record: table value, plus 10% of it per level above maxLevel for
   * overlevelled units, plus 10% per level above 1 for types 0–7. Type 0 at level 3 gets 150 +
   * 150*2/10 = 180.
   */
  public short getHpTotalGlobal(int anotherIndex){
    if(anotherIndex == -1){
      return -1;
    }
    int unitType = ArmyController.instance.battleUnits[anotherIndex*5+0];
    short hpTotal = unitStaticParams[unitType*6+0];
    short level = ArmyController.instance.battleUnits[anotherIndex*5+3];
    short spells = ArmyController.instance.battleUnits[anotherIndex*5+4];
    int typeSection = 1;
    // typeSection becomes one more than the last section whose start type does not exceed this
    // type, or stays 1; the same search recurs in getDamage, getXPNextGlobal, needLevelUp and
    // checkLevelUp.
    for(int m = 0; m < 8; m ++){
      if(unitType >= DisCanvas.UNITS_TYPE_START[m]){
        typeSection = m+ 1;
      }
    }
    int maxLevel = DisCanvas.BUILDING_TYPE_COUNT[typeSection];
    if( unitType >= 8 && unitType <= 14 ) {
      maxLevel = 1;
    }
    if((spells & MASK_OVERLEVELLED) != 0){
      hpTotal += hpTotal*(level-maxLevel)/10;
    }
    if(unitType <= 7){
      hpTotal += (hpTotal*(level-1)/10);
    }
    return hpTotal;
  }
  
  public int getHpTotal(int i){
    int anotherIndex = getBattleUnitIndex(i);
    return getHpTotalGlobal(anotherIndex);
  }
  
  /**
   * Defence of a record: table value, plus the bonus of the first army in armyVector whose slots
   * hold the record, plus 25 for the parents' defence artefact, 20 for the defence spell and 20
   * for natural armour, capped at 100; at 100 makeDamageGlobal removes all damage.
   */
  public short getDefenceGlobal(int anotherIndex){
    if(anotherIndex == -1){
      return 0;
    }
    short unitType = ArmyController.instance.battleUnits[anotherIndex*5+0];
    ArmyCharacter ac = null;
    short defence = unitStaticParams[unitType*6+3];
    boolean found;
    for(int i = 0; i < ArmyController.instance.armyVector.size(); i ++){
      ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( i );
      found = false;
      for(int j = 0; j < 6; j ++){
        if(ac.units[j] == anotherIndex){
          found = true;
        }
      }
      if(found){
        break;
      }
    }
    if(ac != null){
      defence += ac.calculateDefence(unitStaticParams[unitType*6+3],unitType);
    }
    short spells = ArmyController.instance.battleUnits[anotherIndex*5+4];
    if((spells & MASK_ARTEFACT_DEFENCE_OF_PARENTS) != 0){
      defence += 25;
    }
    if((spells & MASK_DEFENCE_20) != 0){
      defence += 20;
    }
    if(ac.abilities[ABILITY_NATURAL_ARMOR]){
      defence +=20;
    }
    if( defence > 100 ) {
      defence = 100;
    }
    return defence;
  }
  
  public int getDefence(int i){
    return getDefenceGlobal( getBattleUnitIndex( i ) );
  }
  
  /**
   * Splits the code into kind flags and a base of abs(code) % 500, adds the army bonus, scales
   * overlevelled units by (10 + level - maxLevel)/10, adds base/10 per level above 1 for types
   * 0–7, applies the power sphere ×1.5, spells ×1.1 and ×1.33 and might +25%, then re-encodes the
   * kind. Code 1040 without bonuses gives base 40 and returns 1040; an empty position returns 0.
   */
  public int getDamage(int i){
    int anotherIndex = getBattleUnitIndex(i);
    if(anotherIndex == -1){
      return 0;
    }
    int unitType = ArmyController.instance.battleUnits[anotherIndex*5+0];
    ArmyCharacter ac = null;
    int damage = unitStaticParams[unitType*6+1];
    boolean isMage = Globals.abs(damage)/500 == 1;
    boolean isRange = Globals.abs(damage)/500 == 2;
    boolean isHealer = (damage < 0);
    damage = Globals.abs(damage)%500;
    if(i < 6 && army1 != -1){
      ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( army1 );
    }
    if(i >= 6 && army2 != -1){
      ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( army2 );
    }
    damage += ac.calculateDamage(damage);
    short level = ArmyController.instance.battleUnits[anotherIndex*5+3];
    short spells = ArmyController.instance.battleUnits[anotherIndex*5+4];
    int typeSection = 1;
    for(int m = 0; m < 8; m ++){
      if(unitType >= DisCanvas.UNITS_TYPE_START[m]){
        typeSection = m+ 1;
      }
    }
    int maxLevel = DisCanvas.BUILDING_TYPE_COUNT[typeSection];
    if( unitType >= 8 && unitType <= 14 ) {
      maxLevel = 1;
    }
    if((spells & MASK_OVERLEVELLED) != 0){
      damage = damage*(10+level-maxLevel)/10;
    }
    if(unitType <= 7){
      damage += (Globals.abs(unitStaticParams[unitType*6+1])%500)/10*(level-1);
    }
    if((spells & MASK_SPHERE_OF_POWER) != 0){
      damage = damage*150/100;
    }
    if((spells & MASK_DAMAGE_10) != 0){
      damage = damage*110/100;
    }
    if((spells & MASK_DAMAGE_33) != 0){
      damage = damage*133/100;
    }
    if(ac.abilities[ABILITY_MIGHT]){
      damage +=damage/4;//+25%
    }

    if(isMage){
      damage +=500;
    }
    if(isRange){
      damage +=1000;
    }
    if(isHealer){
      damage = -damage;
    }
    return damage;
  }
  
  /**
   * Table initiative, plus base/10 per level above 1 for types 0–7, +10 and +30 for the two
   * spells, the army bonus computed on that sum, and +50 for a leader whose army has first strike,
   * capped at 100. Type 0 at level 3 gets 50 + 5*2 = 60 before bonuses. -1 for an empty position
   * keeps it out of buildAttackSequence.
   */
  public int getInitiative(int i){
    int anotherIndex = getBattleUnitIndex(i);
    if(anotherIndex == -1){
      return -1;
    }
    int unitType = ArmyController.instance.battleUnits[anotherIndex*5+0];
    ArmyCharacter ac = null;
    if(i < 6 && army1 != -1){
      ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( army1 );
    }
    if(i >= 6 && army2 != -1){
      ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( army2 );
    }
    int initiative = unitStaticParams[unitType*6+2];
    if(unitType <= 7){
      initiative += (unitStaticParams[unitType*6+2]/10)*(ArmyController.instance.battleUnits[anotherIndex*5+3]-1);
    }
    short spells = ArmyController.instance.battleUnits[anotherIndex*5+4];
    if((spells & MASK_INITIATIVE_10) != 0){
      initiative += 10;
    }
    if((spells & MASK_INITIATIVE_30) != 0){
      initiative += 30;
    }
    initiative += ac.calculateInitiative(initiative);
    if(i % 6 == ac.leader && ac.abilities[ABILITY_FIRST_STRIKE]){
      initiative += 50;
    }
    if(initiative > 100){
      initiative = 100;
    }
    return initiative;
  }
  
  public int getXP(int i){
    int anotherIndex = getBattleUnitIndex(i);
    if(anotherIndex == -1){
      return -1;
    }
    return ArmyController.instance.battleUnits[anotherIndex*5+2];
  }
  
  public int getLevel(int i){
    int anotherIndex = getBattleUnitIndex(i);
    if(anotherIndex == -1){
      return -1;
    }
    return ArmyController.instance.battleUnits[anotherIndex*5+3];
  }
  
  /**
   * Experience needed for the next level. Types 0–7 use level² times the table value, so type 0 at
   * level 2 needs 4*150 = 600. Other types read the value of the type whose rank in their section
   * equals their level (fakeType), or their own type when overlevelled, which is then multiplied
   * by (level - maxLevel + 1)².
   */
  public short getXPNextGlobal(int anotherIndex){
    short unitType = ArmyController.instance.battleUnits[anotherIndex*5+0];
    short level = ArmyController.instance.battleUnits[anotherIndex*5+3];
    int typeSection = 1;
    for(int m = 0; m < 8; m ++){
      if(unitType >= DisCanvas.UNITS_TYPE_START[m]){
        typeSection = m+ 1;
      }
    }
    short fakeType = (short)(DisCanvas.UNITS_TYPE_START[typeSection-1] + level - 1);

    short spells = ArmyController.instance.battleUnits[anotherIndex*5+4];
    if((spells & MASK_OVERLEVELLED) != 0){
      fakeType = unitType;
    }
    
    short nextLevelXP;
    if( unitType <= 7 ){
      nextLevelXP = (short)(level*level*unitStaticParams[unitType*6+5]);
    }else{
      nextLevelXP = unitStaticParams[fakeType*6+5];
    }
    int maxLevel = DisCanvas.BUILDING_TYPE_COUNT[typeSection];
    if( unitType >= 8 && unitType <= 14 ) {
      maxLevel = 1;
    }
    if((spells & MASK_OVERLEVELLED) != 0){
      nextLevelXP = (short)(nextLevelXP*(level - maxLevel+1)*(level - maxLevel+1));
    }
    return nextLevelXP;
  }

  public short getXPNext(int i){
    int anotherIndex = getBattleUnitIndex(i);
    if(anotherIndex == -1){
      return -1;
    }
    return getXPNextGlobal(anotherIndex);
  }
  
  public int getUnitType(int i){
    int anotherIndex = getBattleUnitIndex(i);
    if(anotherIndex == -1){
      return -1;
    }
    return ArmyController.instance.battleUnits[anotherIndex*5+0];
  }

  /**
   * How many units one attack from position i reaches: 1 for single attacks, otherwise the living
   * units of the opposing side, or of its own side for a healer; computeChances and ai weigh
   * damage by it.
   */
  public int getKillCount(int i){
    int curUnitDamage = getDamage(i);
    boolean curUnitAttackAll = Globals.abs(curUnitDamage) >= 500 && Globals.abs(curUnitDamage) < 1000;
    if(!curUnitAttackAll){
      return 1;
    }
    int curSide = i/6;
    int otherSide = 1-curSide;
    if(curUnitDamage < 0){
      otherSide = curSide;
    }
    int otherUnitsCount = 0;
    for(int n = otherSide*6; n < otherSide*6+6; n ++ ){
      if(getHpLeft(n) > 0){
        otherUnitsCount ++;
      }
    }
    return otherUnitsCount;
  }
  
  /**
   * Draws a 2×3 panel of unit cells for one side under the top bar; the cell index is column*3 +
   * row, plus 6 on the right. The left panel mirrors its columns so positions 0–2 form the column
   * nearer the screen centre on both sides.
   */
  public void drawFrames(Graphics g, boolean right){
    int frameW = DisCanvas.instance.frameImg.getWidth();
    int frameH = DisCanvas.instance.frameImg.getHeight();
    int xOffset = 0;
    if( right ) {
      xOffset = SCREEN_W - frameW * 2;
    }
    int yOffset = 17;
    for(int i = 0; i < 2; i++){//x
      for(int j = 0; j < 3; j++){//y
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        int x;
        if( right ) {
          x = i * frameW + xOffset;
        } else {
          x = (1-i) * frameW + xOffset;
        }
        int y = j * frameH + yOffset;
        g.drawImage( DisCanvas.instance.frameImg, x, y, 0 );
        int indexInIndexTable = i*3+j;
        if ( right ) {
          indexInIndexTable += 6;
        }
        // The selection frame appears outside the artefact interface or in the listed states, in
        // another colour while healing; the red frame below marks a unit already picked for
        // exchange in selUnit.
        if( (!DisCanvas.instance.artInt ||
             DisCanvas.instance.currGameState == GS_HEALING ||
             DisCanvas.instance.currGameState == GS_CAPITAL_UNITS ||
             DisCanvas.instance.currGameState == GS_BATTLE ||
             DisCanvas.instance.currGameState == GS_BATTLE_ATTACK ||
             DisCanvas.instance.currGameState == GS_TRAINING_CAMP)
              && indexInIndexTable == selectedUnitIndex && DisCanvas.instance.nextGameState != GS_ARTEFACT_INF ) {
          g.setColor(SELECTION_COLOR);
          if(DisCanvas.instance.currGameState == GS_HEALING){
            g.setColor(0xD0DAFF);
          }
          g.drawRect(x + 8 - 1, y + 6 - 1, 37, 37);
        }
        if(indexInIndexTable == DisCanvas.instance.selUnit && DisCanvas.instance.nextGameState != GS_ARTEFACT_INF){
          g.setColor(0xFF0000);
          g.drawRect(x + 8 - 1, y + 6 - 1, 37, 37);
        }
        drawBattleAvatar(g,x+8,y+6,indexInIndexTable);
        if(getHpLeft(indexInIndexTable) != -1 && getHpTotal(indexInIndexTable) != -1){
          String s = getHpLeft(indexInIndexTable)+"/"+getHpTotal(indexInIndexTable);
          int w = Globals.getStringWidth(s);
          Globals.drawString(g, x + 5 + (44-w)/2, y + 44, s);
        }
      }
    }
  }

  
  /**
   * Gives each position a random tick and a random start frame within its idle animation so units
   * do not move in step.
   */
  public void shuffleAnimation(){
    for(int i = 0; i < 12; i ++){
      ticks[i] = (byte)Globals.rand(5);
      frames[i] = 0;
      int index = BATTLE_ANIMATIONS+getUnitType(i)*2;
      if(getHpLeft(i) == 0){
        index = DEAD_ANIMATION;//dead
      } else if( index != -1 ) {
        frames[i] = (byte)( Globals.rand( 10 ) % animation[ index ][ 0 ]);
      }
    }
  }
  
  /**
   * Zeroes all 21 counters, the three end flags and justDead before a battle starts.
   */
  public void resetAnimation(){
    for(int i = 0; i < 21; i ++){
      ticks[i] = 0;
      frames[i] = 0;
    }
    persAnimEnds = false;
    hurtAnimEnds = false;
    deathAnimEnds = false;
    for(int j = 0; j < 12; j ++){
      justDead[j] = false;
    }
  }

  /**
   * Advances slots 0–17 by one tick. Slots 13–17 run the death and hurt animations, slot 12 is
   * skipped, and 0–11 run the unit's idle animation, or its attack animation while it attacks and
   * has not finished one loop; dead units are held at frame 0. When the tick reaches the current
   * frame's delay byte the frame advances, and wrapping past the frame count raises the matching
   * end flag.
   */
  public void animStep(){
    for(int i = 0; i < 18; i ++){
      int index = -1;
      //only animate hurt and death or pers
      for( int j = 0; j < 4; j ++ ) {
        if( i == HURT_INDEX + j ) {
          index = HURT_ANIMATION + j;
        }
      }
      if( i == DEATH_INDEX ) {
        index = DEATH_ANIMATION;
      }
      if( index == -1 ) {
        int unitType = getUnitType( i );
        if( unitType == -1 ) {
          continue;
        }
        index = BATTLE_ANIMATIONS + unitType * 2;
        if( getHpLeft( i ) == 0 ) {
          frames[ i ] = 0;
          ticks[ i ] = 0;
          continue;
        }
      }
      if( DisCanvas.instance.currGameState == GS_BATTLE_ATTACK
          && attackingUnitIndex == i && !persAnimEnds ) {
        index ++;
      }

      ticks[ i ]++;
      int delay = animation[ index ][ getFrame( index,frames[ i ] ) + 1 ];
      if( ticks[ i ] >= delay ) {
        ticks[ i ] = 0;
        frames[ i ]++;
        if( frames[ i ] >= animation[ index ][ 0 ]){
          frames[ i ] = 0;
          if( DisCanvas.instance.currGameState == GS_BATTLE_ATTACK &&
              attackingUnitIndex == i) {
            persAnimEnds = true;
          }
          if( index == HURT_ANIMATION + hurtType ) {
            hurtAnimEnds = true;
          }
          if( index == DEATH_ANIMATION ) {
            // A finished death animation clears every justDead mark, so drawDeath stops for all
            // victims at once.
            for(int j = 0; j < 12; j ++){
              justDead[j] = false;
            }
            deathAnimEnds = true;
          }
        }
      }
    }
  }
  
  /**
   * Per-tick work in the battle state: second-side turns are played by ai, then animations, cursor
   * movement and cursor selection.
   */
  public void battleTick(){
    if(attackingUnitIndex/6 == 1){
      ai();
    }
    animStep();
    DisCanvas.instance.moveCursor();
    selectUnitOnCursor();
  }
  
  public void battleAttackTick(){
    if( DisCanvas._a1() ) {
      return;
    }
    // At tick 20 of the attack state the damage lands on the target, or on each position of its
    // side for a whole-side attack, using the code modulo 500 so a healer's negative value heals.
    // deathAnimEnds is raised first and only a kill in makeDamage lowers it, so an attack without
    // deaths does not wait for a death animation.
    if(DisCanvas.instance.gameStateTicks == 20){//anim starts
      int attackingUnitDamage = getDamage(attackingUnitIndex);
      int realDamage = attackingUnitDamage%500;
      boolean attackAll = Globals.abs(attackingUnitDamage) >= 500 && Globals.abs(attackingUnitDamage) < 1000;
      deathAnimEnds = true;//maybe not all die
      for(int j = 0; j < 12; j ++){
        justDead[j] = false;
      }
      if( !attackAll ) {
        makeDamage( selectedUnitIndex, realDamage );
      } else {
        for(int i = selectedUnitIndex / 6 * 6;i < selectedUnitIndex / 6 * 6 + 6;i ++ ){
          makeDamage( i, realDamage );
        }
      }
      drawUserBar();
    }
    animStep();
    DisCanvas.instance.moveCursor();
    // All three animations must have looped once before the turn passes; when nextTurn ends the
    // battle, endBattle has already chosen the next state.
    if(hurtAnimEnds && persAnimEnds && deathAnimEnds){
      //reset
      hurtAnimEnds = false;
      persAnimEnds = false;
      deathAnimEnds = false;
      nextTurn();
      if(!battleFinished){
        DisCanvas.instance.nextGameState = GS_BATTLE;
      }
    }
  }
  
  /**
   * Works only while no panel is open: the cursor's screen point plus 8 selects the position with
   * the smallest Manhattan distance under 21 px, or -1. A point 10 px right of and 8 px below a
   * unit is 18 away and selects it.
   */
  public void selectUnitOnCursor(){
    if(!humanTurn){
      return;
    }
    if(DisCanvas.instance.currGameState == GS_BATTLE_ATTACK){
      return;
    }
    if(!drawLeftFrames && !drawRightFrames){
      int minDist = 100*100;
      int minN = -1;
      int x = Map.instance.getScreenXFloat( DisCanvas.instance.cursorFloatX) + 8;
      int y = Map.instance.getScreenYFloat( DisCanvas.instance.cursorFloatY) + 8;
      for(int i = 0; i < 12; i ++){
        int dist = Globals.abs(unitPos[i] - x) + Globals.abs( unitPos[ i + 12 ] - y );
        if(dist < minDist && dist < 21){
          minDist = dist;
          minN = i;
        }
      }
      oldSelectedUnitIndex = selectedUnitIndex;
      selectedUnitIndex = (byte)minN;
      if(oldSelectedUnitIndex != selectedUnitIndex){
        drawUserBar();
      }
    }
  }
  
  /**
   * Swaps two positions, possibly across two armies, moving image slot and record index together.
   * Refused: a side whose army is -1; moving a leader to the other army (tooltip -451 when that
   * army's owner is 3 or more, else -452); and moving into an empty slot of the other army that
   * already holds as many units as its leadership (-450). Within one army the leader index follows
   * the swapped unit.
   */
  private void exchangeUnits(byte armyIndex1, byte armyIndex2, byte bUnit1, byte bUnit2) {
    ArmyCharacter [] ac = new ArmyCharacter[2];
    if(armyIndex1 != -1){
      ac[0] = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( armyIndex1 );
    }
    if( armyIndex2 != -1 ) {
      ac[1] = ( ArmyCharacter ) ArmyController.instance.armyVector.elementAt( armyIndex2 );
    }
    //exchange actual battle units
    if(armyIndex1 == -1 && (bUnit1/6 == 0 || bUnit2/6 == 0)){//own army missing
      return;
    }
    if(armyIndex2 == -1 && (bUnit1/6 == 1 || bUnit2/6 == 1)){//other army missing
      return;
    }
    if(bUnit1/6 != bUnit2/6 && (ac[bUnit1/6].leader == (byte)(bUnit1%6) || ac[bUnit2/6].leader == (byte)(bUnit2%6))){
      if( (ac[bUnit1/6].leader == (byte)(bUnit1%6) && ac[bUnit1/6].owner >= 3) || (ac[bUnit2/6].leader == (byte)(bUnit2%6) && ac[bUnit2/6].owner >= 3)) {
        DisCanvas.instance.toolTipStringId = -451;
      } else {
        DisCanvas.instance.toolTipStringId = -452;
      }
      DisCanvas.instance.nextGameState = GS_TOOLTIP;
      return;
    }
    if(bUnit1/6 != bUnit2/6 && ac[bUnit2/6].units[bUnit2%6] == -1 && ac[bUnit2/6].unitsCount() >= ac[bUnit2/6].leadership){
      //tooltip and exit
      DisCanvas.instance.toolTipStringId = -450;
      DisCanvas.instance.nextGameState = GS_TOOLTIP;
      return;
    }
    {
      short index = imageIndexes[bUnit1];
      imageIndexes[bUnit1] = imageIndexes[bUnit2];
      imageIndexes[bUnit2] = (byte)index;
    }
    //leadership checked
    //swap leaders here
    if(bUnit1/6 == bUnit2/6){
      if( ac[bUnit1/6].leader == (byte)(bUnit1%6)) {
        ac[ bUnit1/6 ].leader = (byte)( bUnit2 % 6 );
      }else if( ac[bUnit1/6].leader == (byte)( bUnit2 % 6 ) ) {
        ac[ bUnit1/6 ].leader = (byte)( bUnit1 % 6 );
      }
    }
    {
      short index = ac[bUnit1/6].units[bUnit1%6];
      ac[bUnit1/6].units[bUnit1%6] = ac[bUnit2/6].units[bUnit2%6];
      ac[bUnit2/6].units[bUnit2%6] = index;
    }
  }

  /**
   * Uses the artefact in ac's slot selArt on the unit at selectedUnitIndex of targetAc. Healing
   * and buff artefacts need both to be the same army, the fire and lightning spheres different
   * ones, and a mismatch changes nothing. A successful use deletes the artefact, sets the next
   * state to returnGameState and passes the turn when that state is the battle.
   */
  public void applyArtefact( ArmyCharacter ac, ArmyCharacter targetAc, byte returnGameState ) {
    if( DisCanvas.instance.selArt == -1 ) {
      return;
    }
    short unitIndex = targetAc.units[ selectedUnitIndex % 6 ];
    if( unitIndex == -1 ) {
      return;
    }
    switch( ac.slot[ DisCanvas.instance.selArt ] ) {
      case ARTEFACT_RESTORATION: {
        if( ac.id != targetAc.id ) {
          break;
        }
        // Dead units cannot be restored (-299) and unhurt ones gain nothing (-298); both return to
        // returnGameState with a tooltip and keep the artefact.
        if( ArmyController.instance.battleUnits[ unitIndex * 5 + 1 ] <= 0 ) {
          DisCanvas.instance.currGameState = returnGameState;
          DisCanvas.instance.toolTipStringId = -299;
          DisCanvas.instance.nextGameState = GS_TOOLTIP;
          break;
        }
        if( ArmyController.instance.battleUnits[ unitIndex * 5 + 1 ] == getHpTotal( selectedUnitIndex )) {
          DisCanvas.instance.currGameState = returnGameState;
          DisCanvas.instance.toolTipStringId = -298;
          DisCanvas.instance.nextGameState = GS_TOOLTIP;
          break;
        }
        // Negative damage heals through makeDamageGlobal, which scales it by (100 - defence)%, so
        // a unit with 20 defence regains 80, never above its maximum.
        makeDamage( selectedUnitIndex, -100 );
        ac.delArtefact( DisCanvas.instance.selArt );
        DisCanvas.instance.nextGameState = returnGameState;
        if( returnGameState == GS_BATTLE ) {
          nextTurn();
        }
        break;
      }
      case ARTEFACT_RESSURECTION: {
        if( ac.id != targetAc.id ) {
          break;
        }
        if( ArmyController.instance.battleUnits[ unitIndex * 5 + 1 ] > 0 ) {
          DisCanvas.instance.currGameState = returnGameState;
          DisCanvas.instance.toolTipStringId = -300;
          DisCanvas.instance.nextGameState = GS_TOOLTIP;
          break;
        }
        // Resurrection only applies to a dead unit and brings it back with 1 hit point.
        ArmyController.instance.battleUnits[ unitIndex * 5 + 1 ] = 1;
        ac.delArtefact( DisCanvas.instance.selArt );
        DisCanvas.instance.nextGameState = returnGameState;
        if( returnGameState == GS_BATTLE ) {
          nextTurn();
        }
        break;
      }
      case ARTEFACT_DEFENCE_OF_PARENTS: {
        if( ac.id != targetAc.id ) {
          break;
        }
        ArmyController.instance.battleUnits[ unitIndex * 5 + 4 ] |= MASK_ARTEFACT_DEFENCE_OF_PARENTS;
        ac.delArtefact( DisCanvas.instance.selArt );
        DisCanvas.instance.nextGameState = returnGameState;
        if( returnGameState == GS_BATTLE ) {
          nextTurn();
        }
        break;
      }
      case SPHERE_OF_RESTORATION: {
        if( ac.id != targetAc.id ) {
          break;
        }
        // Heals each position of the target's side; makeDamage skips dead ones.
        for(int i = selectedUnitIndex / 6 * 6; i < selectedUnitIndex / 6 * 6 + 6; i ++ ) {
          makeDamage( i, -50 );
        }
        ac.delArtefact( DisCanvas.instance.selArt );
        DisCanvas.instance.nextGameState = returnGameState;
        if( returnGameState == GS_BATTLE ) {
          nextTurn();
        }
        break;
      }
      case SPHERE_OF_LIFE: {
        if( ac.id != targetAc.id ) {
          break;
        }
        for(int i = selectedUnitIndex / 6 * 6; i < selectedUnitIndex / 6 * 6 + 6; i ++ ) {
          makeDamage( i, -100 );
        }
        ac.delArtefact( DisCanvas.instance.selArt );
        DisCanvas.instance.nextGameState = returnGameState;
        if( returnGameState == GS_BATTLE ) {
          nextTurn();
        }
        break;
      }
      case SPHERE_OF_FIRE: {
        if( ac.id == targetAc.id ) {
          break;
        }
        makeDamage( selectedUnitIndex, 50 );
        ac.delArtefact( DisCanvas.instance.selArt );
        DisCanvas.instance.nextGameState = returnGameState;
        if( returnGameState == GS_BATTLE ) {
          nextTurn();
        }
        break;
      }
      case SPHERE_OF_LIGHTING: {
        if( ac.id == targetAc.id ) {
          break;
        }
        makeDamage( selectedUnitIndex, 75 );
        ac.delArtefact( DisCanvas.instance.selArt );
        DisCanvas.instance.nextGameState = returnGameState;
        if( returnGameState == GS_BATTLE ) {
          nextTurn();
        }
        break;
      }
      case SPHERE_OF_POWER: {
        if( ac.id != targetAc.id ) {
          break;
        }
        ArmyController.instance.battleUnits[ unitIndex * 5 + 4 ] |= MASK_SPHERE_OF_POWER;
        ac.delArtefact( DisCanvas.instance.selArt );
        DisCanvas.instance.nextGameState = returnGameState;
        if( returnGameState == GS_BATTLE ) {
          nextTurn();
        }
        break;
      }
    }
  }
  
  /**
   * Moves the selection over the first army's six cells, columns 0–2 and 3–5: up and down wrap
   * within a column (0 up to 2, 5 down to 3), left and right switch column keeping the row. Fire
   * applies the chosen artefact to the selected unit and returns to the army screen.
   */
  public void healKey(int currKey){
    switch(currKey){
      case PM_UP:
        selectedUnitIndex --;
        if(selectedUnitIndex == -1){
          selectedUnitIndex = 2;
          break;
        }
        if(selectedUnitIndex == 2){
          selectedUnitIndex = 5;
          break;
        }
        break;
      case PM_RIGHT:
        if(selectedUnitIndex == 3){
          selectedUnitIndex = 0;
          break;
        }
        if(selectedUnitIndex == 4){
          selectedUnitIndex = 1;
          break;
        }
        if(selectedUnitIndex == 5){
          selectedUnitIndex = 2;
          break;
        }

        if(selectedUnitIndex == 0){
          selectedUnitIndex = 3;
          break;
        }
        if(selectedUnitIndex == 1){
          selectedUnitIndex = 4;
          break;
        }
        if(selectedUnitIndex == 2){
          selectedUnitIndex = 5;
          break;
        }
        break;
      case PM_DOWN:
        selectedUnitIndex ++;
        if(selectedUnitIndex == 3){
          selectedUnitIndex = 0;
          break;
        }
        if(selectedUnitIndex == 6){
          selectedUnitIndex = 3;
          break;
        }
        break;
      case PM_LEFT:
        if(selectedUnitIndex == 3){
          selectedUnitIndex = 0;
          break;
        }
        if(selectedUnitIndex == 4){
          selectedUnitIndex = 1;
          break;
        }
        if(selectedUnitIndex == 5){
          selectedUnitIndex = 2;
          break;
        }
        
        if(selectedUnitIndex == 0){
          selectedUnitIndex = 3;
          break;
        }
        if(selectedUnitIndex == 1){
          selectedUnitIndex = 4;
          break;
        }
        if(selectedUnitIndex == 2){
          selectedUnitIndex = 5;
          break;
        }
        break;
      case PM_FIRE:
        byte armyIndex = army1;
        ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( armyIndex );
        if( DisCanvas.instance.selArt != -1 ) {
          applyArtefact( ac, ac, GS_ARMYSCREEN );
        }
        break;
    }
  }
  
  /**
   * Same grid moves as healKey, except that right from column 0–2 opens the artefact interface.
   * Fire stores an occupied cell in selUnit, and a second fire on another cell swaps the two; soft
   * key 1 opens unit info for an occupied cell. Both actions are ignored in the training camp.
   */
  public void asKey(int currKey){
    ArmyCharacter ac;
    switch(currKey){
      case PM_UP:
        selectedUnitIndex --;
        if(selectedUnitIndex == -1){
          selectedUnitIndex = 2;
          break;
        }
        if(selectedUnitIndex == 2){
          selectedUnitIndex = 5;
          break;
        }
        break;
      case PM_RIGHT:
        if(selectedUnitIndex == 3){
          selectedUnitIndex = 0;
          break;
        }
        if(selectedUnitIndex == 4){
          selectedUnitIndex = 1;
          break;
        }
        if(selectedUnitIndex == 5){
          selectedUnitIndex = 2;
          break;
        }

        if(selectedUnitIndex == 0){
          DisCanvas.instance.artInt = true;
          break;
        }
        if(selectedUnitIndex == 1){
          DisCanvas.instance.artInt = true;
          break;
        }
        if(selectedUnitIndex == 2){
          DisCanvas.instance.artInt = true;
          break;
        }
        break;
      case PM_DOWN:
        selectedUnitIndex ++;
        if(selectedUnitIndex == 3){
          selectedUnitIndex = 0;
          break;
        }
        if(selectedUnitIndex == 6){
          selectedUnitIndex = 3;
          break;
        }
        break;
      case PM_LEFT:
        if(selectedUnitIndex == 3){
          selectedUnitIndex = 0;
          break;
        }
        if(selectedUnitIndex == 4){
          selectedUnitIndex = 1;
          break;
        }
        if(selectedUnitIndex == 5){
          selectedUnitIndex = 2;
          break;
        }
        
        if(selectedUnitIndex == 0){
          selectedUnitIndex = 3;
          break;
        }
        if(selectedUnitIndex == 1){
          selectedUnitIndex = 4;
          break;
        }
        if(selectedUnitIndex == 2){
          selectedUnitIndex = 5;
          break;
        }
        break;
      case PM_SOFT1:
        //menu exit
        if(DisCanvas.instance.currGameState == GS_TRAINING_CAMP){
          break;
        }
        ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( ArmyController.instance.getId() );
        if(ac.units[instance.selectedUnitIndex] != -1){
          //select by click
          DisCanvas.instance.nextGameState = GS_BATTLE_UNIT_INF;
        }
        break;
      case PM_FIRE:
        //menu exit
        if(DisCanvas.instance.currGameState == GS_TRAINING_CAMP){
          break;
        }
        byte armyIndex = ArmyController.instance.getId();
        ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( armyIndex );
        if(DisCanvas.instance.selUnit == -1){
          DisCanvas.instance.selUnit = selectedUnitIndex;
          if(ac.units[selectedUnitIndex] == -1){
              DisCanvas.instance.selUnit = -1;
          }
        }else if(DisCanvas.instance.selUnit != selectedUnitIndex){
          //exchange
          exchangeUnits(armyIndex, armyIndex, DisCanvas.instance.selUnit, selectedUnitIndex);
          DisCanvas.instance.selUnit = -1;
        }
        break;
    }
  }
  
  
  /**
   * Twelve cells of a town: 0–5 belong to the army at capitals[town][1] and 6–11 to
   * capitals[town][0]. Up and down wrap inside each column of three, left and right use the column
   * tables. Fire opens leader hiring when the side's army is -1 and unit hiring on an empty
   * right-side cell; otherwise the first fire picks a unit and the second swaps.
   */
  public void capitalUnitsKey(int currKey) {
    if( DisCanvas._a1() ) {
      return;
    }
    switch(currKey){
      case PM_UP:{
        selectedUnitIndex --;
        if(selectedUnitIndex == -1){
          selectedUnitIndex = 2;
          break;
        }
        if(selectedUnitIndex == 2){
          selectedUnitIndex = 5;
          break;
        }
        if(selectedUnitIndex == 5){
          selectedUnitIndex = 8;
          break;
        }
        if(selectedUnitIndex == 8){
          selectedUnitIndex = 11;
        }
        break;
      }
      case PM_RIGHT:{
        selectedUnitIndex = nextUnitIndexOnRight[selectedUnitIndex];
        break;
      }
      case PM_DOWN:{
        selectedUnitIndex ++;
        if(selectedUnitIndex == 3){
          selectedUnitIndex = 0;
          break;
        }
        if(selectedUnitIndex == 6){
          selectedUnitIndex = 3;
          break;
        }
        if(selectedUnitIndex == 9){
          selectedUnitIndex = 6;
          break;
        }
        if(selectedUnitIndex == 12){
          selectedUnitIndex = 9;
        }
        break;
      }
      case PM_LEFT:{
        selectedUnitIndex = nextUnitIndexOnLeft[selectedUnitIndex];
        break;
      }
      case PM_FIRE:{
        byte selectedIndex = DisCanvas.instance.capitals[DisCanvas.instance.currentTown][(1+selectedUnitIndex/6)%2];
        if(DisCanvas.instance.selUnit == -1){
          DisCanvas.instance.selUnit = selectedUnitIndex;
          if(selectedIndex == -1){
            DisCanvas.instance.nextGameState = GS_CAPITAL_HIRE_LEADER;
          }else{
            ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( selectedIndex );
            if(ac.units[selectedUnitIndex%6] == -1){
              if(selectedUnitIndex >= 6){
                DisCanvas.instance.nextGameState = GS_CAPITAL_HIRE_UNIT;
              }
              DisCanvas.instance.selUnit = -1;
            }
          }
        }else if(DisCanvas.instance.selUnit != selectedUnitIndex){
          //exchange
          byte armyIndex1 = DisCanvas.instance.capitals[DisCanvas.instance.currentTown][1];
          byte armyIndex2 = DisCanvas.instance.capitals[DisCanvas.instance.currentTown][0];
          exchangeUnits(armyIndex1, armyIndex2, DisCanvas.instance.selUnit, selectedUnitIndex);
          DisCanvas.instance.selUnit = -1;
        }
        break;
      }
    }
    // With no army on the left side, any selection there is reset to position 1.
    if(selectedUnitIndex < 6 && DisCanvas.instance.capitals[DisCanvas.instance.currentTown][1] == -1){
      selectedUnitIndex = 1;
    }
  }
  
  /**
   * With no panel open the keys move the free cursor; with a panel open they move the selection
   * inside its six cells. The second switch handles actions for every key, and the user bar is
   * rebuilt when the selection changed.
   */
  public void battleKeyProcess(int currKey){
    oldSelectedUnitIndex = selectedUnitIndex;
    if(!drawLeftFrames && !drawRightFrames){
      DisCanvas.instance.cursorHandle(currKey);
    }else{
      switch(currKey){
        case PM_UP:
          selectedUnitIndex --;
          if(selectedUnitIndex == -1){
            selectedUnitIndex = 2;
            break;
          }
          if(selectedUnitIndex == 2){
            selectedUnitIndex = 5;
            break;
          }
          if(selectedUnitIndex == 5){
            selectedUnitIndex = 8;
            break;
          }
          if(selectedUnitIndex == 8){
            selectedUnitIndex = 11;
          }
          break;
        case PM_RIGHT:
          selectedUnitIndex = nextUnitIndexOnRight[selectedUnitIndex];
          // The left panel covers 0–5, so moves landing on 6–8 fold back to 3–5; the right panel
          // folds 3–5 back to 6–8.
          if(drawLeftFrames){
            if(selectedUnitIndex == 6){
              selectedUnitIndex = 3;
            }else if(selectedUnitIndex == 7){
              selectedUnitIndex = 4;
            }else if(selectedUnitIndex == 8){
              selectedUnitIndex = 5;
            }
          }
          if(drawRightFrames){
            if(selectedUnitIndex == 3){
              selectedUnitIndex = 6;
              break;
            }
            if(selectedUnitIndex == 4){
              selectedUnitIndex = 7;
              break;
            }
            if(selectedUnitIndex == 5){
              selectedUnitIndex = 8;
              break;
            }
          }
          break;
        case PM_DOWN:
          selectedUnitIndex ++;
          if(selectedUnitIndex == 3){
            selectedUnitIndex = 0;
            break;
          }
          if(selectedUnitIndex == 6){
            selectedUnitIndex = 3;
            break;
          }
          if(selectedUnitIndex == 9){
            selectedUnitIndex = 6;
            break;
          }
          if(selectedUnitIndex == 12){
            selectedUnitIndex = 9;
          }
          break;
        case PM_LEFT:
          selectedUnitIndex = nextUnitIndexOnLeft[selectedUnitIndex];
          if(drawLeftFrames){
            if(selectedUnitIndex == 9){
              selectedUnitIndex = 0;
            }else if(selectedUnitIndex == 10){
              selectedUnitIndex = 1;
            }else if(selectedUnitIndex == 11){
              selectedUnitIndex = 2;
            }
          }
          if(drawRightFrames){
            if(selectedUnitIndex == 0){
              selectedUnitIndex = 9;
              break;
            }
            if(selectedUnitIndex == 1){
              selectedUnitIndex = 10;
              break;
            }
            if(selectedUnitIndex == 2){
              selectedUnitIndex = 11;
              break;
            }
          }
          break;
      }
    }
    switch( currKey ) {
      case PM_SOFT1:
        DisCanvas.instance.nextGameState = GS_BATTLE_MENU;
        break;
      case PM_FIRE: {
        int x = Map.instance.getScreenXFloat( DisCanvas.instance.cursorFloatX ) + 8;
        int y = Map.instance.getScreenYFloat( DisCanvas.instance.cursorFloatY ) + 8;
        currArtInhand = -1;
        // Fire inside the artefacts bar in the lower right picks an in-hand slot instead of
        // attacking: x above 224 is slot 0, 209–224 slot 1.
        if( x > 208 && y > 256 - DisCanvas.instance.artefactsBar.getHeight() ) {
          ArmyCharacter ac = ( ArmyCharacter )ArmyController.instance.armyVector.elementAt( army1 );
          currArtInhand = (x > 224) ? ( byte )0 : ( byte )1;
          if( ac.inhand[ currArtInhand ] != -1 ) {
            DisCanvas.instance.nextGameState = GS_BATTLE_USE_ITEM;
          }
          break;
        }
        fire();
        break;
      }
      case PM_NUM0:
        if( getBattleUnitIndex( selectedUnitIndex ) != -1 ) {
          DisCanvas.instance.nextGameState = GS_BATTLE_UNIT_INF;
        }
        break;
      case PM_NUM1:
        // Opening the left panel closes the right one and ends with the selection in 0–5, the last
        // check setting 1 otherwise; opening the right panel moves it into 6–11, falling back to
        // 7.
        drawLeftFrames = !drawLeftFrames;
        if(drawLeftFrames){
          drawRightFrames = false;
          if(getDamage(attackingUnitIndex) < 0){
            if(selectedUnitIndex < 6){
              selectedUnitIndex += 6;
            }
          }else{
            if(selectedUnitIndex >= 6){
              selectedUnitIndex -= 6;
            }
          }
        }
        if(!drawLeftFrames && !drawRightFrames){
          drawAnyFrames = false;
        }else{
          drawAnyFrames = true;
        }
        if(drawLeftFrames & selectedUnitIndex/6!=0){
          selectedUnitIndex = 1;
        }
        break;
      case PM_NUM3:
        drawRightFrames = !drawRightFrames;
        if(drawRightFrames){
          drawLeftFrames = false;
          if(selectedUnitIndex < 6){
             selectedUnitIndex += 6;
          }
        }
        if(!drawLeftFrames && !drawRightFrames){
          drawAnyFrames = false;
        }else{
          drawAnyFrames = true;
        }
        if(drawRightFrames&selectedUnitIndex/6!=1){
          selectedUnitIndex = 7;
        }
        break;
      case PM_NUM9:
        // Skips the current unit's turn.
        nextTurn();
        break;
      case PM_NUM7:
        DisCanvas.instance.useItem();
        break;
    }
    if(oldSelectedUnitIndex != selectedUnitIndex){
      drawUserBar();
    }
  }



  /**
   * Closing keys return to the saved state. Soft key 1 lists the leader's abilities in a message,
   * taking the army from the open town or else from the selection's side, and does nothing unless
   * DisCanvas.leader is set or when no army is found.
   */
  public void battleInfKeyProcess(int currKey){
    switch( currKey ) {
      case PM_SOFT2:
      case PM_FIRE:
      case PM_NUM0: {
        DisCanvas.instance.nextGameState = DisCanvas.instance.returnGameState;
        break;
      }
      case PM_SOFT1: {
        int armyIndex = -1;
        if( DisCanvas.instance.currentTown != -1 ) {
          armyIndex = DisCanvas.instance.capitals[DisCanvas.instance.currentTown][1];
        } else if( selectedUnitIndex >= -1 && selectedUnitIndex < 6 ) {
          armyIndex = army1;
        } else if( selectedUnitIndex >= 6 ) {
          armyIndex = army2;
        }
        if(!DisCanvas.instance.leader || armyIndex == -1){
          break;
        }
        ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt( armyIndex );

        //list the leader's abilities
        DisCanvas.instance.toolTipString = ((String)Globals.mStringArr.elementAt( 399 )) + ":^";
        if( ac.abilities[ ABILITY_TRAVEL_ITEMS ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 400 )) + "^";
        }
        if( ac.abilities[ ABILITY_ORBS ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 401 )) + "^";
        }
        if( ac.abilities[ ABILITY_RODS ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 402 )) + "^";
        }
        if( ac.abilities[ ABILITY_BANNER ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 403 )) + "^";
        }
        if( ac.abilities[ ABILITY_PATHFINDING ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 404 )) + "^";
        }
        if( ac.abilities[ ABILITY_LEADERSHIP ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 405 )) + "^";
        }
        if( ac.abilities[ ABILITY_MIGHT ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 406 )) + "^";
        }
        if( ac.abilities[ ABILITY_NATURAL_ARMOR ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 407 )) + "^";
        }
        if( ac.abilities[ ABILITY_ADVANCED_PATHFINDING ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 408 )) + "^";
        }
        if( ac.abilities[ ABILITY_ADVANCED_LEADERSHIP ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 409 )) + "^";
        }
        if( ac.abilities[ ABILITY_WEAPON_MASTER ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 410 )) + "^";
        }
        if( ac.abilities[ ABILITY_KEEN_SIGHT ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 411 )) + "^";
        }
        if( ac.abilities[ ABILITY_NATURAL_HEALING ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 412 )) + "^";
        }
        if( ac.abilities[ ABILITY_FIRST_STRIKE ] ) {
          DisCanvas.instance.toolTipString += "+" + ((String)Globals.mStringArr.elementAt( 414 )) + "^";
        }
        // The message avatar is the type stored in the leader's record.
        DisCanvas.instance.toolTipAvatarId = ArmyController.instance.battleUnits[ ac.units[ ac.leader ] * 5 + 0];
        DisCanvas.instance.nextTriggerId = -1;
        DisCanvas.instance.nextGameState = GS_MESSAGE;
        break;
      }
    }
  }
  
  /**
   * Estimates the first army's odds as 0–100; it runs prepareEssential, replacing the current
   * armies, experience and order. Each side's damage sums abs(code*reach) % 500 per position, and
   * chances = 10*HP1/damage2 - 10*HP2/damage1 + 50, clamped. HP1 300, damage2 60, HP2 200, damage1
   * 100 give 50 - 20 + 50 = 80. A second side without damage returns 100 before a first side
   * without damage returns 0.
   */
  public int computeChances(byte firstArmy, byte secondArmy){
    int chances = 50;
    prepareEssential(firstArmy, secondArmy);
    int army1TotalDamage = 0;
    for(int i = 0; i < 6; i ++){
      army1TotalDamage += Globals.abs(getDamage(i)*getKillCount(i))%500;
    }
    int army2TotalDamage = 0;
    for(int i = 6; i < 12; i ++){
      army2TotalDamage += Globals.abs(getDamage(i)*getKillCount(i))%500;
    }
    int army1TotalHP = 0;
    for(int i = 0; i < 6; i ++){
      army1TotalHP += getHpLeft(i);
    }
    int army2TotalHP = 0;
    for(int i = 6; i < 12; i ++){
      army2TotalHP += getHpLeft(i);
    }
    if(army2TotalDamage == 0){
      return 100;
    }
    if(army1TotalDamage == 0){
      return 0;
    }
    chances = 10*army1TotalHP/army2TotalDamage - 10*army2TotalHP/army1TotalDamage;
    chances += 50;
    if(chances < 0){
      chances = 0;
    }
    if(chances > 100){
      chances = 100;
    }
    return chances;
  }
  
  /**
   * Plays the whole battle through ai for both sides; with fast set, fire applies damage and calls
   * nextTurn at once, so the loop ends when nextTurn or archEndBattle sets battleFinished.
   */
  public void fastBattle(byte firstArmy, byte secondArmy){
    fast = true;
    prepareEssential(firstArmy, secondArmy);
    do{
      ai();
    }while(!battleFinished);
  }
  
  /**
   * True when a living unit of types 15–41 has a level above the rank its type holds in its
   * section, realLevel = type - section start + 1. Type 20 in a section starting at 19 has rank 2,
   * so level 3 needs an upgrade. False for an empty record, a dead unit, or a negative building
   * index.
   */
  public boolean needLevelUp(int battleIndex) {
    if( battleIndex == -1 ) {
      return false;
    }
    short hpLeft = ArmyController.instance.battleUnits[ battleIndex * 5 + 1 ];
    if( hpLeft <= 0 ) {
      return false;
    }
    short type = ArmyController.instance.battleUnits[ battleIndex * 5 + 0 ];
    if( type < 15 ) {
      return false;
    }
    if( type >= 42 ) {
      return false;
    }
    //determine section
    int typeSection = 1;
    for( int m = 0; m < 8; m ++ ) {
      if( type >= DisCanvas.UNITS_TYPE_START[ m ] ) {
        typeSection = m + 1;
      }
    }
    int realLevel = type - DisCanvas.UNITS_TYPE_START[ typeSection - 1 ] + 1;
    short level = ArmyController.instance.battleUnits[ battleIndex * 5 + 3 ];
    int buildingNeeded = DisCanvas.BUILDING_TYPE_START[ typeSection ] + level - 1 - 1 - 1;
    if( buildingNeeded < 0 ) {
      return false;
    }

    return realLevel < level;
  }
  
  /**
   * For each army whose owner % 3 is not 2, a unit needing an upgrade whose type is below section
   * start + building count moves up one type with full hit points when its owner's town has the
   * building for the next rank; a type equal to that sum gets the overlevelled flag. endBattle
   * calls it three times, so a unit can rise up to three types.
   */
  public void checkLevelUp() {
    for(int i = 0; i < ArmyController.instance.armyVector.size(); i ++ ) {
      ArmyCharacter ac = ( ArmyCharacter )ArmyController.instance.armyVector.elementAt( i );
      if( ac.owner % 3 == 2 ) {
        continue;
      }
      for(int j = 0; j < 6; j ++ )
      {
        if( needLevelUp( ac.units[ j ] )) {
          int typeSection = 1;
          short type = ArmyController.instance.battleUnits[ ac.units[ j ] * 5 + 0 ];
          for( int m = 0; m < 8; m ++ ) {
            if( type >= DisCanvas.UNITS_TYPE_START[ m ] ) {
              typeSection = m + 1;
            }
          }
          short realLevel = (short)( type - DisCanvas.UNITS_TYPE_START[ typeSection - 1 ] + 1 );
          int buildingNeeded = DisCanvas.BUILDING_TYPE_START[ typeSection ] + (realLevel + 1) - 1 - 1 - 1;
          if( type < DisCanvas.UNITS_TYPE_START[ typeSection - 1 ] + DisCanvas.BUILDING_TYPE_COUNT[ typeSection ]) {
            //upgrade only if the needed building exists
            if( DisCanvas.instance.capitals[ ac.owner ][ 3 + buildingNeeded ] != 0 ) {
              ArmyController.instance.battleUnits[ ac.units[ j ] * 5 + 0 ] ++;
              ArmyController.instance.battleUnits[ ac.units[ j ] * 5 + 1 ] = getHpTotalGlobal( ac.units[ j ] );
            }
          } else {
            if( type == DisCanvas.UNITS_TYPE_START[ typeSection - 1 ] + DisCanvas.BUILDING_TYPE_COUNT[ typeSection ]) {
              ArmyController.instance.battleUnits[ ac.units[ j ] * 5 + 4 ] |= MASK_OVERLEVELLED;
            }
          }
        }
      }
    }
  }
  
  /**
   * Raises a record's level. Types 8–41 get their table hit points. Heroes (0–7) get full hit
   * points and are offered the abilities below count they lack, except 2, where count comes from
   * ABILITIES_PER_LEVEL at the new level; reaching level 3 offers from 0–7. An owner-1 army takes
   * the first offer; owner 0 goes to ability selection unless a message is pending.
   */
  public void levelUp(byte win, int ind) {
    DisCanvas.instance.nextGameStateChanged = false;
    short type = ArmyController.instance.battleUnits[ ind * 5 + 0 ];
    if( type > 7 && type < 42) {
      ArmyController.instance.battleUnits[ ind * 5 + 3 ] ++;
      ArmyController.instance.battleUnits[ ind * 5 + 1 ] = unitStaticParams[ ArmyController.instance.battleUnits[ ind * 5 + 0 ] * 6 + 0 ];
    }
    if( type <= 7 ) {
      availAb = new byte[ 20 ];
      availAbCount = 0;

      ArmyCharacter ac = ( ArmyCharacter )ArmyController.instance.armyVector.elementAt( win );
      ArmyController.instance.battleUnits[ ind * 5 + 3 ] ++;
      byte count;
      if( ArmyController.instance.battleUnits[ ind * 5 + 3 ] <= 13 ) {
        count = ABILITIES_PER_LEVEL[ ArmyController.instance.battleUnits[ ind * 5 + 3 ]];
      } else {
        count = 14;
      }
      ArmyController.instance.battleUnits[ ind * 5 + 1 ] = getHpTotalGlobal( ind );
      for( byte i = 0; i < count; i ++ ) {
        if( i == 2 || ac.abilities[ i ] ) {
          continue;
        }
        availAb[ availAbCount ] = i;
        availAbCount ++;
      }
      if( availAbCount > 0 ) {
        if( ac.owner == 1 ) {
          //ai - choose the first one
          ac.abilities[ availAb[ 0 ]] = true;
          ac.postAbilitySelect( availAb[ 0 ]);
        } else {
          if( DisCanvas.instance.nextGameState != GS_MESSAGE ) {
            if( ac.owner == 0 ) {
              DisCanvas.instance.nextGameState = GS_SELECT_ABILITY;
              DisCanvas.instance.nextGameStateChanged = true;
            }
            if( !ArmyController.instance.aiTurn ) {
              DisCanvas.instance.returnGameState = GS_GAME;
            } else {
              DisCanvas.instance.returnGameState = GS_ENDOFTURN;
            }
          }
        }
      }
    }
  }
  
  /**
   * Shares the winner's kill experience, +25% with weapon master, equally among living units not
   * waiting for an upgrade, recording each share in xpGet: 300 becomes 375, and three such units
   * get 125 each. Only units counted in alive reach the division, so alive is never 0 there. A
   * unit reaching its next-level value levels at once, and owner 0 skips the results screen when
   * its leader levelled.
   */
  public void addXP( byte win ) {
    ArmyCharacter ac = ( ArmyCharacter )ArmyController.instance.armyVector.elementAt( win );
    byte alive = 0;
    int xp;
    if( win == army1 ) {
      xp = XP_1;
    } else {
      xp = XP_2;
    }

    if( ac.abilities[ABILITY_WEAPON_MASTER] ) {
      xp += xp/4;//increase xp by 25%
    }
    for( byte i = 0; i < 6; i ++ ) {
      if( ac.units[ i ] != -1 && !needLevelUp( ac.units[ i ])
          && ( ArmyController.instance.battleUnits[ ac.units[ i ] * 5 + 1 ] > 0) ) {
        alive ++;
      }
    }
    //array of xp changes used by then in menu draw
    boolean leaderLevelUp = false;
    for( byte i = 0; i < 6; i ++ ) {
      DisCanvas.instance.xpGet[i] = 0;
      if( ac.units[ i ] != -1 && !needLevelUp( ac.units[ i ])) {
        short hpLeft = ArmyController.instance.battleUnits[ ac.units[ i ] * 5 + 1 ];
        if( hpLeft > 0 ) {
          ArmyController.instance.battleUnits[ ac.units[ i ] * 5 + 2 ] += xp / alive;
          DisCanvas.instance.xpGet[i] = (short)( xp/alive );
          short unitXP = ArmyController.instance.battleUnits[ ac.units[ i ] * 5 + 2 ];
          short nextLevelXP = getXPNextGlobal( ac.units[ i ]);
          if( unitXP >= nextLevelXP) {
            levelUp( win, ac.units[ i ]);
            if( i == ac.leader ) {
              leaderLevelUp = true;
            }
          }
        }
      }
    }
    if( DisCanvas.instance.nextGameState != GS_MESSAGE ) {
      if( ac.owner == 0 && !leaderLevelUp ) {
        DisCanvas.instance.nextGameState = GS_XP_GET;
        if( !ArmyController.instance.aiTurn ) {
          DisCanvas.instance.returnGameState = GS_GAME;
        } else {
          DisCanvas.instance.returnGameState = GS_ENDOFTURN;
        }
      }
    }
  }

  /**
   * armyLoseId names the losing side, 0 first and 1 second. Battle-end triggers run first, and a
   * victory or defeat they set stops the rest. Otherwise experience and upgrades are handed out,
   * all of the loser's artefacts pass to the winner, and the winner loses two thirds of its
   * maximum move points, floored at 0 (a maximum of 12 costs 8).
   */
  public void endBattle( byte armyLoseId ) {
    byte armyLose = ( armyLoseId == 0 ? army1 : army2 );
    byte armyWin = ( armyLoseId == 1 ? army1 : army2 );
    victory = false;
    defeat = false;
    ArmyController.instance.checkBattleEndTriggers( armyWin, armyLose );
    if( victory || defeat ) {
      return;
    }
    winId = armyWin;
    addXP( armyWin );
    for( int i = 0; i < 3; i ++ ) {
      checkLevelUp();
    }
    ArmyCharacter acLose = ( ArmyCharacter )ArmyController.instance.armyVector.elementAt( armyLose );
    ArmyCharacter acWin = ( ArmyCharacter )ArmyController.instance.armyVector.elementAt( armyWin );

    if( acLose.slotcount > 0 ) {
      byte cnt = 0;
      String str = "";
      for( byte i = 0; i < acLose.slotcount; i ++ ) {
        for( byte j = 1; j <= acLose.counts[ i ]; j ++ ) {
          if( cnt > 0 ) {
            str += ",_";
          }
          str += ( String )Globals.mStringArr.elementAt( 159 + acLose.slot[ i ]);
          acWin.addArtefact( acLose.slot[ i ]);
          cnt ++;
        }
      }
      if( cnt > 0 ) {
        if( acWin.owner == 0 ) {
          DisCanvas.instance.toolTipString += "^" + ( String )Globals.mStringArr.elementAt( 416 );
          DisCanvas.instance.toolTipString += str;
        }
      }
    }
    
    //reduce movepoints
    boolean computerWin = false;
    if( acWin.owner == 1 ) {
      computerWin = true;
    }
    int mpdel = 2 * acWin.maxMP( acWin.owner, false ) / 3;
    if( acWin.movePoints - mpdel > 0 ) {
      acWin.movePoints -= mpdel;
    } else {
      acWin.movePoints = 0;
    }
    // A loser with owner below 3 is removed from armyVector, and every stored index above it
    // (towns, DisCanvas.id, armyWin) drops by one so it keeps naming the same army; owners of 3
    // and up stay as an empty army with owner winner + 3.
    if( acLose.owner < 3 ) {
      //remove the losing army
      shiftTownIndexes( armyLose );
      if( DisCanvas.instance.id > armyLose ) {
        DisCanvas.instance.id --;
      } else if( DisCanvas.instance.id == armyLose ) {
        DisCanvas.instance.id = -1;
      }
      if( armyWin > armyLose ) {
        armyWin --;
      }
      winId = armyWin;
      ArmyController.instance.armyVector.removeElementAt( armyLose );
      ArmyController.instance.initMap[ acLose.x ][ acLose.y ] = FREE_VALUE;
      ArmyController.instance.fillEnemyMap();
    } else {
      acLose.owner = ( byte )( acWin.owner + 3 );
      acLose.leader = -1;
      for(int i = 0; i < 6; i ++ )
      {
        acLose.units[ i ] = -1;
      }
    }
    // On a player turn a human win on a town cell hands that town to the winner; the next state
    // keeps pending ability selection or messages, otherwise the results screen, the map, or the
    // capital when the loser stayed as a town army. On an AI turn an AI win on a town cell
    // captures it the same way.
    if( !ArmyController.instance.aiTurn ) {
      if( ArmyController.instance.getOwner(armyWin) == 0 ){
        //set new owner
        if( Map.instance.isTownOnCellAi(acLose.x,acLose.y) != -1 ) {
          System.out.println("Player win!");
          DisCanvas.instance.capitals[Map.instance.layer3[DisCanvas.instance.currentTownId][5]][1] = armyWin;
          DisCanvas.instance.capitals[Map.instance.layer3[DisCanvas.instance.currentTownId][5]][4] = 0;
          Map.instance.layer3[DisCanvas.instance.currentTownId][4] = 0;
        }

        DisCanvas.instance.army.markArmy( armyWin );
      } else {
        DisCanvas.instance.army.unmarkArmy();
        ArmyController.instance.findNextHero(( byte )0);
      }
      if(DisCanvas.instance.nextGameState == GS_SELECT_ABILITY || DisCanvas.instance.nextGameState == GS_MESSAGE ){

      } else if( acLose.owner < 3 ) {
        if( DisCanvas.instance.nextGameState != GS_XP_GET ) {
          DisCanvas.instance.nextGameState = GS_GAME;
        }
      } else {
        DisCanvas.instance.nextGameState = GS_CAPITAL;
      }
    } else {
      if( computerWin ) {
        if( Map.instance.isTownOnCellAi( acWin.x, acWin.y ) != -1 ) {
          DisCanvas.instance.capitals[ Map.instance.layer3[ DisCanvas.instance.currentTownId ][ 5 ]][ 1 ] = armyWin;
          DisCanvas.instance.capitals[ Map.instance.layer3[ DisCanvas.instance.currentTownId ][ 5 ]][ 4 ] = 1;
          Map.instance.layer3[ DisCanvas.instance.currentTownId ][ 4 ] = 1;
          //find capital leader here
          DisCanvas.instance.findLeaderInCapital( DisCanvas.instance.currentTownId );
          acWin.isInTownAdditionalCheck = true;
          acWin.animShiftX =0;
          acWin.animShiftY =0;
        }
      }
      if( DisCanvas.instance.nextGameState == GS_SELECT_ABILITY || DisCanvas.instance.nextGameState == GS_MESSAGE ) {

      } else if( DisCanvas.instance.nextGameState != GS_XP_GET ) {
        DisCanvas.instance.nextGameState = GS_ENDOFTURN;
      }
    }
    ArmyController.instance.calculateSequence();
    ArmyController.instance.checkHasTownsTriggers();
    // army1 and army2 are rebuilt in side order from the loser and winner indices computed above.
    army1 = armyLoseId == 0 ? armyLose : armyWin;
    army2 = armyLoseId == 1 ? armyLose : armyWin;
  }


  /**
   * Keeps town army references valid after removeElementAt: indices above the removed one drop by
   * one, so removing army 2 turns 5 into 4.
   */
  public void shiftTownIndexes( byte armyLose ) {
    for( int i = 0; i < DisCanvas.instance.townsCount; i ++ ) {
      if( DisCanvas.instance.capitals[ i ][ 0 ] > armyLose ){
        DisCanvas.instance.capitals[ i ][ 0 ] --;
      }
      if( DisCanvas.instance.capitals[ i ][ 1 ] > armyLose) {
        DisCanvas.instance.capitals[ i ][1] --;
      }
    }
  }
  

  /**
   * Ends the battle when a side has no living unit, checking the first side first. Otherwise steps
   * circularly through attackSequence, restarting at 0 after 11 or at the first -1, until a living
   * unit is found; the target moves to position 1 of the other side unless the selection already
   * lies there. An open panel follows the attacker, left for a healer and right otherwise. Returns
   * true when the battle ended.
   */
  public boolean nextTurn(){
    //check if army is all dead
    boolean alive = false;
    for(int i = 0; i < 6; i ++ ){
      if(getHpLeft(i) > 0){
        alive = true;
      }
    }
    if(!alive){//first army
      endBattle( ( byte )0 );
      battleFinished = true;
      return true;
    }
    alive = false;
    for(int i = 6; i < 12; i ++ ){
      if(getHpLeft(i) > 0){
        alive = true;
      }
    }
    if(!alive){//second army
      endBattle( ( byte )1 );
      battleFinished = true;
      return true;
    }
    while(true){
      currentTurn ++;
      if(currentTurn > 11){
        currentTurn = 0;
      }
      if(attackSequence[currentTurn] == -1){
        currentTurn = 0;
      }
      if(getHpLeft(attackSequence[currentTurn]) > 0){
        break;
      }
    }
    attackingUnitIndex = attackSequence[currentTurn];
    humanTurn = true;
    if(selectedUnitIndex/6!= 1-attackingUnitIndex/6){
      selectedUnitIndex = (byte)((1-attackingUnitIndex/6)*6+1);
    }
    if(drawAnyFrames){
      if(getDamage(attackingUnitIndex) < 0){
        drawLeftFrames = true;
        drawRightFrames = false;
      }else{
        drawLeftFrames = false;
        drawRightFrames = true;
      }
    }
    if(!fast){
      drawUserBar();
    }
    return false;
  }
  
  
  /**
   * Whether the attacker may target position selected. Single-target attacks need a living unit
   * there. Damage dealers need the other side; whole-side and ranged attacks stop there. Melee
   * attackers in the back row are blocked while their front row lives, back-row targets while the
   * enemy front row lives, and from corners 0, 2, 6 and 8 the far corner while a unit between
   * lives. Healers may target only their own side.
   */
  public boolean canAttack(int selected){
    int attackingUnitDamage = getDamage(attackingUnitIndex);
    int anotherSelectedIndex = getBattleUnitIndex(selected);
    boolean rangeAttack = Globals.abs(attackingUnitDamage) >= 1000;
    boolean attackAll = Globals.abs(attackingUnitDamage) >= 500 && Globals.abs(attackingUnitDamage) < 1000;
    int attackingSide = attackingUnitIndex/6;
    int selectedSide = selected/6;

    if( !attackAll ) {
      //selected unit dont exist
      if(anotherSelectedIndex == -1){
        return false;
      }

      //selected unit is dead
      if(getHpLeft(selected) <= 0){
        return false;
      }
    }


    //unit can attack only other side
    if(attackingUnitDamage > 0){

      //cant attack myself
      if(selected == attackingUnitIndex){
        return false;
      }

      //if selected side = attacker side
      if(selectedSide == attackingSide){
        return false;
      }
      
      //attack-all hits the whole side
      if(attackAll){
        return true;
      }

      //if not range attack
      if(!rangeAttack){
        boolean someoneInEnemyFrontRow = false;
        //enemy row is selected side again
        for(int i = selectedSide*6; i < selectedSide*6+3; i ++ ){
          if(getHpLeft(i) > 0){
            someoneInEnemyFrontRow = true;
          }
        }
        boolean someoneInAttackingFrontRow = false;
        //attacking row is attacking side again
        for(int i = attackingSide*6; i < attackingSide*6+3; i ++ ){
          if(getHpLeft(i) > 0){
            someoneInAttackingFrontRow = true;
          }
        }
          boolean attackingUnitIsInBackRow = (attackingUnitIndex%6) > 2;
          boolean selectedUnitIsInBackRow = (selected%6) > 2;

          //cant attack from backrow if there are alive in frontrow
          if(attackingUnitIsInBackRow && someoneInAttackingFrontRow){
            return false;
          }

          //cant attack to backrow if there are alive in frontrow
          if(selectedUnitIsInBackRow && someoneInEnemyFrontRow){
            return false;
          }
          //cant reach the far corner while the units between are alive
          if(attackingUnitIndex == 2 && selected == 6 && (getHpLeft(7) > 0 || getHpLeft(8) > 0)){
            return false;
          }
          if(attackingUnitIndex == 0 && selected == 8 && (getHpLeft(7) > 0 || getHpLeft(6) > 0)){
            return false;
          }
          if(attackingUnitIndex == 6 && selected == 2 && (getHpLeft(1) > 0 || getHpLeft(0) > 0)){
            return false;
          }
          if(attackingUnitIndex == 8 && selected == 0 && (getHpLeft(1) > 0 || getHpLeft(2) > 0)){
            return false;
          }
          //same for the back row when the front row is empty
          if(attackingUnitIndex == 2 && !someoneInEnemyFrontRow && selected == 9 && (getHpLeft(10) > 0 || getHpLeft(11) > 0)){
            return false;
          }
          if(attackingUnitIndex == 0 && !someoneInEnemyFrontRow && selected == 11 && (getHpLeft(10) > 0 || getHpLeft(9) > 0)){
            return false;
          }
          if(attackingUnitIndex == 6 && !someoneInEnemyFrontRow && selected == 5 && (getHpLeft(4) > 0 || getHpLeft(3) > 0)){
            return false;
          }
          if(attackingUnitIndex == 8 && !someoneInEnemyFrontRow && selected == 3 && (getHpLeft(4) > 0 || getHpLeft(5) > 0)){
            return false;
          }
      }
    }else{
      //cant heal enemy
      if(selectedSide != attackingSide){
        return false;
      }
    }
    return true;
  }
  
  /**
   * Applies damage to a living position; when it dies it is marked for the death animation, the
   * shared death slot restarts, and the victim type's kill value goes to the other side, a
   * first-side death adding to XP_2.
   */
  public void makeDamage( int i, int realDamage ) {
    if(getHpLeft(i) <= 0){
      return;
    }
    int anotherSelectedIndex = getBattleUnitIndex(i);
    makeDamageGlobal( anotherSelectedIndex, realDamage );
    //on death add xp to the other side
    if(getHpLeft(i) <= 0){
      deathAnimEnds = false;
      justDead[i] = true;
      frames[DEATH_INDEX] = 0;
      ticks[DEATH_INDEX] = 0;
      if(i < 6){
        XP_2 += unitStaticParams[ArmyController.instance.battleUnits[anotherSelectedIndex*5+0]*6+4];
      }
      if(i >= 6){
        XP_1 += unitStaticParams[ArmyController.instance.battleUnits[anotherSelectedIndex*5+0]*6+4];
      }
    }
  }

  /**
   * Subtracts damage reduced by defence percent: 60 against 25 defence removes 60*75/100 = 45, and
   * negative damage heals. The local copy is reduced the same way and used to clamp the stored
   * value to the maximum and to 0; dead or missing records are ignored.
   */
  public void makeDamageGlobal( int anotherSelectedIndex, int realDamage ) {
    if(anotherSelectedIndex == -1){
      return;
    }
    short hpLeft = ArmyController.instance.battleUnits[anotherSelectedIndex*5+1];
    if(hpLeft <= 0){
      return;
    }
    short defence = getDefenceGlobal(anotherSelectedIndex);
    ArmyController.instance.battleUnits[anotherSelectedIndex*5+1] -= realDamage*(100-defence)/100;
    hpLeft -= realDamage*(100-defence)/100;
    short hpTotal = getHpTotalGlobal(anotherSelectedIndex);
    if( hpLeft > hpTotal ) {
      ArmyController.instance.battleUnits[anotherSelectedIndex*5+1] = hpTotal;
    }
    if( hpLeft < 0 ) {
      ArmyController.instance.battleUnits[anotherSelectedIndex*5+1] = 0;
    }
  }

  /**
   * Carries out the attack on the selection. In a shown battle it only enters the attack state and
   * restarts the counters, leaving the damage to battleAttackTick; in a fast battle the damage
   * lands at once unless applyArtefactAI marks an artefact turn, and the turn passes.
   */
  public void fire(){
    if(getBattleUnitIndex(selectedUnitIndex) == -1){
      return;
    }
    if( applyArtefactAI == -1) {
      if( !canAttack( selectedUnitIndex ) ) {
        return;
      }
    }

    if(fast){//fast battle applies damage at once
      int attackingUnitDamage = getDamage(attackingUnitIndex);
      int realDamage = attackingUnitDamage%500;
      boolean attackAll = Globals.abs(attackingUnitDamage) >= 500 && Globals.abs(attackingUnitDamage) < 1000;
      if( applyArtefactAI == -1 ) {
        if( !attackAll ) {
          makeDamage( selectedUnitIndex, realDamage );
        } else {
          for(int i = selectedUnitIndex / 6 * 6; i < selectedUnitIndex / 6 * 6 + 6; i ++ ) {
            makeDamage( i, realDamage );
          }
        }
      }
    }
    applyArtefactAI = -1;
    if(!fast){
      // Slots 13–17 are the death and hurt animations, restarted together with the attacker's own
      // counter.
      for(int i = 13; i < 18; i ++){
        ticks[i] = 0;
        frames[i] = 0;
      }
      DisCanvas.instance.nextGameState = GS_BATTLE_ATTACK;
      if(attackingUnitIndex != -1){
        ticks[attackingUnitIndex] = 0;
        frames[attackingUnitIndex] = 0;
      }
      persAnimEnds = false;
      hurtAnimEnds = false;
      deathAnimEnds = false;
    }else{
      nextTurn();
    }
  }

  /**
   * For each side, when its only occupied position holds an archangel or baroness type, that side
   * is declared the loser and the battle ends; ai calls it only in fast battles.
   */
  public boolean archEndBattle() {
    for( byte c = 0; c < 2; c ++ ) {
      boolean archExist = false;
      byte unitsCount = 0;
      for( byte i = ( c == 0 ?( byte )0 :( byte )6 ); i < ( c == 0 ? 6 : 12 ); i ++ ){
        int currUnit = getUnitType( i );
        if( currUnit > -1 ) {
          unitsCount ++;
          if( currUnit == UNIT_EMPIRE_ARCHANGEL || currUnit == UNIT_LEGION_BARONESS ) {
            archExist = true;
          }
        }
      }
      if( archExist && unitsCount == 1 ) {
        endBattle( c );
        battleFinished = true;
        return true;
      }
    }
    return false;
  }
  
  /**
   * Scores every position of the side the attacker acts on and picks the highest, ties going to
   * the lower position. If all scores stay below -70000, so that no position can be targeted, the
   * turn is skipped.
   */
  public void ai(){
    if( fast ) {
      if( archEndBattle() ) {
        return;
      }
    }
    
    humanTurn = false;
    int attackingUnitDamage = getDamage(attackingUnitIndex);
    int attackingRealDamage = attackingUnitDamage%500;
    int attackingSide = attackingUnitIndex/6;
    //side can be healed
    int selectedSide = 1-attackingSide;
    // A negative real damage means a healer, which scores its own side.
    if(attackingRealDamage < 0){
      selectedSide = attackingSide;
    }
    int attackingUnitsCount = 0;
    //to determine how many rounds can be lost - if enemy can slaughter our units with few attacks
    for(int i = attackingSide*6; i < attackingSide*6+6; i ++ ){
      if(getHpLeft(i) > 0){
        attackingUnitsCount ++;
      }
    }


    int attackedUnitsCount = 0;
    for(int i = selectedSide*6; i < selectedSide*6+6; i ++ ){
      if(getHpLeft(i) > 0){
        attackedUnitsCount ++;
      }
    }


    int selectedTotalDamage = 0;
    for(int i = selectedSide*6; i < selectedSide*6+6; i ++ ){
      selectedTotalDamage += Globals.abs(getDamage(i)*getKillCount(i))%500;
    }
    int attackingTotalDamage = 0;
    for(int i = attackingSide*6; i < attackingSide*6+6; i ++ ){
      attackingTotalDamage += Globals.abs(getDamage(i)*getKillCount(i))%500;
    }

    int attackingTotalHP = 0;
    for(int i = attackingSide*6; i < attackingSide*6+6; i ++ ){
      attackingTotalHP += getHpLeft(i);
    }
    int looseTurnsCount;
    if(selectedTotalDamage == 0){
      looseTurnsCount = 1000;
    }else{
      // Estimates how long the attacker's side lasts: turns the enemy needs to remove its hit
      // points, times 1.5 per living unit. 300 HP against 100 enemy damage with 4 units gives 3*6
      // = 18.
      looseTurnsCount = Globals.ceilDiv(attackingTotalHP,selectedTotalDamage)*(attackingUnitsCount*3/2);
    }

    int attackingUnitType = getUnitType( attackingUnitIndex );
    ArmyCharacter attackingAc = ( ArmyCharacter )ArmyController.instance.armyVector.elementAt( attackingUnitIndex < 6 ?( int )army1 :( int )army2 );
    
    //calculate koeff
    int[] koef = new int[12];
    // Positions that cannot be chosen keep -100000 and dead ones get -100001, far below any valid
    // target.
    for(int i = 0; i < 12; i ++ ){
      koef[i] = -100000;
    }
    for( int i = selectedSide*6; i < selectedSide*6+6; i ++ ) {
      koef[i] = 0;
      if(!canAttack(i)){
        koef[i] = -100000;
      }else{
        int hpTotal = getHpTotal(i);
        int hpLeft = getHpLeft(i);
        if(hpLeft <= 0){
          koef[i] = -100001;
        }else{
          int damage = getDamage(i);
          int realDamage = Globals.abs(damage%500);
          boolean attackAll = Globals.abs(damage) >= 500 && Globals.abs(damage) < 1000;
          int killCount = (attackAll)?attackingUnitsCount:1;
          int healCount = (attackAll)?attackedUnitsCount:1;

          boolean isInFrontRow = (i%6) < 3;

          if(attackingUnitDamage < 0){
            //healer prefers hurt units
            koef[i] -= hpLeft*3/2;
            // A healer prefers hurt units: maximum 180 with 30 left scores -45 + 10*180/31 (58) +
            // realDamage/3.
            koef[i] += 10*hpTotal/(hpLeft+1);
            koef[i] += realDamage/3;
          }
          if(attackingUnitDamage > 0){
            //prefer dangerous targets
            if(damage > 0){
              // Threat of a target: its real damage times how many units it reaches, per hit
              // point, so 40 damage at 90 HP scores 100*40/100 = 40; healers use factor 101.
              koef[i] += 100*realDamage*killCount/(hpLeft+10);
            }else{
              koef[i] += 101*realDamage*healCount/(hpLeft+10);
            }

            // Front-row targets gain 30; a target this attack can kill gains 50 minus the
            // overkill, and an exact kill 35 more: 50 damage against 45 HP adds 45, against 50 HP
            // adds 85.
            if(isInFrontRow){
              koef[i] += 30;
            }
            //kill if possible
            if(hpLeft <= attackingRealDamage){
              //here kill bonus
              koef[i] += 50 - (attackingRealDamage - hpLeft);// near to kill enemies are better to kill first
            }
            //exact kill bonus
            if(hpLeft == attackingRealDamage){
              koef[i] += 35;
            }
            if( attackingTotalDamage != 0 ) {
              // Targets that would take longer to wear down than the side is expected to last lose
              // 20, the rest gain 20.
              if( (hpLeft / attackingTotalDamage) > looseTurnsCount ) {
                koef[i] -= 20;
              } else {
                koef[i] += 20;
              }
            }
            if( i %6 == 1 || i % 6 == 4 ) {
              //middle position bonus
              koef[i] += 7;
            }
          }
        }
      }
    }
    //heal with artefact 0 in hand if someone is hurt enough
    applyArtefactAI = -1;
    // A hero holding a restoration artefact uses the first one found on the first own living unit
    // missing more than 75 HP and ends its action; when no unit is hurt that much the search stops
    // without looking at the other hand.
    if( attackingUnitType < 8 ) {//if hero
      for( int n = 0; n < 2; n ++ ) {
        byte slot =attackingAc.inhand[ n ];
        if( slot != -1 ) {
          byte artefact = attackingAc.slot[ slot ];
          if( artefact == ARTEFACT_RESTORATION ) {
            for( int i = attackingSide*6; i < attackingSide*6+6; i ++ ) {
              int hpTotal = getHpTotal(i);
              int hpLeft = getHpLeft(i);
              if( hpLeft > 0 && hpTotal -hpLeft > 75 ) {
                DisCanvas.instance.selArt = slot;
                ArmyCharacter targetAc = ( ArmyCharacter )ArmyController.instance.armyVector.elementAt( i < 6 ?( int )army1 :( int )army2 );
                selectedUnitIndex = (byte)i;
                applyArtefact(attackingAc, targetAc, DisCanvas.instance.currGameState );
                if( fast ) {//in a shown battle applyArtefact has ended the turn
                  applyArtefactAI = slot;
                  fire();
                }
                return;
              }
            }
            break;
          }
        }
      }
    }
    int maxKoef = -100000;
    for(int i = 0; i < 12; i ++ ) {
      if( koef[i] > maxKoef ) {
        maxKoef = koef[i];
        selectedUnitIndex = (byte)i;
      }
    }
    if( maxKoef < -70000 ) {
      nextTurn();
      return;
    }
    fire();
  }


}
