/*
 * Exercises the message screen. Numbers entered on the phone screen are saved under the chosen
 * template, counted, cleared and sent, with the position cell 5, number 8 put in place of [@1@].
 * Saved numbers live in save_phone_list keyed by template, so sending one template leaves the
 * other's key in place and sending all removes the entry.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import com.qy13.expresshandy.util.ResUtil;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessagesTest extends AppTest {

	private static MesActivity openMessages(int templates) {
		MesActivity mes = start(MesActivity.class);
		Spinner spinner = (Spinner) mes.findViewById(R.id.spinner_temple);
		// The spinner fills after a server answer, so the helper waits for exactly as many
		// templates as the test saved.
		await(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() == templates);
		return mes;
	}

	private static PhoneActivity enter(String... phones) {
		PhoneActivity phone = start(PhoneActivity.class);
		type(phone, R.id.numberEditViewCell, "5");
		type(phone, R.id.numberEditViewNum, "8");
		enterPhones(phone, phones);
		return phone;
	}

	/** Clicks the button and confirms; returns the confirmation dialog. */
	private static AlertDialog confirm(MesActivity mes, int button) {
		mes.findViewById(button).performClick();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button is the one that confirms in these dialogs. The dialog is returned so
		// that answer can tell the next dialog apart from it.
		press(DialogInterface.BUTTON_NEGATIVE);
		return asked;
	}

	private static String answer(AlertDialog asked) {
		// Waits until a newer dialog replaces the confirmation, then reads its message.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);
		return dialogMessage();
	}

	@Test
	public void saveCountAndClearNumbers() {
		login("mesuser", PASSWORD);
		saveTemplate("取件通知", "您的快递到了，编号[@1@]");
		PhoneActivity phone = enter("13811110001", "13811110002");
		MesActivity mes = openMessages(1);
		assertEquals("您的快递到了，编号[@1@]", text(mes, R.id.messageInput));

		confirm(mes, R.id.savePhoneBtn);
		assertEquals("当前模板保存：2条  ,     共保存 ：2条", text(mes, R.id.lblSmsRecord));
		// Saving empties the phone screen's list, which is why the next save finds no numbers.
		assertEquals(0, ((ListView) phone.findViewById(R.id.numberListView)).getAdapter().getCount());

		// nothing entered any more
		mes.findViewById(R.id.savePhoneBtn).performClick();
		assertEquals("您尚未添加号码，请先添加！", dialogMessage());

		confirm(mes, R.id.cancelPhoneBtn);
		assertEquals("当前模板保存：0条  ,     共保存 ：0条", text(mes, R.id.lblSmsRecord));
	}

	@Test
	public void sendOneTemplateThenAll() throws Exception {
		login("sender", PASSWORD);
		saveTemplate("到件", "快递到了[@1@]");
		saveTemplate("催取", "请尽快取件[@1@]");
		enter("13822220001");
		MesActivity mes = openMessages(2);
		confirm(mes, R.id.savePhoneBtn);
		enter("13822220002");
		((Spinner) mes.findViewById(R.id.spinner_temple)).setSelection(1);
		// Idling runs the spinner's selection handler, so the second template is current before
		// the second number is saved.
		shadowOf(Looper.getMainLooper()).idle();
		confirm(mes, R.id.savePhoneBtn);
		// The label shows one number under the current template and two across both templates.
		assertEquals("当前模板保存：1条  ,     共保存 ：2条", text(mes, R.id.lblSmsRecord));

		assertEquals("成功发送1条", answer(confirm(mes, R.id.sendMesBtn)));
		// Cell 5 and number 8 from enter become 5格8 in place of [@1@].
		assertEquals(List.of("请尽快取件[5格8]"), outboxTo("13822220002"));
		JSONObject left = new JSONObject(ResUtil.getStringFromPreferences(mes, "expresshandy", "save_phone_list", null));
		assertEquals(1, left.length());

		assertEquals("成功发送1条", answer(confirm(mes, R.id.sendMesAllBtn)));
		assertEquals(List.of("快递到了[5格8]"), outboxTo("13822220001"));
		assertNull(ResUtil.getStringFromPreferences(mes, "expresshandy", "save_phone_list", null));
		assertTrue(text(mes, R.id.lblSmsRecord).endsWith("共保存 ：0条"));
	}
}
