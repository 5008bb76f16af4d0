package com.dralaria.android.atomiccleanuplite;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the phone's launcher: starts the launcher Activity in Robolectric, lets the GL
 * stand-in draw three seconds of frames and prints what the game is showing.
 * Run it with: mvn -q -B test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
	@Test
	public void start() throws Exception {
		GlRender render = Robolectric.buildActivity(AtomicCleanupLite.class).setup().get().glRender;
		new GlThreadStandIn(render, 320, 470).frames(88);
		Field currentLevel = GlRender.class.getDeclaredField("currentLevel");
		currentLevel.setAccessible(true);
		int appState = render.getAppState();
		System.out.println("Atomic Cleanup Lite is showing: app state " + appState
				+ (appState == GlRender.APP_STATE_MENU ? " (menu)" : "")
				+ ", level " + (currentLevel.getInt(render) + 1));
	}
}
