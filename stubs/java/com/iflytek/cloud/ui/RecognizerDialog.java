package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the speech SDK's listening dialog (which no registry here serves), in place of
 * the microphone: what is typed into it is what was heard. Its button hands the words (split at
 * spaces) on one result each, in the SDK's JSON form ws/cw/w, the final one marked last, or as an
 * error when nothing was heard.
 */
public class RecognizerDialog extends Dialog {
	private final EditText heard;
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, InitListener initListener) {
		super(context);
		setTitle("请说话");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		heard = new EditText(context);
		Button done = new Button(context);
		done.setText("说完了");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishListening();
			}
		});
		layout.addView(heard);
		layout.addView(done);
		setContentView(layout);
		if (initListener != null) {
			initListener.onInit(0);
		}
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	private void finishListening() {
		String text = heard.getText().toString().trim();
		heard.setText("");
		dismiss();
		if (listener == null) {
			return;
		}
		if (text.isEmpty()) {
			listener.onError(new SpeechError("没有听到声音"));
			return;
		}
		try {
			String[] words = text.split("\\s+");
			for (int i = 0; i < words.length; i++) {
				JSONArray ws = new JSONArray().put(new JSONObject().put("cw",
						new JSONArray().put(new JSONObject().put("w", words[i]))));
				listener.onResult(new RecognizerResult(new JSONObject().put("ws", ws).toString()),
						i == words.length - 1);
			}
		} catch (JSONException e) {
			listener.onError(new SpeechError(e.getMessage()));
		}
	}

	public void destroy() {
		listener = null;
	}
}
