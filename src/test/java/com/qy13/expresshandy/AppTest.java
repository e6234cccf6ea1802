/*
 * Shared base for the Robolectric tests. It starts the local server once, creates activities,
 * types into fields and waits on the main looper for network answers. It also reads alert dialogs
 * and the server's outbox of sent SMS, and logs in through the real login screen. Answers from
 * AsyncExecute's background thread are posted to the main looper, which Robolectric runs only when
 * idled, so every wait idles it in a loop. The helpers are static so tests and lambdas can call
 * them directly.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app in Robolectric against the replacement server of stubs/server, which it starts
 * as a separate java process when nothing listens on port 443 yet, and stops when the JVM ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PASSWORD = "123456";
	/** Users the server is started with: each test class works as its own. */
	static final String[] USERS = { "courier", "tabber", "phoner", "mesuser", "sender", "searcher",
			"templater", "accounter", "payer", "resetter", "pswchanger", "binder" };
	/**
	 * The outbox path can be changed with the outbox system property. The file is deleted before
	 * the server starts so that codes from earlier runs are not read.
	 */
	static final File OUTBOX = new File(System.getProperty("outbox", "target/outbox.txt"));
	static final File SERVER_LOG = new File("target/server.log");

	@BeforeClass
	public static void startServer() throws Exception {
		// If something already listens on port 443 it is taken as the server, and neither the
		// users nor the outbox are set up again.
		if (listening()) {
			return;
		}
		// Runs Server.java as a single-file source program with the java launcher of the current
		// JVM.
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"stubs/server/Server.java", "--outbox", OUTBOX.getPath()));
		for (int i = 0; i < USERS.length; i++) {
			command.add("--user");
			// Each user is passed as name:password:phone:balance, for example
			// courier:123456:13900000000:10.
			command.add(USERS[i] + ":" + PASSWORD + ":" + phoneOf(USERS[i]) + ":10");
		}
		SERVER_LOG.getParentFile().mkdirs();
		OUTBOX.delete();
		// Output and errors go to SERVER_LOG, which the crash test and the start failure message
		// read.
		final Process server = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(SERVER_LOG).start();
		// The hook stops the server when the test JVM exits; it keeps running between test
		// classes.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls every 100 ms for up to 300 tries, about 30 seconds.
		for (int i = 0; i < 300 && !listening(); i++) {
			Thread.sleep(100);
		}
		if (!listening()) {
			fail("the replacement server did not start: " + Files.readString(SERVER_LOG.toPath()));
		}
	}

	/** The phone that the server was started with for a user of USERS. */
	static String phoneOf(String user) {
		// The index in USERS is zero-padded to eight digits after 139: tabber, at index 1, gets
		// 13900000001. A name not in USERS gives index -1.
		return String.format("139%08d", List.of(USERS).indexOf(user));
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			// Only connects, with a 200 ms timeout; any failure counts as not listening.
			socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@After
	public void closeProgress() {
		// ProgressDialog is closed through a static call, so a dialog left open by one test does
		// not remain for the next.
		ProgressDialog.closeDialog();
	}

	/** Runs the main looper until the condition holds, as the app's answers come in. */
	static void await(BooleanSupplier condition) {
		// 20-second deadline. The looper is idled before every check so posted callbacks run, with
		// 20 ms sleeps to let the network thread progress.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Clicks the view, then waits for the next alert dialog and returns its message. */
	static String clickForDialog(View view) {
		// Dialogs are compared by identity, so a click that opens no new alert dialog ends in
		// timed out, even if an older one is still shown.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		view.performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return dialogMessage();
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses a button of the latest alert dialog. */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idles so the button's handler, and anything it posts, runs before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pressOk() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent());
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// The intent's target is set here, so callers pass only extras.
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), type);
		// setup drives the activity through create, start and resume before returning it.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static Intent nextStarted(Activity activity) {
		// Returns and removes the oldest intent the activity started, or null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Logs in through the login screen and returns the started tab screen's intent. */
	static Intent login(String user, String password) {
		MainActivity main = start(MainActivity.class);
		type(main, R.id.userName, user);
		type(main, R.id.userPassword, password);
		// Cleared first, so the wait ends only on the session id stored by this login, not one
		// left over from an earlier test.
		ActiveContext.getInstance().setSessionid(null);
		main.findViewById(R.id.loginBtn).performClick();
		// A failed login leaves the session id null, so this wait ends the test with timed out.
		await(() -> ActiveContext.getInstance().getSessionid() != null);
		return nextStarted(main);
	}

	/** Saves a new template with number through the template screen. */
	static void saveTemplate(String name, String content) {
		TeampSaveActivity save = start(TeampSaveActivity.class, new Intent().putExtra("op", "0"));
		type(save, R.id.temp_name, name);
		type(save, R.id.temp_content, content);
		assertEquals("模板保存成功", clickForDialog(save.findViewById(R.id.btn_confirm)));
		pressOk();
	}

	/** Types each phone into the number entry, as a courier does. */
	static void enterPhones(PhoneActivity phone, String... phones) {
		for (String p : phones) {
			// Each phone replaces the field's text in turn; the looper is idled once after all of
			// them.
			type(phone, R.id.numberEditView, p);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Posts a call to the server as the app does, and returns its answer. */
	static String post(String call, String form) throws Exception {
		java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(
				"https://www.parcelhelper.example/client_" + call + ".html;jsessionid="
						+ ActiveContext.getInstance().getSessionid()).openConnection();
		// setDoOutput turns the request into a POST carrying the raw form text.
		conn.setDoOutput(true);
		conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// Only the success stream is read, so an error status throws an IOException here.
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The last verification code that the server's SMS gateway sent to the phone. */
	static String lastCode(String phone) throws Exception {
		String code = null;
		for (String text : outboxTo(phone)) {
			// Takes the first run of six digits in each text. The loop keeps the code from the
			// last line sent to the phone, or null if no line has one.
			Matcher m = Pattern.compile("\\d{6}").matcher(text);
			if (m.find()) {
				code = m.group();
			}
		}
		return code;
	}

	static List<String> outboxTo(String phone) throws Exception {
		List<String> texts = new ArrayList<>();
		for (String line : Files.readAllLines(OUTBOX.toPath(), StandardCharsets.UTF_8)) {
			// Outbox lines hold the phone, a tab, then the message text; the phone and tab are
			// stripped.
			if (line.startsWith(phone + "\t")) {
				texts.add(line.substring(phone.length() + 1));
			}
		}
		return texts;
	}

	/** The first view of the given type under root, depth first. */
	static <T extends View> T find(View root, Class<T> type) {
		// The root itself is checked first, so a root of the wanted type is returned as it is.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void assertStarted(Class<?> type, Intent intent) {
		// Compares class names; a null intent throws NullPointerException instead of failing the
		// assertion.
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}
}
