/*
 * Checks Button's touch handling and texture setup on a GL that draws nothing. pressTest registers
 * a press only inside the area where the button was last drawn; isPressed reports it once; a
 * disabled button refuses it. TextureFilters records each texture's minification filter.
 */
package com.dralaria.android.atomiccleanuplite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ButtonTest {
	// a 64x32 button drawn at (100, 200)
	Button button;

	@Before
	public void drawButton() {
		Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		button = new Button(GlThreadStandIn.gl, 1.0f, 0, 0, bitmap, bitmap, bitmap);
		button.draw(GlThreadStandIn.gl, 100, 200);
	}

	@Test
	public void aTouchInsideTheButtonPressesItOnceAndOneOutsideDoesNot() {
		// The drawn area runs from (100, 200) to (100 + 64, 200 + 32) = (164, 232), with both
		// corners inside. One pixel past either edge, or left of it, registers nothing, and
		// isPressed clears the press it reports.
		button.pressTest(164, 232);
		assertTrue(button.isPressed(164, 232));
		assertFalse(button.isPressed(164, 232));
		button.pressTest(165, 232);
		button.pressTest(164, 233);
		button.pressTest(99, 200);
		assertFalse(button.isPressed(99, 200));
	}

	@Test
	public void eachTextureOfTheButtonIsFilteredWithoutMipmaps() {
		// Every one of the Button.TEXTURES_TOTAL textures must use GL_NEAREST, so none of them is
		// mipmapped.
		TextureFilters filters = new TextureFilters();
		Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		new Button(filters.gl, 1.0f, 0, 0, bitmap, bitmap, bitmap);
		assertEquals(TextureFilters.nearest(Button.TEXTURES_TOTAL), filters.minFilters);
	}

	@Test
	public void aDisabledButtonNeverReportsAPress() {
		// (132, 216) is the button's centre.
		button.disable();
		button.pressTest(132, 216);
		assertFalse(button.isPressed(132, 216));
		button.enable();
		button.pressTest(132, 216);
		assertTrue(button.isPressed(132, 216));
	}
}
