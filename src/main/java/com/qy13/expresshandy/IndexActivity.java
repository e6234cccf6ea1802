/*
 * Shows the tab bar after login and opens the page of a tapped tab as a sub-activity. It finishes
 * itself when any page reports success, so the user lands back on the screen below it.
 */
package com.qy13.expresshandy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * 登录后的标签页：号码、短信、查询、管理，每个标签启动它的界面
 */
public class IndexActivity extends Activity implements View.OnClickListener {

	/**
	 * TABS and PAGES are matched by index: the tab TABS[i] opens PAGES[i], and i is also the
	 * request code. Both arrays must keep the same order and length.
	 */
	private static final int[] TABS = { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
	private static final Class<?>[] PAGES = { PhoneActivity.class, MesActivity.class,
			SearchActivity.class, ManageActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.index);
		for (int tab : TABS) {
			findViewById(tab).setOnClickListener(this);
		}
		// 与分页的第一页一样，先打开号码页
		if (savedInstanceState == null) {
			// Skipped when the activity is recreated, so a restored screen does not open the first
			// page a second time.
			showPage(0);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TABS.length; i++) {
			if (TABS[i] == v.getId()) {
				// The loop has no break, but tab ids are distinct, so at most one page opens per
				// tap.
				showPage(i);
			}
		}
	}

	private void showPage(int index) {
		startActivityForResult(new Intent(this, PAGES[index]), index);
	}

	/** 管理页退出登录后回到登录界面 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any page returning RESULT_OK ends this screen, whatever the request code was.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
}
