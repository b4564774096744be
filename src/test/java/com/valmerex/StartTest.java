package com.valmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTest {

	/** From the launcher, the content comes from the server and home lists one row per top category. */
	@Test
	public void launcherReachesHomeWithOneRowPerTopCategory() {
		MainActivity main = launch();
		LinearLayout rows = (LinearLayout) main.findViewById(R.id.linearLayoutMain);
		assertEquals(6, rows.getChildCount());
		// A positive userId shows that one was stored. The -1 default stands for none.
		assertTrue(main.getSharedPreferences("DorriNixPreferences", 0).getInt("userId", -1) > 0);
	}

	/** With no server and no content yet, the splash says so and closes on OK. */
	@Test
	public void splashWithoutServerShowsTheErrorAndCloses() {
		AppDriver.stopServer();
		try {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// The dialog shows only after the failed connection, so poll for it instead of
			// checking at once.
			assertTrue(AppDriver.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(splash.getString(R.string.connection_error), shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			AppDriver.run(200);
			assertTrue(splash.isFinishing());
			// Closing on OK must not start another activity.
			assertEquals(null, shadowOf(AppDriver.app()).getNextStartedActivity());
		} finally {
			// Restart the server so the tests that follow find it running.
			AppDriver.startServer();
		}
	}
}
