/*
 * Small helpers for the screens: a size in kilobytes, digits pulled from typed or Chinese-numeral
 * text, phone numbers grouped for display, an area list filled from the mark setting, a duplicate
 * check over the item list, labels for status codes and a mobile-number check.
 */
package com.qy13.expresshandy.util;

import com.qy13.expresshandy.vo.ActiveContext;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公共功能类
 * 
 */
public class PublicUtil {
 
	/**
	 * 获取以K为单位的大小
	 * 
	 * @return
	 */
	public static String getVolume(long volume) {
		// 1536 gives "1.5K" and 2048 gives "2.0K"; the format uses the default locale, so the
		// decimal separator can differ.
		float num = (float) volume * 1 / 1024;
		String s = String.format("%.1f", num);
		return s + "K";
	}

	public static String str2phone(String str) {
		StringBuffer sb = new StringBuffer("");
		// Chinese numerals are mapped first so the digit filter below keeps them: "一三八abc5" gives
		// "1385".
		str = str.replaceAll("一", "1").replaceAll("二", "2").replaceAll("三", "3")
				.replaceAll("四", "4").replaceAll("五", "5").replaceAll("六", "6")
				.replaceAll("七", "7").replaceAll("八", "8").replaceAll("九", "9")
				.replaceAll("零", "0");
		for (int i = 0; i < str.length(); i++) {
			int chr = str.charAt(i);
			// 48 to 57 are the codes of '0' to '9'; every other character is dropped.
			if (48 <= chr && chr <= 57) {
				sb.append(str.charAt(i));
			}
		}
		return sb.toString();
	}
	
	/**
	 * 格式化已输入过得手机号字符串
	 * @param phone
	 * @return
	 */
	public static String formatPhone(String phone) {
		// Length 13 is taken as already grouped 3-4-4, and strings of 3 or fewer characters are
		// left as they are. After spaces are removed, "1381234" gives "138 1234" and "13812345678"
		// gives "138 1234 5678".
		if (phone.length() != 13 && phone.length() > 3) {
			phone = phone.replaceAll(" ", "");
			if (phone.length() <= 7) {
				phone = phone.substring(0, 3) + " " + phone.substring(3);
			} else {
				phone = phone.substring(0, 3) + " " + phone.substring(3, 7)
						+ " " + phone.substring(7);
			}
		}
		return phone;
	}
	
	public static void initMark(List<String> arealist) {
		String mark = ActiveContext.getInstance().getMark();
		if (mark != null && !mark.equals("")) {
			// The mark is split on commas, and only entries of one or two characters are kept,
			// with one-character entries padded by a leading space: "A,BC,DEF" adds " A" and "BC".
			String[] is = mark.split(",");
			for (int i = 0; i < is.length; i++) {
				if (is[i] != null && !is[i].equals("") && (is[i].length() < 3)) {
					if (is[i].length() == 1) {
						arealist.add(" " + is[i]);
					} else {
						arealist.add(is[i]);
					}
				}
			}
		}
	}
	
	/**
	 * 检查单号是否已存在
	 * 
	 * @param phone
	 * @return
	 */
	public static boolean isExists(String phone, String num,
			List<HashMap<String, String>> numberList, int nowPosition) {
		boolean hasExists = false;
		// An empty phone always gives false. Both num and itemPhone are compared ignoring case,
		// and the row at nowPosition is skipped so a row being edited does not match itself; a
		// null num or itemPhone in a map throws.
		if (!phone.equals("")) {
			for (int i = 0; i < numberList.size(); i++) {
				HashMap<String, String> firstMap = numberList.get(i);
				if (firstMap.get("num").equalsIgnoreCase(num)
						&& firstMap.get("itemPhone").toString()
								.equalsIgnoreCase(phone)) {
					if (nowPosition != i) {
						hasExists = true;
						break;
					}
				}
			}
		}
		return hasExists;
	}

	/**
	 * 聚单状态
	 * 
	 * @param status
	 * @return
	 */
	public static String getStatusStr(int status) {
		String statusStr = "";
		switch (status) {
		case 0:
			statusStr = "已提交";
			break;
		case 1:
			statusStr = "已发送";
			break;
		case 2:
			statusStr = "失败";
			break;
		case 3:
			statusStr = "异常";
			break;
		case 4:
			statusStr = "已保存";
			break;
		// Any other value, negative ones included, maps to 全部.
		default:
			statusStr = "全部";
			break;
		}
		return statusStr;
	}

	/**
	 * 计价模板状态
	 * 
	 * @param status
	 * @return
	 */
	public static String getTempStatusStr(int status) {
		String statusStr = "";
		switch (status) {
		case 0:
			statusStr = "待审核";
			break;
		case 1:
			statusStr = "可用";
			break;
		default:
			statusStr = "不可用";
			break;
		}
		return statusStr;
	}

	/**
	 * 手机号验证
	 * 
	 * @param phone
	 * @return
	 */
	public static boolean chekMobilePhone(String phone) {
		// Accepts exactly 11 digits starting with 1.
		Pattern pattern = Pattern.compile("^[1][0-9][0-9]{9}$");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

}
