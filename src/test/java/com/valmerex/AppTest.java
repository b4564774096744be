package com.valmerex;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Base of the app's tests: the stand-in server runs (once per test JVM, its state kept across tests), the
 * device stands in the city, and {@link #launch()} goes from the launcher to the home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	/**
	 * Runs before every test: the server starts only once per JVM, but the location is set again
	 * each time.
	 */
	@Before
	public void startDevice() {
		AppDriver.startServer();
		AppDriver.setLocation(AppDriver.CITY_LATITUDE, AppDriver.CITY_LONGITUDE);
	}

	protected MainActivity launch() {
		// A null folder turns the screenshots off.
		return AppDriver.launchToMain(null);
	}
}
