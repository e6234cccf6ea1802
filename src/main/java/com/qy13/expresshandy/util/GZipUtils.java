/*
 * Packs text as gzip of its UTF-8 bytes, encoded as single-line Base64, and unpacks it again.
 * Input that is null, looks like JSON or cannot be decoded passes through unchanged.
 */
package com.qy13.expresshandy.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 文本压缩：UTF-8文本的gzip再Base64，及其还原
 */
public class GZipUtils {

	/**
	 * 压缩；无法压缩时原样返回
	 */
	public static String compress(String text) {
		if (text == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(bytes);
			gzip.write(text.getBytes("UTF-8"));
			gzip.close();
			// NO_WRAP keeps the result on one line; decompress reads it back with DEFAULT.
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			return text;
		}
	}

	/**
	 * 解压；不是压缩文本（如JSON或null）时原样返回
	 */
	public static String decompress(String text) {
		// Text that starts with { or [ after trimming is taken as plain JSON and returned without
		// any decoding attempt.
		if (text == null || text.trim().startsWith("{") || text.trim().startsWith("[")) {
			return text;
		}
		try {
			// Bad Base64 throws IllegalArgumentException and a payload that is not gzip throws
			// IOException. Both return the input unchanged, so callers cannot tell a failed unpack
			// from plain text.
			GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = gzip.read(buffer)) > 0) {
				bytes.write(buffer, 0, len);
			}
			gzip.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
