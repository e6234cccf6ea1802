/*
 * Joins the first candidate word of every ws entry in a dictation result into one string.
 */
package com.qy13.expresshandy.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音听写结果解析
 */
public class JsonParser {

	/**
	 * 取每个ws的第一个候选词，按顺序连接
	 */
	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				// Only cw[0] is used: two ws entries with first words 快 and 递 give 快递.
				text.append(candidates.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			// 结果不完整时返回已解析的部分
		}
		return text.toString();
	}
}
