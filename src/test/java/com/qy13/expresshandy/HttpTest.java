/*
 * Checks the HTTP layer and two helpers: gzip packing with plain-JSON pass-through, speech-result
 * parsing, and the path a request takes through HttpComm and AsyncExecute to the success or fail
 * callback. Call registers itself as both the request entity and the callback, sends the request
 * from its constructor and waits on its done flag, so every Call has its answer before the test
 * reads it.
 */
package com.qy13.expresshandy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.util.GZipUtils;
import com.qy13.expresshandy.util.JsonParser;

import java.util.ArrayList;

import org.junit.Test;

public class HttpTest extends AppTest {

	@Test
	public void gzipRoundTripAndPassThrough() {
		String text = "{\"1\":[[\"13812345678\",\"A1格2\"]],\"名\":\"取件通知\"}";
		String packed = GZipUtils.compress(text);
		// Packed output must not begin with a brace, while the pass-through case below hands
		// decompress a string that does.
		assertFalse(packed.startsWith("{"));
		assertEquals(text, GZipUtils.decompress(packed));
		assertEquals("{\"code\":\"0\",\"msg\":\"错\"}", GZipUtils.decompress("{\"code\":\"0\",\"msg\":\"错\"}"));
		assertNull(GZipUtils.decompress(null));
	}

	@Test
	public void speechResultJoinsFirstCandidates() {
		// Only the first candidate of each cw list counts: the first group offers 一 and 衣, so the
		// result is 一三八.
		assertEquals("一三八", JsonParser.parseIatResult(
				"{\"ws\":[{\"cw\":[{\"w\":\"一\"},{\"w\":\"衣\"}]},{\"cw\":[{\"w\":\"三\"}]},{\"cw\":[{\"w\":\"八\"}]}]}"));
	}

	/** What one request's callback saw. */
	static class Call implements IHttpEntity, IHttpCallBack {
		final Http http = new Http();
		String body;
		Exception error;
		boolean done;
		boolean onMain;

		Call(String url) {
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(5);
			http.setSoTimeout(5);
			http.setHttpParams(new ArrayList<>());
			HttpComm comm = new HttpComm();
			comm.setHttpEntity(this);
			comm.setHttpCallBack(this);
			comm.setHttpExecute(new AsyncExecute());
			comm.request();
			// The constructor blocks here until success or fail has run, so the fields are set
			// once it returns.
			await(() -> done);
		}

		public Http getHttp() {
			return http;
		}

		public void success(String result) {
			body = result;
			finish();
		}

		public void fail(Exception e) {
			error = e;
			finish();
		}

		private void finish() {
			// Records which thread delivered the answer, because the test expects the main looper
			// for success and failure alike.
			onMain = Looper.myLooper() == Looper.getMainLooper();
			done = true;
		}
	}

	@Test
	public void answersReachTheRightCallbackOnTheMainThread() {
		Call ok = new Call("https://www.express.example/client_aboutus.html;jsessionid=none");
		assertEquals("{\"code\":\"2\"}", ok.body);
		assertEquals(200, ok.http.getStatusCode());
		assertTrue(ok.onMain);

		Call missing = new Call("https://www.express.example/nothing.html");
		assertNotNull(missing.error);
		assertEquals(404, missing.http.getStatusCode());
		assertTrue(missing.onMain);

		// Nothing answers on this port, so no status line arrives and the code stays 0, unlike the
		// 404 case where fail still sees the status.
		Call nobody = new Call("http://localhost:1/client_aboutus.html");
		assertNotNull(nobody.error);
		assertEquals(0, nobody.http.getStatusCode());
		assertTrue(nobody.onMain);
	}
}
