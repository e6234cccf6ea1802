/*
 * Turns a password into the lowercase hex MD5 of its UTF-8 bytes, always 32 characters long. The
 * login request sends this in place of the password.
 */
package com.qy13.expresshandy.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码加密：发送密码的MD5（小写十六进制）代替密码
 */
public class Md5 {

	public static String getEncodePsw(String psw) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(psw.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff makes the byte unsigned and %02x pads it to two digits, so the byte 10
				// gives 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Both failures are wrapped as unchecked exceptions; every Java platform must provide
			// MD5 and UTF-8.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
