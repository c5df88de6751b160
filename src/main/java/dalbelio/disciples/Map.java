/*
 * Holds one loaded map (a grid of tile bytes plus lists of scenery, buildings and mines, map items
 * and triggers) and renders it, its fog, its minimap, and a set of cell queries. read fills every
 * array from a binary resource and creates the army list. findTownArmies then links each town to
 * the army standing at its entrance and writes a slot number into the town row. Frame drawing
 * paints tiles, object parts, mine rods and fog into game's tile-aligned bufferImg, blits it
 * shifted by the camera's sub-tile remainder, then draws path flags, armies and object tops
 * straight to the screen. Bit 0x40 of a tile byte marks a revealed cell, which drawing, the
 * minimap and most queries test. The currentObject fields are shared scratch: getObjectW,
 * getObjectH, objectIsVisible and drawObject read whatever object a caller loaded last.
 */
package dalbelio.disciples;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Map implements GlobalConstants {
    public DisCanvas game;
	/**
	 * Set by the constructor, so it refers to the Map built last.
	 */
	public static Map instance;

    /**
     * Reveal flags of the eight neighbours, filled by checkNearTiles clockwise from the top-left:
     * 0 up-left, 1 up, 2 up-right, 3 right, 4 down-right, 5 down, 6 down-left, 7 left. A neighbour
     * outside the map reads false.
     */
    public boolean[] nearTile = new boolean[8];
    
    /**
     * Scratch state for one object: an imgMap id, its screen position and its size in pixels.
     * Callers set the id, then the size through getObjectW/getObjectH, then the position, before
     * objectIsVisible or drawObject read them. Every method here that walks objects overwrites
     * these fields.
     */
    public int currentObjectId = 0;
    public int currentObjectScreenX = 0;
    public int currentObjectScreenY = 0;
    public int currentObjectX = 0;
    public int currentObjectY = 0;
    public int currentObjectW = 0;
    public int currentObjectH = 0;

    /**
     * Random offsets in -2..2, picked by draw(Graphics) each frame while shaking is set and also
     * added by drawRods.
     */
    public int shakeX, shakeY;
    public boolean shaking = false;

    /**
     * Cleared at the end of each draw(Graphics) call that gets past the panel check.
     */
    public boolean armyStep = false;

    public Image tilesImg;
    public Image waterImg;
    public Image[] natureImg;
    public Image pathFlags;

    /**
     * Divisor for camera motion: moveCamera adds distance * 10000 / cameraSpeed, so larger values
     * scroll more slowly.
     */
    public int cameraSpeed = DEFAULT_CAMERA_SPEED;
    
    /**
     * Map size in tiles; read sets pixelWidth and pixelHeight to these values times 16.
     */
    public byte width, height;
    public int pixelWidth, pixelHeight;
    /**
     * screenHeight is the viewport height: 306 less the user bar and the 17-pixel strip above the
     * map. moveCamera recomputes it on every call.
     */
    public int screenWidth, screenHeight;

    /**
     * cameraX/Y is the view's top-left in map pixels. cameraFloatX/Y is the same position times
     * 10000; moveCamera accumulates into it and then sets cameraX = cameraFloatX / 10000.
     */
    public int  cameraX, cameraY,
		    cameraFloatX, cameraFloatY;
    /**
     * Camera tile column and row seen by the previous draw(Graphics); a change triggers a buffer
     * rebuild.
     */
    public int  oldCameraRoundX, oldCameraRoundY;
    /**
     * Camera remainder (camera % 16), added to everything drawn into the buffer so the buffer
     * starts on a tile edge. The blit later shifts it back by the same amount.
     */
    public int  bufferOffsetX = 0,
		    bufferOffsetY = 0;

    /**
     * Indexed [column][row]. The low six bits are the tile type and its atlas cell (type % 8, type
     * / 8) in tilesImg. Bit 0x40 marks a revealed cell. Type 63 is plain animated water, and types
     * 2 to 15 are drawn over water.
     */
    public byte[][] tiles;

    public short   natureCount = 0;
    /**
     * One row per scenery object: tile x, tile y, imgMap id.
     */
    public byte[][] nature;

    public byte   layer3Count = 0;
    /**
     * One row per building or mine: tile x, tile y, imgMap id, a fourth file byte, the owner for
     * mines (used by drawRods, findMine, restoreRes and the minimap), and at index 5 the town slot
     * in DisCanvas.capitals, -1 until findTownArmies assigns one.
     */
    public byte[][] layer3;

    public byte   mapItemsCount = 0;
    /**
     * One row per map item: tile x, tile y, imgMap id, then two more file bytes. deleteItem
     * compacts rows without shrinking the array.
     */
    public byte[][] mapItems;

    public byte   triggersCount = 0;
    /**
     * Flat array holding TRIGGERS_PARAM_COUNT bytes per trigger; trigger t starts at t *
     * TRIGGERS_PARAM_COUNT.
     */
    public byte[] triggers;

	/**
	 * Off-screen minimap image with a one-pixel border, built by initMinimap and blitted by
	 * drawMinimap(Graphics).
	 */
	public Image  minimapBufferImg =  null;
	public Graphics minimapBufferGraphics = null;

    /**
     * Sprite table indexed [id / 50][id % 50]. Each entry holds an image index into natureImg and
     * DisCanvas.imgNames, the source column and row in 16-pixel tiles, then the width and height
     * in tiles. The groups have 21, 11, 2 and 15 entries, so valid ids are 0-20, 50-60, 100-101
     * and 150-164. For example, id 50 gives {0, 0, 6, 3, 4}: image 0 cut from (0, 96), 48 by 64
     * pixels.
     */
    public static final byte[][][] imgMap = {
	    {
		{ 0, 0,  2,  2, 2},
		{ 0, 0,  4,  1, 2},
		{ 0, 0,  0,  1, 1},
		{ 0, 1,  0,  1, 1},
		{ 0, 2,  0,  1, 1},
		{ 0, 3,  0,  1, 1},
		{ 0, 4,  0,  1, 1},
		{ 0, 5,  0,  1, 1},
		{ 0, 6,  0,  1, 1},
		{ 0, 7,  0,  1, 1},
		{ 0, 0,  1,  1, 1},
		{ 0, 1,  1,  1, 1},
		{ 0, 2,  1,  1, 1},

		{ 0, 0,  10, 1, 1},
		{ 0, 2,  2,  1, 2},
		{ 0, 3,  2,  2, 2},
		{ 0, 1,  10, 1, 1},
		{ 0, 5,  2,  2, 2},
		{ 0, 7,  2,  2, 2},
		{ 0, 2,  10, 1, 1},
		{ 1, 0,  0,  2, 2},
	    },
	    {
		{ 0, 0,  6,  3, 4},
		{ 0, 3,  7,  3, 4},
		{ 0, 3,  4,  3, 3},
		{ 0, 3,  1,  1, 1},
		{ 0, 4,  1,  1, 1},
		{ 0, 5,  1,  1, 1},
		{ 0, 6,  8,  2, 2},
		{ 0, 6,  4,  2, 2},
		{ 0, 6,  6,  2, 2},
		{ 0, 1,  4,  1, 2},
		{ 0, 2,  4,  1, 2},
	    },
	    {
		{ 0, 6,  10, 1, 1},
		{ 0, 7,  10, 1, 1},
	    },
	    {
		{ 3, 0,  0,  1, 2},
		{ 2, 1,  0,  1, 2},
		{ 2, 2,  0,  1, 2},
		{ 2, 3,  0,  1, 2},
		{ 4, 4,  0,  1, 2},
		{ 2, 5,  0,  1, 2},
		{ 2, 6,  0,  1, 2},
		{ 2, 7,  0,  1, 2},
		{ 2, 8,  0,  1, 2},
		{ 2, 9,  0,  1, 2},
		{ 2, 10, 0,  1, 2},
		{ 2, 11, 0,  1, 2},
		{ 2, 12, 0,  1, 2},
		{ 2, 13, 0,  1, 2},
		{ 2, 14, 0,  1, 2},
	    },
    };

    public Map(DisCanvas theGame){
	game = theGame;
  	instance = this;
	screenWidth   = SCREEN_W;
	// 17 is the strip that every screen y coordinate in this class is shifted down by.
	screenHeight  = 306 - DisCanvas.instance.userBarHeight - 17;
    }
    
    /**
     * Only the camera speed is reset here.
     */
    public void init(){
	    cameraSpeed = DEFAULT_CAMERA_SPEED;
    }
    
    /**
     * Releases the tile image and the grid; the object arrays stay until the next read.
     */
    public void destroy(){
	tilesImg = null;
	tiles = null;
    }
    
    public void read(String filename) {
	try {
	    DataInputStream dis = 
		new DataInputStream(
		    DisCanvas.openResource(filename.getClass(), filename)
		    );
	    // The leading byte of the file is not used.
	    dis.read();
	    
	    // Width and height are one byte each. The grid follows row by row (outer loop over rows),
	    // one byte per cell.
	    width  = (byte)(0xff & dis.read());
	    height = (byte)(0xff & dis.read());
	    pixelWidth = width * 16;
	    pixelHeight = height * 16;
	    tiles = new byte[width][height];

						for (int j = 0; j < height; j++) {
							for (int i = 0; i < width; i++) {
								// Masking with 0xbf clears bit 0x40, so every cell starts
								// unrevealed while its other bits are kept.
								tiles[i][j] = (byte)(0xbf & dis.read());
							}
						}
	    		
	    // The scenery count is 16 bits, low byte first: bytes 0x2C then 0x01 give 44 + 256 = 300.
	    int byte1 = dis.read(); 
	    int byte2 = dis.read() << 8;
	    natureCount = (short)((byte1 + byte2) & 0xffff);

	    nature = new byte[natureCount][3];
		for (int i = 0; i < natureCount; i++) {
			nature[i][0] = (byte)(0xff & dis.read());
			nature[i][1] = (byte)(0xff & dis.read());
			nature[i][2] = (byte)(0xff & dis.read());
		}				
	    
	    System.out.println( "filename = " + filename );
	    layer3Count = (byte)(0xff & dis.read());
	    		
	    layer3 = new byte[layer3Count][6];
		for (int i = 0; i < layer3Count; i++) {
			layer3[i][0] = (byte)(0xff & dis.read());
			layer3[i][1] = (byte)(0xff & dis.read());
			layer3[i][2] = (byte)(0xff & dis.read());
			layer3[i][3] = (byte)(0xff & dis.read());
			layer3[i][4] = (byte)(0xff & dis.read());
			// The town slot starts at -1; findTownArmies replaces it for towns with an army on
			// their entrance.
			layer3[i][5] = (byte)(-1);
		} 
				
	    mapItemsCount = (byte)(0xff & dis.read());
	    mapItems = new byte[mapItemsCount][5];
			for (int i = 0; i < mapItemsCount; i++) {
				mapItems[i][0] = (byte)(0xff & dis.read());
				mapItems[i][1] = (byte)(0xff & dis.read());
				mapItems[i][2] = (byte)(0xff & dis.read());
				mapItems[i][3] = (byte)(0xff & dis.read());
				mapItems[i][4] = (byte)(0xff & dis.read());
			}
					
	    byte armiesCount = (byte)(0xff & dis.read());

            // Armies go into a new ArmyController that replaces DisCanvas.instance.army before any
            // record is added.
            DisCanvas.instance.army = new ArmyController();

			for (int i = 0; i < armiesCount; i++) {
				// Each army record is 12 bytes: x, y, owner, leader, id, visible flag, then six
				// unit bytes stored with 150 added, so a stored 151 gives unit 1 and 150 gives 0.
				// addArmy takes the leader before the owner, unlike the file order.
				byte x       = (byte)(0xff & dis.read());
				byte y       = (byte)(0xff & dis.read());
				byte owner   = (byte)(0xff & dis.read());
				byte leader  = (byte)(0xff & dis.read());
				byte id      = (byte)(0xff & dis.read());
				boolean visible = ((byte) (0xff & dis.read()) != 0);
				byte unit0   = (byte)((0xff & dis.read()) - 150);
				byte unit1   = (byte)((0xff & dis.read()) - 150);
				byte unit2   = (byte)((0xff & dis.read()) - 150);
				byte unit3   = (byte)((0xff & dis.read()) - 150);
				byte unit4   = (byte)((0xff & dis.read()) - 150);
				byte unit5   = (byte)((0xff & dis.read()) - 150);
				
				DisCanvas.instance.army.addArmy(x, y, leader, owner, 
					unit0, unit1, unit2, unit3, unit4, unit5,
					id,
					visible
				);
			}
	    
	    triggersCount = (byte)(0xff & dis.read());
	    triggers = new byte[triggersCount * TRIGGERS_PARAM_COUNT];
			for (int i = 0; i < triggersCount; i++) {
				for (int j = 0; j < TRIGGERS_PARAM_COUNT; j++) {
					triggers[i * TRIGGERS_PARAM_COUNT + j] = (byte)(0xff & dis.read());
				}
			}
	    dis.close();
	    
	} catch (Exception ex) {
	    // A failure is only printed. Fields assigned before it keep their new values and later
	    // ones keep their old values.
	    ex.printStackTrace();
	}   		
    }
    
	/**
	 * Links towns to the armies standing on their entrances. Each army with owner 3 or more on a
	 * town's entrance gets a DisCanvas.capitals record: army index in [0], layer3 row in [2]. The
	 * record number is written back to layer3[j][5]. Capitals are matched first, one pass for id
	 * CAPITAL_IMPERIAL and one for CAPITAL_IMPERIAL + 1, so they take the lowest slots; neutral
	 * towns follow.
	 */
	public void findTownArmies() {
		DisCanvas.instance.townsCount = 0;		

		for (int playerId = 0; playerId < 2; playerId++) {
			for (int i = 0; i < ArmyController.instance.armyVector.size(); i++) {
				ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(i);
				if (ac.owner >= 3) {
				    for (int j = 0; j < layer3Count; j++) {
					    // A capital's entrance is one tile right of and three tiles below its
					    // top-left tile.
					    if (
					    	layer3[j][2] == CAPITAL_IMPERIAL + playerId &&
					    	ac.x == layer3[j][0] + 1      &&
					    	ac.y == layer3[j][1] + 3 
					    ) {
						DisCanvas.instance.capitals[DisCanvas.instance.townsCount][0] = (byte)i;
						DisCanvas.instance.capitals[DisCanvas.instance.townsCount][2] = (byte)j;
						layer3[j][5] = DisCanvas.instance.townsCount;
						DisCanvas.instance.findLeaderInCapital((byte)j);
						DisCanvas.instance.townsCount++;
					    }
				    }
				}
			}
		}
	    
		// Neutral towns never start below slot 2. If only one capital matched, townsCount is
		// raised from 1 to 2, the first neutral town takes slot 2, and slot 1 is left untouched.
		if (DisCanvas.instance.townsCount < 2) {
			DisCanvas.instance.townsCount = 2;
		}
	    
		for (int i = 0; i < ArmyController.instance.armyVector.size(); i++) {				
			ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(i);
			if (ac.owner >= 3) {
			    for (int j = 0; j < layer3Count; j++) {
				// A neutral town's entrance is two rows down instead of three.
				if (
				    layer3[j][2] == TOWN_NEUTRAL    && 
				    ac.x == layer3[j][0] + 1 &&
				    ac.y == layer3[j][1] + 2
				) 
				{
				    DisCanvas.instance.capitals[DisCanvas.instance.townsCount][0] = (byte)i;
				    DisCanvas.instance.capitals[DisCanvas.instance.townsCount][2] = (byte)j;
				    layer3[j][5] = DisCanvas.instance.townsCount;
					DisCanvas.instance.findLeaderInCapital((byte)j);
				    DisCanvas.instance.townsCount++;
					
				}
			    }
			}
		}
	}

    /**
     * Fills nearTile for cell (i, j), reading each neighbour only when it lies inside the map, so
     * cells on the edge see false outside it. While an overlay is active it returns before
     * clearing, leaving nearTile as it was.
     */
    public void checkNearTiles(int i, int j) {
	if (DisCanvas.isOverlayActive()) return;
        
        for (int n = 0; n < 8; n++){
		nearTile[n] = false;
        }
        
        if (i != 0 && j != 0) {
		nearTile[0] = (0xff & tiles[i - 1][j - 1] & 0x40) != 0;
	}
        if (j != 0) {
		nearTile[1] = (0xff & tiles[i][j - 1] & 0x40) != 0;
	}
        if (i != width - 1 && j != 0) {
		nearTile[2] = (0xff & tiles[i + 1][j - 1] & 0x40) != 0;
	}
        if (i != width - 1) {
		nearTile[3] = (0xff & tiles[i + 1][j] & 0x40) != 0;
	}
        if (i != width - 1 && j != height - 1) {
		nearTile[4] = (0xff & tiles[i + 1][j + 1] & 0x40) != 0;
	}
        if (j != height - 1) {
		nearTile[5] = (0xff & tiles[i][j + 1] & 0x40) != 0;
	}
        if (i != 0 && j != height - 1) {
		nearTile[6] = (0xff & tiles[i - 1][j + 1] & 0x40) != 0;
	}
        if (i != 0) {
		nearTile[7] = (0xff & tiles[i - 1][j] & 0x40) != 0;
	}
    }

/**
 * Per-frame map render. The buffer is rebuilt when the camera has entered a new tile column or
 * row, or when gameStill is 1; otherwise the existing buffer is blitted unchanged. With gameStill
 * 0 the old buffer is blitted before any rebuild, so a rebuild caused only by camera motion blits
 * twice, the second time with the new content.
 */
public void draw(Graphics g) 
{
	boolean needRepaintMap = false; 

        if (DisCanvas.isPanelActive()) return;
	// Integer division gives the camera's tile; comparing it with the stored value catches
	// movement in either direction.
	if (cameraX / 16 < oldCameraRoundX)  needRepaintMap = true;
	if (cameraX / 16 > oldCameraRoundX)  needRepaintMap = true;
	if (cameraY / 16 < oldCameraRoundY)  needRepaintMap = true;
	if (cameraY / 16 > oldCameraRoundY)  needRepaintMap = true;
	oldCameraRoundX = cameraX / 16;
	oldCameraRoundY = cameraY / 16;
        // draw() repaints every tile at the new alignment. The object and fog pass below still has
        // to run, which is why tempGameStill is forced to 1.
        if (needRepaintMap)  draw();

        // The buffer is tile-aligned, so the blit shifts by the camera remainder. With cameraX 37
        // the buffer starts at tile 2 and is drawn at x = -5, placing tile 2 at 32 - 37 = -5, as
        // getScreenX would.
        int x = -cameraX % 16;
        int y = -cameraY % 16 - 16;

        // Shake moves only this blit position, not the buffer contents.
        if (shaking) {
		shakeX = Globals.rand(5) - 2;
		shakeY = Globals.rand(5) - 2;
		x += shakeX;
		y += shakeY;
	}
        // With gameStill 0 the current buffer is shown now, before any rebuild.
        if (game.gameStill == 0) {
            g.setClip(0, TOP_BAR_HEIGHT, SCREEN_W, screenHeight);
        	g.drawImage(game.bufferImg, x, y + 17, 0);
        }

        byte tempGameStill = game.gameStill;
        if (needRepaintMap) tempGameStill = 1;
        Graphics gr = game.bufferGraphics;
        // Buffer layers in order: animated water (with the overlay for types 2-15), bottom rows of
        // scenery and buildings, whole map items, upper parts of tall scenery and buildings, mine
        // rods, then fog, so fog covers everything under it.
        if (tempGameStill == 1) {
		bufferOffsetX = cameraX % 16;
		bufferOffsetY = cameraY % 16;
		// On a tourney the full tile pass runs on every rebuild, not only after a tile change.
		if (DisCanvas.instance.onTourney) draw();
		drawTiles(gr, true);
		for (int objType = 0; objType < 2; objType++) {
			drawOther(gr, (byte)0, objType);
		}
		drawOther(gr, (byte)2, 2);
		for (int objType = 0; objType < 2; objType++) {
			drawOther(gr, (byte)1, objType);
		}
		drawRods(gr);
		drawFoW(gr);
        }
	    
        if (tempGameStill != 0) {
            g.setClip(0, TOP_BAR_HEIGHT, SCREEN_W, screenHeight);
        	g.drawImage(game.bufferImg, x, y + 17, 0);
        }
	    
	// Path flags, armies and the object tops over them are drawn on the screen Graphics after the
	// blit, so none of them stays in the buffer.
	if (ArmyController.instance.targetID != -1) {
            drawFlags(g);
        }
	    
        ArmyController.instance.drawArmies(g);
	drawTopArmies(g);
	
        game.oldGameStill = game.gameStill;
	// On a tourney gameStill returns to 0, so the next frame starts with the plain blit unless
	// something sets it again.
	if (DisCanvas.instance.onTourney) game.gameStill = 0;
	armyStep = false;
    }
    
    /**
     * Draws each mine's rod (ids MINE_GOLD to MINE_LIFE) 12 pixels above its top-left tile. A
     * 15-pixel clip shows the first column of mineRods for owner 0 or, by shifting the image 15
     * pixels left, the second column for owner 1. Other owners get no rod.
     */
    public void drawRods(Graphics g) {
		for (byte i = 0; i < layer3Count; i++) {
			currentObjectX = getObjectX(1, i);
			currentObjectY = getObjectY(1, i);

			// Positions drawn into the buffer need the camera remainder, as in every buffer draw.
			if (g == game.bufferGraphics) {
				currentObjectX += bufferOffsetX;
				currentObjectY += bufferOffsetY;
			}
			
			if (shaking) {
				currentObjectX += shakeX;
				currentObjectY += shakeY;
			}
			
			if (layer3[i][2] >= MINE_GOLD && layer3[i][2] <= MINE_LIFE) {
				switch(layer3[i][4]) {
					case 0:
						g.setClip(currentObjectX, currentObjectY - 12, 15, 19);
						g.drawImage(
							DisCanvas.instance.mineRods, 
							currentObjectX, currentObjectY - 12, 
							0
						);
						break;

					case 1:
						g.setClip(currentObjectX, currentObjectY - 12, 15, 19);
						g.drawImage(
							DisCanvas.instance.mineRods, 
							currentObjectX - 15, currentObjectY - 12, 
							0
						);				
						break;
				}						
			}
		}
    }

    /**
     * Repaints every visible tile, with water under the water tiles, into the buffer at the
     * current alignment; objects and fog are not drawn here.
     */
    public void draw() {
    	bufferOffsetX = cameraX % 16;
    	bufferOffsetY = cameraY % 16;    
        drawTiles(game.bufferGraphics, false);
    }
    
    /**
     * Puts 12 one-pixel dots of one colour over the viewport. Their positions come from a fixed
     * formula of the index, the rand seed and the offset, so they hold still between frames and
     * scroll with the offset. Calls given smaller offsets therefore scroll slower. A dot is drawn
     * only if the map cell under it is unrevealed, so dots show only on fog.
     */
    public void drawStars(Graphics g, int color, int offsetX, int offsetY, int rand){
	int randshift = 1;
	
    if (DisCanvas.isOverlayActive()) return;
        
        boolean inBuffer = (g == game.bufferGraphics);
		for (int i = 0; i < 12; i++) {
			randshift = 473;
		    // Each index steps the dot by rand * 473, e.g. 108 * 473 = 51084 for rand 108, before
		    // the modulo wraps it into the viewport; 17 below moves it under the top strip.
		    int x = (987 - offsetX + i*rand*randshift) % SCREEN_W;
		    int y = 17 + (1234 - offsetY + i*rand*randshift) % screenHeight;
        	
		    if(inBuffer) {
				x += bufferOffsetX;
				y += bufferOffsetY;
			}
			
			// Maps the dot back to a map cell; the modulo wraps positions past the map's right or
			// bottom edge back into the grid.
			int tx = (x + cameraX) / 16 % width;
			int ty = (y + cameraY - 17) / 16 % height;
						
			if((0xff & tiles[tx][ty] & 0x40) == 0) {
				g.setColor(color);
				g.drawLine(x, y, x, y);		
			}
		}
    }
    
    /**
     * Paints fog over unrevealed cells in view in two passes over the visible tile range, skipping
     * cells outside the map. Six star layers are then drawn over the fog with camera offsets
     * scaled by 1, 3/4, 1/2, 1/3 and 1/5, plus one fixed layer.
     */
    public void drawFoW(Graphics g) {
		if (DisCanvas.isPanelActive()) {
			return;
		}
		
		g.setColor(0x000000);
		
		boolean inBuffer = (g == game.bufferGraphics);			    
		int startX = cameraX / 16;
		int startY = cameraY / 16;
		
		int screenTileWidth = screenWidth / 16 + 2; 
		int screenTileHeight = screenHeight / 16 + 2; 
		//3 проходим все клетки видимого экрана
		for (int j = startY; j < startY + screenTileHeight + 1; j++) {
		    for (int i = startX; i < startX + screenTileWidth + 1; i++) {
			if(!(i >= 0 && j >= 0 && i < width && j < height)) continue;
			
			boolean curTile = (0xff & tiles[i][j] & 0x40) != 0;
			    
			if (curTile) {	
			} else {
			    checkNearTiles(i, j);

				if(
					(!curTile && nearTile[7] && nearTile[3]) ||
					(!curTile && nearTile[1] && nearTile[5]) 
				) 
				{
					tiles[i][j] |= 0x40;
				}
			}			    
		    }
		}
		 
		// Second pass: each still-hidden cell gets a fog edge tile chosen by which neighbours are
		// revealed. Later tests override earlier ones, so straight edges 48-51 win over inner
		// corners 56-59, which win over outer corners 52-55.
		for (int j = startY; j < startY + screenTileHeight + 1; j++) {
		    for (int i = startX; i < startX + screenTileWidth + 1; i++) {
			if (!(i >= 0 && j >= 0 && i < width && j < height)) continue;
			
			boolean curTile = (0xff & tiles[i][j] & 0x40) != 0;
			    
			if (curTile) {	
			} else {
			    checkNearTiles(i, j);

				int curTileType = -1;
				
				// 52 has left and top hidden with bottom-right revealed; 53-55 do the same for
				// bottom-left, top-right and top-left.
				if(
					(
						!curTile && 
						!nearTile[7] && !nearTile[1] && 
						nearTile[4]
					) 
				) curTileType = 52;
				if(
					(
						!curTile && 
						!nearTile[1] && !nearTile[3] && 
						nearTile[6]
					)
				) curTileType = 53;
				if(
					(!curTile && !nearTile[7] && !nearTile[5] && nearTile[2])
				) curTileType = 54;
				if(
					(!curTile && !nearTile[3] && !nearTile[5] && nearTile[0])
				) curTileType = 55;
				
				// 56 has left and top revealed with bottom-right hidden; 57 is top and right, 58
				// left and bottom, 59 right and bottom, each with the opposite diagonal hidden.
				if(
					(
						!curTile && 
						nearTile[7] && nearTile[1] && 
						!nearTile[4]
					) 
				) curTileType = 56;
				if(
					(
						!curTile && 
						nearTile[1] && nearTile[3] && 
						!nearTile[6]
					)
				) curTileType = 57;
				if(
					(!curTile && nearTile[7] && nearTile[5] && !nearTile[2])
				) curTileType = 58;
				if(
					(!curTile && nearTile[3] && nearTile[5] && !nearTile[0])
				) curTileType = 59;
				
				// 48-51 cover both horizontal neighbours hidden with the one below (48) or above
				// (49) revealed, or both vertical neighbours hidden with the one right (50) or
				// left (51) revealed.
				if(
					(!curTile && !nearTile[7] && !nearTile[3] && nearTile[5])
				) curTileType = 48;
				if(
					(!curTile && !nearTile[7] && !nearTile[3] && nearTile[1])
				) curTileType = 49;
				if(
					(!curTile && !nearTile[1] && !nearTile[5] && nearTile[3])
				) curTileType = 50;
				if(
					(!curTile && !nearTile[1] && !nearTile[5] && nearTile[7])
				) curTileType = 51;
				    
				int x = i * 16 - cameraX;
				int y = j * 16 - cameraY + 17;

				if(inBuffer) {
				    x += bufferOffsetX;
				    y += bufferOffsetY;
				}
				
				// Atlas cell of the edge tile, eight per row: 52 is column 4, row 6, cut from (64,
				// 96).
				if(curTileType != -1) {
				    int tileOffsetX = (curTileType % 8) * 16;
				    int tileOffsetY = (curTileType / 8) * 16;
				    
				    g.setClip(x, y, 16, 16);
				    g.drawImage(tilesImg, x - tileOffsetX, y - tileOffsetY, 0);
				} else if(!curTile) {
				    g.setClip(x, y, 16, 16);
				    g.fillRect(x, y, 16, 16);
				}
			}			    
		    }
		}
		
		    // Stars draw with the clip reset to the whole screen; drawStars sets only colours.
		    g.setClip(0, 0, SCREEN_W, SCREEN_H);
		    drawStars(g, 0x354365, cameraX,       cameraY,       108);
		    drawStars(g, 0x233c77, cameraX * 3/4, cameraY * 3/4, 95);
		    drawStars(g, 0x14347c, cameraX / 2,   cameraY / 2,   98);
		    drawStars(g, 0x28180c, cameraX / 3,   cameraY / 3,   77);
		    drawStars(g, 0x2c3038, cameraX / 5,   cameraY / 5,   130);
		    drawStars(g, 0x242428, 0,             0,             150);
    }
    
    /**
     * Draws every map cell from the camera tile across screen size / 16 + 3 tiles each way. With
     * drawOnlyWater only water cells are touched: the current water frame, then the tile on top
     * for types 2-15, while other cells keep what the buffer holds. Without it every cell gets its
     * tile, over water for types 2-15 and 63.
     */
    public void drawTiles(Graphics g, boolean drawOnlyWater) 
	{
		boolean inBuffer = (g == game.bufferGraphics);
		int startX = cameraX / 16;
		int startY = cameraY / 16;
		
		int screenTileWidth = screenWidth / 16 + 2; 
		int screenTileHeight = screenHeight / 16 + 2;    
	    
		for (int j = startY; j < startY + screenTileHeight + 1; j++) {
			for (int i = startX; i < startX + screenTileWidth + 1; i++) {
				if (
					!(i >= 0 && j >= 0 && i < width && j < height)
				) {
					continue;
				}
				int curTileType = 0xff & tiles[i][j];
				
				int x = i * 16 - cameraX;
				int y = j * 16 - cameraY + 17;

				if (inBuffer) {
					x += bufferOffsetX;
					y += bufferOffsetY;
				}
			    
				// Bit 0x40 and the top bit are dropped so reveal state does not change the atlas
				// cell: 0x4A draws type 10 from (32, 16).
				curTileType &= 0x3f;

				int tileOffsetX = (curTileType % 8) * 16;
				int tileOffsetY = (curTileType / 8) * 16; 

				g.setClip(x, y, 16, 16);				

				if (
					curTileType == 63 || (curTileType >= 2 && curTileType <= 15) 
				) {
					// Water frame k is the 16-pixel column k of waterImg. It advances every
					// WATER_ANIMATION_SPEED ticks and wraps after WATER_FRAMES_COUNT frames.
					int waterFrame = ((game.gameStateTicks / WATER_ANIMATION_SPEED) % WATER_FRAMES_COUNT);
					g.drawImage(waterImg, x - waterFrame * 16, y, 0);

					// Type 63 is water alone; continuing here keeps atlas cell 63 from being drawn
					// over it.
					if (curTileType == 63) {
						continue;
					} else if(drawOnlyWater) {					
						g.drawImage(
							tilesImg, x - tileOffsetX, y - tileOffsetY, 0
						);
					}
				}				
	    
				if(!drawOnlyWater) {
					g.drawImage(
						tilesImg, x - tileOffsetX, y - tileOffsetY, 0
					);
				}
			}
		}	
    }
    
    /**
     * Removes item num by moving each later row up one place and lowering mapItemsCount. Order is
     * kept, so indices above num drop by one. The array keeps its length and its old last slot
     * still refers to the moved row. Out-of-range numbers are ignored. draw() then repaints the
     * tiles in the buffer, covering the removed item's image.
     */
    public void deleteItem(int num) {
        if (num > mapItemsCount - 1 || num < 0) return;
        for (int i = num; i < mapItemsCount - 1; i++) {
			mapItems[i] = mapItems[i + 1];
        }
        mapItemsCount--;
        draw(); 
    }
	
    /**
     * Decides whether scenery (objType 0) or a building (1) should be drawn over army ac. Objects
     * one tile tall or less never are. Otherwise the object must overlap the 16-pixel band centred
     * on the army's globalX, have its top within 32 pixels above the army's y, and be on screen.
     * With the camera at 0, a 32x48 object at tile (5, 3) has X 80, Y 65. An army at (90, 60) has
     * y 77. Then 112 > 82, 80 < 98, 65 < 77 and 65 > 45, so the result is true.
     */
    public boolean objectIsInFrontOfUnit(
    	boolean inBuffer, 
    	int i, 
    	int objType, 
    	ArmyCharacter ac
    )
    {
		int objX = 0;
		int objY = 0;
		
        currentObjectId = getObjectId(objType, i);
        currentObjectH = getObjectH();

        if (currentObjectH <= 16) return false;

        currentObjectW = getObjectW();
        
		if (objType == 0) {        
			objX = nature[i][0];        
			objY = nature[i][1]; 
		} else if (objType == 1) {
			objX = layer3[i][0];        
			objY = layer3[i][1]; 
		}
		
		currentObjectX = objX * 16 - cameraX;
		currentObjectY = objY * 16 - cameraY + 17;
        
        int offset = 8;
        
        int x = ac.globalX - cameraX;
        int y = ac.globalY - cameraY + 17;
					
		if ((
			currentObjectX + currentObjectW > x - offset &&
			currentObjectX < x + offset &&
			currentObjectY < y && 
			currentObjectY > y - 32
		) &&	
		objectIsVisible(inBuffer)
		)
		{
		    return true;
		} 
				
        return false;
    }
    
    /**
     * Redraws straight onto g the upper part of each object listed in every army's inFrontObjects,
     * on top of the armies drawn just before. Entries encode type * 1000 + index, so 1007 is
     * layer3 row 7. No visibility test is made; drawObject's clip bounds the drawing.
     */
    public void drawTopArmies(Graphics g) {
        if (DisCanvas.isPanelActive()) return;
	    
		int objX = 0;
		int objY = 0;
		
		for (int j = 0; j < ArmyController.instance.armyVector.size(); j++) {
			ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(j);
			
			for (int i = 0; i < ac.inFrontObjectsCount; i++) {
				int objType = ac.inFrontObjects[i] / 1000;
				int objI = ac.inFrontObjects[i] % 1000;
				
				if (objType == 0) {        
					objX = nature[objI][0];        
					objY = nature[objI][1]; 
				}
				
				if (objType == 1) {
					objX = layer3[objI][0];        
					objY = layer3[objI][1]; 
				}
				
				currentObjectX = objX * 16 - cameraX;
				currentObjectY = objY * 16 - cameraY + 17;
		
				currentObjectId = getObjectId(objType, objI);
		
				currentObjectW = getObjectW();
				currentObjectH = getObjectH();
				
				drawObject(g, (byte)1, objType, objI, currentObjectX, currentObjectY);
			}
		}		
    }
    
    /**
     * Draws every on-screen object of one kind (0 scenery, 1 buildings, 2 map items) in the part
     * chosen by high, as drawObject defines it. With high 1, objects one tile tall or less are
     * skipped because they have no upper part. With high 3 nothing is drawn.
     */
    public void drawOther(Graphics g, byte high, int objType) {
		boolean inBuffer = (g == game.bufferGraphics);
		int objX = 0;
		int objY = 0;
		int count = 0;
		
		if (objType == 0) count = natureCount;
		if (objType == 1) count = layer3Count;
		if (objType == 2) count = mapItemsCount;
		
		if (high != 3) {    
	    	for (int i = 0; i < count; i++) {		
				currentObjectId = getObjectId(objType, i);
				currentObjectH = getObjectH();

				if ((high == 1 || high == 3) && currentObjectH <= 16) {
					continue;
				}

				currentObjectW = getObjectW();

				if (objType == 0) {        
					objX = nature[i][0];        
					objY = nature[i][1]; 
				} else if (objType == 1) {
					objX = layer3[i][0];        
					objY = layer3[i][1]; 
				} else if (objType == 2) {
					objX = mapItems[i][0];        
					objY = mapItems[i][1];
				}

				currentObjectX = objX * 16 - cameraX;
				currentObjectY = objY * 16 - cameraY + 17;

				if (objectIsVisible(inBuffer)) {
					drawObject(g, high, objType, i, currentObjectX, currentObjectY);
				}
			}
		}
    }

    /**
     * Marks the current army's remaining path with one flag per step, using three square frames of
     * pathFlags side by side. Steps within the army's move points use frame 0. They switch to
     * frame 1 once seeAround returns other than -1 or a step holds an army whose owner % 3 is not
     * 0. Steps beyond the move points use frame 2. Nothing is drawn on the AI turn or without a
     * target or current army.
     */
    public void drawFlags(Graphics g) 
	{
		if (ArmyController.instance.aiTurn) return;
		
		boolean inBuffer = (g == game.bufferGraphics);
		boolean enemyOnPath = false;
		if (ArmyController.instance.targetID == -1) return;
		if (ArmyController.instance.currId == -1) return;
		
		ArmyCharacter tempArmy = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(
			ArmyController.instance.currId
		);

		int movePoints = tempArmy.movePoints;
		
		int begPtr;
 
 		// On a tourney the flags start one step later and one fewer step counts as reachable.
 		if (DisCanvas.instance.onTourney) {
	 		begPtr = ArmyController.instance.pathPtr + 1;
			movePoints--;
 		} else {
 			begPtr = ArmyController.instance.pathPtr;
 		}

		for (int n = begPtr; n < ArmyController.instance.pathLength; n++) {
			int i = ArmyController.instance.path[n * 2 + 0];
			int j = ArmyController.instance.path[n * 2 + 1];

			int x = getScreenX(i);
			int y = getScreenY(j); 
	    
			if (inBuffer) {
				x += bufferOffsetX;
				y += bufferOffsetY;
			}
	    
			if (movePoints > 0) {
				// enemyOnPath is never cleared, so every later reachable step keeps frame 1.
				if (!enemyOnPath) {
					    if (ArmyController.instance.seeAround(i, j) == -1) enemyOnPath = false;
					    else enemyOnPath = true;
					int id = ArmyController.instance.getId(i, j, true);
					if (id != -1) {
		    				ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(id);
						if (ac.owner % 3 != 0) enemyOnPath = true;
					}
		    
				} 
				// The clip is one frame wide less a pixel; moving the image left by whole frames
				// selects the frame.
				g.setClip(x + 5, y - 3, pathFlags.getHeight() - 1, pathFlags.getHeight());

				g.drawImage(
					pathFlags, 
					x - (enemyOnPath ? pathFlags.getHeight() : 0) + 5, 
					y - 3, 
					0
				);
				movePoints--;
			} else {
				g.setClip(x + 5, y - 3, pathFlags.getHeight() - 1, pathFlags.getHeight());
				g.drawImage(
					pathFlags, 
					x - (pathFlags.getHeight() * 2) + 5, 
					y - 3, 
					0
				);
			}
		}
    }

    /**
     * Draws part of the object given by currentObjectId, currentObjectW and currentObjectH at (x,
     * y); objType and objId are not read. high 0 shows the bottom 16-pixel row, high 1 everything
     * above it (only if taller than a tile), high 2 the whole sprite, and any other value nothing.
     * For id 50 (48x64) at y 100, high 0 clips rows 148-163 and high 1 rows 100-147.
     */
    public void drawObject(Graphics g, byte high, int objType, int objId, int x, int y) {
		boolean inBuffer = (g == game.bufferGraphics);
		if (inBuffer) {
			x += bufferOffsetX;
			y += bufferOffsetY;
		}
		
		int id = currentObjectId;
		
		int collectionId = id / 50;
		    id = id % 50;

		int imageIndex = imgMap[collectionId][id][0];
		int offsetX = imgMap[collectionId][id][1] * 16;
		int offsetY = imgMap[collectionId][id][2] * 16;
		    
		int w = currentObjectW;
		int h = currentObjectH;
		
		if (high == 0) {
			g.setClip(x, y + h - 16, w, 16);
		} else if (high == 1 && h > 16) {
			g.setClip(x, y, w, h - 16);
		} else if (high == 2) {
			g.setClip(x, y, w, h);
		} else {
			return;
		}				
		
		// Images load on first use; natureImg must already be long enough for every image index in
		// imgMap.
		if (natureImg[imageIndex] == null) {
			natureImg[imageIndex] = Globals.loadImage(DisCanvas.imgNames[imageIndex]);
		}

		g.drawImage(
			natureImg[imageIndex], 
			x - offsetX, 
			y - offsetY, 
			0
		);    
    }

    /**
     * Screen x of the top-left tile of scenery (0), a building (1), an item (2) or an army (3, by
     * armyVector index); -1 for other types. No buffer offset is added.
     */
    public int getObjectX(int objType, int objId) {
		if (objType == 0) return getScreenX(nature[objId][0]);
		if (objType == 1) return getScreenX(layer3[objId][0]);
		if (objType == 2) return getScreenX(mapItems[objId][0]);
		
		if (objType == 3) {
			ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(objId);
			return getScreenX(ac.x);
		}
		
		return -1;    
    }

    /**
     * Same as getObjectX for rows, including the 17-pixel strip.
     */
    public int getObjectY(int objType, int objId) {
		if (objType == 0) return getScreenY(nature[objId][1]);
		if (objType == 1) return getScreenY(layer3[objId][1]);
		if (objType == 2) return getScreenY(mapItems[objId][1]);
		
		if (objType == 3) {
			ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(objId);
			return getScreenY(ac.y);
		}
		
		return -1;    
    }

    /**
     * imgMap id of a scenery, building or item row; -1 for other types.
     */
    public int getObjectId(int objType, int objId) {
		if (objType == 0) return nature[objId][2];
		if (objType == 1) return layer3[objId][2];
		if (objType == 2) return mapItems[objId][2];
		
		return - 1;    
    }
    
    /**
     * Width in pixels of the sprite for currentObjectId, not of any argument. Id 53 reads
     * imgMap[1][3] = {0, 3, 1, 1, 1}, giving 16.
     */
    public int getObjectW() {
        int id = currentObjectId;
        
        int collectionId = id / 50;
            id = id % 50;
            
        return imgMap[collectionId][id][3] * 16;    
    }
    
    /**
     * Height in pixels, looked up the same way from currentObjectId.
     */
    public int getObjectH() {
        int id = currentObjectId;
        
        int collectionId = id / 50;
            id = id % 50;
            
        return imgMap[collectionId][id][4] * 16;    
    }
    
    /**
     * Tests the object held in the currentObject fields against the viewport, widened by one tile
     * on the right and bottom where the buffer holds extra tiles. An object ending at x = 0 or
     * above y = 17 counts as hidden.
     */
    public boolean objectIsVisible(boolean inBuffer) 
	{
		int x = currentObjectX;
		int y = currentObjectY;
		
		if (inBuffer) {
			x += bufferOffsetX;
			y += bufferOffsetY;        
		}

		int w = currentObjectW;
		int h = currentObjectH;
		
		if (x + w <= 0) return false;
		if (x >= screenWidth + 16) return false;
		if (y + h < 17) return false;
		if (y > screenHeight + 17 + 16) return false;
		
		return true;
    }
    
	/**
	 * Position comes from objType and objId, but width and height come from currentObjectId.
	 */
	public boolean objectNotFoW(boolean inBuffer, int objType, int objId) {
		int x = getObjectX(objType, objId);
		int y = getObjectY(objType, objId);

		if (inBuffer) {
			x += bufferOffsetX;
			y += bufferOffsetY;        
		}

		int w = getObjectW();
		int h = getObjectH();
		
		return objectNotFoW(x, y, w, h);
    }
    
    
    /**
     * Index of the map item on (x, y). Returns -1 off the map, when no item is there, or when the
     * cell is unrevealed and aiTurn is false; on the AI turn hidden cells are searched too.
     */
    public byte isItemOnCell(int x, int y) 
	{        
		if(!(x >= 0 && y >= 0 && x < width && y < height)) return -1;

		if((tiles[x][y] & 0x40) == 0 && !ArmyController.instance.aiTurn) return -1;

		for (byte i = 0; i < mapItemsCount; i++) {
			if (mapItems[i][0] == x && mapItems[i][1] == y) return i;
		}

        return -1;
    }
	
    /**
     * Mine row whose top-left tile is exactly (x, y), with the bounds and reveal rules of
     * isItemOnCell. While a panel is active it returns 0, which is also a valid row index.
     */
    public byte isMineOnCell(int x, int y) 
	{
        if (DisCanvas.isPanelActive()) return 0;
		if ( !(x >= 0 && y >= 0 && x < width && y < height) ) return -1;

		if ((tiles[x][y] & 0x40) == 0 && !ArmyController.instance.aiTurn) {
			return -1;
		}

		for (byte i = 0; i < layer3Count; i++) {
	    	if (
		    	layer3[i][0] == x && 
		    	layer3[i][1] == y &&
	    		layer3[i][2] >= MINE_GOLD && layer3[i][2] <= MINE_LIFE
	    	) 
	    	{
				return i;
	    	}
		}

        return -1;
    }

	/**
	 * True when some gold mine's owner byte equals owner; other mine kinds are ignored.
	 */
	public boolean findMine(byte owner) {	

		for (byte i = 0; i < layer3Count; i++) {
	    	if (layer3[i][2] == MINE_GOLD && layer3[i][4] == owner) {
	    		return true;
			}
		}			
		
		return false;
	}
	
	/**
	 * Adds 50 per mine owned to one of the owner's three values in DisCanvas.res. A gold mine adds
	 * to res[owner * 3], MINE_GOLD + 1 to owner * 3 + 2, and MINE_GOLD + 2 to owner * 3 + 1; other
	 * ids in the mine range add nothing. Owner 1 with two gold mines gains 100 in res[3].
	 */
	public void restoreRes(byte owner) {	
		for (byte i = 0; i < layer3Count; i++) {
	    	if (
	    		layer3[i][2] >= MINE_GOLD && 
	    		layer3[i][2] <= MINE_LIFE &&
	    		layer3[i][4] == owner
	    	) {
				switch(layer3[i][2] - MINE_GOLD) {
					case 0:
						DisCanvas.instance.res[owner * 3] += 50;
						break;
					case 1:
						DisCanvas.instance.res[owner * 3 + 2] += 50;
						break;
					case 2:
						DisCanvas.instance.res[owner * 3 + 1] += 50;
						break;
				}				
			}
		}
	}
    
    /**
     * Finds any town whose id lies from CAPITAL_IMPERIAL to TOWN_NEUTRAL and whose entrance is (x,
     * y): one tile right and three down from its top-left, or two down for TOWN_NEUTRAL. No
     * bounds, reveal or leader checks are made. A match is also stored in DisCanvas.currentTownId.
     */
    public byte isTownOnCellAi(int x, int y) {
		for (byte i = 0; i < layer3Count; i++) {
			int entranceX = 1;
			int entranceY = 3;
			
			if (layer3[i][2] >= CAPITAL_IMPERIAL && layer3[i][2] <= TOWN_NEUTRAL) {
				if (layer3[i][2] == TOWN_NEUTRAL) {
					entranceY = 2;
				}
		    
		    	if (
		    		layer3[i][0] + entranceX == x &&
		    		layer3[i][1] + entranceY == y
		    	)
		    	{
					DisCanvas.instance.currentTownId = i;
		        	return i;
		    	}
			}
		}
		
		return -1;
    }
	
    /**
     * Like isTownOnCellAi, but only for the three town ids, and it rejects off-map cells and, when
     * aiTurn is false, hidden ones. When aiTurn is false, a town with a slot first has
     * findLeaderInCapital run; if capitals[slot][1] is then not -1 the cell counts as no town.
     * currentTownId is set only when a town is returned.
     */
    public byte isTownOnCell(int x, int y) { 
		if (!(x >= 0 && y >= 0 && x < width && y < height)) {
	    	return -1;
		}
		    
		if ((tiles[x][y] & 0x40) == 0 && !ArmyController.instance.aiTurn) {
			return -1;
		}

		for (byte i = 0; i < layer3Count; i++) {
			int entranceX = 1;
			int entranceY = 3;
			
			if (
				layer3[i][2] 	== CAPITAL_IMPERIAL || 
				layer3[i][2] 	== CAPITAL_INFERNAL || 
				layer3[i][2] 	== TOWN_NEUTRAL 
			) {
				if (layer3[i][2] == TOWN_NEUTRAL) {
					entranceY = 2;
				}
		    
		    	if (
			    	layer3[i][0] + entranceX == x &&
			    	layer3[i][1] + entranceY == y
		    	) 
		    	{
					if (
						layer3[i][5] != -1 &&
						!ArmyController.instance.aiTurn
					) {
						DisCanvas.instance.findLeaderInCapital(i);

						if (DisCanvas.instance.capitals[layer3[i][5]][1] != -1) {
							return -1;
						}
					}
                    
					DisCanvas.instance.currentTownId = i;
			    
		        	return i;
		    	}
			}
		}
		
		return -1;
    }
    
	/**
	 * Finds the town whose footprint holds (x, y): three columns from its left tile, rows from its
	 * top down to the entrance row, so a capital at (10, 5) covers columns 10-12 and rows 5-8. On
	 * the entrance with inf set, -1 comes back when ArmyController.getId() is not -1, or after
	 * findLeaderInCapital when the slot's [1] is not -1.
	 */
	public byte isTownBodyOnCell(int x, int y, boolean inf) {
		if (!(x >= 0 && y >= 0 && x < width && y < height)) {
	    	return -1;
		}
		    
		if ((tiles[x][y] & 0x40) == 0 && !ArmyController.instance.aiTurn) {
	    	return -1;
		}

		for (byte i = 0; i < layer3Count; i++) {
			int entranceX = 1;
			int entranceY = 3;
			
			if (
				layer3[i][2] == CAPITAL_IMPERIAL || 
				layer3[i][2] == CAPITAL_INFERNAL || 
				layer3[i][2] == TOWN_NEUTRAL 
			) {
				if (layer3[i][2] == TOWN_NEUTRAL) {
					entranceY = 2;
				}
				
		    	if (
			    	layer3[i][0] + entranceX == x &&
			    	layer3[i][1] + entranceY == y
		    	) 
		    	{
	    			if (
	    				ArmyController.instance.getId() != -1 && 
	    				inf
	    			) {
			        	return -1;
	    			}
			    
	    			DisCanvas.instance.findLeaderInCapital(i);

	    			if (
	    				layer3[i][5] != -1					&&
	    				DisCanvas.instance.capitals[layer3[i][5]][1] != -1 &&
	    				inf 
	    			) {
	    				return -1;
	    			}
		    	}
		    
		    	if (
			    	x >= layer3[i][0] && 
			    	x < layer3[i][0] + 3 &&
			    	y >= layer3[i][1] && 
			    	y <= layer3[i][1] + entranceY
		    	) {
		        	return i;
		    	}
			}
		}

		return -1;
    }

    /**
     * Building with id 56 to 58 whose cell one right and one down from its top-left equals (x, y).
     * It follows the bounds and reveal rules of isItemOnCell and returns 0 while a panel is
     * active.
     */
    public byte isBuildingOnCell(int x, int y) {
		 if (DisCanvas.isPanelActive()) return 0;
            
		if (!(x >= 0 && y >= 0 && x < width && y < height)) {
	    	return -1;
		}
		    
		if ((tiles[x][y] & 0x40) == 0 && !ArmyController.instance.aiTurn) {
			return -1;
		}

		for (byte i = 0; i < layer3Count; i++) {
	    	if (
		    	layer3[i][0] + 1 == x &&
		    	layer3[i][1] + 1 == y &&
	    		layer3[i][2] >= 56 && 
	    		layer3[i][2] <= 58	    		
	    	)
	    	{
				return i;
	    	}
		}

        return -1;
    }
    
    /**
     * Index of a visible army with owner below 3 on (x, y). Unlike the other queries, hidden cells
     * give -1 even on the AI turn; 0 comes back while an overlay is active.
     */
    public byte isUnitOnCell(int x, int y) {
   		if (DisCanvas.isOverlayActive()) {
   			return 0;
   		}
		    
		if (!(x >= 0 && y >= 0 && x < width && y < height)) {
	    	return -1;
		}
		    
		if ((tiles[x][y] & 0x40) == 0) {
			return -1;
		}

		for (byte i = 0; i < ArmyController.instance.armyVector.size(); i++) {				
			ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(i);
			if (ac.owner < 3 && ac.visible) {
			    if (ac.x == x && ac.y == y) {
				return i;
			    }
			}
		}

        return -1;
    }
	
    /**
     * Scans every map cell, not just the view. Returns true at the first revealed cell whose
     * top-left corner lies inside the rectangle, edges included, or whose 16-pixel square holds
     * the rectangle's top-left corner. The cost grows with width * height on each call.
     */
    public boolean objectNotFoW(int x, int y, int w, int h) {
		for (int j = 0; j < height; j++) { 
			for (int i = 0; i < width; i++) {			
				if ((tiles[i][j] & 0x40) != 0) {
					if(
						getScreenX(i) <= x + w &&
						getScreenY(j) <= y + h &&
						getScreenX(i) >= x &&
						getScreenY(j) >= y
					)
					{
						return true;
					} else if(
						x <= getScreenX(i) + 16 &&  
						y <= getScreenY(j) + 16 && 
						x >= getScreenX(i) && 
						y >= getScreenY(j)  
					)
					{
						return true;
					}
				}
			}
		}		

		return false;
    }
	
	/*
		Переводит видимые координаты клетки
		в экранные координаты левого верхнего угла клетки
		с учетом offset
	*/
    public int getScreenX(int x) {
        // Tile 5 with cameraX 37 gives 80 - 37 = 43.
        return x * 16 - cameraX;
    }
    
    public int getScreenY(int y) {
        return y * 16 - cameraY + 17;
    }
    
    /**
     * Takes a tile coordinate in fixed point scaled by 10000: 25000 (2.5 tiles) gives 40 -
     * cameraX.
     */
    public int getScreenXFloat(int x) {
	return x * 16 / 10000 - cameraX;
    }
    
    public int getScreenYFloat(int y) {
	return y * 16 / 10000 - cameraY + 17;
    }
	
	/*
		Двигает камеру согласно позиции курсора
	*/
    public void moveCamera() 
	{
		// The cursor cell becomes screen pixels and goes through edge scrolling, so the camera
		// moves only when the cursor nears a border.
		int x = game.cursorX * 16 - cameraX;
		int y = game.cursorY * 16 - cameraY + 17;	
		
		moveCamera(x, y, false);
	}
	
	/*
		Двигает камеру согласно переданнум экранным координатам
	*/
	public void moveCamera(int x, int y, boolean centered) 
	{	
		// Recomputed on every call from the current user bar height.
		screenHeight   = 306 - DisCanvas.instance.userBarHeight - 17;

		int xoffset = CAMERA_OFFSET;
		int yoffset = CAMERA_OFFSET;
		
		// Edge mode: a point within CAMERA_OFFSET of a viewport edge pulls the camera by its
		// distance past that band times 10000 / cameraSpeed, in fixed point. A cameraSpeed of
		// 10000 covers the whole distance in one call and 20000 covers half.
		if (!centered) {
			if (x < xoffset - 16) {
				cameraFloatX += (x - (xoffset - 16)) * 10000 / cameraSpeed;
			}

			if (y < 17 + yoffset - 16) {
				cameraFloatY += (y - (17 + yoffset - 16)) * 10000 / cameraSpeed;
			}

			if (x > screenWidth - xoffset) {
				cameraFloatX += (x - (screenWidth - xoffset)) *10000/ cameraSpeed;
			}

			if (y > screenHeight + 17 - yoffset) {
				cameraFloatY += (y - (screenHeight + 17 - yoffset)) * 10000 / cameraSpeed;
			}    	
		} else {
    			// Centred mode moves by the point's distance from the viewport centre, with the
    			// same scaling.
    			cameraFloatX += (x - screenWidth / 2) * 10000 / cameraSpeed;
    			cameraFloatY += (y - (screenHeight / 2 + 17)) * 10000 / cameraSpeed;
		}
	
		// Bounds run from 0 to map size minus viewport size, in fixed point.
		cameraFloatX = Globals.clip(
			cameraFloatX, 
			0, 
			(pixelWidth - screenWidth) * 10000
		);
		
		cameraFloatY = Globals.clip(
			cameraFloatY, 
			0, 
			(pixelHeight - screenHeight) * 10000
		);
	    
		// The pixel camera is the fixed-point value truncated, so fractional motion builds up
		// across calls.
		cameraX = cameraFloatX / 10000;
		cameraY = cameraFloatY / 10000;
    }	
    
	/**
	 * Renders the whole minimap at (x, y) using SCALE = 180 / width pixels per tile in integer
	 * division, e.g. 4 for a 40-wide map. It draws revealed tiles, then scenery, buildings and
	 * mines, then armies, then black over every unrevealed cell, covering whatever was drawn
	 * there, and finally a white border one pixel outside.
	 */
	void drawMinimap(Graphics g, int x, int y) 
	{
		int SCALE = (180 / width);
		
		g.setClip(
			x - 1,  
			y - 1,  
			width * SCALE + 2,  
			height * SCALE + 2
		);
		
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {								
				int curTileType = 0xff & tiles[i][j];
				
				if ((curTileType & 0x40) != 0) {
					// Leaves the tile type: MINIMAP_COLORS covers types 0 to 47, and type 63 uses
					// WATER_COLOR.
					curTileType &= 0x3f;
					curTileType &= 0xbf;

					if (curTileType == 63) g.setColor(WATER_COLOR);		
					else g.setColor(MINIMAP_COLORS[curTileType]);

					g.fillRect(
						x + i * SCALE, 
						y + j * SCALE, 
						SCALE,
						SCALE
					);
				}				
			}
		}
		
		final int MINIMAP_NATURE_COLOR 			= 0x5b3300;
		final int MINIMAP_ENEMY_COLOR 			= 0xff0000;
		final int MINIMAP_NEUTRAL_COLOR 		= 0xffae00;
		final int MINIMAP_OBJECTS_COLOR 		= 0x38b549;
		final int MINIMAP_PLAYER_COLOR 			= 0x2087f7;
		final int MINIMAP_GOLD_MINE_COLOR 		= 0xfff200;
		final int MINIMAP_LIFE_MANA_MINE_COLOR	= 0x74fffd;
		final int MINIMAP_DEATH_HMANA_MINE_COLOR= 0xff8b8b;
		
		//7. вывод объектов
		g.setColor(MINIMAP_NATURE_COLOR);
        // Only scenery with id 0 or 1 is shown, as a block the size of its sprite in minimap
        // cells.
        for (int i = 0; i < natureCount; i++) {
			if (objectNotFoW(false, 0, i)) {
				currentObjectId = nature[i][2];
				if(currentObjectId < 2) {
					g.fillRect(
						x + nature[i][0] * SCALE,
						y + nature[i][1] * SCALE,
						SCALE * getObjectW() / 16,
						SCALE * getObjectH() / 16
					);
				}
			}
        }
		//8. вывод объектов на слое 3
        for (int i = 0; i < layer3Count; i++) {
			// Buildings default to MINIMAP_OBJECTS_COLOR; mines, capitals and neutral towns
			// override it.
			g.setColor(MINIMAP_OBJECTS_COLOR);
			if (objectNotFoW(false, 1, i)) {
				currentObjectId = layer3[i][2];
				if(currentObjectId == MINE_GOLD) g.setColor(MINIMAP_GOLD_MINE_COLOR);
				if(currentObjectId == MINE_LIFE) g.setColor(MINIMAP_LIFE_MANA_MINE_COLOR);
				if(currentObjectId == MINE_INFERNAL) g.setColor(MINIMAP_DEATH_HMANA_MINE_COLOR);
				if(currentObjectId == CAPITAL_IMPERIAL) g.setColor(MINIMAP_PLAYER_COLOR);
				if(currentObjectId == CAPITAL_INFERNAL) g.setColor(MINIMAP_ENEMY_COLOR);
				// A neutral town is coloured by owner % 3 of the army in its capitals slot
				// (player, enemy, neutral for 0, 1, 2), so layer3[i][5] must already hold a slot.
				if(currentObjectId == TOWN_NEUTRAL) {
					byte currentTown = layer3[i][5];
					int armyIndex = DisCanvas.instance.capitals[currentTown][0];
					ArmyCharacter ac = 
					(ArmyCharacter)ArmyController.instance.armyVector.elementAt(armyIndex);					
					if(ac.owner % 3 == 0) 
						g.setColor(MINIMAP_PLAYER_COLOR);
					if(ac.owner % 3 == 1) 
						g.setColor(MINIMAP_ENEMY_COLOR);
					if(ac.owner % 3 == 2)
						g.setColor(MINIMAP_NEUTRAL_COLOR);										
				}
				g.fillRect(
					x + layer3[i][0] * SCALE,
					y + layer3[i][1] * SCALE,
					SCALE * getObjectW() / 16,
					SCALE * getObjectH() / 16
				);
				
				// Capitals get an inner outline in a second colour over the fill.
				if(currentObjectId == CAPITAL_IMPERIAL || currentObjectId == CAPITAL_INFERNAL) {
					if(currentObjectId == CAPITAL_IMPERIAL) g.setColor(MINIMAP_LIFE_MANA_MINE_COLOR);
					if(currentObjectId == CAPITAL_INFERNAL) g.setColor(MINIMAP_DEATH_HMANA_MINE_COLOR);
					g.drawRect(
						x + layer3[i][0] * SCALE,
						y + layer3[i][1] * SCALE,
						SCALE * getObjectW() / 16 - 1,
						SCALE * getObjectH() / 16 - 1
					);
				}
				// Mine outlines show the owner byte: 0 player, 1 enemy, anything else neutral.
				if(currentObjectId == MINE_GOLD || currentObjectId == MINE_LIFE || currentObjectId == MINE_INFERNAL) {
					if(layer3[i][4] == 0) g.setColor(MINIMAP_PLAYER_COLOR);
					else if(layer3[i][4] == 1) g.setColor(MINIMAP_ENEMY_COLOR);
					else g.setColor(MINIMAP_NEUTRAL_COLOR);
				
					g.drawRect(
						x + layer3[i][0] * SCALE,
						y + layer3[i][1] * SCALE,
						SCALE * getObjectW() / 16 - 1,
						SCALE * getObjectH() / 16 - 1
					);
				}
			}
        }
		//9. вывод юнитов
		for (int i = 0; i < ArmyController.instance.armyVector.size(); i++) {				
			ArmyCharacter ac = (ArmyCharacter)ArmyController.instance.armyVector.elementAt(i);
			// Armies with owner 3 or more are not drawn; each other army is a circle one minimap
			// cell across.
			if (ac.owner <= 2) {
				if(ac.owner == 0) g.setColor(MINIMAP_PLAYER_COLOR);
				if(ac.owner == 1) g.setColor(MINIMAP_ENEMY_COLOR);
				if(ac.owner == 2) g.setColor(MINIMAP_NEUTRAL_COLOR);
				g.fillArc(
					x + ac.x * SCALE,
					y + ac.y * SCALE,
					SCALE,
					SCALE,
					0, 360
				);					
			}
		}
		//10. закрашиваем FoW
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int curTileType = 0xff & tiles[i][j];

				if ((curTileType & 0x40) == 0) {
					g.setColor(0x000000);

					g.fillRect(
						x + i * SCALE, 
						y + j * SCALE, 
						SCALE,
						SCALE
					);
				}
			}
		}		
		g.setClip(
			x - 1,  
			y - 1,  
			width * SCALE + 2,  
			height * SCALE + 2
		);
		g.setColor(0xffffff);
		//12. рисуем границу карты
        g.drawRect(x - 1, y - 1, (width * SCALE + 1), (height * SCALE + 1));
    }

