/*
 * Checks TextureSet's sprite sizes on an hdpi screen and the filter set on its single sheet
 * texture.
 */
package com.dralaria.android.atomiccleanuplite;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class TextureSetTest {
	@Test
	@Config(qualifiers = "hdpi")
	public void createSizesASpriteByTheDisplayDensityAndIgnoresAnIndexPastTheTotal() {
		TextureSet textures = new TextureSet(RuntimeEnvironment.getApplication(), GlThreadStandIn.gl, 2,
				Bitmap.createBitmap(256, 512, Bitmap.Config.ARGB_8888));
		// The sprite's corners are (0, 128) and (256, 255), so at hdpi's scale of 1.5 it is 256 ×
		// 1.5 = 384 wide and (255 − 128) × 1.5 = 190.5 high. Index 2 equals the total of 2 and
		// must leave sprite 1 as it was.
		textures.create(1, 0, 128, 256, 255);
		assertEquals(384.0f, textures.getWidth(1), 0.001f);
		assertEquals(190.5f, textures.getHeight(1), 0.001f);
		textures.create(2, 0, 0, 10, 10);
		assertEquals(384.0f, textures.getWidth(1), 0.001f);
	}

	@Test
	public void theSpriteSheetIsFilteredWithoutMipmaps() {
		// The whole sheet is one texture, filtered with GL_NEAREST.
		TextureFilters filters = new TextureFilters();
		new TextureSet(RuntimeEnvironment.getApplication(), filters.gl, 2, Bitmap.createBitmap(256, 512, Bitmap.Config.ARGB_8888));
		assertEquals(TextureFilters.nearest(1), filters.minFilters);
	}
}
