/*
 * Collects the game's shared constants in one place: screen and bar sizes, game-state codes,
 * owner, target and cursor codes, ability, artefact and unit ids, bit masks, record field indices
 * with their widths, trigger and confirm codes, AI tuning numbers, storage names and image ids. It
 * holds no state and no methods, so no call order applies. Most groups are runs of consecutive
 * codes. Several pair a set of field indices with a count equal to the number of those indices,
 * and the two must change together when a field is added.
 */
package dalbelio.disciples;

/**
 * Every field of an interface is implicitly public, static and final, and each one here is a
 * compile-time constant, so Java copies its value into every class that uses it; after changing a
 * value, rebuild all classes that refer to it, not just this one. Classes that implement the
 * interface can use the names without qualifying them.
 */
public interface GlobalConstants {
	
	// constants ---------------------------------------------------------------------------------------------------------
	public static final int				SCREEN_W								= 240;
	public static final int				SCREEN_H								= 320;
	
	/**
	 * Byte constants must stay within -128..127; 64 and the three bar heights fit. The same limit
	 * holds for every later byte group, so raising a value past 127 needs a wider type first.
	 */
	public static final byte			MAX_ARMIES								= 64;
	public static final byte			TOP_BAR_HEIGHT							= 17;
	public static final byte			SOFT_BAR_HEIGHT							= 14;
	public static final byte			USER_BAR_HEIGHT							= 50;
	
	/**
	 * These are shorts. If the bar starts at LOADING_OFFSET_X, it ends at 50 + 139 = 189, inside
	 * SCREEN_W 240.
	 */
	public static final short			LOADING_OFFSET_X						= 50;
	public static final short			LOADING_BAR_BOTTOM_OFFSET				= 15;
	public static final short			LOADING_BAR_WIDTH						= 139;
	public static final short			LOADING_OFFSET_Y						= 3;
	
	public static final int				SOFT_TEXT_OFFSET_X						= 5;
	public static final int				SOFT_TEXT_OFFSET_Y						= 1;
	
	public static final int				FRAME_SKIP								= 4;
	
	public static final int				XP_COST									= 3;
	public static final int				MAIN_MENU_ITEM_SPACE					= 3;
	/**
	 * Colours are six hex digits in 0xRRGGBB form with no alpha byte; ATTACKING_SELECTION_COLOR
	 * 0xFF0000, for example, is full red with no green or blue.
	 */
	public static final int				MENU_ITEM_ACTIVE_COLOR					= 0xF5EDDB;
	public static final int				MENU_ITEM_COLOR							= 0x8D9381;
	public static final int				ATTACKING_SELECTION_COLOR				= 0xFF0000;
	public static final int				SELECTION_COLOR							= 0xFFFFEF;

	/**
	 * TILE_SIZE here and CELL_SIZE further down both equal 16, one as int and one as byte, so
	 * changing one leaves the other as it is.
	 */
	public static final int				TILE_SIZE								= 16;
	/**
	 * With 8 tiles per row at TILE_SIZE 16, one row spans 8 * 16 = 128 pixels.
	 */
	public static final int				TILES_IN_ROW							= 8;
	
	public static final int				MAGIC_ICON_WIDTH						= 16;
	public static final int				MAGIC_ICON_HEIGHT						= 16;
	public static final int				MAGIC_FLAG_DISTANCE						= 15;
	
	/**
	 * Five avatars of AVATAR_WIDTH 36 make a row 5 * 36 = 180 pixels wide.
	 */
	public static final int				AVATARS_IN_ROW							= 5;
	public static final int				AVATAR_OFFSET_X							= 8;
	public static final int				AVATAR_OFFSET_Y							= 6;
	public static final int				AVATAR_WIDTH							= 36;
	public static final int				AVATAR_HEIGHT							= 36;
	public static final int				AVATAR_POS_X							= 8;
	public static final int				AVATAR_POS_Y							= 7;
	
	/**
	 * These four avatar indices are consecutive, 46 to 49. They are a separate numbering from the
	 * building codes 50 to 55 below, so AVATAR_IMPERIAL_CAPITAL 48 and CAPITAL_IMPERIAL 50 cannot
	 * be swapped for each other.
	 */
	public static final int				AVATAR_EMPTY							= 46;
	public static final int				AVATAR_SKULL							= 47;
	public static final int				AVATAR_IMPERIAL_CAPITAL					= 48;
	public static final int				AVATAR_NEUTRAL_TOWN						= 49;
	
