/*
 * Mutable description of one HTTP call that also holds its outcome. Callers fill in the URL,
 * method, timeouts in seconds and form parameters, and the executor writes back the status code it
 * received. Because the code is stored on the object, a callback reading it sees the result of the
 * last request sent with this instance.
 */
package com.qy13.expresshandy.http.comm;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * <b>描述</b> Http请求描述：地址、方式、超时（秒）、参数，以及最近一次响应的状态码（未收到响应时为0）
 */
public class Http {

	private String url;
	/**
	 * AsyncExecute compares this with "post" ignoring case; any other value sends no body.
	 */
	private String type;
	private int connectTimeout;
	private int soTimeout;
	/**
	 * Sent as the form body only for post; null counts as no parameters.
	 */
	private List<NameValuePair> httpParams;
	private int statusCode = 0;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public List<NameValuePair> getHttpParams() {
		return httpParams;
	}

	public void setHttpParams(List<NameValuePair> httpParams) {
		this.httpParams = httpParams;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