//draw minimap
//x, y - координаты левого верхнего угла миникарты
	void drawMinimap(Graphics g)
	{
		// Centres the prebuilt minimap in the viewport and outlines the camera view on it. The
		// image has a one-pixel border, so it goes at x - 1, y - 1.
		int SCALE = (180 / width);
		int x = (SCREEN_W - width * SCALE) / 2;
		int y = 17 + (screenHeight - height * SCALE) / 2;

		g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.drawImage(minimapBufferImg, x - 1, y - 1, 0);

	    //11. рисуем рамку камеры
        g.setColor(0xffffff);
		// Camera pixels become minimap pixels by * SCALE / 16: with SCALE 4, cameraX 160 gives 40.
		int minimapCameraX = cameraX * SCALE / 16;
		int minimapCameraY = cameraY * SCALE / 16;
		int minimapCameraW = (screenWidth * SCALE / 16) - 1;
		int minimapCameraH = screenHeight * SCALE / 16;		
        g.drawRect(x + minimapCameraX, y + minimapCameraY, minimapCameraW, minimapCameraH);		
	}

	/**
	 * After this, initMinimap must run again before drawMinimap(Graphics) is used.
	 */
	void destroyMinimap()
	{
		minimapBufferGraphics = null;
		minimapBufferImg = null;
	}
	/**
	 * Builds the minimap image once, so later reveals or moves show only after another call; while
	 * a panel is active it leaves minimapBufferImg as it was.
	 */
	void initMinimap()
	{
        if (DisCanvas.isPanelActive()) {
        	return;
        }
        
        int SCALE = (180 / width);
        minimapBufferImg = Image.createImage(
			width * SCALE + 2, 
			height * SCALE + 2
		);
		
		minimapBufferGraphics = minimapBufferImg.getGraphics();

		// Drawing at (1, 1) leaves room for the border one pixel outside the tiles.
		drawMinimap(minimapBufferGraphics, 1, 1);
	}	
		
    /**
     * Minimap colour per tile type, in atlas order: 48 entries for types 0 to 47.
     */
    public static final int[] MINIMAP_COLORS = 
	{
		0x625636,	
		0x5c5a36,
		0x5a634d,
		0x565f4d,	
		0x5a6755,
		0x5d6753,
		0x586a58,
		0x556d5d,	
		0x696347,	
		0x625b3e,	
		0x615e42,	
		0x656248,	
		0x3f746d,	
		0x3c7973,	
		0x3d6f68,	
		0x3a736c,	
		0x452115,	
		0x5b2212,	
		0x4e3a25,	
		0x4c3321,	
		0x513d26,	
		0x493521,	
		0x4f3d26,	
		0x4e3b25,	
		0x48321f,	
		0x442d1c,	
		0x46311f,	
		0x442e1d,	
		0x594a2e,	
		0x56482d,	
		0x56462c,	
		0x56462c, 
		0x2b5414,
		0x385e1f,
		0x434f23,
		0x3f5021,	
		0x425123,	
		0x38511d,	
		0x404e21,	
		0x445024,	
		0x3d4f1f,	
		0x314c19, 
		0x34501a,
		0x364d1c,
		0x51572d,
		0x4c5028,
		0x4b4e28,
		0x474c25, 
	};
	

}
