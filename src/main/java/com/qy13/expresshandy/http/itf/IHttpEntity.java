/*
 * Supplies the Http object that an executor sends and updates.
 */
package com.qy13.expresshandy.http.itf;

import com.qy13.expresshandy.http.comm.Http;

/**
 * <b>描述</b> http描述和参数
 */
public interface IHttpEntity {
	Http getHttp();
}
