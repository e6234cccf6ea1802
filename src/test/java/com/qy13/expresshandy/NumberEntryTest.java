/*
 * Covers the phone entry screen. Typed or spoken numbers join a list together with their area,
 * cell and number, and a duplicate at the same number is refused. The number steps on by one after
 * each entry, and both the list and row edits survive a restart through input_phone_list. Every
 * test starts from openNumberEntry: area spinner index 1 (shown as A), cell 3 and number 12.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NumberEntryTest extends AppTest {

	private PhoneActivity phone;

	@Before
	public void openNumberEntry() {
		login("phoner", PASSWORD);
		phone = start(PhoneActivity.class);
		((Spinner) phone.findViewById(R.id.spinner_area)).setSelection(1);
		type(phone, R.id.numberEditViewCell, "3");
		type(phone, R.id.numberEditViewNum, "12");
		// Idling runs the spinner's selection handler, so area A is in place before any number is
		// entered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, String> row(PhoneActivity activity, int i) {
		ListView list = (ListView) activity.findViewById(R.id.numberListView);
		// Each list item is a map with the keys itemPhone, area, cell and num.
		return (HashMap<String, String>) list.getAdapter().getItem(i);
	}

	private int rows(PhoneActivity activity) {
		return ((ListView) activity.findViewById(R.id.numberListView)).getAdapter().getCount();
	}

	@Test
	public void phoneJoinsListWithPosition() throws Exception {
		enterPhones(phone, "13812345678");
		assertEquals(1, rows(phone));
		assertEquals("13812345678", row(phone, 0).get("itemPhone"));
		assertEquals("A", row(phone, 0).get("area"));
		assertEquals("3", row(phone, 0).get("cell"));
		assertEquals("12", row(phone, 0).get("num"));
		// The entry number advances after each add, from 12 to 13, and the shown position is area,
		// cell, 格, number: A3格13.
		assertEquals("13", text(phone, R.id.numberEditViewNum));
		assertEquals("2", text(phone, R.id.numberStartTextView));
		assertEquals("A3格13", text(phone, R.id.edit_show_text));

		// the same phone at the same number is refused
		type(phone, R.id.numberEditViewNum, "12");
		enterPhones(phone, "13812345678");
		assertEquals("重复的手机号和位置添加失败!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(phone));

		phone.findViewById(R.id.img_num_add).performClick();
		assertEquals("13", text(phone, R.id.numberEditViewNum));
		// Two steps down from 13 give 11.
		phone.findViewById(R.id.img_num_reduce).performClick();
		phone.findViewById(R.id.img_num_reduce).performClick();
		assertEquals("11", text(phone, R.id.numberEditViewNum));

		// an edit in the list is kept
		ListView list = (ListView) phone.findViewById(R.id.numberListView);
		EditText num = (EditText) list.getAdapter().getView(0, null, list).findViewById(R.id.detailTextView);
		num.setText("20");
		// The row's value is taken when its field loses focus, so the listener is called directly.
		num.getOnFocusChangeListener().onFocusChange(num, false);
		shadowOf(Looper.getMainLooper()).idle();

		// the list outlives a restart of the screen
		PhoneActivity again = start(PhoneActivity.class);
		assertEquals(1, rows(again));
		assertEquals("20", row(again, 0).get("num"));
		// After the restart the edited row keeps 20, while the entry field shows its last value,
		// 11, so the two values are stored separately.
		assertEquals("A3格11", text(again, R.id.edit_show_text));
		JSONArray saved = new JSONArray(ResUtil.getStringFromPreferences(phone, "expresshandy", "input_phone_list", ""));
		// Each saved row is an array whose index 3 holds the number.
		assertEquals("20", saved.getJSONArray(0).getString(3));
	}

	private void chooseVoiceMode(int id) {
		VideoSetActivity set = start(VideoSetActivity.class);
		((RadioGroup) set.findViewById(R.id.videoMod)).check(id);
	}

	private void speak(String words) {
		phone.findViewById(R.id.voiceInputBtn).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View root = dialog.getWindow().getDecorView();
		find(root, EditText.class).setText(words);
		find(root, Button.class).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onlineVoiceAddsSpokenPhone() {
		chooseVoiceMode(R.id.online);
		speak("一三八一二三四五六七八九");
		assertEquals("13812345678", row(phone, 0).get("itemPhone"));
		assertEquals("12", row(phone, 0).get("num"));

		// a number heard in several parts is one number
		speak("一三八 一二三四 五六七九");
		// The spoken parts are joined into one 11-digit phone and added as a new row at the top,
		// so row 0 is now the second phone.
		assertEquals("13812345679", row(phone, 0).get("itemPhone"));

		speak("一二三");
		assertEquals("在线识别无效手机号【123】", ShadowToast.getTextOfLatestToast());
		// Three digits are not a phone, so a toast names them and the list stays at two rows.
		assertEquals(2, rows(phone));
	}

	@Test
	public void offlineVoiceWithoutServiceAsksToDownload() {
		chooseVoiceMode(R.id.offline);
		phone.findViewById(R.id.voiceInputBtn).performClick();
		assertTrue(dialogMessage().startsWith("您目前还未安装"));
		press(DialogInterface.BUTTON_NEGATIVE);
		Intent download = nextStarted(phone);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// With no offline service installed, the negative button opens the download address kept
		// in ActiveContext.
		assertEquals(ActiveContext.getInstance().getXunfei(), download.getDataString());
	}

	@Test
	public void chosenVoiceModeIsReadAtTheNextStart() {
		chooseVoiceMode(R.id.online);
		ActiveContext.getInstance().setOnlineStatus(0);
		// Rerunning the application's onCreate after zeroing the status shows that the choice is
		// read back from storage.
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(1, ActiveContext.getInstance().getOnlineStatus());
		VideoSetActivity set = start(VideoSetActivity.class);
		assertEquals(R.id.online, ((RadioGroup) set.findViewById(R.id.videoMod)).getCheckedRadioButtonId());
	}
}
