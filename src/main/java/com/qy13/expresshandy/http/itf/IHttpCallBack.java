/*
 * Receives the outcome of one request: the body text, or the failure.
 */
package com.qy13.expresshandy.http.itf;

/**
 * <b>描述</b> http请求回调，在主线程调用
 */
public interface IHttpCallBack {
	void success(String result);

	void fail(Exception e);
}
