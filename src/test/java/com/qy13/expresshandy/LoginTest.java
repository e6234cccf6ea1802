/*
 * Drives the login screen and what follows it. A good login stores the session and user and opens
 * the tab screen, while bad or missing input is refused. The register and reset buttons and each
 * tab open their screens, and logging out ends the session so that the next server call leads back
 * to login. Tests share state through ActiveContext and the stored preferences, which is why the
 * session is cleared before it is awaited.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.vo.ActiveContext;

import org.junit.Test;

public class LoginTest extends AppTest {

	@Test
	public void rightPasswordKeepsSessionAndOpensTabs() {
		MainActivity main = start(MainActivity.class);
		type(main, R.id.userName, "courier");
		type(main, R.id.userPassword, PASSWORD);
		((CheckBox) main.findViewById(R.id.logon_check)).setChecked(true);
		// Clearing the session first means the wait below can only be satisfied by the id this
		// login produces.
		ActiveContext.getInstance().setSessionid(null);
		main.findViewById(R.id.loginBtn).performClick();
		await(() -> ActiveContext.getInstance().getSessionid() != null);

		String session = ActiveContext.getInstance().getSessionid();
		assertEquals(session, ResUtil.getStringFromPreferences(main, "expresshandy", "sessionid", null));
		assertEquals("courier", ResUtil.getStringFromPreferences(main, "userInfo", "user", null));
		// Login also leaves a non-empty YOUHUI_MES entry and sets the mark 格 that later appears in
		// position text such as A3格13.
		assertTrue(ResUtil.getStringFromPreferences(main, "expresshandy", "YOUHUI_MES", "").length() > 0);
		assertEquals("格", ActiveContext.getInstance().getMark());
		assertNotNull(ActiveContext.getInstance().getXunfei());
		assertStarted(IndexActivity.class, nextStarted(main));

		// remembered: filled in at the next start
		MainActivity again = start(MainActivity.class);
		assertEquals("courier", text(again, R.id.userName));
		assertEquals(PASSWORD, text(again, R.id.userPassword));
	}

	@Test
	public void wrongPasswordShowsServersMessage() {
		MainActivity main = start(MainActivity.class);
		type(main, R.id.userName, "courier");
		type(main, R.id.userPassword, "wrong-password");
		assertEquals("用户名或密码错误", clickForDialog(main.findViewById(R.id.loginBtn)));
		assertNull(nextStarted(main));
	}

	@Test
	public void emptyFieldRefusedBeforeAnyCall() {
		MainActivity main = start(MainActivity.class);
		type(main, R.id.userName, "courier");
		main.findViewById(R.id.loginBtn).performClick();
		// shown at once, with no answer awaited
		assertEquals("请输入密码！", dialogMessage());
		// The password was left empty, and the button is still enabled after the refusal, so the
		// check ran without a request being started.
		assertTrue(main.findViewById(R.id.loginBtn).isEnabled());
	}

	@Test
	public void registerAndResetButtonsOpenTheirScreens() {
		MainActivity main = start(MainActivity.class);
		main.findViewById(R.id.registBtn).performClick();
		assertStarted(RegisteActivity.class, nextStarted(main));
		main.findViewById(R.id.passwordHelpBtn).performClick();
		assertStarted(ResetHelpActivity.class, nextStarted(main));
	}

	@Test
	public void eachTabStartsItsScreen() {
		assertStarted(IndexActivity.class, login("tabber", PASSWORD));
		IndexActivity index = start(IndexActivity.class);
		// Opening the tab screen starts the phone screen by itself, before any tab is clicked.
		assertStarted(PhoneActivity.class, nextStarted(index));
		// tabs and screens are parallel arrays: text1 opens PhoneActivity, text2 MesActivity,
		// text3 SearchActivity and text4 ManageActivity.
		int[] tabs = { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
		Class<?>[] screens = { PhoneActivity.class, MesActivity.class, SearchActivity.class, ManageActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			index.findViewById(tabs[i]).performClick();
			assertStarted(screens[i], nextStarted(index));
		}
	}

	@Test
	public void logoutEndsSessionAndTimeoutLeadsToLogin() throws Exception {
		login("tabber", PASSWORD);
		IndexActivity index = start(IndexActivity.class);
		index.findViewById(R.id.text4).performClick();
		Intent manageIntent = nextStarted(index);
		ManageActivity manage = start(ManageActivity.class);
		manage.findViewById(R.id.loginOutBtn).performClick();
		assertTrue(manage.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(manage).getResultCode());
		// Under Robolectric the logout result is handed to the tab screen by hand with
		// receiveResult, and receiving RESULT_OK makes that screen finish too.
		shadowOf(index).receiveResult(manageIntent, Activity.RESULT_OK, null);
		assertTrue(index.isFinishing());
		// Polls until the server answers userinfo with code 2. Any exception from post is rethrown
		// as an AssertionError, which fails the test.
		await(() -> {
			try {
				return post("userinfo", "").equals("{\"code\":\"2\"}");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// the server ended the session: the next call times out and leads back to login
		AboutUsActivity about = start(AboutUsActivity.class);
		await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("会话超时请重新登录！", dialogMessage());
		pressOk();
		Intent intent = nextStarted(about);
		assertStarted(MainActivity.class, intent);
		// Only the CLEAR_TOP bit is compared, so any other flags on the intent do not affect the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
