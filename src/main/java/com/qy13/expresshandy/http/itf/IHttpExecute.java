/*
 * Sends an entity's request and reports the outcome to a callback.
 */
package com.qy13.expresshandy.http.itf;

/**
 * <b>描述</b> http请求执行
 */
public interface IHttpExecute {
	void exec(IHttpEntity httpEntity, IHttpCallBack httpCallBack);
}
