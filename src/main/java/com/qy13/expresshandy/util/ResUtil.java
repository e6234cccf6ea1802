/*
 * Looks up resources by name at run time through getIdentifier in the app's own package, with a
 * shortcut for each resource type, and wraps SharedPreferences access and asset reading. An
 * unknown name gives id 0, and the inflate, getString and findViewById wrappers pass that 0 on to
 * the platform calls.
 */
package com.qy13.expresshandy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResUtil {

	public static final String RES_TYPE_ID = "id";
	public static final String RES_TYPE_LAYOUT = "layout";
	public static final String RES_TYPE_STYLE = "style";
	public static final String RES_TYPE_STRING = "string";
	public static final String RES_TYPE_DRAWABLE = "drawable";

	public static final int getResId(Context context, String resName, String resType) {
		// getIdentifier returns 0 when no resource of that name and type exists.
		return context.getResources().getIdentifier(resName, resType, context.getPackageName());
	}

	public static final int getResId(Context context, String resName) {
		return getResId(context, resName, RES_TYPE_ID);
	}
	
	public static final int getResLayoutId(Context context, String resName) {
		return getResId(context, resName, RES_TYPE_LAYOUT);
	}
	
	public static final int getResStyleId(Context context, String resName) {
		return getResId(context, resName, RES_TYPE_STYLE);
	}
	
	public static final int getResStringId(Context context, String resName) {
		return getResId(context, resName, RES_TYPE_STRING);
	}
	
	public static final int getResDrawableId(Context context, String resName) {
		return getResId(context, resName, RES_TYPE_DRAWABLE);
	}

	public static final View getResLayout(Context context, String resName) {
		// With a null parent, the root's layout_ attributes from XML are not applied when
		// inflating.
		return LayoutInflater.from(context).inflate(getResId(context, resName, RES_TYPE_LAYOUT), null);
	}
	
	public static final String getResString(Context context, String resName) {
		return context.getString(getResStringId(context, resName));
	}
	
	/**
	 * The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
	 * assignment, not here.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View rootView, Context context, String viewName) {
		// The id is looked up under type "id", and findViewById returns null when no view in the
		// tree has it.
		return (T) rootView.findViewById(getResId(context, viewName));
	}
	
	/**
	 * 从SharedPreferences获取key对应的内容
	 * 
	 * @param context
	 * @param refName SharedPreferences名称
	 * @param key key名称
	 * @param defValue 默认值
	 * @return
	 */
	public static String getStringFromPreferences(Context context, String refName, String key, String defValue) {
		SharedPreferences preferences = context.getSharedPreferences(refName, Context.MODE_PRIVATE);
		return preferences.getString(key, defValue);
	}
	
	/**
	 * 保存数据到SharedPreferences
	 * 
	 * @param context
	 * @param refName SharedPreferences名称
	 * @param key key名称
	 * @param value 
	 */
	public static void setStringToPreferences(Context context, String refName, String key, String value) {
		SharedPreferences preferences = context.getSharedPreferences(refName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		// commit writes synchronously, and its boolean success result is ignored.
		editor.commit();
	}
	
	/**
	 * 从assets获取文本
	 * 
	 * @param filePath assets下的路径
	 * @param encoding 文本的编码格式
	 * @return
	 * @throws IOException
	 */
	public static String getStringFromAssets(Context context, String filePath, String encoding) throws IOException {
		// An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
		return new String(getBytesFromAssets(context, filePath), encoding);
	}
	
	/**
	 * 从assets获取文件二进制数据
	 * 
	 * @param filePath assets下的路径
	 * @return
	 * @throws IOException
	 */
	public static byte[] getBytesFromAssets(Context context, String filePath) throws IOException {
		ByteArrayOutputStream out = null;
		InputStream in = null;
		try {
			out = new ByteArrayOutputStream();
			in = context.getResources().getAssets().open(filePath);
			byte[] buffer = new byte[1024];
			int len = 0;
			// Reads in 1 KB chunks until read signals the end of the stream.
			while((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			out.flush();
			return out.toByteArray();
		} finally {
			if(out != null) {
				out.close();
			}
			if(in != null) {
				in.close();
			}
		}
	}
	
}
