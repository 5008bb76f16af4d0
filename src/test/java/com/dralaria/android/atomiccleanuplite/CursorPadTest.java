/*
 * Checks how CursorPad turns a touch into a direction. The pad is drawn at (100, 200) with an
 * enlarged touch area. pressTest records the direction in pressed, and isPressed hands it over
 * once and clears it. Its textures are checked for filtering as well.
 */
package com.dralaria.android.atomiccleanuplite;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CursorPadTest {
	// a 64x64 pad drawn at (100, 200), its touch area 30% wider and taller, as GlRender sets it
	CursorPad pad;

	@Before
	public void drawPad() {
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		pad = new CursorPad(GlThreadStandIn.gl, 1.0f, bitmap, bitmap, bitmap, bitmap, bitmap);
		pad.oversizeMultiplier = 1.3f;
		pad.draw(GlThreadStandIn.gl, 100, 200);
	}

	/**
	 * reset clears any earlier press, so each call reports only its own point; pressed is read
	 * directly, so reading it clears nothing.
	 */
	int press(float x, float y) {
		pad.reset();
		pad.pressTest(x, y);
		return pad.pressed;
	}

	@Test
	public void eachTriangleOfThePadPressesItsDirection() {
		// Each point sits 5 pixels in from the middle of one edge, e.g. up at (100 + 32, 200 + 5).
		assertEquals(CursorPad.PRESSED_UP, press(132, 205));
		assertEquals(CursorPad.PRESSED_DOWN, press(132, 259));
		assertEquals(CursorPad.PRESSED_LEFT, press(105, 232));
		assertEquals(CursorPad.PRESSED_RIGHT, press(159, 232));
	}

	@Test
	public void theStripsRightOfAndAboveThePadPressRightAndUp() {
		// With 64 × 1.3 = 83.2, the asserts put the touch area's right edge at 100 + 83.2 = 183.2
		// and its top at 264 − 83.2 = 180.8. So x 180 and y 185 still press, while x 185 and y 180
		// do not; the left edge stays at 100, so x 90 presses nothing.
		assertEquals(CursorPad.PRESSED_RIGHT, press(180, 232));
		assertEquals(CursorPad.PRESSED_NOT_PRESSED, press(185, 232));
		assertEquals(CursorPad.PRESSED_UP, press(132, 185));
		assertEquals(CursorPad.PRESSED_NOT_PRESSED, press(132, 180));
		assertEquals(CursorPad.PRESSED_NOT_PRESSED, press(90, 232));
	}

	@Test
	public void eachTextureOfThePadIsFilteredWithoutMipmaps() {
		TextureFilters filters = new TextureFilters();
		Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		new CursorPad(filters.gl, 1.0f, bitmap, bitmap, bitmap, bitmap, bitmap);
		assertEquals(TextureFilters.nearest(CursorPad.TEXTURES_TOTAL), filters.minFilters);
	}

	@Test
	public void isPressedGivesThePressOnceAndClearsIt() {
		pad.pressTest(105, 232);
		assertEquals(CursorPad.PRESSED_LEFT, pad.isPressed(105, 232));
		assertEquals(CursorPad.PRESSED_NOT_PRESSED, pad.isPressed(105, 232));
	}
}
