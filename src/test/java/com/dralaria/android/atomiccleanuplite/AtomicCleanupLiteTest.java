/*
 * Drives the launcher Activity end to end under Robolectric. start() builds and resumes it, then
 * GlThreadStandIn calls the GlRender's surface callbacks for a 320x470 screen and draws frames on
 * the test thread, each after a 34 ms sleep. Taps and pad presses go straight to the renderer's
 * dispatchTouchEvent, and the back key goes through the Activity. Results are read from
 * getAppState and, by reflection, from GlRender's private fields. Animations advance only as
 * frames are drawn, so helpers pair each input with a fixed number of frames, and a save written
 * by writeSave before start() is what setup reads.
 */
package com.dralaria.android.atomiccleanuplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** The twelve jobs and the rules of GlRender under them, through the launcher Activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class AtomicCleanupLiteTest {
	// Robolectric's screen is 320x470 at density 1; the buttons and the pad are 64x64 placeholders,
	// drawn along the bottom edge: Play and the pad on the left, Level and Undo on the right.
	static final int SCREEN_X = 320;
	static final int SCREEN_Y = 470;
	/**
	 * Bottom row centre: 470 − 64 / 2 = 438; the left button's centre is at 64 / 2 = 32, the right
	 * one's at 320 − 32 = 288, and 160 is the middle of the screen.
	 */
	static final float BOTTOM_ROW_Y = 438;
	static final float LEFT_BUTTON_X = 32;
	static final float RIGHT_BUTTON_X = 288;
	static final float SELECTOR_BUTTON_X = 160;
	/**
	 * The pad's square spans x 0..64 and y 406..470; each point lies 8 pixels in from the middle
	 * of one edge, e.g. left at (0 + 8, 406 + 32) and up at (32, 406 + 8).
	 */
	static final float[] PAD_LEFT = { 8, 438 };
	static final float[] PAD_RIGHT = { 56, 438 };
	static final float[] PAD_UP = { 32, 414 };
	static final float[] PAD_DOWN = { 32, 462 };
	// frames: a menu or selector transition, a level moving out and in after the level is completed
	static final int TRANSITION_FRAMES = 18;
	/**
	 * GlThreadStandIn sleeps 34 ms before each frame, so 18 frames are about 0.6 s and 96 frames
	 * about 3.3 s of wall time.
	 */
	static final int LEVEL_CHANGE_FRAMES = 96;

	/**
	 * All four are reassigned by every start(), so a second start() in one test replaces the
	 * activity, renderer and frame driver together.
	 */
	ActivityController<AtomicCleanupLite> controller;
	AtomicCleanupLite activity;
	GlRender render;
	GlThreadStandIn glThread;

	/**
	 * setup() creates, starts and resumes the Activity, and the GlRender it holds is driven from
	 * here on. One frame is drawn at once so the buttons and pad have been drawn in place before
	 * the first touch.
	 */
	void start() throws Exception {
		controller = Robolectric.buildActivity(AtomicCleanupLite.class).setup();
		activity = controller.get();
		render = activity.glRender;
		glThread = new GlThreadStandIn(render, SCREEN_X, SCREEN_Y);
		glThread.frames(1);
	}

	/**
	 * Down time, event time and meta state are all 0; the event skips the Activity and reaches the
	 * renderer directly.
	 */
	void touch(int action, float x, float y) {
		render.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Press and release arrive with no frame between them, so the tests can see what a tap does in
	 * touch handling alone; undo, for one, shows at once.
	 */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Gives a menu or selector transition its 18 frames before the state is asserted.
	 */
	void tapAndWait(float x, float y) throws Exception {
		tap(x, y);
		glThread.frames(TRANSITION_FRAMES);
	}

	/**
	 * Stops the test at once if the Play tap did not reach the game, so later steps never run from
	 * the wrong state.
	 */
	void play() throws Exception {
		tapAndWait(LEFT_BUTTON_X, BOTTOM_ROW_Y);
		assertEquals(GlRender.APP_STATE_GAME, render.getAppState());
	}

	/**
	 * One frame is drawn while the triangle is held down and 14 after the release, so the turn,
	 * step or push has finished before the next pad() or assertion.
	 */
	void pad(float[] triangle) throws Exception {
		touch(MotionEvent.ACTION_DOWN, triangle[0], triangle[1]);
		glThread.frames(1);
		touch(MotionEvent.ACTION_UP, triangle[0], triangle[1]);
		glThread.frames(14);
	}

	/**
	 * A full down-up pair is sent through the Activity's dispatchKeyEvent, as a device key would
	 * arrive.
	 */
	void backKey() throws Exception {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * The name must match a declared field of GlRender exactly, or getDeclaredField throws
	 * NoSuchFieldException; a released field, as after stop, comes back as null.
	 */
	Object field(String name) throws Exception {
		Field field = GlRender.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(render);
	}

	/**
	 * field.get boxes the int field, hence the Integer cast.
	 */
	int currentLevel() throws Exception {
		return (Integer) field("currentLevel");
	}

	/**
	 * One byte per level, indexed from 0.
	 */
	byte levelState(int level) throws Exception {
		return ((byte[]) field("levelState"))[level];
	}

	/**
	 * The board of the level being played; throws NullPointerException once the maps have been
	 * released.
	 */
	Map map() throws Exception {
		return ((Map[]) field("map"))[currentLevel()];
	}

	/**
	 * x is the column and y the row, matching movementData[x][y].
	 */
	void assertCharacterAt(int x, int y) throws Exception {
		assertEquals(x, map().characterPosX);
		assertEquals(y, map().characterPosY);
	}

	// Writes save_game.dat as GlRender does: the current level at its start, levels from..to-1 completed
	void writeSave(int currentLevel, int fromCompleted, int toCompleted) throws Exception {
		// The level is loaded from the real level data, so the undo record written after the
		// header is that level at its start.
		Context context = RuntimeEnvironment.getApplication();
		Map level = new Map();
		level.loadMapData(LevelDataTest.levelData(), currentLevel);
		byte[] levelState = new byte[GlRender.NUM_LEVELS];
		// The end index is exclusive: writeSave(10, 0, 10) marks levels 0 to 9 completed and
		// leaves level 10 as it was.
		Arrays.fill(levelState, fromCompleted, toCompleted, GlRender.LEVEL_STATE_COMPLETED);
		// Mode 0 is Context.MODE_PRIVATE; the file lands in the app's files directory, where the
		// pause test also finds GlRender's own save.
		FileOutputStream fos = context.openFileOutput(GlRender.SAVE_GAME_FILE_NAME, 0);
		// write(int) keeps only the low 8 bits, so every header value, currentLevel included, must
		// fit in a byte. The layout is version, a zero byte, the current level, then NUM_LEVELS
		// level-state bytes.
		fos.write(GlRender.SAVE_GAME_FILE_VERSION);
		fos.write(0);
		fos.write(currentLevel);
		fos.write(levelState);
		level.undoSave(fos);
		fos.close();
	}

	@Test
	public void startShowsTheMenuAndLoadsEveryLevel() throws Exception {
		start();
		// The GlRender must be the view the Activity shows, as the content view's first child.
		assertSame(render, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(GlRender.APP_STATE_MENU, render.getAppState());
		assertTrue(((Button) field("buttonMenuPlay")).enabled);
		Map[] maps = (Map[]) field("map");
		// Loading is polled, not driven by frames, for up to 20 s in 50 ms naps; past the deadline
		// the loop just ends and the asserts below report any map still not loaded.
		long deadline = System.currentTimeMillis() + 20000;
		while (Arrays.stream(maps).anyMatch(m -> m.status != Map.MAP_STATUS_LOADED) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		for (Map map : maps) {
			assertEquals(Map.MAP_STATUS_LOADED, map.status);
		}
	}

	/**
	 * With no save file the game starts at level 0.
	 */
	@Test
	public void playMovesFromTheMenuToTheGame() throws Exception {
		start();
		play();
		assertEquals(0, currentLevel());
	}

	/**
	 * With levels 0 to 9 completed and level 10 current, Play is disabled, and tapping it leaves
	 * the menu up even after a full transition.
	 */
	@Test
	public void playOnALockedLevelIsDisabledAndDoesNothing() throws Exception {
		writeSave(10, 0, 10);
		start();
		assertEquals(10, currentLevel());
		assertFalse(((Button) field("buttonMenuPlay")).enabled);
		tapAndWait(LEFT_BUTTON_X, BOTTOM_ROW_Y);
		assertEquals(GlRender.APP_STATE_MENU, render.getAppState());
	}

	/**
	 * Level 0 starts the character at (2, 3) facing right, at 180 degrees, with a wall to its left
	 * and the box to its right. Left only turns it to 0 degrees; right turns it back and pushes
	 * the box to (4, 3) in one press; down then walks to (3, 4).
	 */
	@Test
	public void padTurnsWalksAndPushesAndAWallOnlyTurns() throws Exception {
		start();
		play();
		pad(PAD_LEFT); // a wall
		assertCharacterAt(2, 3);
		assertEquals(0.0f, map().characterRot, 0.01f);
		pad(PAD_RIGHT); // the box onto floor
		assertCharacterAt(3, 3);
		assertEquals(180.0f, map().characterRot, 0.01f);
		assertEquals(Map.MAP_BOX, map().movementData[4][3]);
		pad(PAD_DOWN);
		assertCharacterAt(3, 4);
	}

	/**
	 * Three frames after the release the turn toward the wall is still under way at 60 degrees.
	 * Pressing up now turns the character to 270 degrees, and it still takes its step, to (2, 2).
	 */
	@Test
	public void aNewDirectionDuringATurnTurnsTheCharacterToFaceIt() throws Exception {
		start();
		play();
		touch(MotionEvent.ACTION_DOWN, PAD_LEFT[0], PAD_LEFT[1]); // a wall: turns from 180 to 0 degrees
		glThread.frames(1);
		touch(MotionEvent.ACTION_UP, PAD_LEFT[0], PAD_LEFT[1]);
		glThread.frames(3);
		assertEquals(60.0f, map().characterRot, 0.01f);
		pad(PAD_UP);
		assertCharacterAt(2, 2);
		assertEquals(270.0f, map().characterRot, 0.01f);
	}

	/**
	 * Down, right and up walk to (2, 4), then to (3, 4), then push. Each undo tap acts without
	 * frames: the first goes back to just before that push, the second to the level's start, and
	 * the third, with nothing left to undo, keeps the start.
	 */
	@Test
	public void undoRestoresTheStateBeforeTheLastPushThenTheStart() throws Exception {
		start();
		play();
		pad(PAD_DOWN);
		pad(PAD_RIGHT);
		pad(PAD_UP); // pushes the box from (3, 3) to (3, 2)
		assertEquals(Map.MAP_BOX, map().movementData[3][2]);
		tap(RIGHT_BUTTON_X, BOTTOM_ROW_Y);
		assertCharacterAt(3, 4);
		assertEquals(Map.MAP_BOX, map().movementData[3][3]);
		tap(RIGHT_BUTTON_X, BOTTOM_ROW_Y);
		assertCharacterAt(2, 3);
		tap(RIGHT_BUTTON_X, BOTTOM_ROW_Y);
		assertCharacterAt(2, 3);
	}

	/**
	 * Two rights push the box from (3, 3) to (4, 3) and then to (5, 3), on the target. The
	 * completed state shows right after the pad's frames, and the next level is playing once the
	 * change has run.
	 */
	@Test
	public void aCompletedLevelIsMarkedSafeAndTheNextOneStarts() throws Exception {
		start();
		play();
		pad(PAD_RIGHT);
		pad(PAD_RIGHT); // the box onto the target
		assertEquals(GlRender.APP_STATE_LEVEL_COMPLETED, render.getAppState());
		glThread.frames(LEVEL_CHANGE_FRAMES);
		assertEquals(GlRender.APP_STATE_GAME, render.getAppState());
		assertEquals(GlRender.LEVEL_STATE_COMPLETED, levelState(0));
		assertEquals(1, currentLevel());
	}

	/**
	 * Level 5 is played with levels 6 to 9 already completed, and R, R, D, R solves it. Level 10
	 * is locked in this version, as the buy test shows, and the game goes on at level 0.
	 */
	@Test
	public void whenTheLevelsAfterTheCompletedOneAreSafeTheGameGoesOnFromTheFirstOneLeft() throws Exception {
		writeSave(5, 6, 10);
		start();
		play();
		for (float[] triangle : new float[][] { PAD_RIGHT, PAD_RIGHT, PAD_DOWN, PAD_RIGHT }) {
			pad(triangle);
		}
		glThread.frames(LEVEL_CHANGE_FRAMES);
		assertEquals(GlRender.APP_STATE_GAME, render.getAppState());
		assertEquals(0, currentLevel());
	}

	/**
	 * Level 9 is the only one left among 0 to 9; once it is completed, the game-completed dialog
	 * appears, titled with about_title.
	 */
	@Test
	public void completingTheLastPlayableLevelShowsTheGameCompletedDialog() throws Exception {
		writeSave(9, 0, 9);
		start();
		play();
		pad(PAD_RIGHT);
		pad(PAD_RIGHT);
		glThread.frames(LEVEL_CHANGE_FRAMES);
		// Runs the main looper's pending work, so the dialog is shown before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(activity.getString(R.string.about_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/**
	 * The right button opens the selector from the menu. A swipe from x 300 to x 20 at mid-height
	 * (470 / 2 = 235) slides right to left to level 1 within 10 frames, and the middle button then
	 * plays it.
	 */
	@Test
	public void aSwipeInTheSelectorSlidesToTheNextLevelAndPlayStartsIt() throws Exception {
		start();
		tapAndWait(RIGHT_BUTTON_X, BOTTOM_ROW_Y);
		assertEquals(GlRender.APP_STATE_SELECTOR, render.getAppState());
		touch(MotionEvent.ACTION_DOWN, 300, 235);
		touch(MotionEvent.ACTION_MOVE, 20, 235);
		touch(MotionEvent.ACTION_UP, 20, 235);
		glThread.frames(10);
		assertEquals(1, currentLevel());
		assertEquals(GlRender.LEVEL_STATE_NORMAL, levelState(1));
		tapAndWait(SELECTOR_BUTTON_X, BOTTOM_ROW_Y);
		assertEquals(GlRender.APP_STATE_GAME, render.getAppState());
		assertEquals(1, currentLevel());
	}

	/**
	 * Level 10 is full-version only. The middle button on that level starts an ACTION_VIEW intent
	 * for the full version's store page; the state stays the selector and the level stays locked.
	 */
	@Test
	public void buyOnALockedLevelOpensTheFullVersionsStorePageAndTheLockStays() throws Exception {
		writeSave(10, 0, 10);
		start();
		tapAndWait(RIGHT_BUTTON_X, BOTTOM_ROW_Y);
		assertEquals(GlRender.LEVEL_STATE_FULL_ONLY, levelState(10));
		tap(SELECTOR_BUTTON_X, BOTTOM_ROW_Y);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("market://details?id=com.dralaria.android.atomiccleanup"), intent.getData());
		glThread.frames(TRANSITION_FRAMES);
		assertEquals(GlRender.APP_STATE_SELECTOR, render.getAppState());
		assertEquals(GlRender.LEVEL_STATE_FULL_ONLY, levelState(10));
	}

	/**
	 * Back from the game and from the selector returns to the menu after a transition; back in the
	 * menu finishes the Activity at once, with no frames drawn.
	 */
	@Test
	public void backGoesFromTheGameAndTheSelectorToTheMenuAndLeavesFromTheMenu() throws Exception {
		start();
		play();
		backKey();
		glThread.frames(TRANSITION_FRAMES);
		assertEquals(GlRender.APP_STATE_MENU, render.getAppState());
		tapAndWait(RIGHT_BUTTON_X, BOTTOM_ROW_Y);
		backKey();
		glThread.frames(TRANSITION_FRAMES);
		assertEquals(GlRender.APP_STATE_MENU, render.getAppState());
		assertFalse(activity.isFinishing());
		backKey();
		assertTrue(activity.isFinishing());
	}

	/**
	 * Pause, stop and destroy write the save file. The second start() reads it back, so the
	 * character's place and the pushed box return before Play, and one undo after Play goes back
	 * to the level's start.
	 */
	@Test
	public void pauseSavesTheGameAndTheNextStartResumesIt() throws Exception {
		start();
		play();
		pad(PAD_RIGHT);
		controller.pause().stop().destroy();
		assertTrue(new File(activity.getFilesDir(), GlRender.SAVE_GAME_FILE_NAME).exists());
		start();
		assertCharacterAt(3, 3);
		assertEquals(Map.MAP_BOX, map().movementData[4][3]);
		play();
		tap(RIGHT_BUTTON_X, BOTTOM_ROW_Y); // the undo history came back too
		assertCharacterAt(2, 3);
	}

	/**
	 * Restart goes through the options menu's first item. In the game it switches to the restart
	 * state, and after 36 frames the character and the box stand where the level began.
	 */
	@Test
	public void restartLevelFromTheOptionsMenuBringsTheLevelBackToItsStart() throws Exception {
		start();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.getItem(0)); // offered in the game only
		assertEquals(GlRender.APP_STATE_MENU, render.getAppState());
		play();
		pad(PAD_RIGHT);
		activity.onOptionsItemSelected(menu.getItem(0));
		assertEquals(GlRender.APP_STATE_RESTART_LEVEL, render.getAppState());
		glThread.frames(2 * TRANSITION_FRAMES);
		assertEquals(GlRender.APP_STATE_GAME, render.getAppState());
		assertCharacterAt(2, 3);
		assertEquals(Map.MAP_BOX, map().movementData[3][3]);
	}

	/**
	 * Stopping sets the maps and models to null. After restart and resume, the current map is
	 * loaded before any frame is drawn, and the menu is showing again.
	 */
	@Test
	public void stopReleasesMapsAndModelsAndResumeLoadsThemAgain() throws Exception {
		start();
		controller.pause().stop();
		assertNull(field("map"));
		assertNull(field("character"));
		controller.restart().resume();
		assertEquals(Map.MAP_STATUS_LOADED, map().status);
		assertEquals(GlRender.APP_STATE_MENU, render.getAppState());
	}
}
