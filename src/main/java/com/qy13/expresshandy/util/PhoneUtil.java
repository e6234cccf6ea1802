/*
 * Moves an item record between a four-slot JSONArray and a HashMap keyed itemPhone, area, cell and
 * num, and builds display text from area, cell and num. The slots are 0 itemPhone, 1 area, 2 cell
 * and 3 num, except in jaInit2Detail, which reads a three-slot array of area, cell and num. A
 * non-empty cell is followed by the mark string from ActiveContext, and an empty cell adds
 * nothing. getCN picks out the first Chinese character of a string.
 */
package com.qy13.expresshandy.util;

import android.util.Log;

import com.qy13.expresshandy.vo.ActiveContext;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class PhoneUtil {

	public static JSONArray dateMap2JA(HashMap<String, String> dataMap) {
		JSONArray ja_item = new JSONArray();
		try {
			ja_item.put(0, dataMap.get("itemPhone"));
			ja_item.put(1, dataMap.get("area"));
			ja_item.put(2, dataMap.get("cell"));
			ja_item.put(3, dataMap.get("num"));
		} catch (JSONException e) {
			Log.e("expresshandy", e.toString());
		}
		return ja_item;
	}

	public static HashMap<String, String> ja2map(JSONArray ja) {
		HashMap<String, String> dataMap = new HashMap<String, String>();
		// optString with a "" fallback turns missing slots into empty strings, so a map built here
		// passes the cell.equals("") checks in the detail methods.
		dataMap.put("itemPhone", ja.optString(0, ""));
		dataMap.put("area", ja.optString(1, ""));
		dataMap.put("cell", ja.optString(2, ""));
		dataMap.put("num", ja.optString(3, ""));
		return dataMap;
	}

	public static String ja2Detail(JSONArray ja) {
		String _detail = ja.optString(1, "");
		String cell = ja.optString(2, "");
		String num = ja.optString(3, "");
		// Example: area "A", cell "5", num "12" and mark M give "A5M12"; with cell "" the result
		// is "A12".
		_detail += (cell.equals("") ? "" : (cell + ActiveContext.getInstance()
				.getMark()));
		_detail += num;
		return _detail;
	}

	public static String getDetailHeadFromMap(HashMap<String, String> dataMap) {
		// Unlike getDetailFromMap, num is left out. A null area becomes the text "null", and a
		// null cell throws NullPointerException.
		String _detail = dataMap.get("area");
		String cell = dataMap.get("cell");
		_detail += (cell.equals("") ? "" : (cell + ActiveContext.getInstance()
				.getMark()));
		return _detail;
	}

	public static String getDetailFromMap(HashMap<String, String> dataMap) {
		String _detail = dataMap.get("area");
		String cell = dataMap.get("cell");
		String num = dataMap.get("num");
		_detail += (cell.equals("") ? "" : (cell + ActiveContext.getInstance()
				.getMark()));
		_detail += num;
		return _detail;
	}

	public static String getDetail(String _area, String cell, String num) {
		String _detail = _area;
		_detail += (cell.equals("") ? "" : (cell + ActiveContext.getInstance()
				.getMark()));
		_detail += num;
		return _detail;
	}

	public static String jaInit2Detail(JSONArray ja) {
		String _detail = ja.optString(0, "");
		String cell = ja.optString(1, "");
		String num = ja.optString(2, "");
		_detail += (cell.equals("") ? "" : (cell + ActiveContext.getInstance()
				.getMark()));
		_detail += num;
		return _detail;
	}

	/**
	 * 获取中文字符的内容
	 * 
	 * @param str
	 * @return
	 */
	public static String getCN(String str) {
		// 获取汉字的正则匹配表达式
		String regex = "[\u4e00-\u9fa5]";
		// The class matches U+4E00 to U+9FA5, and only the first match is returned: "a中文" gives
		// "中", and a string with none gives "".
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(str);
		if (matcher.find()) {
			return matcher.group(0);
		} else {
			return "";
		}
	}
}
