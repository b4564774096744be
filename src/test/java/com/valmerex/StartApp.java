package com.valmerex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): starts the stand-in server, sets a device location, launches the
 * launcher activity and runs until the main activity shows, saving a screenshot of each window under
 * target/screens/. -Dqualifiers=xlarge (or a locale such as es-rES) picks the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() {
		// Qualifiers must be set before any activity is built. An empty property keeps
		// Robolectric's default device.
		String qualifiers = System.getProperty("qualifiers", "");
		if (qualifiers.length() > 0) {
			RuntimeEnvironment.setQualifiers(qualifiers);
		}
		AppDriver.startServer();
		// The server is stopped even if the launch throws, so a failed run does not leave it
		// running.
		try {
			AppDriver.setLocation(AppDriver.CITY_LATITUDE, AppDriver.CITY_LONGITUDE);
			AppDriver.launchToMain(new File("target/screens"));
			AppDriver.run(3000);
		} finally {
			AppDriver.stopServer();
		}
	}
}
