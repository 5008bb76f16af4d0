/*
 * Feeds Model a one-triangle file through a context whose raw resources all open that file. The
 * tests check the counts and buffers Model reads, how a Map copies the model onto its floor tiles,
 * and that both draw on a GL10 that is not a GL11.
 */
package com.dralaria.android.atomiccleanuplite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
	static final float[] VERTICES = { 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	static final float[] COLOURS = { 1, 0, 0, 1, 0, 1, 0, 1, 0, 0, 1, 1 };
	static final float[] NORMALS = { 0, 1, 0, 0, 1, 0, 0, 1, 0 };
	static final short[] INDICES = { 0, 1, 2 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Model model;

	// A model file of one triangle in native byte order, read through the context's raw resources
	@Before
	public void writeAndLoadModel() throws Exception {
		// Two ints, 30 floats and 3 shorts: 8 + 30 × 4 + 3 × 2 = 134 bytes.
		ByteBuffer data = ByteBuffer.allocate(8 + (VERTICES.length + COLOURS.length + NORMALS.length) * 4 + INDICES.length * 2)
				.order(ByteOrder.nativeOrder());
		// The counts come first: 3 vertices and 1 polygon.
		data.putInt(3).putInt(1);
		// Whole blocks in turn: 3 × 3 positions, 3 × 4 colour values, then 3 × 3 normals.
		for (float[] floats : new float[][] { VERTICES, COLOURS, NORMALS }) {
			for (float f : floats) {
				data.putFloat(f);
			}
		}
		for (short index : INDICES) {
			data.putShort(index);
		}
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data.array());
		out.close();
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// Each getResources call builds a Resources over the application's assets whose
		// openRawResource ignores the id and opens the temporary file; a missing file becomes a
		// Resources.NotFoundException.
		Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						try {
							return new FileInputStream(file);
						} catch (FileNotFoundException e) {
							throw new NotFoundException(file.getPath());
						}
					}
				};
			}
		};
		// R.raw.floor_0 is only passed through; the bytes come from the file written above.
		model = new Model(context, R.raw.floor_0, Map.MAP_FLOOR_NORMAL);
	}

	/**
	 * get reads from the buffer's current position, so it must be at 0 here; the rewind leaves it
	 * at 0 for the next reader.
	 */
	static float[] floats(FloatBuffer buffer) {
		float[] array = new float[buffer.capacity()];
		buffer.get(array);
		buffer.position(0);
		return array;
	}

	/**
	 * The same for a ShortBuffer.
	 */
	static short[] shorts(ShortBuffer buffer) {
		short[] array = new short[buffer.capacity()];
		buffer.get(array);
		buffer.position(0);
		return array;
	}

	@Test
	public void aModelFileGivesBackItsCountsAndBuffers() {
		assertEquals(3, model.vertexTotal);
		assertEquals(1, model.polygonTotal);
		assertArrayEquals(VERTICES, floats(model.vertexBuffer), 0.0f);
		assertArrayEquals(COLOURS, floats(model.colourBuffer), 0.0f);
		assertArrayEquals(NORMALS, floats(model.normalBuffer), 0.0f);
		assertArrayEquals(INDICES, shorts(model.polygonBuffer));
	}

	// A map with the model on its two floor tiles, loaded as GlRender loads a level
	Map loadedMap() {
		// "WC.W" has two floor tiles: (1, 1) under the character, and (2, 1).
		Map map = MapTest.load(
				"WWWW",
				"WC.W",
				"WWWW");
		map.initModelData(model);
		map.initModelDataCommit();
		map.loadModelData(model);
		map.loadModelDataFinish();
		return map;
	}

	@Test
	public void aMapPlacesACopyOfTheModelOnEachOfItsTiles() {
		Map map = loadedMap();
		assertEquals(Map.MAP_STATUS_LOADED, map.status);
		assertEquals(2, map.polygonTotal);
		// Each copy is moved by its tile, x by the column and z by the row: (0, 0, 0) becomes (1,
		// 0, 1) on the first tile and (2, 0, 1) on the second. The second copy's indices are
		// shifted by the first copy's 3 vertices.
		assertArrayEquals(new float[] { 1, 0, 1, 2, 0, 1, 1, 0, 2, 2, 0, 1, 3, 0, 1, 2, 0, 2 }, floats(map.vertexBuffer), 0.0f);
		assertArrayEquals(new short[] { 0, 1, 2, 3, 4, 5 }, shorts(map.polygonBuffer));
		// Only the first copy's colours are compared.
		assertArrayEquals(COLOURS, java.util.Arrays.copyOf(floats(map.colourBuffer), COLOURS.length), 0.0f);
	}

	/**
	 * TextureFilters' GL implements GL10 alone, so createVBO and draw must work without GL11 and
	 * draw from the buffers; the test passes if nothing throws.
	 */
	@Test
	public void withoutGl11TheModelAndTheMapStillDrawFromTheirBuffers() {
		Map map = loadedMap();
		GL10 gl = new TextureFilters().gl;
		model.createVBO(gl);
		model.draw(gl);
		map.createVBO(gl);
		map.draw(gl);
	}
}