	/**
	 * Game-state codes are distinct bytes from 0 to 60, but the numbering skips 3, 7 and 8. They
	 * do not form a dense 0..n range, and the largest value, 60, is not the number of states.
	 */
	public static final byte			GS_MAIN_LOAD							= 0;
	public static final byte			GS_MAIN_MENU							= 1;
	public static final byte			GS_GAME									= 2;
	public static final byte			GS_LOAD_GAME							= 4;
	public static final byte			GS_HELP									= 5;
	public static final byte			GS_ABOUT								= 6;
	public static final byte			GS_CONFIRM_EXIT							= 9;
	public static final byte			GS_EXIT									= 10;
	public static final byte			GS_MINIMAP								= 11;
	public static final byte			GS_BATTLE								= 12;
	public static final byte			GS_ARTEFACT								= 13;
	public static final byte			GS_ENDOFTURN							= 14;
	public static final byte			GS_BATTLE_ATTACK						= 15;
	public static final byte			GS_INGAME_MENU							= 16;
	public static final byte			GS_ARMYSCREEN							= 17;
	public static final byte			GS_BATTLE_UNIT_INF						= 18;
	public static final byte			GS_CAPITAL								= 19;
	public static final byte			GS_TOWN									= 20;
	public static final byte			GS_CAPITAL_BUILD						= 21;
	public static final byte			GS_CAPITAL_UNITS						= 22;
	public static final byte			GS_CAPITAL_SPELLS						= 23;
	public static final byte			GS_CAPITAL_BUILD_MENU					= 24;
	public static final byte			GS_ARTEFACT_EQUIP						= 25;
	public static final byte			GS_CAPITAL_HIRE_UNIT					= 26;
	public static final byte			GS_ARTEFACT_INF							= 27;
	public static final byte			GS_CAPITAL_HIRE_LEADER					= 28;
	public static final byte			GS_HEALING								= 29;
	public static final byte			GS_SELL_ARTEFACTS						= 30;
	public static final byte			GS_ARTEFACT_ACTION						= 31;
	public static final byte			GS_BATTLE_MENU							= 32;
	public static final byte			GS_CAPITAL_UNITS_MENU					= 33;
	public static final byte			GS_TOOLTIP								= 34;
	public static final byte			GS_MAGIC_RESEARCH						= 35;
	public static final byte			GS_MAGIC_BOOK							= 36;
	public static final byte			GS_MAGIC_NOT_AVIABLE					= 37;
	public static final byte			GS_CONFIRM								= 38;
	public static final byte			GS_MESSAGE								= 39;
	public static final byte			GS_SELECT_ABILITY						= 40;
	public static final byte			GS_SELECT_ACTION						= 41;
	public static final byte			GS_BATTLE_USE_ITEM						= 42;
	public static final byte			GS_BATTLE_SELECT_TARGET					= 43;
	public static final byte			GS_MAGIC_CAST							= 44;
	public static final byte			GS_MAGIC_CAST_ANIMATION					= 45;
	public static final byte			GS_LOADING_GAME							= 46;
	public static final byte			GS_SAVING_GAME							= 47;
	public static final byte			GS_BRIEFING								= 48;
	public static final byte			GS_POST_BRIEFING						= 49;
	public static final byte			GS_OBJECTIVES							= 50;
	public static final byte			GS_DELAY								= 51;
	public static final byte			GS_TRAINING_CAMP						= 52;
	public static final byte			GS_NEW_DAY								= 53;
	public static final byte			GS_XP_GET								= 54;
	public static final byte			GS_BATTLE_LOG							= 55;
	public static final byte			GS_HELP_MENU							= 56;
	public static final byte			GS_HELP_IN_TOWN							= 57;
	public static final byte			GS_HELP_IN_BATTLE						= 58;
	public static final byte			GS_HELP_ARMY							= 59;
	public static final byte			GS_SPLASH								= 60;
	
	public static final int				DEFAULT_CAMERA_SPEED					= 15;
	public static final int				CAMERA_OFFSET							= 32;
	/**
	 * Evaluated at compile time as 80 * 1000 = 80000, which needs an int.
	 */
	public static final int				MINIMAP_SPEED							= 80 * 1000;
	
