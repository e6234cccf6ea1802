/*
 * Tests the app's start. ExpresshandyApp.onCreate restores settings and the session from
 * preferences, the manifest's launcher entry opens the login screen, and the crash handler sends a
 * report that the local server logs. The first test seeds preferences and then calls onCreate
 * directly. The crash test reaches the private handler through reflection and polls the server log
 * for the report.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.vo.ActiveContext;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

public class AppStartTest extends AppTest {

	@Test
	public void startRestoresWhatThePrefsHold() {
		ExpresshandyApp app = (ExpresshandyApp) RuntimeEnvironment.getApplication();
		// These keys in the expresshandy preferences are read by onCreate: the voice mode, the
		// session id, an input list and a refresh status.
		ResUtil.setStringToPreferences(app, "expresshandy", "radio_set_index", "1");
		ResUtil.setStringToPreferences(app, "expresshandy", "sessionid", "restored-session");
		ResUtil.setStringToPreferences(app, "expresshandy", "input_phone_list", "[[\"13812345678\",\"A\",\"1\",\"2\"]]");
		ResUtil.setStringToPreferences(app, "expresshandy", "data_refresh_status", "0");
		app.onCreate();
		assertEquals(1, ActiveContext.getInstance().getOnlineStatus());
		assertEquals("restored-session", ActiveContext.getInstance().getSessionid());
		// the input history of an older version is dropped once
		assertNull(ResUtil.getStringFromPreferences(app, "expresshandy", "input_phone_list", null));
		// The start is expected to rewrite the refresh status from "0" to "2".
		assertEquals("2", ResUtil.getStringFromPreferences(app, "expresshandy", "data_refresh_status", null));
	}

	/** The start: the host opens the manifest's launcher activity; a screenshot is left in target/. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void launcherIsTheLoginScreen() throws Exception {
		// The launcher is read from the package manager, so the test follows whatever the manifest
		// marks as launcher instead of naming MainActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity first = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		assertTrue(first instanceof MainActivity);
		View decor = first.getWindow().getDecorView();
		// The decor view has a laid-out size after setup; NATIVE graphics mode makes draw produce
		// real pixels for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void crashReportReachesTheServer() throws Exception {
		ExpresshandyApp app = (ExpresshandyApp) RuntimeEnvironment.getApplication();
		// The stored user name is expected to appear in the report text.
		ResUtil.setStringToPreferences(app, "userInfo", "user", "courier");
		Method handle = ExpresshandyApp.class.getDeclaredMethod("handleException", Throwable.class);
		handle.setAccessible(true);
		// the uncaught-exception handler's work, short of ending the process
		handle.invoke(app, new IllegalStateException("crash-marker"));
		// The report is sent asynchronously, so the log is polled up to the await limit of 20
		// seconds.
		await(() -> {
			try {
				// A missing or unreadable log fails the test at once instead of being retried.
				String log = Files.readString(SERVER_LOG.toPath(), StandardCharsets.UTF_8);
				return log.contains("crash report from courier") && log.contains("crash-marker");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}
}
