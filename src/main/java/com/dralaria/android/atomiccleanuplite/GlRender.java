/*
 * Runs a box-pushing puzzle on an OpenGL ES surface. The view is its own renderer, so each
 * onDrawFrame first advances game state in processPhysics and then draws the 3D level and a 2D
 * button overlay. An integer appState drives the menu, the level selector, the game and eased
 * camera transitions between them. Touch and back-key input only arm buttons, set up transitions
 * or raise a flag. initGame loads models, level data and the save file. Levels become drawable
 * maps through the synchronized loadLevel, either on demand or from a low-priority loader thread,
 * and onPause stops that thread and saves progress and undo history.
 */
package com.dralaria.android.atomiccleanuplite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL callbacks run on the GL thread, while onTouchEvent and onKeyDown run on the UI thread. Fields
 * such as appState, mapRotY and currentLevel are written from both; of the methods here, only
 * loadLevel is synchronized.
 */
public class GlRender extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * Application State - Game mode - either playing active game or in menu
	 * state
	 */
	static final int APP_STATE_MENU = 0;
	static final int APP_STATE_GAME = 1;
	static final int APP_STATE_SELECTOR = 2;
	/**
	 * TRN_ states are animated camera transitions named source2target. processPhysics runs each
	 * one for a fixed number of eased steps and then sets the target state.
	 */
	static final int APP_STATE_TRN_SEL2GAME = 3;
	static final int APP_STATE_TRN_SEL2MENU = 4;
	static final int APP_STATE_TRN_GAME2MENU = 5;
	static final int APP_STATE_TRN_MENU2SEL = 6;
	static final int APP_STATE_TRN_MENU2GAME = 7;
	/**
	 * LEVEL_COMPLETED holds the finished map for 60 steps. TRN_LEVEL_OUT and TRN_LEVEL_IN spin the
	 * map out and the next level in, and RESTART_LEVEL and RESTART_LEVEL_IN play the same spin for
	 * the current level.
	 */
	static final int APP_STATE_LEVEL_COMPLETED = 8;
	static final int APP_STATE_TRN_LEVEL_OUT = 9;
	static final int APP_STATE_TRN_LEVEL_IN = 10;
	static final int APP_STATE_RESTART_LEVEL = 11;
	static final int APP_STATE_RESTART_LEVEL_IN = 12;
	// Map screen position and angle definition
	static final float MAP_MENU_ROT_X = -318.0f;
	static final float MAP_MENU_ROT_Y = -2f;
	static final float MAP_MENU_ROT_Z = -49.0f;
	static final float MAP_MENU_POS_X = 0.0f;
	static final float MAP_MENU_POS_Y = -28.5f;
	static final float MAP_MENU_POS_Z = -15.0f;
	/**
	 * Each pose is a camera translation plus three rotations in degrees, read by onDrawFrame.
	 * Transitions move between poses by adding eased increments each step. Game mode has only
	 * rotation constants, because its position depends on map width (see setGameModeMapPosition).
	 */
	static final float MAP_SELECTOR_ROT_X = -269.0f;
	static final float MAP_SELECTOR_ROT_Y = 0.0f;
	static final float MAP_SELECTOR_ROT_Z = 0.0f;
	static final float MAP_SELECTOR_POS_X = 0.0f;
	static final float MAP_SELECTOR_POS_Y = -27.3f;
	static final float MAP_SELECTOR_POS_Z = -40.0f;
	static final float MAP_GAME_ROT_X = -285.0f;
	static final float MAP_GAME_ROT_Y = 0.0f;
	static final float MAP_GAME_ROT_Z = 0.0f;
	/**
	 * The LEVEL_OUT pose turns the map 180 degrees (mapRotZ is applied about the Y axis in
	 * onDrawFrame) and brings it closer. It is the midpoint of both the level-change spin and the
	 * restart spin.
	 */
	static final float MAP_LEVEL_OUT_ROT_X = -269.0f;
	static final float MAP_LEVEL_OUT_ROT_Y = 0.0f;
	static final float MAP_LEVEL_OUT_ROT_Z = 180.0f;
	static final float MAP_LEVEL_OUT_POS_X = 0.0f;
	static final float MAP_LEVEL_OUT_POS_Y = -27.3f;
	static final float MAP_LEVEL_OUT_POS_Z = -6.0f;
	// ===========================================================
	// File definitions
	// ===========================================================
	static final String SAVE_GAME_FILE_NAME = "save_game.dat";
	/**
	 * Written as the first byte of the save file; initGame reads this byte and discards it.
	 */
	static final int SAVE_GAME_FILE_VERSION = 1;
	// ===========================================================
	// Level Data
	// ===========================================================
	static final int NUM_LEVELS = 100;
	/**
	 * Returned by findNextLevelToPlay when no level is left in LEVEL_STATE_NORMAL.
	 */
	static final int LEVEL_GAME_COMPLETE = -1;
	/**
	 * Per-level state bytes kept in levelState and saved with the game. FULL_ONLY levels show Buy
	 * instead of Play in the selector and are skipped by findNextLevelToPlay.
	 */
	static final byte LEVEL_STATE_NORMAL = 0;
	static final byte LEVEL_STATE_COMPLETED = 1;
	static final byte LEVEL_STATE_FULL_ONLY = 2;
	static final int LOAD_MAP_DIR_UP = 0;
	static final int LOAD_MAP_DIR_DOWN = 1;
	/**
	 * A move lasts CHARACTER_MOVE_STEPS physics steps of a quarter tile each.
	 */
	static final int CHARACTER_MOVE_STEPS = 4;
	static final int CHARACTER_TURN_STEPS = 4;
	/**
	 * Neighbouring levels in the selector sit SELECTOR_TRIGGER_ANGLE * 2.25 = 45 degrees apart. A
	 * release inside plus or minus 20 degrees snaps back to the current level; beyond that it goes
	 * on to the neighbour.
	 */
	static final float SELECTOR_TRIGGER_ANGLE = 20.0f;
	/**
	 * Saved as one byte. Set to 1 the first time findNextLevelToPlay finds no unplayed level;
	 * after that, finishing a level steps through levels in order instead.
	 */
	private int gameCompleted = 0; // True False
	/**
	 * PUSH is chosen on the first slide step when the map reports a push; it makes drawMapMovables
	 * draw the pushed box along with the character.
	 */
	static final int CHARACTER_MOVE_MODE_NORMAL = 0;
	static final int CHARACTER_MOVE_MODE_PUSH = 1;
	static final int CHARACTER_MOVE_MODE_TURN_ONLY = 2;
	// ===========================================================
	// Texture ID's in the selector texture set
	// ===========================================================
	// background textures
	static final int TEXTURE_SELECTOR_TOP_BANNER = 0;
	/**
	 * Texture IDs are slot indices into texturesSelector; loadTextures maps each one to a
	 * rectangle of the selector atlas bitmap.
	 */
	static final int TEXTURE_SELECTOR_BOT_BANNER = 1;
	// numbers from 0-9
	static final int TEXTURE_SELECTOR_NUM_0 = 2;
	static final int TEXTURE_SELECTOR_NUM_1 = 3;
	static final int TEXTURE_SELECTOR_NUM_2 = 4;
	static final int TEXTURE_SELECTOR_NUM_3 = 5;
	static final int TEXTURE_SELECTOR_NUM_4 = 6;
	static final int TEXTURE_SELECTOR_NUM_5 = 7;
	static final int TEXTURE_SELECTOR_NUM_6 = 8;
	static final int TEXTURE_SELECTOR_NUM_7 = 9;
	static final int TEXTURE_SELECTOR_NUM_8 = 10;
	static final int TEXTURE_SELECTOR_NUM_9 = 11;
	// status overlay textures
	static final int TEXTURE_SELECTOR_CONTAMINATED = 12;
	static final int TEXTURE_SELECTOR_AREA_SAFE = 13;
	static final int TEXTURE_SELECTOR_FULL_VER_ONLY = 14;
	// in game level number digits
	static final int TEXTURE_SELECTOR_GAME_NUM_0 = 15;
	static final int TEXTURE_SELECTOR_GAME_NUM_1 = 16;
	static final int TEXTURE_SELECTOR_GAME_NUM_2 = 17;
	static final int TEXTURE_SELECTOR_GAME_NUM_3 = 18;
	static final int TEXTURE_SELECTOR_GAME_NUM_4 = 19;
	static final int TEXTURE_SELECTOR_GAME_NUM_5 = 20;
	static final int TEXTURE_SELECTOR_GAME_NUM_6 = 21;
	static final int TEXTURE_SELECTOR_GAME_NUM_7 = 22;
	static final int TEXTURE_SELECTOR_GAME_NUM_8 = 23;
	static final int TEXTURE_SELECTOR_GAME_NUM_9 = 24;
	/**
	 * A wider suffix image drawn after the in-game level digits; gameLevelNumberDraw reserves 45
	 * units for it (atlas x 127 to 172).
	 */
	static final int TEXTURE_SELECTOR_GAME_NUM_100 = 25;
	// ===========================================================
	// Animation constants
	// ===========================================================
	private static final int COOL_MOVE_STEPS = 16;
	/**
	 * The sum of the 16 coolMove factors (twice 6.674). Dividing a distance by it and adding
	 * coolMove[i] times the result for i = 0..15 covers exactly that distance. Example: menu Z -15
	 * to selector Z -40 gives an increment of -25 / 13.348 = -1.873, so the first step moves
	 * -0.375 and the middle steps about -2.94.
	 */
	private static final float COOL_MOVE_SUM = 13.348195f;
	private static final int COOL_MOVE2_STEPS = 32;
	/**
	 * The sum of the 32 coolMove2 factors. Each half sums to 14.05, so transitions that run only
	 * one half of the table divide by COOL_MOVE2_SUM / 2.
	 */
	private static final float COOL_MOVE2_SUM = 28.1f;
	/**
	 * currentLevel is the zero-based level shown and played, and the selector changes it while
	 * sliding. previousLevel lets the selector's Play handler detect a change and move the undo
	 * stack to the newly chosen level.
	 */
	private int currentLevel;
	private int previousLevel;
	TextureSet texturesSelector = null;
	/**
	 * One Map per level, created empty in initGame. Each is filled by loadLevel, and its status is
	 * checked before every draw.
	 */
	private Map[] map;
	/**
	 * Level Data loader thread
	 */
	LevelLoaderThreadClass mLevelLoaderThread = null;
	/**
	 * Handler to communicate with main UI Thread
	 */
	Handler uiHandler;
	/**
	 * Sent in Message.arg1 to uiHandler. uiHandler is never assigned in this class, so it has to
	 * be set from outside before a game completion or a buy press reaches sendMessage.
	 */
	static final int HANDLER_MSG_GAME_COMPLETED = 3838;
	static final int HANDLER_MSG_GAME_PURCHASE = 3839;
	// ===========================================================
	// Definitions of buttons
	// ===========================================================
	private Button buttonMenuPlay = null;
	private Button buttonMenuLevel = null;
	private Button buttonSelectorPlay = null;
	private Button buttonSelectorBuy = null;
	private Button buttonGameUndo = null;
	private CursorPad cursorPad = null;
	private Button buttonBanner = null;
	private Button buttonLevelCompleted = null;
	/**
	 * Surface size in pixels, captured on the first onSurfaceChanged. Zero means not yet known and
	 * makes resetButtonPositions do nothing.
	 */
	private int screenSizeX = 0;
	private int screenSizeY = 0;
	// ===========================================================
	// Models
	// ===========================================================
	private Model hourglass = null;
	/**
	 * Each model is built with the Map block type it renders. loadLevel hands every block model
	 * except character and box to the map; those two are drawn per cell by drawMapMovables.
	 */
	private Model character;
	private Model box;
	private Model floor0;
	private Model floor1;
	private Model floor2;
	private Model floor3;
	private Model floor4;
	private Model decorSmall0;
	private Model decorLarge0;
	private Model decorLarge1;
	private Model wall0;
	private Model wall1;
	private Model wall2;
	private Model wall3;
	private Model corneri0;
	private Model corneri1;
	private Model corneri2;
	private Model corneri3;
	private Model cornero0;
	private Model cornero1;
	private Model cornero2;
	private Model cornero3;
	private Model block0;
	private Model pipe0;
	private Model pipe1;
	private Model pipec0;
	private Model pipec1;
	private Model pipec2;
	private Model pipec3;
	private Model pipee0;
	private Model pipee1;
	private Model pipee2;
	private Model pipee3;
	/**
	 * Animation variables
	 */
	private int appState;
	/**
	 * Per-level state bytes indexed by level number, written and read in full as part of the save
	 * file.
	 */
	private byte[] levelState = new byte[NUM_LEVELS];
	/**
	 * A step counter shared by every timed effect. It indexes the easing tables during
	 * transitions, counts the level-completed pause and tracks the selector snap.
	 */
	private int effectCounter;
	private int moveMode;
	// map position and angle
	private float mapRotX;
	private float mapRotY;
	private float mapRotZ;
	private float mapPosX;
	private float mapPosY;
	private float mapPosZ;
	/**
	 * Per-step increments for the pose, scaled so that the easing entries used by a transition add
	 * up to the full distance.
	 */
	private float mapRotIncrX;
	private float mapRotIncrY;
	private float mapRotIncrZ;
	private float mapPosIncrX;
	private float mapPosIncrY;
	private float mapPosIncrZ;
	/**
	 * Overlay positions in screen pixels, with y growing downward. resetButtonPositions places the
	 * game and selector controls 320 pixels off screen, and transitions move them 20 pixels per
	 * step, so 16 steps cover the 320.
	 */
	private float buttonMenuPosY;
	private float cursorPadPosY;
	private float buttonGameUndoPosY;
	private float buttonSelectorPosY;
	private float buttonSelectorBotBannerPosY;
	private float buttonSelectorTopBannerPosY;
	private float buttonBannerPosX;
	private float buttonBannerPosY;
	/**
	 * Set to a quarter of the banner height, so the 16 steps of a menu transition move the banner
	 * four of its own heights.
	 */
	private float buttonBannerIncrY;
	/**
	 * The touch Y band between the selector banners; only drags inside it slide the selector.
	 */
	private float selectorAreaTop;
	private float selectorAreaBottom;
	// character movement variables
	private float characterRotIncr;
	/**
	 * The character's offset in tiles from its map cell while a move runs; it is reset to 0 before
	 * each new move is read.
	 */
	private float characterFinePosX;
	private float characterFinePosY;
	private float characterIncrX;
	private float characterIncrY;
	// Easing factors for 16 steps animation
	private Float[] coolMove = {0.2f, 0.25672954f, 0.41772315f, 0.65688634f, 0.9354544f, 1.2082759f, 1.4311306f, 1.5678974f, 1.5678974f, 1.4311306f, 1.2082759f, 0.9354544f, 0.65688634f, 0.41772315f, 0.25672954f, 0.2f};
	// Optimized for 32 steps animation
	private Float[] coolMove2 = {0.2f, 0.21432903f, 0.25672954f, 0.3254656f, 0.41772315f, 0.5297252f, 0.65688634f, 0.79400057f, 0.9354544f, 1.0754567f, 1.2082759f, 1.3284742f, 1.4311306f, 1.5120426f, 1.5678974f, 1.5964085f, 1.5964085f, 1.5678974f, 1.5120426f, 1.4311306f, 1.3284742f, 1.2082759f, 1.0754567f, 0.9354544f, 0.79400057f, 0.65688634f, 0.5297252f, 0.41772315f, 0.3254656f, 0.25672954f, 0.21432903f, 0.2f};
	// Data for interactions with touch screen
	private float touchPosX;
	/**
	 * The previous event position lets ACTION_MOVE turn the finger delta into touchDirX. touchDirX
	 * survives to ACTION_UP, where it tells a swipe from a slow release.
	 */
	private float touchPosY;
	private float touchOldPosX;
	private float touchOldPosY;
	private float touchDirX;
	/**
	 * Per-step increment of the selector snap animation, multiplied by coolMove entries in
	 * processPhysics.
	 */
	private float touchReturnIncrX;
	// Direction of loading levels in background when level selector is used
	private int loadMapDirection = LOAD_MAP_DIR_UP;
	/**
	 * Degrees of selector slide per pixel of drag: an 80-pixel drag slides 10 degrees.
	 */
	private final float TOUCH_SCALE = 0.125f;
	/**
	 * processPhysics advances the game at most once per 33 ms, about 30 steps per second, whatever
	 * rate onDrawFrame is called at. Every step count in this class is in these units.
	 */
	private final long TIMER_INTERVAL_REDRAW = 33;
	private long nextFrameTimer = System.currentTimeMillis()
			+ TIMER_INTERVAL_REDRAW;
	private final long TIMER_INTERVAL_FPS = 1000;
	private final long TIMER_INTERVAL_MOVE = 200;
	private final long TIMER_INTERVAL_MOVE_FIRST = 500;
	private long nextMoveTimer = System.currentTimeMillis()
			+ TIMER_INTERVAL_MOVE;
	/**
	 * Character animation simulation variables
	 */
	public boolean moveInProgress = false;
	/**
	 * turnCounter steps of rotation run first, then moveCounter steps of sliding. When both are
	 * zero and moveInProgress is still true, that step commits the move to the map.
	 */
	private int moveCounter = 0;
	private int turnCounter = 0;
	/**
	 * Display density, passed to the buttons, the cursor pad and the texture set when they are
	 * built.
	 */
	final float scale;
	/**
	 * Set on the UI thread by onKeyDown and consumed on the GL thread, where processPhysics calls
	 * processBackKey.
	 */
	boolean backKeyPressed;
	private Context con;

	/**
	 * Registering itself as renderer starts the GL callbacks once the surface exists. Focus in
	 * touch mode is what lets onKeyDown receive the back key.
	 */
	public GlRender(Context context) {
		super(context);
		scale = this.getContext().getResources().getDisplayMetrics().density;
		backKeyPressed = false;
		con = context;
		/* Set this as the renderer for the GLSurfaceView */
		this.setRenderer(this);
		/* Request focus, otherwise buttons won't react */
		this.requestFocus();
		this.setFocusableInTouchMode(true);
	}

	/**
	 * Rebuilds game state from the save file. It resets the camera to the menu pose, creates
	 * models and level buffers only if they are null (first start or after onStop), then restores
	 * progress. The restored level's undo stack is enabled and either loaded from the file or
	 * seeded with one push. This runs on every onResume, so any transition in progress drops back
	 * to the menu.
	 */
	private void initGame() {
		mapRotX = MAP_MENU_ROT_X;
		mapRotY = MAP_MENU_ROT_Y;
		mapRotZ = MAP_MENU_ROT_Z;
		mapPosX = MAP_MENU_POS_X;
		mapPosY = MAP_MENU_POS_Y;
		mapPosZ = MAP_MENU_POS_Z;
		// Game starts in menu state
		appState = APP_STATE_MENU;
		// Load hourglass first as it is shown while levels are still loading
		if (hourglass == null) {
			// One null check on the hourglass guards the whole block, so all models are created
			// together here and released together in onStop.
			hourglass = new Model(con, R.raw.clock, -1);
			/**
			 * All models must be instantiated here with their block type
			 */
			character = new Model(con, R.raw.character, Map.MAP_CHARACTER);
			box = new Model(con, R.raw.box, Map.MAP_BOX);
			floor0 = new Model(con, R.raw.floor_0, Map.MAP_FLOOR_NORMAL);
			floor1 = new Model(con, R.raw.floor_1, Map.MAP_FLOOR_TARGET);
			floor2 = new Model(con, R.raw.floor_2, Map.MAP_FLOOR_2);
			floor3 = new Model(con, R.raw.floor_3, Map.MAP_FLOOR_3);
			floor4 = new Model(con, R.raw.floor_4, Map.MAP_FLOOR_4);
			decorSmall0 = new Model(con, R.raw.chimney, Map.MAP_DECOR_SMALL_0);
			decorLarge0 = new Model(con, R.raw.reactor, Map.MAP_DECOR_LARGE_0);
			decorLarge1 = new Model(con, R.raw.cooling_tower, Map.MAP_DECOR_LARGE_1);
			wall0 = new Model(con, R.raw.wall_0, Map.MAP_WALL_0);
			wall1 = new Model(con, R.raw.wall_1, Map.MAP_WALL_1);
			wall2 = new Model(con, R.raw.wall_2, Map.MAP_WALL_2);
			wall3 = new Model(con, R.raw.wall_3, Map.MAP_WALL_3);
			corneri0 = new Model(con, R.raw.corner_i0, Map.MAP_CORNER_INNER_0);
			corneri1 = new Model(con, R.raw.corner_i1, Map.MAP_CORNER_INNER_1);
			corneri2 = new Model(con, R.raw.corner_i2, Map.MAP_CORNER_INNER_2);
			corneri3 = new Model(con, R.raw.corner_i3, Map.MAP_CORNER_INNER_3);
			cornero0 = new Model(con, R.raw.corner_o0, Map.MAP_CORNER_OUTER_0);
			cornero1 = new Model(con, R.raw.corner_o1, Map.MAP_CORNER_OUTER_1);
			cornero2 = new Model(con, R.raw.corner_o2, Map.MAP_CORNER_OUTER_2);
			cornero3 = new Model(con, R.raw.corner_o3, Map.MAP_CORNER_OUTER_3);
			block0 = new Model(con, R.raw.block, Map.MAP_BLOCK_0);
			pipe0 = new Model(con, R.raw.pipe_0, Map.MAP_PIPE_0);
			pipe1 = new Model(con, R.raw.pipe_1, Map.MAP_PIPE_1);
			pipec0 = new Model(con, R.raw.pipe_c0, Map.MAP_PIPE_C0);
			pipec1 = new Model(con, R.raw.pipe_c1, Map.MAP_PIPE_C1);
			pipec2 = new Model(con, R.raw.pipe_c2, Map.MAP_PIPE_C2);
			pipec3 = new Model(con, R.raw.pipe_c3, Map.MAP_PIPE_C3);
			pipee0 = new Model(con, R.raw.pipe_e0, Map.MAP_PIPE_E0);
			pipee1 = new Model(con, R.raw.pipe_e1, Map.MAP_PIPE_E1);
			pipee2 = new Model(con, R.raw.pipe_e2, Map.MAP_PIPE_E2);
			pipee3 = new Model(con, R.raw.pipe_e3, Map.MAP_PIPE_E3);
		}
		int i;
		// levelData and map are likewise created together. A non-null levelData means the maps
		// from the last run are kept, including any levels already loaded.
		if (levelData == null) {
			loadLevelData();
			map = new Map[NUM_LEVELS];
			for (i = 0; i < NUM_LEVELS; i++) {
				map[i] = new Map();
			}
		}
		// States are reset before reading, so a missing or short file leaves every level unplayed.
		for (i = 0; i < NUM_LEVELS; i++) {
			levelState[i] = LEVEL_STATE_NORMAL;
		}
		// Try to load game from file
		gameCompleted = 0;
		currentLevel = 0;
		previousLevel = 0;
		try {
			// The file layout matches onPause: a version byte, a gameCompleted byte, a
			// currentLevel byte, NUM_LEVELS level-state bytes, then the map's own undo data.
			FileInputStream fis = con.openFileInput(SAVE_GAME_FILE_NAME);
			fis.read(); // read Version
			gameCompleted = fis.read(); // read Finished game or not
			// read() returns -1 at end of file, and the range check below turns that into level 0;
			// a stored value above 99 is also reset to 0.
			currentLevel = fis.read();
			if ((currentLevel < 0) || (currentLevel > NUM_LEVELS - 1)) {
				currentLevel = 0;
			}
			// A single read may fill fewer than NUM_LEVELS bytes; any entries not filled keep
			// LEVEL_STATE_NORMAL from the reset above.
			fis.read(levelState);
			// Instantiate level map instance and load models
			previousLevel = currentLevel;
			// The current level is loaded here, before the loader thread starts, so its undo data
			// is applied to a loaded map.
			loadLevel(currentLevel);
			// undo load
			map[currentLevel].undoEnable();
			map[currentLevel].undoLoad(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			// Just load first level without undo history
			loadLevel(currentLevel);
			// undo push
			map[currentLevel].undoEnable();
			// With no save file, or after a read error, the level gets the same start as a fresh
			// game: loaded, with an undo stack holding one push.
			map[currentLevel].undoPush();
		} catch (IOException e) {
			// Just load first level without undo history
			loadLevel(currentLevel);
			// undo push
			map[currentLevel].undoEnable();
			map[currentLevel].undoPush();
		}
		// Levels for full version only are set here
		// Lock levels 10-99 for base release
		for (i = 10; i < NUM_LEVELS; i++) {
			// Applied after loading, so levels 10 to 99 are locked whatever the save file
			// recorded.
			levelState[i] = LEVEL_STATE_FULL_ONLY;
		}
		// Start loader thread for other levels
		if (mLevelLoaderThread == null) {
			// A loader is started only when none exists. onPause clears the reference after
			// stopping it, so each resume starts a new thread.
			mLevelLoaderThread = new LevelLoaderThreadClass();
			mLevelLoaderThread.setName("LevelLoader");
			mLevelLoaderThread.setPriority(Thread.MIN_PRIORITY);
			mLevelLoaderThread.start();
		}
	}

	@Override
	public void onResume() {
		// super.onResume resumes the GL thread. initGame then restores state, and
		// resetButtonPositions hides the game and selector controls again, which has an effect
		// only once the surface size is known.
		super.onResume();
		initGame();
		resetButtonPositions();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Asks the loader to stop, then polls every 25 ms until it reports leaving its loop, so it
		// is no longer loading levels while the save is written.
		mLevelLoaderThread.run = false;
		// Stop loader thread and record game map state
		while (true) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
			if (mLevelLoaderThread.running == false) {
				break;
			}
		}
		mLevelLoaderThread = null;
		// Save game to disk
		try {
			FileOutputStream fos = con.openFileOutput(SAVE_GAME_FILE_NAME, 0);
			// write(int) stores only the low byte, which is enough for the version, the 0/1 flag
			// and a level index up to 99.
			fos.write(SAVE_GAME_FILE_VERSION); // write Version
			fos.write(gameCompleted); // write Finished the game or not
			fos.write(currentLevel); // Current level played
			fos.write(levelState); // write Level data
			// Only the current level's undo history is saved, matching initGame, which restores it
			// into that level.
			map[currentLevel].undoSave(fos);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases and drops the level buffer, every map and every model, so the null checks in the
	 * next initGame recreate them. It is called from outside the class and indexes map directly,
	 * so it expects initGame to have run.
	 */
	public void onStop() {
		levelData = null;
		for (int i = 0; i < NUM_LEVELS; i++) {
			map[i].release();
			map[i] = null;
		}
		map = null;
		hourglass.release();
		hourglass = null;
		// Model classes release
		/**
		 * All models must be deinitialized here
		 */
		character.release();
		character = null;
		box.release();
		box = null;
		floor0.release();
		floor0 = null;
		floor1.release();
		floor1 = null;
		floor2.release();
		floor2 = null;
		floor3.release();
		floor3 = null;
		floor4.release();
		floor4 = null;
		decorSmall0.release();
		decorSmall0 = null;
		decorLarge0.release();
		decorLarge0 = null;
		decorLarge1.release();
		decorLarge1 = null;
		wall0.release();
		wall0 = null;
		wall1.release();
		wall1 = null;
		wall2.release();
		wall2 = null;
		wall3.release();
		wall3 = null;
		corneri0.release();
		corneri0 = null;
		corneri1.release();
		corneri1 = null;
		corneri2.release();
		corneri2 = null;
		corneri3.release();
		corneri3 = null;
		cornero0.release();
		cornero0 = null;
		cornero1.release();
		cornero1 = null;
		cornero2.release();
		cornero2 = null;
		cornero3.release();
		cornero3 = null;
		block0.release();
		block0 = null;
		pipe0.release();
		pipe0 = null;
		pipe1.release();
		pipe1 = null;
		pipec0.release();
		pipec0 = null;
		pipec1.release();
		pipec1 = null;
		pipec2.release();
		pipec2 = null;
		pipec3.release();
		pipec3 = null;
		pipee0.release();
		pipee0 = null;
		pipee1.release();
		pipee1 = null;
		pipee2.release();
		pipee2 = null;
		pipee3.release();
		pipee3 = null;
	}

	public int getAppState() {
		return appState;
	}

	/**
	 * Starts the restart spin from the camera's current pose, in whatever state it is called.
	 * Increments aim at the LEVEL_OUT pose over the first half of coolMove2 (sum 14.05). Example:
	 * from game Z -7 to -6, the Z increment is 1 / 14.05 = 0.071.
	 */
	public void restartLevel() {
		appState = APP_STATE_RESTART_LEVEL;
		effectCounter = 0;
		mapPosIncrX = (MAP_LEVEL_OUT_POS_X - mapPosX) / (COOL_MOVE2_SUM / 2f);
		mapPosIncrY = (MAP_LEVEL_OUT_POS_Y - mapPosY) / (COOL_MOVE2_SUM / 2f);
		mapPosIncrZ = (MAP_LEVEL_OUT_POS_Z - mapPosZ) / (COOL_MOVE2_SUM / 2f);
		mapRotIncrX = (MAP_LEVEL_OUT_ROT_X - mapRotX) / (COOL_MOVE2_SUM / 2f);
		mapRotIncrY = (MAP_LEVEL_OUT_ROT_Y - mapRotY) / (COOL_MOVE2_SUM / 2f);
		mapRotIncrZ = (MAP_LEVEL_OUT_ROT_Z - mapRotZ) / (COOL_MOVE2_SUM / 2f);
	}

	/**
	 * Synchronized because both the GL thread and the loader thread call it; the status check
	 * skips maps no longer MAP_STATUS_NOT_LOADED. The map gets every block model in initModelData
	 * and is committed. It then gets the same models again in loadModelData before
	 * loadModelDataFinish.
	 */
	private synchronized void loadLevel(int levelNumber) {
		if (map[levelNumber].status == Map.MAP_STATUS_NOT_LOADED) {
			map[levelNumber].loadMapData(levelData, levelNumber);
			map[levelNumber].initModelData(floor0);
			map[levelNumber].initModelData(floor1);
			map[levelNumber].initModelData(floor2);
			map[levelNumber].initModelData(floor3);
			map[levelNumber].initModelData(floor4);
			map[levelNumber].initModelData(wall0);
			map[levelNumber].initModelData(wall1);
			map[levelNumber].initModelData(wall2);
			map[levelNumber].initModelData(wall3);
			map[levelNumber].initModelData(corneri0);
			map[levelNumber].initModelData(corneri1);
			map[levelNumber].initModelData(corneri2);
			map[levelNumber].initModelData(corneri3);
			map[levelNumber].initModelData(cornero0);
			map[levelNumber].initModelData(cornero1);
			map[levelNumber].initModelData(cornero2);
			map[levelNumber].initModelData(cornero3);
			map[levelNumber].initModelData(decorSmall0);
			map[levelNumber].initModelData(decorLarge0);
			map[levelNumber].initModelData(decorLarge1);
			map[levelNumber].initModelData(block0);
			map[levelNumber].initModelData(pipe0);
			map[levelNumber].initModelData(pipe1);
			map[levelNumber].initModelData(pipec0);
			map[levelNumber].initModelData(pipec1);
			map[levelNumber].initModelData(pipec2);
			map[levelNumber].initModelData(pipec3);
			map[levelNumber].initModelData(pipee0);
			map[levelNumber].initModelData(pipee1);
			map[levelNumber].initModelData(pipee2);
			map[levelNumber].initModelData(pipee3);
			map[levelNumber].initModelDataCommit();
			// loading
			map[levelNumber].loadModelData(floor0);
			map[levelNumber].loadModelData(floor1);
			map[levelNumber].loadModelData(floor2);
			map[levelNumber].loadModelData(floor3);
			map[levelNumber].loadModelData(floor4);
			map[levelNumber].loadModelData(wall0);
			map[levelNumber].loadModelData(wall1);
			map[levelNumber].loadModelData(wall2);
			map[levelNumber].loadModelData(wall3);
			map[levelNumber].loadModelData(corneri0);
			map[levelNumber].loadModelData(corneri1);
			map[levelNumber].loadModelData(corneri2);
			map[levelNumber].loadModelData(corneri3);
			map[levelNumber].loadModelData(cornero0);
			map[levelNumber].loadModelData(cornero1);
			map[levelNumber].loadModelData(cornero2);
			map[levelNumber].loadModelData(cornero3);
			map[levelNumber].loadModelData(decorSmall0);
			map[levelNumber].loadModelData(decorLarge0);
			map[levelNumber].loadModelData(decorLarge1);
			map[levelNumber].loadModelData(block0);
			map[levelNumber].loadModelData(pipe0);
			map[levelNumber].loadModelData(pipe1);
			map[levelNumber].loadModelData(pipec0);
			map[levelNumber].loadModelData(pipec1);
			map[levelNumber].loadModelData(pipec2);
			map[levelNumber].loadModelData(pipec3);
			map[levelNumber].loadModelData(pipee0);
			map[levelNumber].loadModelData(pipee1);
			map[levelNumber].loadModelData(pipee2);
			map[levelNumber].loadModelData(pipee3);
			map[levelNumber].loadModelDataFinish();
		}
	}

	// All level data are loaded at startup of game and kept there until game
	// is closed. Sized at 200*128
	private byte[] levelData = null;

	/**
	 * Reads the whole level_data raw resource into a 25600-byte buffer with one read call;
	 * Map.loadMapData later takes a level from it by number. An IOException is only printed,
	 * leaving whatever bytes were read.
	 */
	private void loadLevelData() {
		// Load all level data from local file to memory buffer
		levelData = new byte[200 * 128];
		InputStream in = con.getResources().openRawResource(R.raw.level_data);
		try {
			in.read(levelData);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// =============================================================
	// OpenGL ES Methods for initialising, starting and stopping GL
	// =============================================================
	private void loadTextures(GL10 gl) {
		// Creates the overlay buttons, the cursor pad and the selector texture atlas for the
		// current GL context. Each bitmap is recycled right after the object using it is built, so
		// the constructors must have taken what they need before returning. Several buttons reuse
		// their normal image as the third image, and the banner images use one bitmap for all
		// three.
		Resources myResources = getResources();
		Bitmap bmp1;
		Bitmap bmp2;
		Bitmap bmp3;
		Bitmap bmp4;
		Bitmap bmp5;
		bmp1 = BitmapFactory.decodeResource(myResources, R.drawable.cursor_n);
		bmp2 = BitmapFactory.decodeResource(myResources, R.drawable.cursor_l);
		bmp3 = BitmapFactory.decodeResource(myResources, R.drawable.cursor_r);
		bmp4 = BitmapFactory.decodeResource(myResources, R.drawable.cursor_u);
		bmp5 = BitmapFactory.decodeResource(myResources, R.drawable.cursor_d);
		cursorPad = new CursorPad(gl, scale, bmp1, bmp2, bmp3, bmp4, bmp5);
		cursorPad.oversizeMultiplier = 1.3f;
		bmp1.recycle();
		bmp2.recycle();
		bmp3.recycle();
		bmp4.recycle();
		bmp5.recycle();
		bmp1 = BitmapFactory.decodeResource(myResources, R.drawable.button_undo_n);
		bmp2 = BitmapFactory.decodeResource(myResources, R.drawable.button_undo_p);
		buttonGameUndo = new Button(gl, scale, 0, 0, bmp1, bmp2, bmp1);
		bmp1.recycle();
		bmp2.recycle();
		bmp1 = BitmapFactory.decodeResource(myResources, R.drawable.button_play_n);
		bmp2 = BitmapFactory.decodeResource(myResources, R.drawable.button_play_p);
		bmp3 = BitmapFactory.decodeResource(myResources, R.drawable.button_play_d);
		buttonMenuPlay = new Button(gl, scale, 0, 0, bmp1, bmp2, bmp3);
		bmp1.recycle();
		bmp2.recycle();
		bmp3.recycle();
		bmp1 = BitmapFactory.decodeResource(myResources, R.drawable.button_level_n);
		bmp2 = BitmapFactory.decodeResource(myResources, R.drawable.button_level_p);
		buttonMenuLevel = new Button(gl, scale, 0, 0, bmp1, bmp2, bmp1);
		bmp1.recycle();
		bmp2.recycle();
		bmp1 = BitmapFactory.decodeResource(myResources, R.drawable.button_selector_play_n);
		bmp2 = BitmapFactory.decodeResource(myResources, R.drawable.button_selector_play_p);
		buttonSelectorPlay = new Button(gl, scale, 0, 0, bmp1, bmp2, bmp1);
		bmp1.recycle();
		bmp2.recycle();
		bmp1 = BitmapFactory.decodeResource(myResources, R.drawable.button_selector_buy_n);
		bmp2 = BitmapFactory.decodeResource(myResources, R.drawable.button_selector_buy_p);
		buttonSelectorBuy = new Button(gl, scale, 0, 0, bmp1, bmp2, bmp1);
		bmp1.recycle();
		bmp2.recycle();
		bmp1 = BitmapFactory.decodeResource(myResources, R.drawable.banner);
		buttonBanner = new Button(gl, scale, 0, 0, bmp1, bmp1, bmp1);
		bmp1.recycle();
		bmp1 = BitmapFactory.decodeResource(myResources, R.drawable.level_completed);
		buttonLevelCompleted = new Button(gl, scale, 0, 0, bmp1, bmp1, bmp1);
		bmp1.recycle();
		bmp1 = BitmapFactory.decodeResource(myResources, R.drawable.textures_selector);
		texturesSelector = new TextureSet(con, gl, 30, bmp1);
		// Each create call gives a slot and a rectangle of the atlas bitmap by two corners in
		// pixels. The large digits are about 22 pixels wide and the small in-game digits about 12,
		// which the draw code spaces at 25 and 11 units.
		texturesSelector.create(TEXTURE_SELECTOR_TOP_BANNER, 0, 0, 256, 127);
		texturesSelector.create(TEXTURE_SELECTOR_BOT_BANNER, 0, 128, 256, 255);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_0, 0, 256, 22, 284);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_1, 23, 256, 43, 284);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_2, 44, 256, 65, 284);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_3, 66, 256, 87, 284);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_4, 88, 256, 109, 284);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_5, 110, 256, 131, 284);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_6, 132, 256, 153, 284);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_7, 154, 256, 175, 284);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_8, 176, 256, 197, 284);
		texturesSelector.create(TEXTURE_SELECTOR_NUM_9, 198, 256, 219, 284);
		texturesSelector.create(TEXTURE_SELECTOR_CONTAMINATED, 0, 285, 256, 308);
		texturesSelector.create(TEXTURE_SELECTOR_AREA_SAFE, 0, 309, 256, 330);
		texturesSelector.create(TEXTURE_SELECTOR_FULL_VER_ONLY, 0, 331, 256, 354);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_0, 0, 354, 12, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_1, 13, 354, 22, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_2, 23, 354, 35, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_3, 36, 354, 48, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_4, 49, 354, 61, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_5, 62, 354, 74, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_6, 75, 354, 88, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_7, 89, 354, 99, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_8, 100, 354, 113, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_9, 114, 354, 126, 371);
		texturesSelector.create(TEXTURE_SELECTOR_GAME_NUM_100, 127, 354, 172, 374);
		bmp1.recycle();
	}

	/**
	 * Runs whenever a new GL context is created, so textures and buttons are rebuilt here rather
	 * than in initGame. Depth testing and the vertex and colour arrays set here are the 3D
	 * defaults that drawButtons turns off for the overlay and back on afterwards.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glShadeModel(GL10.GL_SMOOTH); // Enable smooth shading of color
		gl.glClearColor(0, 0, 0, .5f); // Black Background
		gl.glClearDepthf(1.0f); // Depth buffer setup
		gl.glEnable(GL10.GL_DEPTH_TEST); // Enables depth testing
		gl.glDepthFunc(GL10.GL_LEQUAL); // The type of depth testing to do
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glFrontFace(GL10.GL_CCW);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		loadTextures(gl);
	}

	/**
	 * Puts the overlay into its menu layout: banner at the top and menu buttons on the bottom
	 * edge. The cursor pad, undo button and selector controls are pushed 320 pixels below the
	 * screen (the top banner 320 above it) so transitions can slide them in. Needs the objects
	 * from loadTextures.
	 */
	private void resetButtonPositions() {
		if ((screenSizeX != 0) && (screenSizeY != 0)) {
			buttonBannerPosX = screenSizeX / 2 - buttonBanner.sizeX / 2f;
			buttonBannerPosY = 0;
			buttonBannerIncrY = buttonBanner.sizeY / 4f;
			buttonMenuPosY = screenSizeY - buttonMenuPlay.sizeY;
			cursorPadPosY = screenSizeY - cursorPad.sizeY + 320f;
			buttonGameUndoPosY = screenSizeY - buttonGameUndo.sizeY + 320f;
			buttonSelectorPosY = screenSizeY - buttonSelectorPlay.sizeY + 320f;
			buttonSelectorBotBannerPosY = screenSizeY - texturesSelector.getHeight(TEXTURE_SELECTOR_BOT_BANNER) + 320f;
			buttonSelectorTopBannerPosY = -320f;
			// The selector drag band runs from the bottom of the top banner's texture height to
			// the top of the bottom banner.
			selectorAreaTop = texturesSelector.getHeight(TEXTURE_SELECTOR_TOP_BANNER);
			selectorAreaBottom = screenSizeY - texturesSelector.getHeight(TEXTURE_SELECTOR_BOT_BANNER);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Screen size is taken only once. Later size changes update the projection but keep the
		// button layout from the first size.
		if ((screenSizeX == 0) || (screenSizeY == 0)) {
			screenSizeX = width;
			screenSizeY = height;
			resetButtonPositions();
		}
		if (height == 0) {
			height = 1; // To prevent divide by zero
		}
		float aspect = (float) width / height;
		gl.glViewport(0, 0, width, height); // Reset current viewport
		gl.glMatrixMode(GL10.GL_PROJECTION); // Select projection matrix
		gl.glLoadIdentity(); // Reset projection matrix
		// A 45-degree vertical field of view, with the near plane at 5 and the far plane at 50.
		GLU.gluPerspective(gl, 45.0f, aspect, 5.0f, 50f); // Calculate aspect
		// ratio
		gl.glMatrixMode(GL10.GL_MODELVIEW); // Select model-view matrix
		gl.glLoadIdentity(); // Reset model-view matrix
	}

	// Camera position in game mode depends on the map width
	private void setGameModeMapPosition(int levelNumber) {
		// Wider maps (sizeX, in tiles) get a more distant camera: Z goes from -7 for widths up to
		// 3 to -31.5 at width 16, and any other width uses the width-15 values. Only mapPos is
		// set. Animating callers save the old pose, call this to get the target, then restore the
		// old values.
		switch (map[levelNumber].sizeX) {
		case 1:
			mapPosX = 0.0f;
			mapPosY = -27.0f;
			mapPosZ = -7.0f;
			break;
		case 2:
			mapPosX = 0.0f;
			mapPosY = -27.0f;
			mapPosZ = -7.0f;
			break;
		case 3:
			mapPosX = 0.0f;
			mapPosY = -27.0f;
			mapPosZ = -7.0f;
			break;
		case 4:
			mapPosX = 0.0f;
			mapPosY = -27.5f;
			mapPosZ = -10.0f;
			break;
		case 5:
			mapPosX = 0.0f;
			mapPosY = -27.0f;
			mapPosZ = -11.5f;
			break;
		case 6:
			mapPosX = 0.0f;
			mapPosY = -27.0f;
			mapPosZ = -13.5f;
			break;
		case 7:
			mapPosX = 0.0f;
			mapPosY = -26.8f;
			mapPosZ = -15.0f;
			break;
		case 8:
			mapPosX = 0.0f;
			mapPosY = -26.5f;
			mapPosZ = -16.5f;
			break;
		case 9:
			mapPosX = 0.0f;
			mapPosY = -26.0f;
			mapPosZ = -18.5f;
			break;
		case 10:
			mapPosX = 0.0f;
			mapPosY = -26.0f;
			mapPosZ = -20.5f;
			break;
		case 11:
			mapPosX = 0.0f;
			mapPosY = -26.0f;
			mapPosZ = -22.5f;
			break;
		case 12:
			mapPosX = 0.0f;
			mapPosY = -26.0f;
			mapPosZ = -24.0f;
			break;
		case 13:
			mapPosX = 0.0f;
			mapPosY = -26.0f;
			mapPosZ = -26.0f;
			break;
		case 14:
			mapPosX = 0.0f;
			mapPosY = -26.0f;
			mapPosZ = -28.0f;
			break;
		case 15:
			mapPosX = 0.0f;
			mapPosY = -26.0f;
			mapPosZ = -29.0f;
			break;
		case 16:
			mapPosX = 0.0f;
			mapPosY = -26.0f;
			mapPosZ = -31.5f;
			break;
		default:
			mapPosX = 0.0f;
			mapPosY = -26.0f;
			mapPosZ = -29.0f;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Advances game state first so each frame shows the latest state, then draws the 3D map
		// for the state and the overlay. A map not yet MAP_STATUS_LOADED, such as one the loader
		// thread has not reached, is drawn as the hourglass instead.
		processPhysics();
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// the hourglass is shown until the map is fully loaded
		if (appState == APP_STATE_GAME) {
			gl.glLoadIdentity(); // Reset view matrix
			// The map is translated by the pose, lifted 28 units and tilted by mapRotX. With a
			// pose Y of -27 the net vertical shift is +1.
			gl.glTranslatef(mapPosX, mapPosY, mapPosZ);
			gl.glTranslatef(0, 28, 0);
			gl.glRotatef(mapRotX, 1, 0, 0);
			if (map[currentLevel].status == Map.MAP_STATUS_LOADED) {
				map[currentLevel].draw(gl);
				drawMapMovables(gl, currentLevel);
			} else {
				hourglass.draw(gl);
			}
		} else if (appState == APP_STATE_SELECTOR) {
			// mapRotY is a slide-angle of map in selector view
			gl.glLoadIdentity(); // Reset view matrix
			gl.glTranslatef(mapPosX, mapPosY, mapPosZ);
			// The Z rotation comes before the 28-unit lift, so the map swings around a point 28
			// units below it like a wheel, with levels 45 degrees apart on the rim.
			gl.glRotatef(-mapRotY, 0, 0, 1);
			gl.glTranslatef(0, 28, 0);
			gl.glRotatef(mapRotX, 1, 0, 0);
			if (map[currentLevel].status == Map.MAP_STATUS_LOADED) {
				map[currentLevel].draw(gl);
				drawMapMovables(gl, currentLevel);
			} else {
				hourglass.draw(gl);
			}
			// A positive slide reveals the previous level 45 degrees further round. For example,
			// at mapRotY 10 the current level sits at -10 and level currentLevel - 1 at 35
			// degrees. At 45, processPhysics switches levels and subtracts 45, so the new current
			// level is drawn at 0, where the neighbour just was.
			if (mapRotY > 0) {
				gl.glLoadIdentity(); // Reset view matrix
				gl.glTranslatef(mapPosX, mapPosY, mapPosZ);
				gl.glRotatef(-mapRotY + 45, 0, 0, 1);
				gl.glTranslatef(0, 28, 0);
				gl.glRotatef(mapRotX, 1, 0, 0);
				if (currentLevel > 0) {
					if (map[currentLevel - 1].status == Map.MAP_STATUS_LOADED) {
						map[currentLevel - 1].draw(gl);
						drawMapMovables(gl, currentLevel - 1);
					} else {
						hourglass.draw(gl);
					}
				}
			} else if (mapRotY < 0) {
				gl.glLoadIdentity(); // Reset view matrix
				gl.glTranslatef(mapPosX, mapPosY, mapPosZ);
				gl.glRotatef(-mapRotY - 45, 0, 0, 1);
				gl.glTranslatef(0, 28, 0);
				gl.glRotatef(mapRotX, 1, 0, 0);
				if (currentLevel < NUM_LEVELS - 1) {
					if (map[currentLevel + 1].status == Map.MAP_STATUS_LOADED) {
						map[currentLevel + 1].draw(gl);
						drawMapMovables(gl, currentLevel + 1);
					} else {
						hourglass.draw(gl);
					}
				}
			}
		} else if (appState == APP_STATE_TRN_SEL2GAME
				|| appState == APP_STATE_TRN_GAME2MENU
				|| appState == APP_STATE_TRN_SEL2MENU
				|| appState == APP_STATE_TRN_MENU2SEL
				|| appState == APP_STATE_TRN_MENU2GAME
				|| appState == APP_STATE_MENU) {
			// Transitions apply all three rotations in order (X tilt, slide angle about Z, then Y
			// turn), so poses such as the menu's tilted, turned view can be eased one component at
			// a time.
			gl.glLoadIdentity();
			gl.glTranslatef(mapPosX, mapPosY, mapPosZ);
			gl.glTranslatef(0, 28, 0);
			gl.glRotatef(mapRotX, 1, 0, 0);
			gl.glRotatef(mapRotY, 0, 0, 1);
			gl.glRotatef(mapRotZ, 0, 1, 0);
			if (map[currentLevel].status == Map.MAP_STATUS_LOADED) {
				map[currentLevel].draw(gl);
				drawMapMovables(gl, currentLevel);
			} else {
				hourglass.draw(gl);
			}
		} else if (appState == APP_STATE_LEVEL_COMPLETED
				|| appState == APP_STATE_TRN_LEVEL_OUT
				|| appState == APP_STATE_TRN_LEVEL_IN
				|| appState == APP_STATE_RESTART_LEVEL
				|| appState == APP_STATE_RESTART_LEVEL_IN) {

			gl.glLoadIdentity();
			gl.glTranslatef(mapPosX, mapPosY, mapPosZ);
			gl.glTranslatef(0, 28, 0);
			gl.glRotatef(mapRotX, 1, 0, 0);
			gl.glRotatef(mapRotY, 0, 0, 1);
			gl.glRotatef(mapRotZ, 0, 1, 0);
			if (map[currentLevel].status == Map.MAP_STATUS_LOADED) {
				map[currentLevel].draw(gl);
				drawMapMovables(gl, currentLevel);
			} else {
				hourglass.draw(gl);
			}
		}

		drawButtons(gl);
	}

	public void drawButtons(GL10 gl) {
		// Switches to an orthographic projection with y flipped (0 at the top, screenSizeY at the
		// bottom), so overlay coordinates are screen pixels like the MotionEvent coordinates used
		// in the press tests. While the overlay draws, depth testing and the colour array are off
		// and alpha-blended texturing is on.
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0f, screenSizeX, screenSizeY, 0f, 0f, 1f);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
				GL10.GL_REPLACE);

		// Game, level-change and restart states show the pad, the undo button and the level
		// number. Transition states draw both the outgoing and incoming controls while their
		// positions slide.
		if ((appState == APP_STATE_GAME)
				|| (appState == APP_STATE_TRN_LEVEL_OUT)
				|| (appState == APP_STATE_TRN_LEVEL_IN)
				|| (appState == APP_STATE_RESTART_LEVEL)
				|| (appState == APP_STATE_RESTART_LEVEL_IN)) {
			cursorPad.draw(gl, 0, cursorPadPosY);
			buttonGameUndo.draw(gl, screenSizeX - buttonGameUndo.sizeX,
					buttonGameUndoPosY);
			gameLevelNumberDraw(gl);
		} else if (appState == APP_STATE_SELECTOR) {
			selectorDraw(gl);
		} else if (appState == APP_STATE_MENU) {
			buttonBanner.draw(gl, buttonBannerPosX, buttonBannerPosY);
			// The menu Play button is disabled while the current level is locked; the disabled
			// look is the third bitmap given to it in loadTextures.
			if (levelState[currentLevel] == LEVEL_STATE_FULL_ONLY) {
				buttonMenuPlay.disable();
			} else {
				buttonMenuPlay.enable();
			}
			buttonMenuPlay.draw(gl, 0, buttonMenuPosY);
			buttonMenuLevel.draw(gl, screenSizeX - buttonMenuLevel.sizeX,
					buttonMenuPosY);
		} else if ((appState == APP_STATE_TRN_MENU2GAME)
				|| (appState == APP_STATE_TRN_GAME2MENU)) {
			buttonBanner.draw(gl, buttonBannerPosX, buttonBannerPosY);
			buttonMenuPlay.draw(gl, 0, buttonMenuPosY);
			buttonMenuLevel.draw(gl, screenSizeX - buttonMenuLevel.sizeX,
					buttonMenuPosY);
			cursorPad.draw(gl, 0, cursorPadPosY);
			buttonGameUndo.draw(gl, screenSizeX - buttonGameUndo.sizeX,
					buttonGameUndoPosY);
		} else if ((appState == APP_STATE_TRN_MENU2SEL)
				|| (appState == APP_STATE_TRN_SEL2MENU)) {
			buttonBanner.draw(gl, buttonBannerPosX, buttonBannerPosY);
			buttonMenuPlay.draw(gl, 0, buttonMenuPosY);
			buttonMenuLevel.draw(gl, screenSizeX - buttonMenuLevel.sizeX,
					buttonMenuPosY);
			texturesSelector.bind(gl);
			texturesSelector.draw(gl, TEXTURE_SELECTOR_TOP_BANNER, screenSizeX
					/ 2 - texturesSelector.getWidth(TEXTURE_SELECTOR_TOP_BANNER)
					/ 2f, buttonSelectorTopBannerPosY);
			texturesSelector.draw(gl, TEXTURE_SELECTOR_BOT_BANNER, screenSizeX
					/ 2 - texturesSelector.getWidth(TEXTURE_SELECTOR_BOT_BANNER)
					/ 2f, buttonSelectorBotBannerPosY);
			selectorDraw(gl);
		} else if (appState == APP_STATE_TRN_SEL2GAME) {
			cursorPad.draw(gl, 0, cursorPadPosY);
			buttonGameUndo.draw(gl, screenSizeX - buttonGameUndo.sizeX,
					buttonGameUndoPosY);
			texturesSelector.bind(gl);
			texturesSelector.draw(gl, TEXTURE_SELECTOR_TOP_BANNER, screenSizeX
					/ 2 - texturesSelector.getWidth(TEXTURE_SELECTOR_TOP_BANNER)
					/ 2f, buttonSelectorTopBannerPosY);
			texturesSelector.draw(gl, TEXTURE_SELECTOR_BOT_BANNER, screenSizeX
					/ 2 - texturesSelector.getWidth(TEXTURE_SELECTOR_BOT_BANNER)
					/ 2f, buttonSelectorBotBannerPosY);
			selectorDraw(gl);
		} else if (appState == APP_STATE_LEVEL_COMPLETED) {
			cursorPad.draw(gl, 0, cursorPadPosY);
			buttonGameUndo.draw(gl, screenSizeX - buttonGameUndo.sizeX,
					buttonGameUndoPosY);
			gameLevelNumberDraw(gl);
			// Within the 60-step pause the banner shows during steps 5 to 49, about 1.5 s at 33 ms
			// per step.
			if ((effectCounter > 4) && (effectCounter < 50)) {
				buttonLevelCompleted.draw(gl, screenSizeX / 2
						- buttonLevelCompleted.sizeX / 2f, screenSizeY / 2
						- buttonLevelCompleted.sizeY / 2f);
			}
		}
		// Pops the model-view matrix, restores the 3D state, then pops the projection. The
		// model-view matrix is left as identity for the next onDrawFrame.
		gl.glPopMatrix();
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_BLEND);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	/**
	 * Draws characters and boxes cell by cell over a map already drawn with the same transform.
	 * After center(gl), the walk moves one unit in X per cell and, after each row, one unit in Z
	 * and back by sizeX, so cell (x, y) lands at offset (x, 0, y). The push and pop keep the
	 * character's extra offset and rotation out of the walk.
	 */
	public void drawMapMovables(GL10 gl, int levelNumber) {
		map[levelNumber].center(gl);
		// Draw all non-floor objects
		for (int y = 0; y < map[levelNumber].sizeY; y++) {
			for (int x = 0; x < map[levelNumber].sizeX; x++) {
				switch (map[levelNumber].movementData[x][y]) {
				case Map.MAP_CHAR_ON_TARGET:
				case Map.MAP_CHARACTER:
					gl.glPushMatrix();
					// While moving, the character is drawn at its fine offset from its cell. In
					// push mode a box is drawn one tile ahead in the move direction, and that
					// translation is undone so the character is unaffected.
					if (moveInProgress == true) {
						gl.glTranslatef(characterFinePosX, 0, characterFinePosY);
						if (moveMode == CHARACTER_MOVE_MODE_PUSH) {
							switch (map[levelNumber].characterDir) {
							case Map.MOVE_LEFT:
								gl.glTranslatef(-1.0f, 0, 0);
								box.draw(gl);
								gl.glTranslatef(1.0f, 0, 0);
								break;
							case Map.MOVE_RIGHT:
								gl.glTranslatef(1.0f, 0, 0);
								box.draw(gl);
								gl.glTranslatef(-1.0f, 0, 0);
								break;
							case Map.MOVE_UP:
								gl.glTranslatef(0, 0, -1.0f);
								box.draw(gl);
								gl.glTranslatef(0, 0, 1.0f);
								break;
							case Map.MOVE_DOWN:
								gl.glTranslatef(0, 0, 1.0f);
								box.draw(gl);
								gl.glTranslatef(0, 0, -1.0f);
								break;
							}
						}
					}
					// Rotation comes after the translation, so the character turns about its own
					// position.
					gl.glRotatef(map[levelNumber].characterRot, 0, 1, 0);
					character.draw(gl);
					gl.glPopMatrix();
					break;
				case Map.MAP_BOX:
				case Map.MAP_BOX_ON_TARGET:
					box.draw(gl);
					break;
				}
				gl.glTranslatef(1, 0, 0);
			}
			gl.glTranslatef(0, 0, 1);
			gl.glTranslatef(-map[levelNumber].sizeX, 0, 0);
		}
	}

	private void gameLevelNumberDraw(GL10 gl) {
		/**
		 * Displays up to 3 digits of the current level number, centered on
		 * top of the screen
		 */
		texturesSelector.bind(gl);
		String levelNumberString = String.valueOf(currentLevel + 1);

		// The centred width is 11 units per digit plus 45 for the suffix, scaled by
		// sizeMultiplierX. Example: level index 11 shows 12, which is 2 * 11 + 45 = 67 units, so x
		// starts 33.5 scaled units left of the centre.
		float x = screenSizeX / 2
				- ((levelNumberString.length() * 11) + 45)
				* texturesSelector.sizeMultiplierX / 2f;
		float y = 2 * texturesSelector.sizeMultiplierY;
		switch (levelNumberString.charAt(0)) {
		case '0':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_0, x, y);
			break;
		case '1':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_1, x, y);
			break;
		case '2':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_2, x, y);
			break;
		case '3':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_3, x, y);
			break;
		case '4':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_4, x, y);
			break;
		case '5':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_5, x, y);
			break;
		case '6':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_6, x, y);
			break;
		case '7':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_7, x, y);
			break;
		case '8':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_8, x, y);
			break;
		case '9':
			texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_9, x, y);
			break;
		}
		// The second and third digits are drawn only for numbers above 9 and 99; with NUM_LEVELS
		// 100, the three-digit branch is reached only for level 100.
		if ((currentLevel + 1) > 9) {
			x += 11 * texturesSelector.sizeMultiplierX;
			switch (levelNumberString.charAt(1)) {
			case '0':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_0, x, y);
				break;
			case '1':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_1, x, y);
				break;
			case '2':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_2, x, y);
				break;
			case '3':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_3, x, y);
				break;
			case '4':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_4, x, y);
				break;
			case '5':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_5, x, y);
				break;
			case '6':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_6, x, y);
				break;
			case '7':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_7, x, y);
				break;
			case '8':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_8, x, y);
				break;
			case '9':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_9, x, y);
				break;
			}
			if ((currentLevel + 1) > 99) {
				x += 11 * texturesSelector.sizeMultiplierX;
				switch (levelNumberString.charAt(2)) {
				case '0':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_0, x, y);
					break;
				case '1':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_1, x, y);
					break;
				case '2':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_2, x, y);
					break;
				case '3':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_3, x, y);
					break;
				case '4':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_4, x, y);
					break;
				case '5':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_5, x, y);
					break;
				case '6':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_6, x, y);
					break;
				case '7':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_7, x, y);
					break;
				case '8':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_8, x, y);
					break;
				case '9':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_9, x, y);
					break;
				}
			}
		}

		// The suffix follows 11 scaled units after the last digit drawn.
		x += 11 * texturesSelector.sizeMultiplierX;
		texturesSelector.draw(gl, TEXTURE_SELECTOR_GAME_NUM_100, x, y);
	}

	/**
	 * Draws the selector banners at their current, possibly sliding, positions, then the level
	 * number on the top banner, then the status line with Play or Buy. Digits start 43 scaled
	 * units right of the screen centre and 15 below the top banner's edge, and step 25 units.
	 */
	private void selectorDraw(GL10 gl) {
		texturesSelector.bind(gl);
		// Draw selector background, banners move up/down per their positions
		texturesSelector.draw(gl, TEXTURE_SELECTOR_TOP_BANNER, screenSizeX / 2
				- texturesSelector.getWidth(TEXTURE_SELECTOR_TOP_BANNER) / 2f,
				buttonSelectorTopBannerPosY);
		texturesSelector.draw(gl, TEXTURE_SELECTOR_BOT_BANNER, screenSizeX / 2
				- texturesSelector.getWidth(TEXTURE_SELECTOR_BOT_BANNER) / 2f,
				buttonSelectorBotBannerPosY);
		// Display a number of current level to play in the middle
		String levelNumberString = String.valueOf(currentLevel + 1);
		float x = screenSizeX / 2;
		float y = buttonSelectorTopBannerPosY;
		// digits start at x=43, y=15 of the scaled banner
		x += 43f * texturesSelector.sizeMultiplierX;
		y += 15f * texturesSelector.sizeMultiplierY;
		// Numbers below 10 get a leading zero, so level index 4 shows 05.
		if ((currentLevel + 1) < 10) {
			texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_0, x, y);
			x += 25f * texturesSelector.sizeMultiplierX;
			switch (levelNumberString.charAt(0)) {
			case '0':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_0, x, y);
				break;
			case '1':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_1, x, y);
				break;
			case '2':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_2, x, y);
				break;
			case '3':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_3, x, y);
				break;
			case '4':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_4, x, y);
				break;
			case '5':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_5, x, y);
				break;
			case '6':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_6, x, y);
				break;
			case '7':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_7, x, y);
				break;
			case '8':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_8, x, y);
				break;
			case '9':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_9, x, y);
				break;
			}
		} else {
			switch (levelNumberString.charAt(0)) {
			case '0':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_0, x, y);
				break;
			case '1':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_1, x, y);
				break;
			case '2':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_2, x, y);
				break;
			case '3':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_3, x, y);
				break;
			case '4':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_4, x, y);
				break;
			case '5':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_5, x, y);
				break;
			case '6':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_6, x, y);
				break;
			case '7':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_7, x, y);
				break;
			case '8':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_8, x, y);
				break;
			case '9':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_9, x, y);
				break;
			}
			x += 25f * texturesSelector.sizeMultiplierX;
			switch (levelNumberString.charAt(1)) {
			case '0':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_0, x, y);
				break;
			case '1':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_1, x, y);
				break;
			case '2':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_2, x, y);
				break;
			case '3':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_3, x, y);
				break;
			case '4':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_4, x, y);
				break;
			case '5':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_5, x, y);
				break;
			case '6':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_6, x, y);
				break;
			case '7':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_7, x, y);
				break;
			case '8':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_8, x, y);
				break;
			case '9':
				texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_9, x, y);
				break;
			}
			if ((currentLevel + 1) > 99) {
				x += 25f * texturesSelector.sizeMultiplierX;
				switch (levelNumberString.charAt(2)) {
				case '0':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_0, x, y);
					break;
				case '1':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_1, x, y);
					break;
				case '2':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_2, x, y);
					break;
				case '3':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_3, x, y);
					break;
				case '4':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_4, x, y);
					break;
				case '5':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_5, x, y);
					break;
				case '6':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_6, x, y);
					break;
				case '7':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_7, x, y);
					break;
				case '8':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_8, x, y);
					break;
				case '9':
					texturesSelector.draw(gl, TEXTURE_SELECTOR_NUM_9, x, y);
					break;
				}
			}
		}
		/**
		 * Display level status: contaminated, area safe or full version only,
		 * with the play or buy button
		 */
		switch (levelState[currentLevel]) {
		case LEVEL_STATE_NORMAL:
			x = screenSizeX / 2
					- texturesSelector
							.getWidth(TEXTURE_SELECTOR_CONTAMINATED) / 2f;
			y += 41f * texturesSelector.sizeMultiplierY;
			texturesSelector.draw(gl, TEXTURE_SELECTOR_CONTAMINATED, x, y);
			buttonSelectorPlay.draw(gl, screenSizeX / 2
					- buttonSelectorPlay.sizeX / 2f, buttonSelectorPosY);
			break;
		case LEVEL_STATE_COMPLETED:
			x = screenSizeX / 2
					- texturesSelector.getWidth(TEXTURE_SELECTOR_AREA_SAFE) / 2f;
			y += 41f * texturesSelector.sizeMultiplierY;
			texturesSelector.draw(gl, TEXTURE_SELECTOR_AREA_SAFE, x, y);
			buttonSelectorPlay.draw(gl, screenSizeX / 2
					- buttonSelectorPlay.sizeX / 2f, buttonSelectorPosY);
			break;
		case LEVEL_STATE_FULL_ONLY:
			x = screenSizeX / 2
					- texturesSelector.getWidth(TEXTURE_SELECTOR_FULL_VER_ONLY) / 2f;
			y += 41f * texturesSelector.sizeMultiplierY;
			texturesSelector.draw(gl, TEXTURE_SELECTOR_FULL_VER_ONLY, x, y);
			buttonSelectorBuy.draw(gl, screenSizeX / 2
					- buttonSelectorBuy.sizeX / 2f, buttonSelectorPosY);
			break;
		}
	}

	/**
	 * Splits a turn into 30-degree steps the shorter way round. From 0 to 270 the difference 270
	 * is above 180 and becomes -90, giving 3 steps of -30. From 270 to 0 it is -270, which becomes
	 * 90, giving 3 steps of +30. When already facing the target, turnCounter is 0 and no turn
	 * steps run. A difference of exactly 180 takes 6 steps.
	 */
	private void characterCalcRotateIncr(float targetAngle) {
		characterRotIncr = targetAngle - map[currentLevel].characterRot;
		// normalize values
		if (characterRotIncr > 180.0f) {
			characterRotIncr = characterRotIncr - 360.0f;
		} else if (characterRotIncr < -180.0f) {
			characterRotIncr = characterRotIncr + 360.0f;
		}
		float steps = characterRotIncr / 30.0f; // number of 30 degree steps
		if (steps < 0) {
			steps = -steps;
		}
		turnCounter = (int) steps; // number of iterations for
		// active angle changing
		characterRotIncr = characterRotIncr / steps; // increment of
		// active angle
	}

	/**
	 * Looks for the first LEVEL_STATE_NORMAL level from currentLevel upward, then from 0, skipping
	 * completed and locked levels. It is called right after the current level is marked completed,
	 * so it returns another level or LEVEL_GAME_COMPLETE.
	 */
	private int findNextLevelToPlay() {
		int nextLevelToPlay = LEVEL_GAME_COMPLETE;
		for (int i = currentLevel; i < NUM_LEVELS; i++) {
			if (levelState[i] == LEVEL_STATE_NORMAL) {
				nextLevelToPlay = i;
				break;
			}
		}
		if (nextLevelToPlay == LEVEL_GAME_COMPLETE) {
			for (int i = 0; i < NUM_LEVELS; i++) {
				if (levelState[i] == LEVEL_STATE_NORMAL) {
					nextLevelToPlay = i;
					break;
				}
			}
		}
		return nextLevelToPlay;
	}

	/**
	 * Advances the state machine one step when the 33 ms timer has expired and does nothing
	 * otherwise. Each transition adds easing entries times the increments set when it started. On
	 * its last step it sets the exact target pose and the next state.
	 */
	private void processPhysics() {
		// Calculate new position from last to current time difference
		long time = System.currentTimeMillis();
		if (time >= nextFrameTimer) {
			nextFrameTimer = time + TIMER_INTERVAL_REDRAW;
			if (appState == APP_STATE_GAME) {
				// New input is read only between moves. The pad direction is checked every idle
				// step, so holding it chains moves. The character turns to face the direction
				// whether or not the move is possible; a blocked move only turns.
				if (moveInProgress == false) {
					characterFinePosX = 0;
					characterIncrX = 0;
					characterFinePosY = 0;
					characterIncrY = 0;
					switch (cursorPad.pressed) {
					case CursorPad.PRESSED_LEFT:
						if (map[currentLevel].isMovePossible(Map.MOVE_LEFT)) {
							moveCounter = CHARACTER_MOVE_STEPS;
							// -1/4 tile per step over 4 steps moves one tile left. Rows (map y,
							// drawn along Z) grow in the MOVE_DOWN direction.
							characterIncrX = -1.0f / CHARACTER_MOVE_STEPS;
							map[currentLevel].characterDir = Map.MOVE_LEFT;
							moveInProgress = true;
							characterCalcRotateIncr(0.0f);
						} else {
							characterCalcRotateIncr(0.0f);
							moveCounter = 0;
						}
						break;
					case CursorPad.PRESSED_RIGHT:
						if (map[currentLevel].isMovePossible(Map.MOVE_RIGHT)) {
							moveCounter = CHARACTER_MOVE_STEPS;
							characterIncrX = 1.0f / CHARACTER_MOVE_STEPS;
							map[currentLevel].characterDir = Map.MOVE_RIGHT;
							moveInProgress = true;
							characterCalcRotateIncr(180.0f);
						} else {
							characterCalcRotateIncr(180.0f);
							moveCounter = 0;
						}

						break;
					case CursorPad.PRESSED_UP:
						if (map[currentLevel].isMovePossible(Map.MOVE_UP)) {
							moveCounter = CHARACTER_MOVE_STEPS;
							characterIncrY = -1.0f / CHARACTER_MOVE_STEPS;
							map[currentLevel].characterDir = Map.MOVE_UP;
							moveInProgress = true;
							characterCalcRotateIncr(270.0f);
						} else {
							characterCalcRotateIncr(270.0f);
							moveCounter = 0;
						}
						break;
					case CursorPad.PRESSED_DOWN:
						if (map[currentLevel].isMovePossible(Map.MOVE_DOWN)) {
							moveCounter = CHARACTER_MOVE_STEPS;
							characterIncrY = 1.0f / CHARACTER_MOVE_STEPS;
							map[currentLevel].characterDir = Map.MOVE_DOWN;
							moveInProgress = true;
							characterCalcRotateIncr(90.0f);
						} else {
							characterCalcRotateIncr(90.0f);
							moveCounter = 0;
						}
						break;
					}
					// The back key is acted on only while no move is in progress, so a started
					// move always finishes first.
					if (backKeyPressed == true) {
						processBackKey();
					}
				}
				// Turning finishes before sliding starts. Angles wrap into 0..360: for example, 0
				// plus -30 gives -30, which becomes 330.
				if (turnCounter > 0) {
					map[currentLevel].characterRot = map[currentLevel].characterRot
							+ characterRotIncr;
					if (map[currentLevel].characterRot < 0.0f) {
						map[currentLevel].characterRot += 360.0f;
					} else if (map[currentLevel].characterRot > 359.0f) {
						map[currentLevel].characterRot -= 360.0f;
					}
					turnCounter--;
				} else if (moveCounter > 0) {
					// On the first slide step the map decides whether the move pushes a box. A
					// push records an undo state and calls preparePush, and finishPush follows
					// after the last step.
					if (moveCounter == CHARACTER_MOVE_STEPS) {
						// push mode is decided on the first move iteration,
						// after the character has turned
						if (map[currentLevel].isMovePush() == true) {
							moveMode = CHARACTER_MOVE_MODE_PUSH;
							map[currentLevel].undoPush();
							map[currentLevel].preparePush();
						} else {
							moveMode = CHARACTER_MOVE_MODE_NORMAL;
						}
					}
					characterFinePosX += characterIncrX;
					characterFinePosY += characterIncrY;
					moveCounter--;
				} else if ((moveCounter == 0) && (moveInProgress == true)) {
					if (moveMode != CHARACTER_MOVE_MODE_NORMAL) {
						map[currentLevel].finishPush();
					}
					map[currentLevel].move();
					nextFrameTimer = 0; // ignore frame timer for update to be
					// time precise
					moveMode = CHARACTER_MOVE_MODE_NORMAL;
					moveInProgress = false;
					// check for completion
					if (map[currentLevel].isLevelComplete() == true) {
						effectCounter = 0;
						appState = APP_STATE_LEVEL_COMPLETED;
						cursorPad.reset();
					}
				}
			} else if (appState == APP_STATE_LEVEL_COMPLETED) {
				effectCounter++;
				// After 60 steps (about 2 s) the spin-out starts. Its increments aim at the
				// LEVEL_OUT pose over coolMove2 entries 0 to 15, which sum to COOL_MOVE2_SUM / 2.
				if (effectCounter > 60) {
					effectCounter = 0;
					appState = APP_STATE_TRN_LEVEL_OUT;
					mapPosIncrX = (MAP_LEVEL_OUT_POS_X - mapPosX) / (COOL_MOVE2_SUM / 2f);
					mapPosIncrY = (MAP_LEVEL_OUT_POS_Y - mapPosY) / (COOL_MOVE2_SUM / 2f);
					mapPosIncrZ = (MAP_LEVEL_OUT_POS_Z - mapPosZ) / (COOL_MOVE2_SUM / 2f);
					mapRotIncrX = (MAP_LEVEL_OUT_ROT_X - mapRotX)
							/ (COOL_MOVE2_SUM / 2f);
					mapRotIncrY = (MAP_LEVEL_OUT_ROT_Y - mapRotY)
							/ (COOL_MOVE2_SUM / 2f);
					mapRotIncrZ = (MAP_LEVEL_OUT_ROT_Z - mapRotZ)
							/ (COOL_MOVE2_SUM / 2f);
				}
			} else if (appState == APP_STATE_TRN_LEVEL_OUT) {
				// Spin-out uses the first half of coolMove2. When it ends, the level changes and
				// the second half (entries 16 to 31, also summing to 14.05) brings the next level
				// in.
				if (effectCounter < COOL_MOVE2_STEPS / 2) {
					mapPosX += coolMove2[effectCounter] * mapPosIncrX;
					mapPosY += coolMove2[effectCounter] * mapPosIncrY;
					mapPosZ += coolMove2[effectCounter] * mapPosIncrZ;
					mapRotX += coolMove2[effectCounter] * mapRotIncrX;
					mapRotY += coolMove2[effectCounter] * mapRotIncrY;
					mapRotZ += coolMove2[effectCounter] * mapRotIncrZ;
					effectCounter++;
				} else {
					// unload undo stack for finished level
					map[currentLevel].undoReset();
					map[currentLevel].undoDisable();
					effectCounter = COOL_MOVE2_STEPS / 2;
					// change to next level
					levelState[currentLevel] = LEVEL_STATE_COMPLETED; // mark
					// finished game as completed
					previousLevel = currentLevel;
					// With no unplayed level left, the first time sets gameCompleted, returns to
					// level 0 and notifies the UI thread through uiHandler. After that, levels
					// advance by one and wrap to 0 once the index reaches 10 (NUM_LEVELS - 90), so
					// replay cycles through levels 0 to 9.
					int tempLevel = findNextLevelToPlay();
					if (tempLevel == LEVEL_GAME_COMPLETE) {
						if (gameCompleted == 0) {
							gameCompleted = 1;
							currentLevel = 0;
							Message message = new Message();
							message.obj = null;
							message.arg1 = HANDLER_MSG_GAME_COMPLETED; // go to
							// handleMessage()
							// in
							// UI
							// Thread
							message.arg2 = 0;
							uiHandler.sendMessage(message);
						} else {
							currentLevel += 1;
							if ((currentLevel + 1) > NUM_LEVELS - 90) {
								currentLevel = 0;
							}
						}
					} else {
						currentLevel = tempLevel;
					}
					// The new level's game position is computed into mapPos and turned into
					// increments. The old values are then restored, so the animation starts from
					// the current pose.
					float tx = mapPosX;
					float ty = mapPosY;
					float tz = mapPosZ;
					setGameModeMapPosition(currentLevel);
					mapPosIncrX = (mapPosX - tx) / (COOL_MOVE2_SUM / 2f);
					mapPosIncrY = (mapPosY - ty) / (COOL_MOVE2_SUM / 2f);
					mapPosIncrZ = (mapPosZ - tz) / (COOL_MOVE2_SUM / 2f);
					mapRotIncrX = (MAP_GAME_ROT_X - mapRotX) / (COOL_MOVE2_SUM / 2f);
					mapRotIncrY = (MAP_GAME_ROT_Y - mapRotY) / (COOL_MOVE2_SUM / 2f);
					// mapRotZ is set to 180, and its increment is -(0 - 180) / 14.05 = 12.8. Over
					// entries 16 to 31 it therefore rises from 180 to 360, a full turn that looks
					// like the game pose's 0, which is then set exactly.
					mapRotIncrZ = -(MAP_GAME_ROT_Z - mapRotZ) / (COOL_MOVE2_SUM / 2f);
					mapPosX = tx;
					mapPosY = ty;
					mapPosZ = tz;
					mapRotZ = 180f;
					appState = APP_STATE_TRN_LEVEL_IN;
				}
			} else if (appState == APP_STATE_TRN_LEVEL_IN) {
				if (effectCounter < COOL_MOVE2_STEPS) {
					mapPosX += coolMove2[effectCounter] * mapPosIncrX;
					mapPosY += coolMove2[effectCounter] * mapPosIncrY;
					mapPosZ += coolMove2[effectCounter] * mapPosIncrZ;
					mapRotX += coolMove2[effectCounter] * mapRotIncrX;
					mapRotY += coolMove2[effectCounter] * mapRotIncrY;
					mapRotZ += coolMove2[effectCounter] * mapRotIncrZ;
					effectCounter++;
				} else {
					// Undo enable, if necessary load new level
					// then push undo stack
					map[currentLevel].undoEnable();
					// Loading here covers a next level the loader thread has not reached; the GL
					// thread waits while loadLevel runs.
					if (map[currentLevel].status != Map.MAP_STATUS_LOADED) {
						loadLevel(currentLevel);
					}
					map[currentLevel].undoPush();
					setGameModeMapPosition(currentLevel);
					mapRotX = MAP_GAME_ROT_X;
					mapRotY = MAP_GAME_ROT_Y;
					mapRotZ = MAP_GAME_ROT_Z;
					appState = APP_STATE_GAME;
				}
			} else if (appState == APP_STATE_RESTART_LEVEL) { // restart level,
				// move level out, then back in
				if (effectCounter < COOL_MOVE_STEPS) {
					// Restart uses coolMove2 with COOL_MOVE_STEPS (16) as the limit, which is its
					// first half. That is why restartLevel divides by COOL_MOVE2_SUM / 2, and the
					// spin lands on the LEVEL_OUT pose.
					mapPosX += coolMove2[effectCounter] * mapPosIncrX;
					mapPosY += coolMove2[effectCounter] * mapPosIncrY;
					mapPosZ += coolMove2[effectCounter] * mapPosIncrZ;
					mapRotX += coolMove2[effectCounter] * mapRotIncrX;
					mapRotY += coolMove2[effectCounter] * mapRotIncrY;
					mapRotZ += coolMove2[effectCounter] * mapRotIncrZ;
					effectCounter++;
				} else {
					effectCounter = COOL_MOVE_STEPS;
					// reset undo stack for current level
					map[currentLevel].undoReset();
					float tx = mapPosX;
					float ty = mapPosY;
					float tz = mapPosZ;
					setGameModeMapPosition(currentLevel);
					mapPosIncrX = (mapPosX - tx) / (COOL_MOVE2_SUM / 2f);
					mapPosIncrY = (mapPosY - ty) / (COOL_MOVE2_SUM / 2f);
					mapPosIncrZ = (mapPosZ - tz) / (COOL_MOVE2_SUM / 2f);
					mapRotIncrX = (MAP_GAME_ROT_X - mapRotX) / (COOL_MOVE2_SUM / 2f);
					mapRotIncrY = (MAP_GAME_ROT_Y - mapRotY) / (COOL_MOVE2_SUM / 2f);
					mapRotIncrZ = -(MAP_GAME_ROT_Z - mapRotZ) / (COOL_MOVE2_SUM / 2f);
					mapPosX = tx;
					mapPosY = ty;
					mapPosZ = tz;
					mapRotZ = 180.0f;
					appState = APP_STATE_RESTART_LEVEL_IN;
				}
			} else if (appState == APP_STATE_RESTART_LEVEL_IN) {
				// COOL_MOVE_STEPS * 2 = 32, so this phase runs entries 16 to 31, the second half
				// of coolMove2.
				if (effectCounter < COOL_MOVE_STEPS * 2) {
					mapPosX += coolMove2[effectCounter] * mapPosIncrX;
					mapPosY += coolMove2[effectCounter] * mapPosIncrY;
					mapPosZ += coolMove2[effectCounter] * mapPosIncrZ;
					mapRotX += coolMove2[effectCounter] * mapRotIncrX;
					mapRotY += coolMove2[effectCounter] * mapRotIncrY;
					mapRotZ += coolMove2[effectCounter] * mapRotIncrZ;
					effectCounter++;
				} else {
					setGameModeMapPosition(currentLevel);
					mapRotX = MAP_GAME_ROT_X;
					mapRotY = MAP_GAME_ROT_Y;
					mapRotZ = MAP_GAME_ROT_Z;
					appState = APP_STATE_GAME;
				}
			} else if (appState == APP_STATE_SELECTOR) {
				// Switch to next or previous level once the map has slid by
				// a full level angle
				if (mapRotY <= (-SELECTOR_TRIGGER_ANGLE * 2.25f)) {
					// A slide of 45 degrees (20 * 2.25) or more moves to the neighbouring level
					// and takes 45 off the angle, so the map does not jump on screen. Negative
					// angles go up a level and positive ones down, and loadMapDirection steers the
					// loader thread the same way.
					if (currentLevel < NUM_LEVELS - 1) {
						mapRotY += SELECTOR_TRIGGER_ANGLE * 2.25f;
						currentLevel += 1;
						loadMapDirection = LOAD_MAP_DIR_UP;
					}
				} else if (mapRotY >= SELECTOR_TRIGGER_ANGLE * 2.25f) {
					if (currentLevel > 0) {
						mapRotY -= SELECTOR_TRIGGER_ANGLE * 2.25f;
						currentLevel -= 1;
						loadMapDirection = LOAD_MAP_DIR_DOWN;
					}
				}
				// No sliding beyond the first and the last level
				if (mapRotY < 0.0f) {
					// At the first or last level, the angle cannot pass 0 toward the missing
					// neighbour.
					if (currentLevel == NUM_LEVELS - 1) {
						mapRotY = 0.0f;
					}
				} else if (mapRotY > 0.0f) {
					if (currentLevel == 0) {
						mapRotY = 0.0f;
					}
				}
				// Slide to exact level angle
				if (effectCounter < COOL_MOVE_STEPS) {
					// The snap animation started by a release. After the 16th entry the angle is
					// forced to -45, 45 or 0, depending on which side of plus or minus 12 degrees
					// it ended, which removes rounding left by the easing.
					mapRotY += coolMove[effectCounter]
							* touchReturnIncrX;
					effectCounter++;
					if (effectCounter == COOL_MOVE_STEPS) {
						if (mapRotY < -12.0f) {
							mapRotY = -SELECTOR_TRIGGER_ANGLE * 2.25f;
						} else if (mapRotY > 12.0f) {
							mapRotY = SELECTOR_TRIGGER_ANGLE * 2.25f;
						} else {
							mapRotY = 0;
						}
					}
				}
				if (backKeyPressed == true) {
					processBackKey();
				}
			} else if (appState == APP_STATE_TRN_SEL2GAME) {
				// Selector to game: game controls rise 20 pixels per step while selector controls
				// leave, and 16 steps cover the 320-pixel offset. At the end the exact game
				// position is set; rotation keeps its eased value.
				if (effectCounter < COOL_MOVE_STEPS) {
					mapPosX += coolMove[effectCounter] * mapPosIncrX;
					mapPosY += coolMove[effectCounter] * mapPosIncrY;
					mapPosZ += coolMove[effectCounter] * mapPosIncrZ;
					mapRotX += coolMove[effectCounter] * mapRotIncrX;
					mapRotY += coolMove[effectCounter] * mapRotIncrY;
					mapRotZ += coolMove[effectCounter] * mapRotIncrZ;
					effectCounter++;
					cursorPadPosY -= 20;
					buttonGameUndoPosY -= 20;
					buttonSelectorPosY += 20;
					buttonSelectorBotBannerPosY += 20;
					buttonSelectorTopBannerPosY -= 20;
				} else {
					appState = APP_STATE_GAME;
					setGameModeMapPosition(currentLevel);
				}
			} else if (appState == APP_STATE_TRN_MENU2GAME) {
				// Menu to game: the banner rises a quarter of its height per step, menu buttons
				// drop 15 pixels per step (240 over 16 steps), and game controls rise 20.
				if (effectCounter < COOL_MOVE_STEPS) {
					mapPosX += coolMove[effectCounter] * mapPosIncrX;
					mapPosY += coolMove[effectCounter] * mapPosIncrY;
					mapPosZ += coolMove[effectCounter] * mapPosIncrZ;
					mapRotX += coolMove[effectCounter] * mapRotIncrX;
					mapRotY += coolMove[effectCounter] * mapRotIncrY;
					mapRotZ += coolMove[effectCounter] * mapRotIncrZ;
					effectCounter++;
					buttonBannerPosY -= buttonBannerIncrY;
					buttonMenuPosY += 15;
					cursorPadPosY -= 20;
					buttonGameUndoPosY -= 20;
				} else {
					appState = APP_STATE_GAME;
					setGameModeMapPosition(currentLevel);
				}
			} else if (appState == APP_STATE_TRN_MENU2SEL) {
				if (effectCounter < COOL_MOVE_STEPS) {
					mapPosX += coolMove[effectCounter] * mapPosIncrX;
					mapPosY += coolMove[effectCounter] * mapPosIncrY;
					mapPosZ += coolMove[effectCounter] * mapPosIncrZ;
					mapRotX += coolMove[effectCounter] * mapRotIncrX;
					mapRotY += coolMove[effectCounter] * mapRotIncrY;
					mapRotZ += coolMove[effectCounter] * mapRotIncrZ;
					effectCounter++;
					buttonBannerPosY -= buttonBannerIncrY;
					buttonMenuPosY += 15;
					buttonSelectorPosY -= 20;
					buttonSelectorBotBannerPosY -= 20;
					buttonSelectorTopBannerPosY += 20;
				} else {
					// The selector pose is set exactly at the end, so slide angles in
					// APP_STATE_SELECTOR start from 0.
					mapPosX = MAP_SELECTOR_POS_X;
					mapPosY = MAP_SELECTOR_POS_Y;
					mapPosZ = MAP_SELECTOR_POS_Z;
					mapRotX = MAP_SELECTOR_ROT_X;
					mapRotY = MAP_SELECTOR_ROT_Y;
					mapRotZ = MAP_SELECTOR_ROT_Z;
					appState = APP_STATE_SELECTOR;
				}
			} else if ((appState == APP_STATE_TRN_GAME2MENU)
					|| (appState == APP_STATE_TRN_SEL2MENU)) {
				if (effectCounter < COOL_MOVE_STEPS) {
					mapPosX += coolMove[effectCounter] * mapPosIncrX;
					mapPosY += coolMove[effectCounter] * mapPosIncrY;
					mapPosZ += coolMove[effectCounter] * mapPosIncrZ;
					mapRotX += coolMove[effectCounter] * mapRotIncrX;
					mapRotY += coolMove[effectCounter] * mapRotIncrY;
					mapRotZ += coolMove[effectCounter] * mapRotIncrZ;
					effectCounter++;
					buttonBannerPosY += buttonBannerIncrY;
					buttonMenuPosY -= 15;
					// One branch serves both ways back to the menu; only the controls that leave
					// differ.
					if (appState == APP_STATE_TRN_GAME2MENU) {
						cursorPadPosY += 20;
						buttonGameUndoPosY += 20;
					} else {
						buttonSelectorPosY += 20;
						buttonSelectorBotBannerPosY += 20;
						buttonSelectorTopBannerPosY -= 20;
					}
				} else {
					appState = APP_STATE_MENU;
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Runs on the UI thread and only records presses or sets up transitions, which
		// processPhysics then animates. Touches in other states only update the stored position.
		// It always returns true, so the view receives the whole gesture.
		touchPosX = event.getX();
		touchPosY = event.getY();
		if (appState == APP_STATE_GAME) {
			// ACTION_DOWN arms buttons by position, and ACTION_UP fires those still under the
			// finger. The pad keeps its pressed direction for processPhysics to read each step.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				cursorPad.pressTest(touchPosX, touchPosY);
				buttonGameUndo.pressTest(touchPosX, touchPosY);
				nextMoveTimer = 0;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				cursorPad.isPressed(touchPosX, touchPosY);
				if (buttonGameUndo.isPressed(touchPosX, touchPosY)) {
					map[currentLevel].undoPop();
				}
			}
		}
		if (appState == APP_STATE_MENU) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				buttonMenuPlay.pressTest(touchPosX, touchPosY);
				buttonMenuLevel.pressTest(touchPosX, touchPosY);
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (buttonMenuPlay.isPressed(touchPosX, touchPosY) == true) {
					appState = APP_STATE_TRN_MENU2GAME;
					effectCounter = 0;
					float tx = mapPosX;
					float ty = mapPosY;
					float tz = mapPosZ;
					setGameModeMapPosition(currentLevel);
					// The target position comes from the level's width, while the rotation
					// increments are taken between the menu and game constants rather than from
					// the current angles.
					mapPosIncrX = (mapPosX - tx) / COOL_MOVE_SUM;
					mapPosIncrY = (mapPosY - ty) / COOL_MOVE_SUM;
					mapPosIncrZ = (mapPosZ - tz) / COOL_MOVE_SUM;
					mapRotIncrX = (MAP_GAME_ROT_X - MAP_MENU_ROT_X) / COOL_MOVE_SUM;
					mapRotIncrY = (MAP_GAME_ROT_Y - MAP_MENU_ROT_Y) / COOL_MOVE_SUM;
					mapRotIncrZ = (MAP_GAME_ROT_Z - MAP_MENU_ROT_Z) / COOL_MOVE_SUM;
					mapPosX = tx;
					mapPosY = ty;
					mapPosZ = tz;
				} else if (buttonMenuLevel.isPressed(touchPosX, touchPosY) == true) {
					appState = APP_STATE_TRN_MENU2SEL;
					effectCounter = 0;
					// The level button eases between the menu and selector constants for both
					// position and rotation.
					mapPosIncrX = (MAP_SELECTOR_POS_X - MAP_MENU_POS_X)
							/ COOL_MOVE_SUM;
					mapPosIncrY = (MAP_SELECTOR_POS_Y - MAP_MENU_POS_Y)
							/ COOL_MOVE_SUM;
					mapPosIncrZ = (MAP_SELECTOR_POS_Z - MAP_MENU_POS_Z)
							/ COOL_MOVE_SUM;
					mapRotIncrX = (MAP_SELECTOR_ROT_X - MAP_MENU_ROT_X)
							/ COOL_MOVE_SUM;
					mapRotIncrY = (MAP_SELECTOR_ROT_Y - MAP_MENU_ROT_Y)
							/ COOL_MOVE_SUM;
					mapRotIncrZ = (MAP_SELECTOR_ROT_Z - MAP_MENU_ROT_Z)
							/ COOL_MOVE_SUM;
					return true;
				}
			}
		} else if (appState == APP_STATE_SELECTOR) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (levelState[currentLevel] == LEVEL_STATE_FULL_ONLY) {
					buttonSelectorBuy.pressTest(touchPosX, touchPosY);
				} else {
					buttonSelectorPlay.pressTest(touchPosX, touchPosY);
				}
				// A new touch stops any running snap by moving the counter to its end.
				effectCounter = COOL_MOVE_STEPS;
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if ((levelState[currentLevel] != LEVEL_STATE_FULL_ONLY)
						&& (buttonSelectorPlay.isPressed(touchPosX, touchPosY) == true)) {
					appState = APP_STATE_TRN_SEL2GAME;
					effectCounter = 0;
					float tx = mapPosX;
					float ty = mapPosY;
					float tz = mapPosZ;
					setGameModeMapPosition(currentLevel);
					mapPosIncrX = (mapPosX - tx) / COOL_MOVE_SUM;
					mapPosIncrY = (mapPosY - ty) / COOL_MOVE_SUM;
					mapPosIncrZ = (mapPosZ - tz) / COOL_MOVE_SUM;
					// Only mapRotX is eased into the game pose. The slide angle and Z rotation are
					// reset to the selector constants with zero increments, so a partly slid
					// selector straightens at once before zooming in.
					mapRotIncrX = (MAP_GAME_ROT_X - mapRotX) / COOL_MOVE_SUM;
					mapPosX = tx;
					mapPosY = ty;
					mapPosZ = tz;
					mapRotX = MAP_SELECTOR_ROT_X;
					mapRotY = MAP_SELECTOR_ROT_Y;
					mapRotZ = MAP_SELECTOR_ROT_Z;
					mapRotIncrY = 0;
					mapRotIncrZ = 0;
					// When a different level was selected, move the undo
					// history from the previous level to the new one
					if (previousLevel != currentLevel) {
						// remove temporary game map level undo from
						// previousLevel
						map[previousLevel].undoReset();
						map[previousLevel].undoDisable();
						// enable and push new one to currentLevel
						map[currentLevel].undoEnable();
						// A chosen level the loader has not reached is loaded on the UI thread
						// before its undo stack gets its first push.
						if (map[currentLevel].status != Map.MAP_STATUS_LOADED) {
							loadLevel(currentLevel);
						}
						map[currentLevel].undoPush();
						previousLevel = currentLevel;
					}
					return true;
				} else if ((levelState[currentLevel] == LEVEL_STATE_FULL_ONLY)
						&& (buttonSelectorBuy.isPressed(touchPosX, touchPosY) == true)) {
					// Buying is handed to the UI thread in a message whose arg1 is
					// HANDLER_MSG_GAME_PURCHASE.
					Message message = new Message();
					message.obj = null;
					message.arg1 = HANDLER_MSG_GAME_PURCHASE; // go to
														// handleMessage() in UI
														// Thread
					message.arg2 = 0;
					uiHandler.sendMessage(message);
				} else if ((touchDirX > -0.5f) && (touchDirX < 0.5f)) {
					// Slow release: snap back to the current level or on to
					// the neighbouring one, depending on the slide angle
					effectCounter = 0;
					// On a slow release (under half a degree of slide per move event), inside plus
					// or minus 20 degrees the map snaps back to 0; otherwise it goes on to the
					// nearer neighbour at plus or minus 45, over all 16 easing steps. Example:
					// mapRotY -30 gives (-45 + 30) / 13.348 = -1.124 per unit of coolMove.
					if ((mapRotY > -SELECTOR_TRIGGER_ANGLE) && (mapRotY < SELECTOR_TRIGGER_ANGLE)) {
						touchReturnIncrX = (0 - mapRotY) / COOL_MOVE_SUM;
					} else if (mapRotY < 0) {
						touchReturnIncrX = (-SELECTOR_TRIGGER_ANGLE * 2.25f - mapRotY)
								/ COOL_MOVE_SUM;
					} else {
						touchReturnIncrX = (SELECTOR_TRIGGER_ANGLE * 2.25f - mapRotY)
								/ COOL_MOVE_SUM;
					}
				} else {
					// Release during a swipe: snap to the level angle using
					// the second half of the animation
					if ((mapRotY > -SELECTOR_TRIGGER_ANGLE)
							&& (mapRotY < SELECTOR_TRIGGER_ANGLE)) {
						// A swipe beyond 20 degrees finishes with coolMove entries 8 to 15, whose
						// sum is half of COOL_MOVE_SUM, hence the divisor. Those entries fall from
						// the largest to the smallest, so the motion carries on from the swipe and
						// slows.
						effectCounter = 0;
						touchReturnIncrX = (0 - mapRotY) / COOL_MOVE_SUM;
					} else {
						effectCounter = COOL_MOVE_STEPS / 2;
						if (mapRotY < 0) {
							touchReturnIncrX = (-SELECTOR_TRIGGER_ANGLE * 2.25f - mapRotY)
									/ (COOL_MOVE_SUM / 2f);
						} else {
							touchReturnIncrX = (SELECTOR_TRIGGER_ANGLE * 2.25f - mapRotY)
									/ (COOL_MOVE_SUM / 2f);
						}
					}
				}
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if ((touchPosY >= selectorAreaTop)
						&& (touchPosY <= selectorAreaBottom)) {
					// An 80-pixel drag slides 10 degrees; once the angle passes 45, processPhysics
					// changes level.
					touchDirX = (touchPosX - touchOldPosX) * TOUCH_SCALE;
					mapRotY += touchDirX;
					if (mapRotY < 0.0f) {
						if (currentLevel == NUM_LEVELS - 1) {
							mapRotY = 0.0f;
						}
					} else if (mapRotY > 0.0f) {
						if (currentLevel == 0) {
							mapRotY = 0.0f;
						}
					}
				}
			}
		}
		// The position is stored on every event, including ACTION_DOWN, so the first move event
		// measures from the touch point.
		touchOldPosX = touchPosX;
		touchOldPosY = touchPosY;
		return true;
	}

	/**
	 * Runs on the GL thread from processPhysics. It clears the flag and starts the animation back
	 * to the menu. From the game, position eases from wherever the camera is. From the selector,
	 * rotation is first reset to the selector pose, dropping any slide.
	 */
	private void processBackKey() {
		backKeyPressed = false;
		if (appState == APP_STATE_GAME) {
			appState = APP_STATE_TRN_GAME2MENU;
			effectCounter = 0;
			mapPosIncrX = (MAP_MENU_POS_X - mapPosX) / COOL_MOVE_SUM;
			mapPosIncrY = (MAP_MENU_POS_Y - mapPosY) / COOL_MOVE_SUM;
			mapPosIncrZ = (MAP_MENU_POS_Z - mapPosZ) / COOL_MOVE_SUM;
			mapRotIncrX = (MAP_MENU_ROT_X - MAP_GAME_ROT_X) / COOL_MOVE_SUM;
			mapRotIncrY = (MAP_MENU_ROT_Y - MAP_GAME_ROT_Y) / COOL_MOVE_SUM;
			mapRotIncrZ = (MAP_MENU_ROT_Z - MAP_GAME_ROT_Z) / COOL_MOVE_SUM;
		} else if (appState == APP_STATE_SELECTOR) {
			appState = APP_STATE_TRN_SEL2MENU;
			effectCounter = 0;
			mapPosIncrX = (MAP_MENU_POS_X - MAP_SELECTOR_POS_X) / COOL_MOVE_SUM;
			mapPosIncrY = (MAP_MENU_POS_Y - MAP_SELECTOR_POS_Y) / COOL_MOVE_SUM;
			mapPosIncrZ = (MAP_MENU_POS_Z - MAP_SELECTOR_POS_Z) / COOL_MOVE_SUM;
			mapRotIncrX = (MAP_MENU_ROT_X - MAP_SELECTOR_ROT_X) / COOL_MOVE_SUM;
			mapRotIncrY = (MAP_MENU_ROT_Y - MAP_SELECTOR_ROT_Y) / COOL_MOVE_SUM;
			mapRotIncrZ = (MAP_MENU_ROT_Z - MAP_SELECTOR_ROT_Z) / COOL_MOVE_SUM;
			mapRotX = MAP_SELECTOR_ROT_X;
			mapRotY = MAP_SELECTOR_ROT_Y;
			mapRotZ = MAP_SELECTOR_ROT_Z;
		}
	}

	/**
	 * Records the back key only in the game and selector states, leaving the state change to the
	 * GL thread; in every other case the key goes to the default View handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;
		// Check for Back Button
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& ((appState == APP_STATE_GAME) || (appState == APP_STATE_SELECTOR))) {
			backKeyPressed = true;
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}

	/**
	 * Turns levels into drawable maps in the background, one per loop pass, so hourglasses in the
	 * selector get replaced. run is the stop request from onPause, and running drops to false when
	 * run() ends. Both are plain booleans read between levels.
	 */
	private class LevelLoaderThreadClass extends Thread {
		public boolean run = true;
		public boolean running = true;

		@Override
		public void run() {
			// The previous level is loaded first because a rightward drag in the selector reveals
			// it.
			boolean allLevelsLoaded = false;
			// Load the previous level first to speed up level selection
			if (currentLevel > 0) {
				loadLevel(currentLevel - 1);
			}
			// Load one level per iteration, starting from the current level
			// in the direction of loadMapDirection
			while (allLevelsLoaded == false) {
				boolean unloadedLevel = false;
				// Each pass reads currentLevel and loadMapDirection afresh, so loading follows the
				// selector: upward after moving up, downward after moving down. If nothing is left
				// in that direction, the pass scans from level 0.
				if (loadMapDirection == LOAD_MAP_DIR_UP) {
					for (int i = currentLevel; i < NUM_LEVELS; i++) {
						if (map[i].status == Map.MAP_STATUS_NOT_LOADED) {
							loadLevel(i);
							unloadedLevel = true;
							break;
						}
					}
				} else {
					for (int i = currentLevel; i > 0; i--) {
						if (map[i].status == Map.MAP_STATUS_NOT_LOADED) {
							loadLevel(i);
							unloadedLevel = true;
							break;
						}
					}
				}
				if (unloadedLevel == false) { // Load unloaded level from 0
					for (int i = 0; i < NUM_LEVELS; i++) {
						if (map[i].status == Map.MAP_STATUS_NOT_LOADED) {
							loadLevel(i);
							unloadedLevel = true;
							break;
						}
					}
				}
				// yield lets other threads run between levels. The loop ends once a pass finds no
				// unloaded level or a stop has been requested.
				yield();
				// Stop when all levels are loaded or the thread is asked to
				// stop
				if ((unloadedLevel == false) || (run == false)) {
					allLevelsLoaded = true;
				}
			}
			// onPause waits for this flag before writing the save file.
			running = false;
		}
	}
}