	public static final byte			REPAINT_NONE							= 0;
	public static final byte			REPAINT_ALL								= 1;
	
	public static final int				WATER_ANIMATION_SPEED					= 5;
	public static final int				WATER_FRAMES_COUNT						= 8;
	
	public static final int				UNIT_MOVEMENT_FRAMES					= 4;
	public static final int				ANIMATION_SPEED							= 2;

	/**
	 * Four distinct draw modes, 0 to 3.
	 */
	public static final byte			DRAW_BOTTOM								= 0;
	public static final byte			DRAW_TOP								= 1;
	public static final byte			DRAW_FULL								= 2;
	public static final byte			DRAW_TOP_ARMIES							= 3;
	
	/**
	 * Acceleration and the speed cap share one scale: 20 steps of 120 reach 2400, and a 21st step
	 * would pass the 2500 cap.
	 */
	public static final int				CURSOR_ACCELERATION						= 120;
	public static final int				CURSOR_DECELERATION						= 750;
	public static final int				CURSOR_RELEASE_DELAY					= 4;
	public static final int				CURSOR_MAX_SPEED						= 2500;	

	/**
	 * Owner ids 0 to 2 and the town ids 3 to 5 below do not overlap, so a single byte holding
	 * either kind of id is never ambiguous.
	 */
	public static final byte			PLAYER_ID								= 0;
	public static final byte			COMPUTER_ID								= 1;
	public static final byte			NEUTRAL_ID								= 2;
	
	public static final byte			PLAYER_TOWN_ID							= 3;
	public static final byte			COMPUTER_TOWN_ID						= 4;
	public static final byte			NEUTRAL_TOWN_ID							= 5;
	
	/**
	 * Six consecutive codes, 50 to 55, for the two capitals, the neutral town and the three mines.
	 */
	public static final byte			CAPITAL_IMPERIAL						= 50;
	public static final byte			CAPITAL_INFERNAL						= 51;
	public static final byte			TOWN_NEUTRAL							= 52;
	public static final byte			MINE_GOLD								= 53;
	public static final byte			MINE_INFERNAL							= 54;
	public static final byte			MINE_LIFE								= 55;

	public static final byte			DESTINATION_VALUE						= 0;

	/**
	 * The four marker values fill the top of the signed byte range, 124 to 127 (127 is
	 * Byte.MAX_VALUE), far from DESTINATION_VALUE 0. The casts do not change these in-range
	 * values.
	 */
	public static final byte			WALL_VALUE								= (byte) 127;
	public static final byte			FREE_VALUE								= (byte) 126;
	public static final byte			ROAD_VALUE								= (byte) 125;
	public static final byte			START_VALUE         					= (byte) 124;

	/**
	 * Target codes run from -1 to 10. TARGET_NOPATH and NOT_VALID further down are both -1 but are
	 * declared separately, so a change to one does not carry over to the other.
	 */
	public static final byte			TARGET_NOPATH							= (byte) -1;
	public static final byte			TARGET_CELL								= (byte) 0;
	public static final byte			TARGET_ENEMY							= (byte) 1;
	public static final byte			TARGET_ENEMY_BUILDING					= (byte) 2;
	public static final byte			TARGET_BUILDING							= (byte) 3;
	public static final byte			TARGET_ARTEFACT							= (byte) 4;
	public static final byte			TARGET_MARKET							= (byte) 5;
	public static final byte			TARGET_OLDBUILDING						= (byte) 6;
	public static final byte			TARGET_MINE								= (byte) 7;
	public static final byte			TARGET_MAGIC_MARKET						= (byte) 8;
	public static final byte			TARGET_TRAINING_CAMP					= (byte) 9;
	public static final byte			TARGET_TOWER							= (byte) 10;

	/**
	 * Eleven distinct cursor codes, 0 to 10.
	 */
	public static final byte			CURSOR_NORMAL							= (byte) 0;
	public static final byte			CURSOR_ACTIVE							= (byte) 1;
	public static final byte			CURSOR_ENTER_TOWN						= (byte) 2;
	public static final byte			CURSOR_SCROLL_UP						= (byte) 3;
	public static final byte			CURSOR_SCROLL_RIGHT						= (byte) 4;
	public static final byte			CURSOR_SCROLL_DOWN						= (byte) 5;
	public static final byte			CURSOR_SCROLL_LEFT						= (byte) 6;
	public static final byte			CURSOR_ATTACK							= (byte) 7;
	public static final byte			CURSOR_TOWN             				= (byte) 8;
	public static final byte			CURSOR_MAGIC             				= (byte) 9;
	public static final byte			CURSOR_INVENTORY          				= (byte) 10;
	
