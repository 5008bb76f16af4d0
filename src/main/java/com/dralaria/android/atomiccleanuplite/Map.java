/*
 * Holds one 16 × 16 puzzle level in two grids: canvasData keeps the static scenery drawn as 3D
 * tiles, while movementData tracks the character and the boxes it pushes onto target cells.
 * loadMapData fills both grids from a byte table and picks the starting direction; moves are then
 * checked with isMovePossible and isMovePush, applied to movementData through preparePush,
 * finishPush and move, and tested with isLevelComplete. A bounded stack of snapshots of
 * movementData plus the character's position and rotation supports undo, reset, and saving to and
 * loading from a file. The mesh is built in stages: initModelData per model sums sizes,
 * initModelDataCommit allocates direct buffers, loadModelData copies and offsets each model per
 * tile, loadModelDataFinish rewinds them, and draw renders them, from GL buffer objects once
 * createVBO has uploaded them.
 */
package com.dralaria.android.atomiccleanuplite;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.channels.FileChannel;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Map {

	/**
	 * Fixed grid dimensions; every level occupies exactly 16 × 16 = 256 bytes of the map table,
	 * and both grids are always allocated at this size whatever the level's visible extent.
	 */
	static final int MAP_MAX_X_SIZE = 16;
	static final int MAP_MAX_Y_SIZE = 16;

	/**
	 * Undo snapshots are four parallel arrays indexed by the same slot, holding a full copy of
	 * movementData plus the character's X, Y and rotation; all stay null until undoEnable or
	 * undoPush allocates them.
	 */
	private int[][][] undoData = null;
	private int[] undoCharacterPosX = null;
	private int[] undoCharacterPosY = null;
	private float[] undoCharacterRot = null;
	
	/**
	 * Capacity of the undo stack; 200 also fits in the single byte undoSave uses to store the
	 * snapshot count.
	 */
	static final int UNDO_MAX_LEVELS = 200;
	/**
	 * Number of stored snapshots, which is also the slot the next undoPush fills.
	 */
	private int undoIndex;
	/**
	 * Set to 1 once createVBO has uploaded the mesh to GL; draw then reads from the GL buffer
	 * objects instead of the client-side buffers.
	 */
	private int vboEnabled = 0;
	
	/**
	 * GL buffer object names returned by glGenBuffers in createVBO, bound by draw when vboEnabled
	 * is 1.
	 */
	private int mVertexBufferIndex;
	private int mColourBufferIndex;
	private int mPolygonBufferIndex;
	
    /**
     * Cell codes as stored in the level byte table; codes from 10 upward name scenery tiles that
     * only appear in canvasData.
     */
    static final int MAP_FLOOR_BLANK = 0;
    static final int MAP_FLOOR_NORMAL = 1;
    static final int MAP_FLOOR_TARGET = 2;
    static final int MAP_FLOOR_2 = 3;
    static final int MAP_FLOOR_3 = 4;
    static final int MAP_FLOOR_4 = 5;
    static final int MAP_CHAR_ON_TARGET = 6;
    static final int MAP_BOX = 7;
    static final int MAP_BOX_ON_TARGET = 8;
    static final int MAP_CHARACTER = 9;
    static final int MAP_WALL_0 = 10;
    static final int MAP_WALL_1 = 11;
    static final int MAP_WALL_2 = 12;
    static final int MAP_WALL_3 = 13;
    static final int MAP_CORNER_INNER_0 = 20;
    static final int MAP_CORNER_INNER_1 = 21;
    static final int MAP_CORNER_INNER_2 = 22;
    static final int MAP_CORNER_INNER_3 = 23;
    static final int MAP_CORNER_OUTER_0 = 30;
    static final int MAP_CORNER_OUTER_1 = 31;
    static final int MAP_CORNER_OUTER_2 = 32;
    static final int MAP_CORNER_OUTER_3 = 33;
    static final int MAP_DECOR_SMALL_0 = 40;
    static final int MAP_DECOR_LARGE_0 = 41;
    static final int MAP_DECOR_LARGE_1 = 42;
    static final int MAP_BLOCK_0 = 50;
    static final int MAP_PIPE_0 = 60;
    static final int MAP_PIPE_1 = 61;
    static final int MAP_PIPE_C0 = 70;
    static final int MAP_PIPE_C1 = 71;
    static final int MAP_PIPE_C2 = 72;
    static final int MAP_PIPE_C3 = 73;
    static final int MAP_PIPE_E0 = 80;
    static final int MAP_PIPE_E1 = 81;
    static final int MAP_PIPE_E2 = 82;
    static final int MAP_PIPE_E3 = 83;
    
	/**
	 * Set to LOADING at the start of loadMapData, LOADED by loadModelDataFinish and NOT_LOADED by
	 * release; draw skips only NOT_LOADED.
	 */
	static final int MAP_STATUS_NOT_LOADED = 0;
	static final int MAP_STATUS_LOADING = 1;
	static final int MAP_STATUS_LOADED = 2;

	int sizeX; // Level canvas size X
	int sizeY; // Level canvas size Y 
	
    /**
     * Both grids are indexed [x][y], with x the column and y the row of the level table.
     */
    int[][] canvasData;	 
    int[][] movementData;	
    public int characterPosX;
    public int characterPosY;
    public float characterRot;
    // canvasData is used for rendering map data
    // movementData is used for map manipulation
    
    public int characterDir;
    /**
     * Direction codes shared by characterDir and the argument of isMovePossible; LEFT and RIGHT
     * change X, UP and DOWN change Y, with UP toward smaller Y.
     */
    static final int MOVE_LEFT = 0;
    static final int MOVE_RIGHT = 1;
    static final int MOVE_UP = 2;
    static final int MOVE_DOWN = 3;
    
    int status = MAP_STATUS_NOT_LOADED;
    /**
     * Vertex and triangle counts summed by initModelData over all models; they size the buffers in
     * initModelDataCommit and give the index count in draw.
     */
    public int vertexTotal = 0;
    public int polygonTotal = 0;
    /**
     * Running counts of vertices and triangles already copied by loadModelData; they give the
     * write offset for the next tile and the amount added to its indices.
     */
    public int vertexTotalLoaded = 0;
    public int polygonTotalLoaded = 0;

    /**
     * Direct, native-order buffers for the combined level mesh: 3 floats per vertex position, 4
     * colour floats per vertex, and 3 shorts per triangle.
     */
    public FloatBuffer vertexBuffer;
    public FloatBuffer colourBuffer;
    public ShortBuffer polygonBuffer;

	
	/**
	 * The level's 256 cells start at byte level × 256 (level 3 starts at 768) and are read row by
	 * row, so cell (x, y) is at offset level × 256 + y × 16 + x.
	 */
	public void loadMapData(byte[] mapData, int level) {
		
		status = MAP_STATUS_LOADING;
		
		canvasData = new int[MAP_MAX_X_SIZE][MAP_MAX_Y_SIZE];
		movementData = new int[MAP_MAX_X_SIZE][MAP_MAX_Y_SIZE];
		
		sizeX = 0;
		sizeY = 0;
		
		int mapDataIndex = level * (MAP_MAX_X_SIZE * MAP_MAX_Y_SIZE);
		
		characterPosX = 0;
		characterPosY = 0;
		
		// Each pass writes one cell to both grids and widens sizeX and sizeY; mapDataIndex
		// advances once per cell, matching the Y-outer, X-inner order of the table.
		for (int positionY = 0; positionY < MAP_MAX_Y_SIZE; positionY++) {
			for (int positionX = 0; positionX < MAP_MAX_X_SIZE; positionX++) {
				
				// Floor is replaced by blank on movement map
				switch (mapData[mapDataIndex]) {
					case (MAP_FLOOR_BLANK): movementData[positionX][positionY] = MAP_FLOOR_BLANK; break;
					case (MAP_FLOOR_NORMAL): movementData[positionX][positionY] = MAP_FLOOR_NORMAL; break;
					case (MAP_FLOOR_TARGET): movementData[positionX][positionY] = MAP_FLOOR_TARGET; break;
					case (MAP_CHAR_ON_TARGET): movementData[positionX][positionY] = MAP_CHAR_ON_TARGET;
						characterPosX = positionX;
						characterPosY = positionY;
						break;
					case (MAP_BOX): movementData[positionX][positionY] = MAP_BOX; break;
					case (MAP_BOX_ON_TARGET): movementData[positionX][positionY] = MAP_BOX_ON_TARGET; break;
					case (MAP_CHARACTER): movementData[positionX][positionY] = MAP_CHARACTER; 
						characterPosX = positionX;
						characterPosY = positionY;
						break;
					// Every other code, including FLOOR_2 to FLOOR_4 and all scenery from 10 up,
					// becomes blank in movementData, so none of those cells can be walked on or
					// receive a box.
					default: movementData[positionX][positionY] = MAP_FLOOR_BLANK; break;
				}
				
				// Populate canvasData (data used to render level canvas)
				canvasData[positionX][positionY] = mapData[mapDataIndex];
				
				// The character and boxes are replaced by the floor under them, plain or target,
				// because loadModelData builds the mesh from canvasData while movable pieces are
				// tracked in movementData.
				if (canvasData[positionX][positionY] == MAP_CHARACTER) {
					canvasData[positionX][positionY] = MAP_FLOOR_NORMAL;
				}
				
				if (canvasData[positionX][positionY] == MAP_CHAR_ON_TARGET) {
					canvasData[positionX][positionY] = MAP_FLOOR_TARGET;
				}
				
				if (canvasData[positionX][positionY] == MAP_BOX) {
					canvasData[positionX][positionY] = MAP_FLOOR_NORMAL;
				}

				if (canvasData[positionX][positionY] == MAP_BOX_ON_TARGET) {
					canvasData[positionX][positionY] = MAP_FLOOR_TARGET;
				}

				// sizeX and sizeY record the largest X and Y holding any non-blank canvas cell,
				// measured from 0 rather than from the leftmost or topmost tile.
				if (canvasData[positionX][positionY] != MAP_FLOOR_BLANK) {
					if (positionX > sizeX) {
						sizeX = positionX;
					}
				}
				
				if (canvasData[positionX][positionY] != MAP_FLOOR_BLANK) {
					if (positionY > sizeY) {
						sizeY = positionY;
					}
				}
				
				mapDataIndex++;
			}
		}

		// Correct canvas size after loop finishes
		sizeX++;
		// Indices become counts: a rightmost tile at X = 9 gives sizeX 10, and a level with no
		// non-blank cell ends as 1 × 1.
		sizeY++;
		
		// Initial direction that character will face
		if ((movementData[characterPosX - 1][characterPosY] == MAP_FLOOR_BLANK) &&
				(movementData[characterPosX + 1][characterPosY] != MAP_FLOOR_BLANK)) {
			// The character faces away from a blank side toward an open one, so blank on the left
			// and open on the right gives RIGHT; the horizontal pair is tested before the vertical
			// one, and RIGHT is also the fallback when no pair matches.
			characterDir = MOVE_RIGHT;
		} else if ((movementData[characterPosX + 1][characterPosY] == MAP_FLOOR_BLANK) &&
				(movementData[characterPosX - 1][characterPosY] != MAP_FLOOR_BLANK)) {
			characterDir = MOVE_LEFT;
		} else if ((movementData[characterPosX][characterPosY - 1] == MAP_FLOOR_BLANK) &&
				(movementData[characterPosX][characterPosY + 1] != MAP_FLOOR_BLANK)) {
			characterDir = MOVE_DOWN;
		} else if ((movementData[characterPosX][characterPosY + 1] == MAP_FLOOR_BLANK) &&
				(movementData[characterPosX][characterPosY - 1] != MAP_FLOOR_BLANK)) {
			characterDir = MOVE_UP;
		} else {
			characterDir = MOVE_RIGHT;
		}

		// Correct character sprite direction
		switch (characterDir) {
			// The rotation is stored with each undo snapshot, so undoing restores facing as well
			// as position.
			case MOVE_RIGHT: characterRot = 180.0f; break;
			case MOVE_LEFT: characterRot = 0.0f; break;
			case MOVE_DOWN: characterRot = 90.0f; break;
			case MOVE_UP: characterRot = 270.0f; break;
		}
	}

	/**
	 * Drops both grids and the undo snapshot array and marks the map unloaded so draw does
	 * nothing; the mesh buffers and any GL buffer objects are left in place.
	 */
	public void release() {
		status = MAP_STATUS_NOT_LOADED;
		
		undoData = null;
		
		canvasData = null;
		movementData = null;
	}
	
	/**
	 * Allocates the four snapshot arrays (200 × 16 × 16 ints for the grids) and starts an empty
	 * stack; calling it again while enabled keeps the existing snapshots.
	 */
	public void undoEnable() {
		if (undoData == null) {
			undoData = new int[UNDO_MAX_LEVELS][MAP_MAX_X_SIZE][MAP_MAX_Y_SIZE];
			undoCharacterPosX = new int[UNDO_MAX_LEVELS];
			undoCharacterPosY = new int[UNDO_MAX_LEVELS];	
			undoCharacterRot = new float[UNDO_MAX_LEVELS];
			undoIndex = 0;
		}
	}
	
	/**
	 * Frees all snapshots; a later undoPush re-enables undo with an empty stack.
	 */
	public void undoDisable() {
		undoData = null;
		undoCharacterPosX = null;
		undoCharacterPosY = null;		
		undoCharacterRot = null;
		undoIndex = 0;
	}	

	/**
	 * Once 200 snapshots are stored further pushes are ignored, so the newest states are the ones
	 * lost, not the oldest; movementData must be loaded before the first push.
	 */
	public void undoPush() {
		if (undoData == null) {
			undoEnable();
		}
		
		if (undoIndex < UNDO_MAX_LEVELS) {
			for (int positionY = 0; positionY < MAP_MAX_Y_SIZE; positionY++) {
				for (int positionX = 0; positionX < MAP_MAX_X_SIZE; positionX++) {
					undoData[undoIndex][positionX][positionY] = movementData[positionX][positionY];
				}
			}
			
			undoCharacterPosX[undoIndex] = characterPosX;
			undoCharacterPosY[undoIndex] = characterPosY;
			undoCharacterRot[undoIndex] = characterRot;
			
			undoIndex++;
		}
	}
	
	/**
	 * Restores and removes the newest snapshot, but slot 0 is never removed: with two snapshots, a
	 * pop restores slot 1, the next restores slot 0 and puts undoIndex back to 1, and every later
	 * pop restores slot 0 again.
	 */
	public void undoPop() {
		if (undoData != null) {
			if (undoIndex > 0) {
				undoIndex--;
				
				for (int positionY = 0; positionY < MAP_MAX_Y_SIZE; positionY++) {
					for (int positionX = 0; positionX < MAP_MAX_X_SIZE; positionX++) {
						movementData[positionX][positionY] = undoData[undoIndex][positionX][positionY];
					}
				}
				
				characterPosX = undoCharacterPosX[undoIndex];
				characterPosY = undoCharacterPosY[undoIndex];
				characterRot = undoCharacterRot[undoIndex];
				
				if (undoIndex < 1) {
					undoIndex = 1;
				}
			}
		}
	}
	
	/**
	 * Returns to the first snapshot pushed and keeps only that one, leaving undoIndex at 1; does
	 * nothing while undo is disabled.
	 */
	public void undoReset() {
		if (undoData != null) {
			undoIndex = 0;
			
			for (int positionY = 0; positionY < MAP_MAX_Y_SIZE; positionY++) {
				for (int positionX = 0; positionX < MAP_MAX_X_SIZE; positionX++) {
					movementData[positionX][positionY] = undoData[undoIndex][positionX][positionY];
				}
			}
			
			characterPosX = undoCharacterPosX[undoIndex];
			characterPosY = undoCharacterPosY[undoIndex];
			characterRot = undoCharacterRot[undoIndex];
			
			undoIndex = 1;
		}
	}
	

	/**
	 * Writes the stack with the current state on top: one count byte, then count × 256 grid ints
	 * (Y outer, X inner), then count X positions, count Y positions and count rotations, all in
	 * the device's native byte order, which undoLoad reads back in the same layout.
	 */
	public void undoSave(FileOutputStream outUndo) throws IOException {
		if (undoIndex == UNDO_MAX_LEVELS) {
			undoIndex--; // A full stack gives its top place to the current game state
		}
		undoPush(); // Pushes current game state onto the undo stack
		
		// write(int) keeps only the low byte; the count is at most 200, so it fits.
		outUndo.write(undoIndex);
		
		FileChannel foc = outUndo.getChannel();
		
		// Each snapshot grid takes 16 × 16 × 4 = 1024 bytes, so three snapshots need a 3072-byte
		// buffer.
		ByteBuffer undoDataBB = ByteBuffer.allocateDirect(undoIndex * MAP_MAX_X_SIZE * MAP_MAX_Y_SIZE * 4);
		undoDataBB.order(ByteOrder.nativeOrder());
		// Puts go through the int view, which keeps its own position, so the byte buffer stays at
		// position 0 and foc.write sends it all from the start.
		IntBuffer undoBuffer = undoDataBB.asIntBuffer();

		for (int undoCount = 0; undoCount < undoIndex; undoCount++) {
			for (int positionY = 0; positionY < MAP_MAX_Y_SIZE; positionY++) {
				for (int positionX = 0; positionX < MAP_MAX_X_SIZE; positionX++) {
					undoBuffer.put(undoData[undoCount][positionX][positionY]);
				}
			}
		}
		foc.write(undoDataBB);

		// The position and rotation blocks take 4 bytes per snapshot each, using the same view
		// trick so the whole block is written.
		undoDataBB = ByteBuffer.allocateDirect(undoIndex * 4);
		undoDataBB.order(ByteOrder.nativeOrder());
		undoBuffer = undoDataBB.asIntBuffer();

		for (int undoCount = 0; undoCount < undoIndex; undoCount++) {
			undoBuffer.put(undoCharacterPosX[undoCount]);
		}
		foc.write(undoDataBB);

		undoDataBB = ByteBuffer.allocateDirect(undoIndex * 4);
		undoDataBB.order(ByteOrder.nativeOrder());
		undoBuffer = undoDataBB.asIntBuffer();

		for (int undoCount = 0; undoCount < undoIndex; undoCount++) {
			undoBuffer.put(undoCharacterPosY[undoCount]);
		}
		foc.write(undoDataBB);		
		
		undoDataBB = ByteBuffer.allocateDirect(undoIndex * 4);
		undoDataBB.order(ByteOrder.nativeOrder());
		FloatBuffer rotBuffer = undoDataBB.asFloatBuffer();
		
		for (int undoCount = 0; undoCount < undoIndex; undoCount++) {
			rotBuffer.put(undoCharacterRot[undoCount]);
		}
		foc.write(undoDataBB);		
	}
	
	/**
	 * Reads a stack written by undoSave and pops its top, so the map resumes at the saved state
	 * with the earlier snapshots still undoable. The snapshot arrays must already be allocated
	 * with undoEnable, and movementData must exist for the final pop; the channel continues after
	 * the count byte already read from the stream.
	 */
	public void undoLoad(FileInputStream fis) throws IOException {
		undoIndex = fis.read();
		
		FileChannel fic = fis.getChannel();
		
		ByteBuffer undoDataBB = ByteBuffer.allocateDirect(undoIndex * MAP_MAX_X_SIZE * MAP_MAX_Y_SIZE * 4);
		undoDataBB.order(ByteOrder.nativeOrder());
		IntBuffer undoBuffer = undoDataBB.asIntBuffer();
		
		// The channel fills the byte buffer; the int view, whose position is separate, is then
		// read from index 0.
		fic.read(undoDataBB);
		undoBuffer.position(0);
		
		for (int undoCount = 0; undoCount < undoIndex; undoCount++) {
			for (int positionY = 0; positionY < MAP_MAX_Y_SIZE; positionY++) {
				for (int positionX = 0; positionX < MAP_MAX_X_SIZE; positionX++) {
					undoData[undoCount][positionX][positionY] = undoBuffer.get();
				}
			}
		}
		
		undoDataBB = ByteBuffer.allocateDirect(undoIndex * 4);
		undoDataBB.order(ByteOrder.nativeOrder());
		undoBuffer = undoDataBB.asIntBuffer();
		fic.read(undoDataBB);
		
		undoBuffer.position(0);
		for (int undoCount = 0; undoCount < undoIndex; undoCount++) {
			undoCharacterPosX[undoCount] = undoBuffer.get();
		}

		undoDataBB = ByteBuffer.allocateDirect(undoIndex * 4);
		undoDataBB.order(ByteOrder.nativeOrder());
		undoBuffer = undoDataBB.asIntBuffer();
		fic.read(undoDataBB);

		undoBuffer.position(0);
		for (int undoCount = 0; undoCount < undoIndex; undoCount++) {
			undoCharacterPosY[undoCount] = undoBuffer.get();
		}
		
		undoDataBB = ByteBuffer.allocateDirect(undoIndex * 4);
		undoDataBB.order(ByteOrder.nativeOrder());
		FloatBuffer rotBuffer = undoDataBB.asFloatBuffer();
		fic.read(undoDataBB);
		
		rotBuffer.position(0);
		for (int undoCount = 0; undoCount < undoIndex; undoCount++) {
			undoCharacterRot[undoCount] = rotBuffer.get();
		}

		undoPop(); // Restore the saved game state and remove it from the undo stack
	}	
	
	/**
	 * A FLOOR_TARGET cell, or a target with the character on it, means some target still lacks a
	 * box; a level with no targets at all counts as complete.
	 */
	public boolean isLevelComplete() {
		for (int positionY = 0; positionY < MAP_MAX_Y_SIZE; positionY++) {
			for (int positionX = 0; positionX < MAP_MAX_X_SIZE; positionX++) {
				if (movementData[positionX][positionY] == MAP_FLOOR_TARGET || movementData[positionX][positionY] == MAP_CHAR_ON_TARGET) {
					return false;
				}
			}
		}
				
		return true;
	}
	
	/**
	 * Checks one step without changing state: a blank neighbour blocks, a box neighbour moves only
	 * if the cell beyond it is plain floor or target, and any other non-blank neighbour is
	 * walkable. Example: character at (4, 5) moving LEFT, box at (3, 5) and FLOOR_TARGET at (2, 5)
	 * gives true; an unknown direction gives false.
	 */
	public boolean isMovePossible(int moveDirection) {
		
		switch (moveDirection) {
			case MOVE_LEFT:
				if (movementData[characterPosX - 1][characterPosY] != MAP_FLOOR_BLANK) {
					if (movementData[characterPosX - 1][characterPosY] == MAP_BOX || movementData[characterPosX - 1][characterPosY] == MAP_BOX_ON_TARGET) {
						if (movementData[characterPosX - 2][characterPosY] == MAP_FLOOR_NORMAL || movementData[characterPosX - 2][characterPosY] == MAP_FLOOR_TARGET) {

							return true;

						} else {
							return false;
						}
					} else {
						return true;
					}
				}
				break;
			case MOVE_RIGHT:
				if (movementData[characterPosX + 1][characterPosY] != MAP_FLOOR_BLANK) {
					if (movementData[characterPosX + 1][characterPosY] == MAP_BOX || movementData[characterPosX + 1][characterPosY] == MAP_BOX_ON_TARGET) {
						if (movementData[characterPosX + 2][characterPosY] == MAP_FLOOR_NORMAL || movementData[characterPosX + 2][characterPosY] == MAP_FLOOR_TARGET) {

							return true;

						} else {
							return false;
						}
					} else {
						return true;
					}
				}
				break;
			case MOVE_UP:
				if (movementData[characterPosX][characterPosY - 1] != MAP_FLOOR_BLANK) {
					if (movementData[characterPosX][characterPosY - 1] == MAP_BOX || movementData[characterPosX][characterPosY - 1] == MAP_BOX_ON_TARGET) {
						if (movementData[characterPosX][characterPosY - 2] == MAP_FLOOR_NORMAL || movementData[characterPosX][characterPosY - 2] == MAP_FLOOR_TARGET) {

							return true;

						} else {
							return false;
						}
					} else {
						return true;
					}
				}
				break;
			case MOVE_DOWN:
				if (movementData[characterPosX][characterPosY + 1] != MAP_FLOOR_BLANK) {
					if (movementData[characterPosX][characterPosY + 1] == MAP_BOX || movementData[characterPosX][characterPosY + 1] == MAP_BOX_ON_TARGET) {
						if (movementData[characterPosX][characterPosY + 2] == MAP_FLOOR_NORMAL || movementData[characterPosX][characterPosY + 2] == MAP_FLOOR_TARGET) {

							return true;

						} else {
							return false;
						}
					} else {
						return true;
					}
				}
				break;
		}
		
		return false;
	}
	
	/**
	 * Uses characterDir rather than an argument, so characterDir must already hold the intended
	 * move; it only inspects the neighbour, while the cell beyond is left to isMovePossible.
	 */
	public boolean isMovePush() {
		
		switch (characterDir) {
			case MOVE_LEFT:
				if (characterPosX > 1) {
					if (movementData[characterPosX - 1][characterPosY] == MAP_BOX 
							|| movementData[characterPosX - 1][characterPosY] == MAP_BOX_ON_TARGET) {
						return true;
					}
				}
				break;
			case MOVE_RIGHT:
				if (characterPosX < 15) {
					if (movementData[characterPosX + 1][characterPosY] == MAP_BOX 
							|| movementData[characterPosX + 1][characterPosY] == MAP_BOX_ON_TARGET) {
						return true;
					}
				}
				break;
			case MOVE_UP:
				if (characterPosY > 1) {
					if (movementData[characterPosX][characterPosY - 1] == MAP_BOX 
							|| movementData[characterPosX][characterPosY - 1] == MAP_BOX_ON_TARGET) {
						return true;
					}
				}
				break;
			case MOVE_DOWN:
				if (characterPosY < 15) {
					if (movementData[characterPosX][characterPosY + 1] == MAP_BOX 
							|| movementData[characterPosX][characterPosY + 1] == MAP_BOX_ON_TARGET) {
						return true;
					}
				}
				break;
		}
		
		return false;	
	}
	
	/**
	 * First half of a push: lifts the box off the cell ahead, leaving the floor it stood on,
	 * target or plain, so move can step onto it; a cell without a box is untouched.
	 */
	public void preparePush() {
		switch (characterDir) {
			case MOVE_LEFT:
				if (movementData[characterPosX - 1][characterPosY] == MAP_BOX) {
					movementData[characterPosX - 1][characterPosY] = MAP_FLOOR_NORMAL; // Character will move into space
				} else if (movementData[characterPosX - 1][characterPosY] == MAP_BOX_ON_TARGET) {
					movementData[characterPosX - 1][characterPosY] = MAP_FLOOR_TARGET; // Character will move into space
				}
				break;
			case MOVE_RIGHT:
				if (movementData[characterPosX + 1][characterPosY] == MAP_BOX) {
					movementData[characterPosX + 1][characterPosY] = MAP_FLOOR_NORMAL; // Character will move into space
				} else if (movementData[characterPosX + 1][characterPosY] == MAP_BOX_ON_TARGET) {
					movementData[characterPosX + 1][characterPosY] = MAP_FLOOR_TARGET; // Character will move into space
				}
				break;
			case MOVE_UP:
				if (movementData[characterPosX][characterPosY - 1] == MAP_BOX) {
					movementData[characterPosX][characterPosY - 1] = MAP_FLOOR_NORMAL; // Character will move into space
				} else if (movementData[characterPosX][characterPosY - 1] == MAP_BOX_ON_TARGET) {
					movementData[characterPosX][characterPosY - 1] = MAP_FLOOR_TARGET; // Character will move into space
				}
				break;
			case MOVE_DOWN:
				if (movementData[characterPosX][characterPosY + 1] == MAP_BOX) {
					movementData[characterPosX][characterPosY + 1] = MAP_FLOOR_NORMAL; // Character will move into space
				} else if (movementData[characterPosX][characterPosY + 1] == MAP_BOX_ON_TARGET) {
					movementData[characterPosX][characterPosY + 1] = MAP_FLOOR_TARGET; // Character will move into space
				}
				break;
		}
	}

	/**
	 * Second half of a push: drops the box two cells ahead of characterPos, turning plain floor
	 * into BOX and target into BOX_ON_TARGET. Because the offset is taken from the current
	 * position, this must run before move advances the character, or the box lands three cells
	 * from the start.
	 */
	public void finishPush() {
		switch (characterDir) {
			case MOVE_LEFT:
				if (movementData[characterPosX - 2][characterPosY] == MAP_FLOOR_NORMAL) {
					movementData[characterPosX - 2][characterPosY] = MAP_BOX; // Box will move into this space
				} else if (movementData[characterPosX - 2][characterPosY] == MAP_FLOOR_TARGET) {
					movementData[characterPosX - 2][characterPosY] = MAP_BOX_ON_TARGET; // Box will move into this space
				}				
				break;
			case MOVE_RIGHT:
				if (movementData[characterPosX + 2][characterPosY] == MAP_FLOOR_NORMAL) {
					movementData[characterPosX + 2][characterPosY] = MAP_BOX; // Box will move into this space
				} else if (movementData[characterPosX + 2][characterPosY] == MAP_FLOOR_TARGET) {
					movementData[characterPosX + 2][characterPosY] = MAP_BOX_ON_TARGET; // Box will move into this space
				}								
				break;
			case MOVE_UP:
				if (movementData[characterPosX][characterPosY - 2] == MAP_FLOOR_NORMAL) {
					movementData[characterPosX][characterPosY - 2] = MAP_BOX; // Box will move into this space
				} else if (movementData[characterPosX][characterPosY - 2] == MAP_FLOOR_TARGET) {
					movementData[characterPosX][characterPosY - 2] = MAP_BOX_ON_TARGET; // Box will move into this space
				}								
				break;
			case MOVE_DOWN:
				if (movementData[characterPosX][characterPosY + 2] == MAP_FLOOR_NORMAL) {
					movementData[characterPosX][characterPosY + 2] = MAP_BOX; // Box will move into this space
				} else if (movementData[characterPosX][characterPosY + 2] == MAP_FLOOR_TARGET) {
					movementData[characterPosX][characterPosY + 2] = MAP_BOX_ON_TARGET; // Box will move into this space
				}								
				break;
		}
	}
	
	/**
	 * Steps one cell in characterDir with no blocking check, so it is only valid after
	 * isMovePossible returned true and any box was lifted by preparePush. A box-on-target lifted
	 * that way is FLOOR_TARGET by now, so the character entering it becomes CHAR_ON_TARGET.
	 */
	public void move() {

		// Adjust movement map for character's previous position
		if (movementData[characterPosX][characterPosY] == MAP_CHAR_ON_TARGET) {
			movementData[characterPosX][characterPosY] = MAP_FLOOR_TARGET;
		} else {
			movementData[characterPosX][characterPosY] = MAP_FLOOR_NORMAL;
		}
		
		// Move character in the direction of travel after we've set the old character position on the movement map
		switch (characterDir) {
			case MOVE_LEFT: characterPosX--; break;
			case MOVE_RIGHT: characterPosX++; break;
			case MOVE_UP: characterPosY--; break;
			case MOVE_DOWN: characterPosY++; break;
		}

		// Set character's new position on the movement map
		if (movementData[characterPosX][characterPosY] == MAP_FLOOR_TARGET) {
			movementData[characterPosX][characterPosY] = MAP_CHAR_ON_TARGET;
		} else {
			movementData[characterPosX][characterPosY] = MAP_CHARACTER;
		}
		
	}

	/**
	 * Counts only inside 0..sizeX-1 by 0..sizeY-1; every non-blank canvas cell lies in that area
	 * by how loadMapData derives the sizes.
	 */
	private int countModelTiles(int modelID) {

		int total = 0;
		
		for (int positionY = 0; positionY < sizeY; positionY++) {
			for (int positionX = 0; positionX < sizeX; positionX++) {
				if (canvasData[positionX][positionY] == modelID) {
					total++;
				}
			}
		}	
		
		return total;
	}
	
    /**
     * Adds a model's vertex and triangle counts once per tile that uses it, so a model of 24
     * vertices and 12 triangles on 10 tiles adds 240 and 120. The totals accumulate across calls,
     * so run it once per model before initModelDataCommit.
     */
    public void initModelData(Model mdl)
    {      
    	// Call this method first so that we're able to calculate total vertices and total polygons for the map before model data is allocated and committed to memory
    	int modelRequired = countModelTiles(mdl.modelID);

        if (modelRequired > 0)
        {
            vertexTotal += mdl.vertexTotal * modelRequired;
            polygonTotal += mdl.polygonTotal * modelRequired;
        }
    }

    /**
     * Sizes follow from 12 bytes per vertex position, 16 bytes per RGBA colour and 6 bytes per
     * triangle; 240 vertices and 120 triangles give 2880, 3840 and 720 bytes.
     */
    public void initModelDataCommit()
    {
    	// Allocate correct amount of memory for vertex buffer, colour buffer and polygon (index) buffer
    	// Should only be called after 'initModelData' has been called for each model required
    	
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertexTotal * 3 * 4);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asFloatBuffer();

        ByteBuffer cbb = ByteBuffer.allocateDirect(vertexTotal * 4 * 4);
        cbb.order(ByteOrder.nativeOrder());
        colourBuffer = cbb.asFloatBuffer();

        ByteBuffer ibb = ByteBuffer.allocateDirect(polygonTotal * 3 * 2);
        ibb.order(ByteOrder.nativeOrder());
        polygonBuffer = ibb.asShortBuffer();
    }	
    
    /**
     * Appends a copy of the model for every tile using it, in the same row order as
     * countModelTiles, then moves each copy into place. Must follow initModelDataCommit, with the
     * model's buffers at position 0 before the first tile.
     */
    public void loadModelData (Model mdl)
    {    	
    	int modelRequired = countModelTiles(mdl.modelID);
    	
    	if (modelRequired > 0) {
    		for (int positionY = 0; positionY < sizeY; positionY++) {
    			for (int positionX = 0; positionX < sizeX; positionX++) {
    				if (canvasData[positionX][positionY] == mdl.modelID) {

    					// Add model vertex, colour and polygon data into respective buffers
    			       	vertexBuffer.put(mdl.vertexBuffer); 
    			        colourBuffer.put(mdl.colourBuffer); 

    			        polygonBuffer.put(mdl.polygonBuffer);

    			       	// The bulk puts advance the model's buffers to their limit; rewinding
    			       	// readies them for the next tile.
    			       	mdl.vertexBuffer.position(0);
    			       	mdl.colourBuffer.position(0);

    			       	mdl.polygonBuffer.position(0);

    			        // Offset the copied vertices to this tile's position
    			        for (int vertexCount = 0; vertexCount < mdl.vertexTotal * 3; vertexCount += 3)
    			        {
    			            // Absolute indexing from vertexTotalLoaded × 3 addresses the copy just
    			            // appended only if the model buffer holds exactly vertexTotal × 3
    			            // floats. X shifts by the tile column and Z by the tile row, while
    			            // height stays unchanged, so the level lies in the XZ plane.
    			            float vX = vertexBuffer.get((vertexTotalLoaded * 3) + vertexCount);
    			            vX += positionX;
    			            vertexBuffer.put((vertexTotalLoaded * 3) + vertexCount, vX);

    			            float vZ = vertexBuffer.get(((vertexTotalLoaded * 3) + vertexCount) + 2);
    			            vZ += positionY;
    			            vertexBuffer.put(((vertexTotalLoaded * 3) + vertexCount) + 2, vZ);
    			        }

    			        // Offset the copied indices by the vertices already loaded
    			        for (int pCount = 0; pCount < mdl.polygonTotal * 3; pCount++)
    			        {        				            
    			            // Each copy's indices start at 0, so they get the count of vertices
    			            // already loaded added: with 24-vertex models, index 5 on the second
    			            // tile becomes 29. The += narrows back to short, and draw reads the
    			            // result as unsigned 16-bit values.
    			            short vertexID = polygonBuffer.get((polygonTotalLoaded * 3) + pCount);
    			            vertexID += vertexTotalLoaded;
    			            polygonBuffer.put((polygonTotalLoaded * 3) + pCount, vertexID);
    			        } 

    			        // The counters advance only after both offset loops, which use the old
    			        // values as this copy's base.
    			        polygonTotalLoaded += mdl.polygonTotal;
    			        vertexTotalLoaded += mdl.vertexTotal;

    				}
    			}
    		}
    	}
    }
    
    public void loadModelDataFinish() {
		// All model data has been loaded so reset the vertex, colour and polygon buffers
		// to allow for data to be read by the graphics engine
		
    	vertexBuffer.position(0);
    	colourBuffer.position(0);
    	polygonBuffer.position(0);
    	
    	status = MAP_STATUS_LOADED;

    }
    
    /**
     * Uploads the three mesh buffers once when the context is GL11; otherwise vboEnabled stays 0
     * and draw keeps using client-side arrays. Run it after loadModelDataFinish so the buffers are
     * rewound and all of their data is sent.
     */
    public void createVBO(GL10 gl) {

		// To use VBOs in OpenGL ES 1.0 we use OpenGL ES 1.1 extensions

        if (vboEnabled != 1)
        {
	        if (gl instanceof GL11) {
	        	vboEnabled = 1;
	        	GL11 gl11 = (GL11) gl;
	
	        	int[] buffer = new int[1];
	        	gl11.glGenBuffers(1, buffer, 0);
	            mVertexBufferIndex = buffer[0];
	            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBufferIndex);
	            // Byte sizes come from capacity, which matches the totals allocated in
	            // initModelDataCommit: 4 bytes per float, 2 per short.
	            int size = vertexBuffer.capacity() * 4;
	            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, vertexBuffer, GL11.GL_STATIC_DRAW);
	            
	        	buffer = new int[1];
	        	gl11.glGenBuffers(1, buffer, 0);
	            mColourBufferIndex = buffer[0];
	            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mColourBufferIndex);
	            size = colourBuffer.capacity() * 4;
	            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, colourBuffer, GL11.GL_STATIC_DRAW);	            
	            
	            buffer = new int[1];
	            gl11.glGenBuffers(1, buffer, 0);
	            mPolygonBufferIndex = buffer[0];
	            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mPolygonBufferIndex);
	            size = polygonBuffer.capacity() * 2;
	            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, size, polygonBuffer, GL11.GL_STATIC_DRAW);	            

	        }
        }
    }

    /**
     * Integer division floors the half size and even sizes get 0.5 back: sizeX 10 translates by
     * -4.5 and sizeX 9 by -4, so in both cases the tile columns sit symmetrically around 0 in X,
     * and the same holds for rows in Z.
     */
    public void center(GL10 gl) {
    	// Automates centering of game level canvas
    	
    	float posAddX = 0.0f;
    	if (sizeX % 2 != 0) {
    		posAddX = 0.0f;
    	} else {
    		posAddX = 0.5f;
    	}
    	
    	float posAddY = 0.0f;
    	if (sizeY % 2 != 0) {
    		posAddY = 0.0f;
    	} else {
    		posAddY = 0.5f;
    	}    	
    	
    	gl.glTranslatef(-(sizeX / 2) + posAddX, 0.0f, -(sizeY / 2) + posAddY);
    }    
	
    /**
     * Renders the whole mesh with one glDrawElements call of polygonTotal × 3 indices, inside push
     * and pop so the centering translation doesn't leak into later drawing. The vertex and colour
     * client states must already be enabled, as this method doesn't enable them.
     */
    public void draw(GL10 gl){                
        if (status != MAP_STATUS_NOT_LOADED) {
        	gl.glPushMatrix();
        	
        	center(gl);
        	
            if (vboEnabled == 1)
            {
                GL11 gl11 = (GL11) gl;

                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mVertexBufferIndex);
                // With a buffer bound, the last argument is a byte offset into it, so 0 means the
                // start of the uploaded data.
                gl11.glVertexPointer(3, GL10.GL_FLOAT, 0, 0);

                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, mColourBufferIndex);
                gl11.glColorPointer(4, GL10.GL_FLOAT, 0, 0);

                // Draw the map (polygon vertices stored in vbo object)
                gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, mPolygonBufferIndex);
                gl11.glDrawElements(GL10.GL_TRIANGLES, polygonTotal * 3, GL10.GL_UNSIGNED_SHORT, 0);

            }
            else
            {            	
            	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer); 
            	
            	gl.glColorPointer(4, GL10.GL_FLOAT, 0, colourBuffer); 

                // Draw the map (vertices from arrays)
                gl.glDrawElements(GL10.GL_TRIANGLES, polygonTotal * 3, GL10.GL_UNSIGNED_SHORT, polygonBuffer);

            }
            
            gl.glPopMatrix();
        }
    }
}
