/*
 * Tests a variable list of strings for null or empty entries. isEmpty is true when the array is
 * null or any entry is null or "", and isNotEmpty is its exact opposite, true only when every
 * entry is non-empty. With no arguments, isEmpty gives false and isNotEmpty gives true.
 */
package com.qy13.expresshandy.util;

/**
 * 通用字符串工具类
 * 
 */
public class StringUtil {

	/**
	 * 检测字符串是否为空
	 * 
	 * @param inputs
	 * @return
	 */
	public static boolean isEmpty(String... inputs) {
		boolean result = true;
		if(inputs != null) {
			int len = inputs.length;
			int i = 0;
			while(i < len) {
				if(inputs[i] == null || inputs[i].equals("")) {
					return result;
				}
				i++;
			}
			result = false;
		}
		return result;
	}
	
	/**
	 * 检测字符串是否非空
	 * 
	 * @param inputs
	 * @return
	 */
	public static boolean isNotEmpty(String... inputs) {
		boolean result = false;
		if(inputs != null) {
			int len = inputs.length;
			int i = 0;
			while(i < len) {
				if(inputs[i] == null || inputs[i].equals("")) {
					return result;
				}
				i++;
			}
			result = true;
		}
		return result;
	}

}