	public static final byte			NOT_VALID   							= (byte) -1;
	
	public static final byte			ARMY_GPARAM_COUNT						= (byte) 1;
	
	public static final byte			CELL_SIZE								= 16;
	public static final int				WATER_COLOR								= 0x277F7F;
	
	/**
	 * Ability ids run 0 to 13 with no gaps. FINAL_ABILITIES, 14, is one past the last id and so
	 * equals the number of abilities.
	 */
	public static final byte			ABILITY_TRAVEL_ITEMS					= 0;
	public static final byte			ABILITY_ORBS							= 1;
	public static final byte			ABILITY_RODS							= 2;
	public static final byte			ABILITY_BANNER							= 3;
	public static final byte			ABILITY_PATHFINDING						= 4;
	public static final byte			ABILITY_LEADERSHIP						= 5;
	public static final byte			ABILITY_MIGHT							= 6;
	public static final byte			ABILITY_NATURAL_ARMOR					= 7;
	public static final byte			ABILITY_ADVANCED_PATHFINDING			= 8;
	public static final byte			ABILITY_ADVANCED_LEADERSHIP				= 9;
	public static final byte			ABILITY_WEAPON_MASTER					= 10;
	public static final byte			ABILITY_KEEN_SIGHT						= 11;
	public static final byte			ABILITY_NATURAL_HEALING					= 12;
	public static final byte			ABILITY_FIRST_STRIKE					= 13;
	public static final byte			FINAL_ABILITIES							= 14;
	/**
	 * Defined as FINAL_ABILITIES, so it is 14 and follows any change to the ability count.
	 */
	public static final byte    		MAX_LEVEL           					= FINAL_ABILITIES;
	
	public static final byte			ARTEFACT_ICON_SIZE						= 13;

	/**
	 * Artefact ids 0 to 14 continue into the sphere ids 15 to 19 and then 20 to 24, giving 25 ids
	 * in a row with no gaps.
	 */
	public static final byte			ARTEFACT_RESTORATION					= 0;
	public static final byte			ARTEFACT_RESSURECTION					= 1;
	public static final byte			ARTEFACT_BOOTS_OF_SPEED					= 2;
	public static final byte			ARTEFACT_BOOTS_OF_FLYING				= 3;
	public static final byte			ARTEFACT_BANNER_OF_DEFENCE				= 4;
	public static final byte			ARTEFACT_BANNER_OF_SPEED				= 5;
	public static final byte			ARTEFACT_BANNER_OF_POWER				= 6;
	public static final byte			ARTEFACT_RUNE_KNIFE						= 7;
	public static final byte			ARTEFACT_SLEDGE_OF_GODS					= 8;
	public static final byte			ARTEFACT_SWORD_OF_RAGE					= 9;
	public static final byte			ARTEFACT_DRAGON_SHIELD					= 10;
	public static final byte			ARTEFACT_MITHRIL_ARMOR					= 11;
	public static final byte			ARTEFACT_CRYSTAL_OF_SOLVE				= 12;
	public static final byte			ARTEFACT_DEFENCE_OF_PARENTS				= 13;
	public static final byte			ARTEFACT_WEB_OF_FEAR					= 14;
	
	public static final byte			SPHERE_OF_RESTORATION					= 15;
	public static final byte			SPHERE_OF_LIFE							= 16;
	public static final byte			SPHERE_OF_FIRE							= 17;
	public static final byte			SPHERE_OF_LIGHTING						= 18;
	public static final byte			SPHERE_OF_POWER							= 19;

	/**
	 * The values run 20 to 24; the digits in these names do not match the values, so use the
	 * values.
	 */
	public static final byte			ARTEFACT_21								= 20;
	public static final byte			ARTEFACT_22								= 21;
	public static final byte			ARTEFACT_23								= 22;
	public static final byte			ARTEFACT_24								= 23;
	public static final byte			ARTEFACT_25								= 24;
	
