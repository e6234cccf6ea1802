/*
 * Checks message templates both on the server and on screen. Swiping a row reveals its actions,
 * and moving a template up reorders it on the server. Deleting is refused while save_phone_list
 * still holds numbers under that template's id. The save screen adds and edits templates and
 * enforces the [@1@] rule. serverList reads the server's list directly, and addAndEdit counts
 * whatever templates the shared user already has.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.qy13.expresshandy.util.ResUtil;

import java.time.Duration;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TemplateTest extends AppTest {

	private static TemplateActivity openList(int rows) {
		TemplateActivity list = start(TemplateActivity.class);
		await(() -> listView(list).getAdapter().getCount() == rows);
		// After the rows arrive, a short idle lets the list lay out its child views, which
		// swipeLeft and getChildAt need.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return list;
	}

	private static ListView listView(TemplateActivity list) {
		return (ListView) list.findViewById(R.id.listv);
	}

	private static String name(TemplateActivity list, int i) {
		return ((Map<?, ?>) listView(list).getAdapter().getItem(i)).get("name").toString();
	}

	private static JSONArray serverList() throws Exception {
		return new JSONObject(post("templist", "")).getJSONArray("list");
	}

	private static void swipeLeft(ListView list, int position) {
		View row = list.getChildAt(position);
		float y = (row.getTop() + row.getBottom()) / 2f;
		long now = SystemClock.uptimeMillis();
		// A down near the right edge, a move to the middle and an up near the left edge, 50 ms
		// apart along the row's vertical centre, make a leftward swipe on that row.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, y, 0));
	}

	@Test
	public void swipeMoveUpAndDeleteThroughTheSheet() throws Exception {
		login("templater", PASSWORD);
		saveTemplate("第一", "一号[@1@]");
		saveTemplate("第二", "二号[@1@]");
		TemplateActivity list = openList(2);
		assertEquals("第一", name(list, 0));

		swipeLeft(listView(list), 1);
		View up = listView(list).getChildAt(1).findViewById(R.id.up_temp_action);
		assertEquals(View.VISIBLE, up.getVisibility());
		// The swiped row shows its up action while row 0's up action stays hidden.
		assertEquals(View.GONE, listView(list).getChildAt(0).findViewById(R.id.up_temp_action).getVisibility());
		up.performClick();
		await(() -> name(list, 0).equals("第二"));
		assertEquals("第二", serverList().getJSONObject(0).getString("name"));

		// refused while numbers are saved under it
		String tid = serverList().getJSONObject(0).getString("id");
		ResUtil.setStringToPreferences(list, "expresshandy", "save_phone_list",
				"{\"" + tid + "\":[[\"13800000000\",\"1格1\"]]}");
		listView(list).getChildAt(0).findViewById(R.id.delete_action).performClick();
		// Deletion is confirmed through a sheet dialog by clicking its content view.
		ShadowDialog.getLatestDialog().findViewById(R.id.content).performClick();
		assertTrue(dialogMessage().startsWith("该模板下还保存有短信未发送"));
		// The refusal leaves both templates on the server.
		assertEquals(2, serverList().length());

		// Removing the entry lets the same delete go through.
		ResUtil.setStringToPreferences(list, "expresshandy", "save_phone_list", null);
		listView(list).getChildAt(0).findViewById(R.id.delete_action).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.content).performClick();
		await(() -> listView(list).getAdapter().getCount() == 1);
		assertEquals("第一", name(list, 0));
		assertEquals(1, serverList().length());
	}

	@Test
	public void addAndEditThroughTheSaveScreen() throws Exception {
		login("templater", PASSWORD);
		TemplateActivity list = openList(serverList().length());
		list.findViewById(R.id.btn_add_temp).performClick();
		Intent add = nextStarted(list);
		assertStarted(TeampSaveActivity.class, add);
		TeampSaveActivity save = start(TeampSaveActivity.class, add);
		// A new template starts with this default content.
		assertEquals("快递编号[@1@]", text(save, R.id.temp_content));
		type(save, R.id.temp_name, "新模板");
		type(save, R.id.temp_content, "到了[@1@]请取");
		assertEquals("模板保存成功", clickForDialog(save.findViewById(R.id.btn_confirm)));
		JSONArray saved = serverList();
		// New templates are appended, so the last server entry is the one just saved.
		JSONObject added = saved.getJSONObject(saved.length() - 1);
		assertEquals("到了[@1@]请取", added.getString("content"));

		// op 1 with an id, name and content opens the save screen in edit mode for that template.
		Intent edit = new Intent().putExtra("op", "1").putExtra("id", added.getString("id"))
				.putExtra("name", "新模板").putExtra("content", "到了[@1@]请取");
		TeampSaveActivity editing = start(TeampSaveActivity.class, edit);
		assertEquals("模板编辑", text(editing, R.id.tempsave));
		type(editing, R.id.temp_name, "改过的");
		assertEquals("模板保存成功", clickForDialog(editing.findViewById(R.id.btn_confirm)));
		// The edit renames the template in place: the same position on the server now holds the
		// new name.
		assertEquals("改过的", serverList().getJSONObject(saved.length() - 1).getString("name"));
	}

	@Test
	public void numberRulesRefuseWrongContent() {
		// op 0 opens the screen for a new template.
		TeampSaveActivity save = start(TeampSaveActivity.class, new Intent().putExtra("op", "0"));
		type(save, R.id.temp_name, "规则");
		type(save, R.id.temp_content, "没有编号的内容");
		save.findViewById(R.id.btn_confirm).performClick();
		assertTrue(dialogMessage().startsWith("有快递编号的模板必须包含 @1@"));

		((RadioGroup) save.findViewById(R.id.bianhao)).check(R.id.nobh);
		// With the no-number option chosen the rule flips, so content containing [@1@] is now
		// refused.
		type(save, R.id.temp_content, "有编号[@1@]");
		save.findViewById(R.id.btn_confirm).performClick();
		assertTrue(dialogMessage().startsWith("无快递编号的模板不能包含 @1@"));
	}
}
