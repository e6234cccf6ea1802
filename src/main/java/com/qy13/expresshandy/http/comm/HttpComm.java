/*
 * Couples a request description, a callback and an executor, then starts the request by handing
 * the first two to the executor. All three must be set before request; without an executor it
 * throws NullPointerException. The object holds no other state.
 */
package com.qy13.expresshandy.http.comm;

import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.IHttpExecute;

/**
 * <b>描述</b> Http请求处理类
 * 
 */
public class HttpComm {

	private IHttpEntity httpEntity;
	private IHttpCallBack httpCallBack;
	private IHttpExecute httpExecute;

	/**
	 * 获取http描述和参数
	 * @return 返回http描述和参数
	 */
	public IHttpEntity getHttpEntity() {
		return httpEntity;
	}

	/**
	 * 设置http描述和参数
	 * @param httpEntity http描述和参数
	 */
	public void setHttpEntity(IHttpEntity httpEntity) {
		this.httpEntity = httpEntity;
	}

	/**
	 * 获取回调
	 * @return 返回回调
	 */
	public IHttpCallBack getHttpCallBack() {
		return httpCallBack;
	}

	/**
	 * 设置回调
	 */
	public void setHttpCallBack(IHttpCallBack httpCallBack) {
		this.httpCallBack = httpCallBack;
	}

	/**
	 * 获取请求执行
	 */
	public IHttpExecute getHttpExecute() {
		return httpExecute;
	}

	public void setHttpExecute(IHttpExecute httpExecute) {
		this.httpExecute = httpExecute;
	}

	public void request() {
		// Whether the callback runs immediately or later depends on the IHttpExecute supplied.
		httpExecute.exec(httpEntity, httpCallBack);
	}
}