	/**
	 * Nine distinct single-bit flags, 0x01 to 0x100, that can be combined with OR and tested with
	 * AND. For example, MASK_DAMAGE_10 | MASK_INITIATIVE_30 = 0x10 | 0x80 = 0x90, and (0x90 &
	 * MASK_DEFENCE_20) is 0. The top bit, 0x100, needs nine bits, so these need a short rather
	 * than a byte.
	 */
	public static final short			MASK_SPHERE_OF_POWER					= 0x01;
	public static final short			MASK_ARTEFACT_DEFENCE_OF_PARENTS		= 0x02;
	public static final short			MASK_ARTEFACT_WEB_OF_FEAR				= 0x04;
	public static final short			MASK_INITIATIVE_10						= 0x08;
	public static final short			MASK_DAMAGE_10							= 0x10;
	public static final short			MASK_DEFENCE_20							= 0x20;
	public static final short			MASK_DAMAGE_33							= 0x40;
	public static final short			MASK_INITIATIVE_30						= 0x80;
	public static final short			MASK_OVERLEVELLED						= 0x100;
	
	/**
	 * Eight item kinds, 0 to 7.
	 */
	public static final byte			ITEM_TRAVEL								= 0;
	public static final byte			ITEM_BANNER								= 1;
	public static final byte			ITEM_SWORD								= 2;
	public static final byte			ITEM_SHIELD								= 3;
	public static final byte			ITEM_ARMOR								= 4;
	public static final byte			ITEM_TALISMAN							= 5;
	public static final byte			ITEM_SPHERE								= 6;
	public static final byte			ITEM_BOTTLE								= 7;
	
	/**
	 * An int, because 350 is out of byte range.
	 */
	public static final int				MAX_UNITS_COUNT					    	= 350;

	/**
	 * Six unit field indices, 0 to 5, matched by UNIT_SPARAM_COUNT 6. Adding a field here means
	 * raising that count as well.
	 */
	public static final int				UNIT_HP_TOTAL							= 0;
	public static final int				UNIT_DAMAGE						   		= 1;
	public static final int				UNIT_INITIATIVE							= 2;
	public static final int				UNIT_DEFENCE							= 3;
	public static final int				UNIT_XP_KILL						   	= 4;
	public static final int				UNIT_XP_NEXT							= 5;
	
	public static final byte			UNIT_SPARAM_COUNT						= 6;

	/**
	 * A second set of indices, 0 to 4, matched by UNIT_DPARAM_COUNT 5. These reuse the numbers 0
	 * to 4 from the group above (UNIT_TYPE and UNIT_HP_TOTAL are both 0), so an index from one
	 * group never selects the same field in the other group's record.
	 */
	public static final int				UNIT_TYPE								= 0;
	public static final int				UNIT_HP_LEFT							= 1;
	public static final int				UNIT_XP									= 2;
	public static final int				UNIT_LEVEL								= 3;
	public static final int				UNIT_SPELLS								= 4;
	
	public static final byte			UNIT_DPARAM_COUNT						= 5;

	/**
	 * Unit ids 0 to 7 are consecutive, while the later ones are spread out (29, 33, 36, 39, 42,
	 * 43). The largest, 43, matches the last unit image IMG_u43 below.
	 */
	public static final byte			UNIT_EMPIRE_KNIGHT						= 0;
	public static final byte			UNIT_EMPIRE_RANGER						= 1;
	public static final byte			UNIT_EMPIRE_ARCHANGEL					= 2;
	public static final byte			UNIT_EMPIRE_WIZARD						= 3;
	
	public static final byte			UNIT_LEGION_DUKE						= 4;
	public static final byte			UNIT_LEGION_COUNSELOR					= 5;
	public static final byte			UNIT_LEGION_BARONESS					= 6;
	public static final byte			UNIT_LEGION_ARCHDEVIL					= 7;
	
	public static final byte			UNIT_LEGION_POSSESED					= 29;
	public static final byte			UNIT_LEGION_CULTIST						= 33;
	public static final byte			UNIT_LEGION_GARGOYLE					= 36;
	public static final byte			UNIT_LEGION_DEVIL						= 39;
	public static final byte			UNIT_EMPIRE_GUARDIAN					= 42;
	public static final byte			UNIT_LEGION_GUARDIAN					= 43;
	
