/*
 * Reads the raw level_data resource as NUM_LEVELS blocks of MAP_MAX_X_SIZE × MAP_MAX_Y_SIZE bytes
 * and checks that every level loads into a playable start.
 */
package com.dralaria.android.atomiccleanuplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LevelDataTest {
	/**
	 * readFully throws EOFException if the resource is shorter than all the levels;
	 * AtomicCleanupLiteTest uses this to build its save files too.
	 */
	static byte[] levelData() throws Exception {
		byte[] levelData = new byte[GlRender.NUM_LEVELS * Map.MAP_MAX_X_SIZE * Map.MAP_MAX_Y_SIZE];
		new DataInputStream(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.level_data)).readFully(levelData);
		return levelData;
	}

	@Test
	public void everyLevelLoadsWithItsCharacterOnTheBoard() throws Exception {
		byte[] levelData = levelData();
		for (int level = 0; level < GlRender.NUM_LEVELS; level++) {
			Map map = new Map();
			map.loadMapData(levelData, level);
			// The character must stand at least two cells in from every edge of the grid, on a
			// MAP_CHARACTER cell, in a level that is not already complete.
			assertTrue(map.characterPosX >= 2 && map.characterPosX < Map.MAP_MAX_X_SIZE - 2);
			assertTrue(map.characterPosY >= 2 && map.characterPosY < Map.MAP_MAX_Y_SIZE - 2);
			assertEquals(Map.MAP_CHARACTER, map.movementData[map.characterPosX][map.characterPosY]);
			assertFalse(map.isLevelComplete());
		}
	}
}
