/*
 * Starts the app the way the launcher would and checks which SDK call each Game lifecycle step
 * makes, read back through Lua.sdk(). The first test resolves the launcher activity from the
 * package manager and checks the application class and the start-up order. The second walks a Game
 * through pause, a result, stop, restart, a new intent and destroy, and checks that the wake lock
 * follows resume and pause.
 */
package com.peldetec.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.base.GameApplication;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/** Also the README's start; -Dsdcard=DIR gives the app that external storage (crash upload). */
	@Test
	public void launcherOpensGameInGameApplicationAndSetsUpSdk() throws Exception {
		String sdcard = System.getProperty("sdcard");
		if (sdcard != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(sdcard));
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		}
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof GameApplication);
		// The launch intent comes from the manifest's launcher activity, and its class is loaded
		// by name, so the test follows whatever activity the manifest declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity game = Robolectric.buildActivity(launcher, launch).setup().get();

		assertTrue(game instanceof Game);
		// Start-up order: debug on, launch (true is the landscape flag), onCreate, callback
		// registration with the game key, then start and resume.
		assertEquals(Arrays.asList("setDebug true", "outInitLaunch true", "outOnCreate",
				"callBack YOUR_GAME_KEY", "outOnStart", "outOnResume"), Lua.sdk());
		// Waits up to 100 × 100 ms = 10 s for the .dmp files to be gone, which gives the
		// background upload time to finish. It does not fail if they remain.
		if (sdcard != null) {
			File dumps = new File(sdcard, "qmmj_breakpad");
			for (int i = 0; i < 100 && dumps.list((dir, name) -> name.endsWith(".dmp")).length > 0; i++) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void lifecycleReachesSdkAndWakeLockIsHeldWhileResumed() {
		ActivityController<Game> controller = Robolectric.buildActivity(Game.class).setup();
		// The wake lock is taken on resume and released on pause.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.pause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Intent data = new Intent("result");
		controller.get().onActivityResult(7, Activity.RESULT_OK, data);
		// restart() runs onRestart and then onStart, hence outRestart followed by outOnStart
		// below.
		controller.stop().restart().newIntent(new Intent("again")).destroy();

		List<String> sdk = Lua.sdk();
		// Entries 0–3 are the start-up calls before outOnStart, so the comparison begins at index
		// 4. -1 is RESULT_OK.
		assertEquals(Arrays.asList("outOnStart", "outOnResume", "outOnPause",
				"outActivityResult 7 -1 " + data, "outOnStop", "outRestart", "outOnStart",
				"outNewIntent Intent { act=again }", "outDestroy"), sdk.subList(4, sdk.size()));
	}
}
