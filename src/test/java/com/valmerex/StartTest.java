package com.valmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import org.junit.Test;

public class StartTest extends AppTest {

	/** From the launcher, the content comes from the server and home lists one row per top category. */
	@Test
	public void launcherReachesHomeWithOneRowPerTopCategory() {
		MainActivity main = launch();
		LinearLayout rows = (LinearLayout) main.findViewById(R.id.linearLayoutMain);
		assertEquals(6, rows.getChildCount());
		assertTrue(main.getSharedPreferences("DorriNixPreferences", 0).getInt("userId", -1) > 0);
	}
}
