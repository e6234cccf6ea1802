/*
 * Lets the user pick offline or online voice mode with two radio buttons, starting from the value
 * in ActiveContext. Each change is written to ActiveContext and to the shared preferences under
 * RADIO_SET_INDEX as "0" or "1".
 */
package com.qy13.expresshandy;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioGroup;

import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.vo.ActiveContext;
import com.qy13.expresshandy.vo.ContextParam;

/**
 * 语音设置：离线（0）或在线（1）
 */
public class VideoSetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_set);
		RadioGroup videoMod = (RadioGroup) findViewById(R.id.videoMod);
		// The initial button is checked before the listener is attached, so setting it does not
		// write the stored value back.
		videoMod.check(ActiveContext.getInstance().getOnlineStatus() == 1 ? R.id.online : R.id.offline);
		videoMod.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than online maps to 0.
				int online = checkedId == R.id.online ? 1 : 0;
				ActiveContext.getInstance().setOnlineStatus(online);
				ResUtil.setStringToPreferences(VideoSetActivity.this, ContextParam.SHARED_PREFERENCES_NAME,
						ContextParam.RADIO_SET_INDEX, String.valueOf(online));
			}
		});
	}
}
