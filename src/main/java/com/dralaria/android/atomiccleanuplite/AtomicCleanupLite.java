/*
 * Shows the game's GL view as the activity's content, passes lifecycle callbacks on to it, and
 * turns messages from it into UI actions. The view's handler reacts to arg1, either opening a
 * trophy dialog or the store page. The options menu restarts the level only while the view reports
 * the game state.
 */
package com.dralaria.android.atomiccleanuplite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

public class AtomicCleanupLite extends Activity {
	GlRender glRender;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		glRender = new GlRender(this);
		// The handler is created on the main thread, so the dialog and activity start run on the
		// UI thread whichever thread sends the message.
		glRender.uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages with any other arg1 value are ignored.
				switch (msg.arg1) {
				case GlRender.HANDLER_MSG_GAME_COMPLETED:
					new AlertDialog.Builder(AtomicCleanupLite.this)
							.setTitle(R.string.about_title)
							.setIcon(R.drawable.trophy)
							.setView(getLayoutInflater().inflate(R.layout.about, null))
							.show();
					break;
				case GlRender.HANDLER_MSG_GAME_PURCHASE:
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.dralaria.android.atomiccleanup")));
					break;
				}
			}
		};
		setContentView(glRender);
	}

	@Override
	protected void onResume() {
		super.onResume();
		glRender.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		glRender.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		glRender.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("Restart level");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu selection arrives here. Outside the game state it is consumed and does
		// nothing.
		if (glRender.getAppState() == GlRender.APP_STATE_GAME) {
			glRender.restartLevel();
		}
		return true;
	}
}
