/*
 * Login screen: checks that a user name and password were typed, then posts them to the server's
 * login call. LoginHttp serves both as the request description and as the callback handed to
 * HttpComm with an AsyncExecute, so the request runs on a background thread and success or fail
 * comes back on the main thread. From the click until either callback runs, the login button stays
 * disabled and a progress dialog shows. On a good answer the session and user settings are stored
 * and the tab screen opens.
 */
package com.qy13.expresshandy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.util.Md5;
import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;
import com.qy13.expresshandy.vo.ContextParam;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class MainActivity extends Activity implements View.OnClickListener {

	private EditText mUserView;
	private EditText mPwdView;
	private CheckBox mRemember;
	private Button mBtnLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		mUserView = (EditText) findViewById(R.id.userName);
		mPwdView = (EditText) findViewById(R.id.userPassword);
		mRemember = (CheckBox) findViewById(R.id.logon_check);
		mBtnLogin = (Button) findViewById(R.id.loginBtn);
		mBtnLogin.setOnClickListener(this);
		findViewById(R.id.registBtn).setOnClickListener(this);
		findViewById(R.id.passwordHelpBtn).setOnClickListener(this);
		// The fields are refilled only when the remember flag saved by the last successful login
		// is "1"; the default "0" leaves them empty.
		if ("1".equals(ResUtil.getStringFromPreferences(this, "userInfo", "remember", "0"))) {
			mRemember.setChecked(true);
			mUserView.setText(ResUtil.getStringFromPreferences(this, "userInfo", "user", ""));
			mPwdView.setText(ResUtil.getStringFromPreferences(this, "userInfo", "password", ""));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginBtn:
			// The user name is checked after trimming, so spaces alone count as empty. The
			// password is checked untrimmed, so a password of spaces is accepted and sent as
			// typed.
			if (mUserView.getText().toString().trim().equals("")) {
				PubBiz.showErrorDialog(this, "请输入用户名！", null);
			} else if (mPwdView.getText().toString().equals("")) {
				PubBiz.showErrorDialog(this, "请输入密码！", null);
			} else {
				login();
			}
			break;
		case R.id.registBtn:
			startActivity(new Intent(this, RegisteActivity.class));
			break;
		case R.id.passwordHelpBtn:
			startActivity(new Intent(this, ResetHelpActivity.class));
			break;
		}
	}

	private void login() {
		// Disabled so a second tap cannot start another request before success or fail enables it
		// again.
		mBtnLogin.setEnabled(false);
		ProgressDialog.showDialog(this, "正在登录...", false);
		LoginHttp query = new LoginHttp();
		// The form is read from the fields at this moment and attached to the Http object that
		// AsyncExecute will send.
		query.getHttp().setHttpParams(query.getHttpParams());
		HttpComm httpComm = new HttpComm();
		httpComm.setHttpCallBack(query);
		httpComm.setHttpEntity(query);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}

	@Override
	protected void onDestroy() {
		// Closes a progress dialog that is still showing if the screen ends before the answer
		// arrives.
		ProgressDialog.closeDialog();
		super.onDestroy();
	}

	/**
	 * 登录请求
	 */
	private class LoginHttp implements IHttpEntity, IHttpCallBack {
		/**
		 * Request description shared with AsyncExecute, which writes the response status code into
		 * it; fail reads that code.
		 */
		private Http http;

		public LoginHttp() {
			http = new Http();
			http.setUrl(ContextParam.WEB_SERVER_URL + "client_login.html");
			http.setType("post");
			// Timeouts are in seconds; AsyncExecute multiplies them by 1000, so 10 and 60 become
			// 10000 and 60000 ms.
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		public void success(String result) {
			mBtnLogin.setEnabled(true);
			ProgressDialog.closeDialog();
			// When checkCommResponse returns null, nothing is stored and no screen opens; the
			// button and dialog were already reset above.
			JSONObject retData = PubBiz.checkCommResponse(MainActivity.this, result);
			if (retData == null) {
				return;
			}
			String user = mUserView.getText().toString().trim();
			// A missing sessionid is stored as null. The session id is kept in ActiveContext for
			// this run and in preferences for later starts.
			String sessionid = retData.optString("sessionid", null);
			ActiveContext.getInstance().setSessionid(sessionid);
			ActiveContext.getInstance().setMark(retData.optString("mark", ""));
			ActiveContext.getInstance().setXunfei(retData.optString("xunfei", ""));
			ResUtil.setStringToPreferences(MainActivity.this, ContextParam.SHARED_PREFERENCES_NAME, ContextParam.SESSION_ID, sessionid);
			ResUtil.setStringToPreferences(MainActivity.this, ContextParam.SHARED_PREFERENCES_NAME, ContextParam.YOUHUI_MES, retData.optString("youhui", ""));
			ResUtil.setStringToPreferences(MainActivity.this, "userInfo", "user", user);
			boolean remember = mRemember.isChecked();
			ResUtil.setStringToPreferences(MainActivity.this, "userInfo", "remember", remember ? "1" : "0");
			// When remember is off, the flag is written as "0" and the password as null, so the
			// next onCreate refills neither field.
			ResUtil.setStringToPreferences(MainActivity.this, "userInfo", "password", remember ? mPwdView.getText().toString() : null);
			// The login screen stays under the tab screen, which finishes itself when a page
			// returns RESULT_OK, so the user comes back here.
			startActivity(new Intent(MainActivity.this, IndexActivity.class));
		}

		public void fail(Exception e) {
			mBtnLogin.setEnabled(true);
			ProgressDialog.closeDialog();
			// AsyncExecute always passes an exception, so the split rests on the status code. 0
			// means no complete response was read and is reported as a timeout. Any other value is
			// a non-200 answer; for example, 500 is shown as 通讯异常[500].
			if (e != null && http.getStatusCode() == 0) {
				Log.e("expresshandy", "通讯超时！", e);
				PubBiz.showErrorDialog(MainActivity.this, "通讯超时！", null);
			} else {
				PubBiz.showErrorDialog(MainActivity.this, "通讯异常[" + http.getStatusCode() + "]", null);
			}
		}

		public Http getHttp() {
			return http;
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", mUserView.getText().toString().trim()));
			// Only the MD5 hex of the password is sent, not the typed text. The user name is
			// trimmed the same way as in the empty check.
			params.add(new BasicNameValuePair("password", Md5.getEncodePsw(mPwdView.getText().toString())));
			return params;
		}
	}
}
