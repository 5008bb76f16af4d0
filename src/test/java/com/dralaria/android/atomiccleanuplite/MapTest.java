/*
 * Tests Map's board logic without Android. load builds level data from text rows, and step repeats
 * the order GlRender uses for a move. The tests cover parsing, facing, move and push rules,
 * completion, undo, and saving the undo history. Every map is loaded as level 0 of a data array
 * one level long.
 */
package com.dralaria.android.atomiccleanuplite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// A level from rows of W wall, . floor, T target, B box, * box on target, C character, + character on target,
	// blank outside; the characters' places in MAP_CODES are their MAP_ values
	static final String MAP_CODES = " .T---+B*C";

	/**
	 * Cells go row-major, at y × MAP_MAX_X_SIZE + x. Cells past a short row or past the last row
	 * stay 0, the blank code. 'W' is mapped apart because indexOf would give −1 for it; every
	 * other letter used must be in MAP_CODES.
	 */
	static Map load(String... rows) {
		byte[] data = new byte[Map.MAP_MAX_X_SIZE * Map.MAP_MAX_Y_SIZE];
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length(); x++) {
				char code = rows[y].charAt(x);
				data[y * Map.MAP_MAX_X_SIZE + x] = (byte) (code == 'W' ? Map.MAP_WALL_0 : MAP_CODES.indexOf(code));
			}
		}
		Map map = new Map();
		map.loadMapData(data, 0);
		return map;
	}

	/**
	 * The character at (1, 1), a box at (2, 1), the one target at (3, 1) and floor up to (5, 1).
	 */
	static Map corridor() {
		return load(
				"WWWWWWW",
				"WCBT..W",
				"WWWWWWW");
	}

	// One step of the character as GlRender takes it: push first if there is a box ahead
	static void step(Map map, int direction) {
		// isMovePush is asked after the direction is set and before anything moves. undoPush
		// records the state before the box moves, so an undo returns to just before the push;
		// steps without a push record nothing.
		map.characterDir = direction;
		boolean push = map.isMovePush();
		if (push) {
			map.undoPush();
			map.preparePush();
			map.finishPush();
		}
		map.move();
	}

	/**
	 * Compares position, rotation and the whole movement grid, but not characterDir or the canvas.
	 */
	static void assertState(Map expected, Map actual) {
		assertEquals(expected.characterPosX, actual.characterPosX);
		assertEquals(expected.characterPosY, actual.characterPosY);
		assertEquals(expected.characterRot, actual.characterRot, 0.0f);
		assertArrayEquals(expected.movementData, actual.movementData);
	}

	/**
	 * sizeX and sizeY are the level's width and height, 6 and 4. Moving things live in
	 * movementData and the fixed floor in canvasData: normal floor lies under the character and
	 * the box, a target under the box on target, and the wall at (0, 1) is only on the canvas.
	 */
	@Test
	public void loadMapDataSplitsTheLevelAndFindsTheCharacterAndItsCanvas() {
		Map map = load(
				"WWWWWW",
				"WC.B*W",
				"W..T.W",
				"WWWWWW");
		assertEquals(1, map.characterPosX);
		assertEquals(1, map.characterPosY);
		assertEquals(6, map.sizeX);
		assertEquals(4, map.sizeY);
		assertEquals(Map.MAP_CHARACTER, map.movementData[1][1]);
		assertEquals(Map.MAP_BOX, map.movementData[3][1]);
		assertEquals(Map.MAP_BOX_ON_TARGET, map.movementData[4][1]);
		assertEquals(Map.MAP_FLOOR_TARGET, map.movementData[3][2]);
		assertEquals(Map.MAP_FLOOR_BLANK, map.movementData[0][1]);
		assertEquals(Map.MAP_FLOOR_NORMAL, map.canvasData[1][1]);
		assertEquals(Map.MAP_FLOOR_NORMAL, map.canvasData[3][1]);
		assertEquals(Map.MAP_FLOOR_TARGET, map.canvasData[4][1]);
		assertEquals(Map.MAP_WALL_0, map.canvasData[0][1]);
	}

	/**
	 * The '+' cell gives a character whose square keeps its target once the character steps off.
	 */
	@Test
	public void aCharacterStartingOnATargetIsFoundAndLeavesTheTargetBehind() {
		Map map = load(
				"WWWWW",
				"W+.TW",
				"WWWWW");
		assertEquals(1, map.characterPosX);
		assertEquals(1, map.characterPosY);
		step(map, Map.MOVE_RIGHT);
		assertEquals(Map.MAP_FLOOR_TARGET, map.movementData[1][1]);
		assertEquals(Map.MAP_CHARACTER, map.movementData[2][1]);
	}

	/**
	 * With a wall on one side the character faces the other way; open on all sides, it faces
	 * right. Facing and rotation pair up as right 180, left 0, down 90 and up 270 degrees.
	 */
	@Test
	public void theCharacterStartsFacingAwayFromTheWallBesideIt() {
		assertEquals(Map.MOVE_RIGHT, load("WWWW", "WC.W", "WWWW").characterDir);
		assertEquals(180.0f, load("WWWW", "WC.W", "WWWW").characterRot, 0.0f);
		assertEquals(Map.MOVE_LEFT, load("WWWW", "W.CW", "WWWW").characterDir);
		assertEquals(0.0f, load("WWWW", "W.CW", "WWWW").characterRot, 0.0f);
		assertEquals(Map.MOVE_DOWN, load("WWW", "WCW", "W.W", "WWW").characterDir);
		assertEquals(90.0f, load("WWW", "WCW", "W.W", "WWW").characterRot, 0.0f);
		assertEquals(Map.MOVE_UP, load("WWW", "W.W", "WCW", "WWW").characterDir);
		assertEquals(270.0f, load("WWW", "W.W", "WCW", "WWW").characterRot, 0.0f);
		assertEquals(Map.MOVE_RIGHT, load("WWWWW", "W...W", "W.C.W", "W...W", "WWWWW").characterDir);
	}

	@Test
	public void aMoveIsPossibleOntoFloorAndWithABoxOntoFloorOrTarget() {
		// The character stands at (3, 3): right is floor, up a box with a target beyond, left a
		// box against the wall, and down a box against another box.
		Map map = load(
				"WWWWWWW",
				"W..T..W",
				"W..B..W",
				"WWBC.BW",
				"W..B..W",
				"W..B..W",
				"WWWWWWW");
		assertTrue(map.isMovePossible(Map.MOVE_RIGHT)); // floor
		assertTrue(map.isMovePossible(Map.MOVE_UP)); // a box onto a target
		assertFalse(map.isMovePossible(Map.MOVE_LEFT)); // a box against a wall
		assertFalse(map.isMovePossible(Map.MOVE_DOWN)); // a box against a box
		// The character at (3, 1) can push the box at (2, 1) onto floor at (1, 1); above it is
		// wall.
		map = load(
				"WWWWWW",
				"W.BC.W",
				"WWWWWW");
		assertTrue(map.isMovePossible(Map.MOVE_LEFT)); // a box onto floor
		assertFalse(map.isMovePossible(Map.MOVE_UP)); // a wall
	}

	/**
	 * One box and one target. The first push puts the box on the target and completes the level.
	 * The next pushes it off onto floor, with the character standing on the target, and the third
	 * step uncovers the target.
	 */
	@Test
	public void pushingMovesBoxesOnAndOffTargetsAndTheLevelIsCompleteWhenEveryTargetHoldsABox() {
		Map map = corridor();
		assertTrue(map.isMovePush());
		step(map, Map.MOVE_RIGHT);
		assertEquals(Map.MAP_CHARACTER, map.movementData[2][1]);
		assertEquals(Map.MAP_FLOOR_NORMAL, map.movementData[1][1]);
		assertEquals(Map.MAP_BOX_ON_TARGET, map.movementData[3][1]);
		assertTrue(map.isLevelComplete());
		step(map, Map.MOVE_RIGHT);
		assertEquals(Map.MAP_CHAR_ON_TARGET, map.movementData[3][1]);
		assertEquals(Map.MAP_BOX, map.movementData[4][1]);
		assertFalse(map.isLevelComplete()); // the character stands on the target
		step(map, Map.MOVE_RIGHT);
		assertEquals(Map.MAP_FLOOR_TARGET, map.movementData[3][1]);
		assertFalse(map.isLevelComplete());
	}

	/**
	 * start and afterOnePush are references built without undo. The explicit undoPush records the
	 * start before each step records its own state, so pops walk back to afterOnePush and then to
	 * the start; undoReset jumps straight to the start.
	 */
	@Test
	public void undoPopsPushesDownToTheStartAndUndoResetGoesBackToTheStart() {
		Map start = corridor();
		Map afterOnePush = corridor();
		step(afterOnePush, Map.MOVE_RIGHT);
		Map map = corridor();
		map.undoEnable();
		map.undoPush();
		step(map, Map.MOVE_RIGHT);
		step(map, Map.MOVE_RIGHT);
		map.undoPop();
		assertState(afterOnePush, map);
		map.undoPop();
		assertState(start, map);
		map.undoPop(); // the bottom of the stack stays the start
		assertState(start, map);
		step(map, Map.MOVE_RIGHT);
		step(map, Map.MOVE_RIGHT);
		map.undoReset();
		assertState(start, map);
		map.undoPop();
		assertState(start, map);
	}

	// Saves the corridor's state and undo history, as GlRender does on pause, and loads it into a new corridor
	Map saveAndLoad(Map saved) throws Exception {
		// The loaded map must be the same level, with undo enabled before undoLoad reads into it.
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		saved.undoSave(out);
		out.close();
		Map loaded = corridor();
		loaded.undoEnable();
		FileInputStream in = new FileInputStream(file);
		loaded.undoLoad(in);
		in.close();
		return loaded;
	}

	/**
	 * Two pushes and a walk back left are saved. The loaded map must match the walk's end, not
	 * just the last push, and one undo on it must land where two undos land on the saved map.
	 */
	@Test
	public void undoSaveThenUndoLoadGivesBackTheStateAndItsHistory() throws Exception {
		Map saved = corridor();
		saved.undoEnable();
		saved.undoPush();
		Map expected = corridor();
		for (int direction : new int[] { Map.MOVE_RIGHT, Map.MOVE_RIGHT, Map.MOVE_LEFT }) {
			step(saved, direction);
			step(expected, direction);
		}
		Map loaded = saveAndLoad(saved);
		assertState(expected, loaded);
		saved.undoPop();
		saved.undoPop();
		loaded.undoPop();
		assertState(saved, loaded);
	}

	/**
	 * UNDO_MAX_LEVELS pushes fill the undo stack before the step's own push; the current state
	 * must still survive the round trip.
	 */
	@Test
	public void aSaveWithAFullUndoStackStillGivesBackTheCurrentState() throws Exception {
		Map saved = corridor();
		for (int i = 0; i < Map.UNDO_MAX_LEVELS; i++) {
			saved.undoPush();
		}
		step(saved, Map.MOVE_RIGHT);
		Map loaded = saveAndLoad(saved);
		Map expected = corridor();
		step(expected, Map.MOVE_RIGHT);
		assertState(expected, loaded);
	}
}
