package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the speech SDK's recognizer (which no registry here serves). It keeps the
 * parameters it is given; RecognizerDialog does the listening.
 */
public class SpeechRecognizer {
	private final Map<String, String> params = new HashMap<String, String>();

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		if (listener != null) {
			listener.onInit(0);
		}
		return recognizer;
	}

	public boolean setParameter(String key, String value) {
		if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		return true;
	}

	public void cancel() {
	}

	public boolean destroy() {
		params.clear();
		return true;
	}
}
