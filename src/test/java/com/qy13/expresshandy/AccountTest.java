/*
 * End-to-end account tests covering registration, password reset, user info, password change,
 * phone binding and the about screen. They run against the local server, read verification codes
 * from the server's SMS outbox and check the dialog texts the screens show. Each test signs in as
 * its own user from AppTest.USERS, so tests do not share balances, phones or passwords. A change
 * is confirmed by logging in again through the login screen and expecting the tab screen to start.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.qy13.expresshandy.vo.ActiveContext;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {

	@Test
	public void registerWithCodeThenLogIn() throws Exception {
		RegisteActivity reg = start(RegisteActivity.class);
		type(reg, R.id.userName, "newcourier");
		type(reg, R.id.userPassword, "abcdef");
		type(reg, R.id.Password_confirm, "abcdef");
		type(reg, R.id.phone, "13700000001");
		// The code request answers with a dialog that must be confirmed before the code is read
		// from the outbox.
		assertEquals("验证码已发送到13700000001", clickForDialog(reg.findViewById(R.id.btn_get_yzm)));
		pressOk();
		type(reg, R.id.yzm, lastCode("13700000001"));
		assertEquals("注册成功! 您已获得系统赠送0.5元", clickForDialog(reg.findViewById(R.id.btn_confirm)));
		pressOk();
		assertTrue(reg.isFinishing());
		assertStarted(IndexActivity.class, login("newcourier", "abcdef"));
	}

	@Test
	public void registerRefusesMismatchedConfirmationBeforeAnyCall() {
		RegisteActivity reg = start(RegisteActivity.class);
		type(reg, R.id.userName, "othercourier");
		type(reg, R.id.userPassword, "abcdef");
		type(reg, R.id.Password_confirm, "abcdeg");
		type(reg, R.id.phone, "13700000002");
		type(reg, R.id.yzm, "123456");
		reg.findViewById(R.id.btn_confirm).performClick();
		assertEquals("输入的两个密码不一致", dialogMessage());
	}

	@Test
	public void resetPasswordWithCodeThenNewOneLogsIn() throws Exception {
		ResetHelpActivity reset = start(ResetHelpActivity.class);
		type(reset, R.id.userName, "resetter");
		// Reset needs only the user name to request a code; the code goes to the phone the server
		// holds for that user, found with phoneOf.
		clickForDialog(reset.findViewById(R.id.btn_get_yzm));
		pressOk();
		type(reset, R.id.userPassword, "newpass1");
		type(reset, R.id.Password_confirm, "newpass1");
		type(reset, R.id.yzm, lastCode(phoneOf("resetter")));
		assertEquals("密码重置成功，请牢记您的新密码!", clickForDialog(reset.findViewById(R.id.btn_confirm)));
		assertStarted(IndexActivity.class, login("resetter", "newpass1"));

		reset.findViewById(R.id.lxkf).performClick();
		assertStarted(AboutUsActivity.class, nextStarted(reset));
	}

	@Test
	public void userInfoShowsTheServersValues() {
		login("accounter", PASSWORD);
		UserInfoActivity info = start(UserInfoActivity.class);
		// The values arrive asynchronously, so the test waits for the user name before reading any
		// field.
		await(() -> text(info, R.id.userNameVal).length() > 0);
		assertEquals("accounter", text(info, R.id.userNameVal));
		assertEquals(phoneOf("accounter"), text(info, R.id.phoneVal));
		// 10.00元 comes from the balance of 10 that AppTest gives every user when it starts the
		// server.
		assertEquals("10.00元", text(info, R.id.moneyVal));
		assertEquals("0.00元", text(info, R.id.spendmoneyVal));
		info.findViewById(R.id.edit_btn).performClick();
		Intent edit = nextStarted(info);
		assertStarted(EditUserActivity.class, edit);
		assertEquals(phoneOf("accounter"), edit.getStringExtra("phone"));

		// after an error answer there is nothing to edit
		ActiveContext.getInstance().setSessionid("ended");
		UserInfoActivity failed = start(UserInfoActivity.class);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "会话超时请重新登录！".equals(dialogMessage()));
		failed.findViewById(R.id.edit_btn).performClick();
		assertNull(nextStarted(failed));
	}

	@Test
	public void changePassword() {
		login("pswchanger", PASSWORD);
		UpdatePswActivity update = start(UpdatePswActivity.class);
		type(update, R.id.oldpsw, PASSWORD);
		type(update, R.id.newpsw, "123");
		type(update, R.id.psw_confirm, "123");
		update.findViewById(R.id.btn_confirm).performClick();
		// The length check runs before any call, since the dialog is read without waiting. "123"
		// has three characters, below the minimum of six.
		assertEquals("新密码不能少于6位！", dialogMessage());

		type(update, R.id.oldpsw, "not-the-password");
		type(update, R.id.newpsw, "654321");
		type(update, R.id.psw_confirm, "654321");
		// A wrong old password reaches the server, which refuses it; the same screen is then
		// reused with the correct one.
		assertEquals("旧密码错误", clickForDialog(update.findViewById(R.id.btn_confirm)));
		type(update, R.id.oldpsw, PASSWORD);
		assertEquals("密码修改成功", clickForDialog(update.findViewById(R.id.btn_confirm)));
		pressOk();
		assertTrue(update.isFinishing());
		assertStarted(IndexActivity.class, login("pswchanger", "654321"));
	}

	@Test
	public void bindNewPhoneWithCode() throws Exception {
		login("binder", PASSWORD);
		Intent intent = new Intent().putExtra("phone", phoneOf("binder"));
		EditUserActivity edit = start(EditUserActivity.class, intent);
		edit.findViewById(R.id.btn_get_yzm).performClick();
		// Asking for a code for the phone that is already bound is refused at once, before the
		// phone is edited.
		assertEquals("如果要绑定新的手机号，请编辑上面的手机号！", dialogMessage());

		type(edit, R.id.phone, "13600000009");
		clickForDialog(edit.findViewById(R.id.btn_get_yzm));
		pressOk();
		type(edit, R.id.number_yzm, lastCode("13600000009"));
		assertEquals("个人信息修改成功", clickForDialog(edit.findViewById(R.id.btn_confirm)));
		pressOk();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		UserInfoActivity info = start(UserInfoActivity.class);
		// A fresh info screen shows the new phone once its data has loaded.
		await(() -> text(info, R.id.phoneVal).equals("13600000009"));
	}

	@Test
	public void aboutTextComesFromTheServer() {
		login("accounter", PASSWORD);
		AboutUsActivity about = start(AboutUsActivity.class);
		await(() -> text(about, R.id.aboutInfo).contains("快递助手"));
	}
}