	/**
	 * Three separate index sets, each starting at 0: FRAMES_COUNT to FRAME_CENTER_Y (0 to 2);
	 * FRAME_PIECES_COUNT to FRAME_SHIFT_Y (0 to 3); and PIECE_X to PIECE_POS_Y (0 to 5).
	 * FRAMES_COUNT and FRAME_PIECES_COUNT are both 0, so an index belongs only to its own set.
	 */
	public static final int				FRAMES_COUNT							= 0;
	public static final int				FRAME_CENTER_X							= 1;
	public static final int				FRAME_CENTER_Y							= 2;
	public static final int				FRAME_PIECES_COUNT						= 0;
	public static final int				FRAME_DELAY								= 1;
	public static final int				FRAME_SHIFT_X							= 2;
	public static final int				FRAME_SHIFT_Y							= 3;
	public static final int				PIECE_X									= 0;
	public static final int				PIECE_Y									= 1;
	public static final int				PIECE_WIDTH								= 2;
	public static final int				PIECE_HEIGHT							= 3;
	public static final int				PIECE_POS_X								= 4;
	public static final int				PIECE_POS_Y								= 5;
	
	/**
	 * Each width equals the number of indices in its set: 4 for the frame fields and 6 for the
	 * piece fields. In a row of 6 piece entries, slot 5 is PIECE_POS_Y.
	 */
	public static final int				FRAMES_PARAM_COUNT						= 4;
	public static final int				PIECES_PARAM_COUNT						= 6;
	
	public static final byte			INTERFACE_WIDTH							= 11;
	public static final byte			INTERFACE_HEIGHT						= 13;
	
	
	/**
	 * TRIGGERS_PARAM_COUNT 7 matches the seven field indices below, 0 to 6.
	 */
	public static final int				TRIGGERS_PARAM_COUNT					= 7;
	public static final int				TRIGGER_ID								= 0;
	public static final int				TRIGGER_TYPE							= 1;
	public static final int				TRIGGER_NEXT							= 2;
	public static final int				TRIGGER_ENABLED							= 3;
	public static final int				TRIGGER_PARAM1							= 4;
	public static final int				TRIGGER_PARAM2							= 5;
	public static final int				TRIGGER_PARAM3							= 6;

	
	/**
	 * Twelve trigger types, 0 to 11. They are values held in a field, not field indices like the
	 * group above.
	 */
	public static final byte			TRIGGER_TYPE_ON_DAY						= 0;
	public static final byte			TRIGGER_TYPE_ON_POINT					= 1;
	public static final byte			TRIGGER_TYPE_ON_END_BATTLE				= 2;
	public static final byte			TRIGGER_TYPE_ON_ATTACK					= 3;
	public static final byte			TRIGGER_TYPE_ON_CAPTURE					= 4;
	public static final byte			TRIGGER_TYPE_MESSAGE					= 5;
	public static final byte			TRIGGER_TYPE_CREATE_ARMY				= 6;
	public static final byte			TRIGGER_TYPE_VICTORY					= 7;
	public static final byte			TRIGGER_TYPE_DEFEAT						= 8;
	public static final byte			TRIGGER_TYPE_DELAY						= 9;
	public static final byte			TRIGGER_TYPE_ACTIVATOR					= 10;
	public static final byte			TRIGGER_TYPE_ON_HAS_TOWNS				= 11;

	
	/**
	 * Ten confirm codes, 0 to 9.
	 */
	public static final byte			CONFIRM_MAGIC_RESEARCH					= 0;
	public static final byte			CONFIRM_UPGRADE_TOWN					= 1;
	public static final byte			CONFIRM_DISMISS_UNIT					= 2;
	public static final byte			CONFIRM_BUILD							= 3;
	public static final byte			CONFIRM_HEAL							= 4;
	public static final byte			CONFIRM_RESURRECT						= 5;
	public static final byte			CONFIRM_BUY_ARTEFACT					= 6;
	public static final byte			CONFIRM_SELL_ARTEFACT					= 7;
	public static final byte			CONFIRM_EXIT_GAME						= 8;
	public static final byte			CONFIRM_TRAIN_UNIT						= 9;
	
	
	/**
	 * Growing from AI_WINDOW_SIZE 4 to AI_WINDOW_MAX 12 in steps of AI_WINDOW_INC 1 takes 8
	 * increments.
	 */
	public static final byte			AI_ARMY_MAX_ITERATIONS					= 3;
	public static final byte			AI_WINDOW_SIZE							= 4;
	public static final byte			AI_WINDOW_MAX							= 12;
	public static final byte			AI_WINDOW_INC							= 1;
	/**
	 * AI_WEIGHT_CAPITAL is the only negative weight in this group; the others range from 200 to
	 * 600 against AI_BASE 1000.
	 */
	public static final int				AI_BASE									= 1000;	
	public static final int				AI_WEIGHT_ENEMY_TOWN					= 600;
	public static final int				AI_WEIGHT_ARTEFACT_SHOP					= 200;
	public static final int				AI_WEIGHT_HERO							= 400;
	public static final int				AI_WEIGHT_TREASURE						= 400;
	public static final int				AI_WEIGHT_MINE							= 200;
	public static final int				AI_WEIGHT_CAPITAL						= -500;
	/**
	 * Most modificators are bytes and several are 0. AI_MODIFICATOR_NO_MINES is an int because
	 * 1000 does not fit in a byte.
	 */
	public static final byte			AI_MODIFICATOR_MP						= 10;
	public static final byte			AI_MODIFICATOR_DAYS						= 100;
	public static final byte			AI_MODIFICATOR_ENEMY					= 50;
	public static final byte			AI_MODIFICATOR_POWER_ENEMY				= 0;
	public static final byte			AI_MODIFICATOR_NO_MANY					= 0;
	public static final byte			AI_MODIFICATOR_LOOSE_CHANCE				= 50;
	public static final int				AI_MODIFICATOR_NO_MINES					= 1000;
	public static final byte			AI_MODIFICATOR_LOOSE_CHANCE_FIGHT		= 0;
	public static final byte			AI_MODIFICATOR_NOT_ANOUGTH_BOTTLE		= 25;
	public static final byte			AI_MODIFICATOR_NOT_ANOUGTH_UNITS		= 50;
	public static final byte			AI_MODIFICATOR_DEAD_UNITS				= 0;
	public static final byte			MAX_AI_ARMIES							= 4;
	
