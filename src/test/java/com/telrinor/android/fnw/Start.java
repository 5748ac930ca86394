/*
 * Launches the first screen as a user would, follows it to where it lands, then saves a PNG of
 * that screen and prints its class name and visible texts for a person to read.
 */
package com.telrinor.android.fnw;

import android.app.Activity;
import android.content.Intent;

import com.telrinor.android.fnw.activities.Launch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertNotNull;

/**
 * The README's start: the app launched as its host does (the stand-in servers up, TelriNorApp
 * created, Launch launched); prints the screen it lands on and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), Launch.class));
		assertNotNull(screen);
		// Resolved against the working directory; the target directory must already exist or
		// FileOutputStream fails to open the file.
		File png = new File("target/start.png");
		Host.screenshot(screen, png);
		System.out.println("== " + screen.getClass().getSimpleName() + " (" + png + ")\n" + Host.texts(screen.getWindow().getDecorView()));
	}
}
