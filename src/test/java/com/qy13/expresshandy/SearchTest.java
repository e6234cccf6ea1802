/*
 * Sends twelve numbers through one template, of which eleven succeed. It then checks that the
 * search screen filters by status spinner, date spinner and phone, and that it pages results ten
 * at a time, loading more when the list rests at its end.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SearchTest extends AppTest {

	private static void search(SearchActivity search, int status, int day, String phone, String expected) {
		((Spinner) search.findViewById(R.id.spinner_status)).setSelection(status);
		((Spinner) search.findViewById(R.id.spinner_date)).setSelection(day);
		type(search, R.id.phone_search, phone);
		search.findViewById(R.id.btn_search).performClick();
		// The helper waits for the exact summary text, which appears once the server's answer is
		// shown.
		await(() -> text(search, R.id.show_all_record).equals(expected));
	}

	@Test
	public void searchByStatusDayAndPhoneWithPaging() {
		login("searcher", PASSWORD);
		saveTemplate("到件", "快递到了[@1@]");
		PhoneActivity phone = start(PhoneActivity.class);
		type(phone, R.id.numberEditViewNum, "1");
		// i runs from 10 to 20, giving eleven phones, 13833330010 to 13833330020. The twelfth
		// begins with 2, and the send reports 11 sent and 1 failed.
		for (int i = 10; i < 21; i++) {
			enterPhones(phone, "138333300" + i);
		}
		enterPhones(phone, "23333300021");
		MesActivity mes = start(MesActivity.class);
		await(() -> ((Spinner) mes.findViewById(R.id.spinner_temple)).getAdapter() != null);
		mes.findViewById(R.id.savePhoneBtn).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		mes.findViewById(R.id.sendMesBtn).performClick();
		press(DialogInterface.BUTTON_NEGATIVE);
		await(() -> dialogMessage().equals("成功发送11条，失败1条"));

		SearchActivity search = start(SearchActivity.class);
		search(search, 0, 0, "", "查询共：12条，当前显示：10条");
		ListView list = (ListView) search.findViewById(R.id.listView_search_result);
		assertEquals("13833330010", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("phone"));
		// scrolled to its end, the list at rest there twice loads the next page
		list.setSelection(list.getCount() - 1);
		// A short idle lets the list settle at its last row before the scroll state is reported.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// ListView has no getter for its scroll listener, so the listener is read by reflection.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		await(() -> text(search, R.id.show_all_record).equals("查询共：12条，当前显示：12条"));

		// Status index 3 matches one record and index 2 matches eleven, in line with the failed
		// and sent counts. Date index 1 matches none, and a phone filter narrows the result to
		// one.
		search(search, 3, 0, "", "查询共：1条，当前显示：1条");
		search(search, 2, 0, "", "查询共：11条，当前显示：10条");
		search(search, 0, 1, "", "查询共：0条，当前显示：0条");
		search(search, 0, 0, "13833330015", "查询共：1条，当前显示：1条");
	}
}