	/**
	 * All three are bytes, so CRITICAL_MONEY cannot go above 127 without a wider type.
	 */
	public static final byte			CRITICAL_MONEY							= 100; 
	public static final byte			CRITICAL_HIT							= 10;
	public static final byte			CRITICAL_BOTTLE							= 2;

	/**
	 * These String constants are compile-time constants too, so their values are copied into each
	 * class that uses them, like the numbers above.
	 */
	public static final String			RECORD_STORE_FILE_NAME					= "dis";

	/** AUTOSAVE **/
	public static final String			AUTOSAVE_FILE_NAME						= "disauto";

	/**
	 * Image ids fall into two ranges, 0 to 63 and 1000 to 1049, and no id is shared between them.
	 * Within the high range, IMG_battle_bg0 + n gives IMG_battle_bgn for n from 0 to 3.
	 */
	public static final int IMG_arrow = 0;
	public static final int IMG_art_bar = 1;
	public static final int IMG_artefacts = 2;
	public static final int IMG_avatars = 3;
	public static final int IMG_bar = 4;
	public static final int IMG_battle_bg0 = 1000;
	public static final int IMG_battle_bg1 = 1001;
	public static final int IMG_battle_bg2 = 1002;
	public static final int IMG_battle_bg3 = 1003;
	public static final int IMG_battle_cursor = 1004;
	public static final int IMG_battle_frame = 5;
	public static final int IMG_briefing = 6;
	public static final int IMG_building_avatars = 7;
	public static final int IMG_capital = 8;
	public static final int IMG_city_party = 9;
	public static final int IMG_city_side = 10;
	public static final int IMG_cursor = 11;
	public static final int IMG_cursor_over = 12;
	public static final int IMG_cursor_selection = 13;
	public static final int IMG_death = 14;
	public static final int IMG_flags = 15;
	public static final int IMG_font = 16;
	public static final int IMG_g0 = 17;
	public static final int IMG_g1 = 18;
	public static final int IMG_g2 = 19;
	public static final int IMG_g3 = 20;
	public static final int IMG_g4 = 21;
	public static final int IMG_g5 = 22;
	public static final int IMG_g6 = 23;
	public static final int IMG_g7 = 24;
	public static final int IMG_game_logo = 25;
	public static final int IMG_goblin = 26;
	public static final int IMG_hurt0 = 27;
	public static final int IMG_hurt1 = 28;
	public static final int IMG_hurt2 = 29;
	public static final int IMG_hurt3 = 30;
	public static final int IMG_hurt4 = 31;
	public static final int IMG_hurt5 = 32;
	public static final int IMG_hurt6 = 33;
	public static final int IMG_icon = 34;
	public static final int IMG_imp = 35;
	public static final int IMG_interface = 36;
	public static final int IMG_inventory = 37;
	public static final int IMG_levelup = 38;
	public static final int IMG_lifeMeter = 39;
	public static final int IMG_magic_digits = 40;
	public static final int IMG_magic_flag = 41;
	public static final int IMG_magic_icons = 42;
	public static final int IMG_magic_overlay = 43;
	public static final int IMG_main_bevel = 44;
	public static final int IMG_menu_item = 45;
	public static final int IMG_n0 = 46;
	public static final int IMG_n1 = 47;
	public static final int IMG_n2 = 48;
	public static final int IMG_n3 = 49;
	public static final int IMG_n4 = 50;
	public static final int IMG_n5 = 51;
	public static final int IMG_n6 = 52;
	public static final int IMG_part = 53;
	public static final int IMG_res_icons = 54;
	public static final int IMG_rods = 55;
	public static final int IMG_shadow = 56;
	public static final int IMG_softbar = 57;
	public static final int IMG_tiles = 58;
	public static final int IMG_topbar = 59;
	/**
	 * Unit image ids 1005 to 1048 are consecutive, so IMG_u0 + n gives IMG_un for n from 0 to 43.
	 * For example, IMG_u0 + 43 = 1048 = IMG_u43. IMG_u_corpse, 1049, comes right after them.
	 */
	public static final int IMG_u0 = 1005;
	public static final int IMG_u1 = 1006;
	public static final int IMG_u2 = 1007;
	public static final int IMG_u3 = 1008;
	public static final int IMG_u4 = 1009;
	public static final int IMG_u5 = 1010;
	public static final int IMG_u6 = 1011;
	public static final int IMG_u7 = 1012;
	public static final int IMG_u8 = 1013;
	public static final int IMG_u9 = 1014;
	public static final int IMG_u10 = 1015;
	public static final int IMG_u11 = 1016;
	public static final int IMG_u12 = 1017;
	public static final int IMG_u13 = 1018;
	public static final int IMG_u14 = 1019;
	public static final int IMG_u15 = 1020;
	public static final int IMG_u16 = 1021;
	public static final int IMG_u17 = 1022;
	public static final int IMG_u18 = 1023;
	public static final int IMG_u19 = 1024;
	public static final int IMG_u20 = 1025;
	public static final int IMG_u21 = 1026;
	public static final int IMG_u22 = 1027;
	public static final int IMG_u23 = 1028;
	public static final int IMG_u24 = 1029;
	public static final int IMG_u25 = 1030;
	public static final int IMG_u26 = 1031;
	public static final int IMG_u27 = 1032;
	public static final int IMG_u28 = 1033;
	public static final int IMG_u29 = 1034;
	public static final int IMG_u30 = 1035;
	public static final int IMG_u31 = 1036;
	public static final int IMG_u32 = 1037;
	public static final int IMG_u33 = 1038;
	public static final int IMG_u34 = 1039;
	public static final int IMG_u35 = 1040;
	public static final int IMG_u36 = 1041;
	public static final int IMG_u37 = 1042;
	public static final int IMG_u38 = 1043;
	public static final int IMG_u39 = 1044;
	public static final int IMG_u40 = 1045;
	public static final int IMG_u41 = 1046;
	public static final int IMG_u42 = 1047;
	public static final int IMG_u43 = 1048;
	public static final int IMG_u_corpse = 1049;
	/**
	 * These four ids, 60 to 63, close the low range, which then holds 64 ids from 0 to 63.
	 */
	public static final int IMG_userbar = 60;
	public static final int IMG_water = 61;
	public static final int IMG_waterfall = 62;
	public static final int IMG_worldset = 63;

}
