/*
 * Shows the signed-in user's profile and balances, fetched from the server when the screen opens
 * and again whenever an activity it launched returns. Each fetch builds a QueryUserInfo, which
 * both describes the POST request and receives its outcome, and hands it to HttpComm with an
 * AsyncExecute executor. On success the returned JSON is kept in jsonUserInfo and written into the
 * labels. The edit button reads that cached object, so it does nothing until a load has succeeded.
 * A progress dialog is shown for each fetch and closed by either callback or by onDestroy.
 */
package com.qy13.expresshandy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends Activity {

	private Button changePswBtn = null;
	private Button editBtn = null;
	private Button rechargeBtn = null;
	/**
	 * Last successful response body; null until the first fetch succeeds.
	 */
	private JSONObject jsonUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_info);
		initView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
		// Request and result codes are ignored, so returning from edit or recharge with any
		// outcome triggers a fresh fetch that shows changed phone, school point or balance.
		commQueryUserInfo();
	}

	private void initView() {
		changePswBtn = (Button) findViewById(R.id.chane_psw);
		editBtn = (Button) findViewById(R.id.edit_btn);
		rechargeBtn = (Button) findViewById(R.id.recharge);
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		changePswBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserInfoActivity.this,
						UpdatePswActivity.class);
				startActivity(intent);

			}

		});
		editBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guards against a tap before the first load has completed, or when every load so
				// far has failed.
				if (jsonUserInfo == null) {
					return;
				}
				try {
					Intent intent = new Intent();
					intent.setClass(UserInfoActivity.this,
							EditUserActivity.class);
					// getString throws JSONException if the key is absent; that is caught below,
					// and no editor opens.
					intent.putExtra("phone", jsonUserInfo.getString("phone"));
					intent.putExtra("schoolPoint", jsonUserInfo.getString("schoolPoint"));
					startActivityForResult(intent, 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});
		rechargeBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(UserInfoActivity.this,
						RechargeActivity.class);
				startActivityForResult(intent, 1);

			}
		});
		// The initial load runs only after all listeners are attached.
		commQueryUserInfo();
	}

	private void commQueryUserInfo() {
		ProgressDialog.showDialog(this, "正在加载...", false);
		QueryUserInfo httpEntity = new QueryUserInfo();
		// The parameter list is copied into the Http description here, because HttpComm passes on
		// only the entity and the callback.
		httpEntity.getHttp().setHttpParams(httpEntity.getHttpParams());
		HttpComm httpComm = new HttpComm();
		httpComm.setHttpCallBack(httpEntity);
		httpComm.setHttpEntity(httpEntity);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}

	@Override
	protected void onDestroy() {
		// Closes the dialog in case a request is still pending when the screen goes away.
		ProgressDialog.closeDialog();
		super.onDestroy();
	}

	private class QueryUserInfo implements IHttpEntity, IHttpCallBack {
		@Override
		public void success(String result) {
			ProgressDialog.closeDialog();
			try {
				// A null result means the response did not pass the common check, and the labels
				// keep their previous values.
				JSONObject retData = PubBiz.checkCommResponse(UserInfoActivity.this, result);
				if(retData != null) {
					// Cached before the labels are filled, so if a field below is missing the
					// object still stays available to the edit button.
					jsonUserInfo = retData;
					((TextView)findViewById(R.id.userNameVal)).setText(retData.getString("username"));
					((TextView)findViewById(R.id.phoneVal)).setText(retData.getString("phone"));
					((TextView)findViewById(R.id.moneyVal)).setText(retData.getString("money") + "元");
					((TextView)findViewById(R.id.spendmoneyVal)).setText(retData.getString("spentMoney") + "元");
				}
			} catch (JSONException e) {
				PubBiz.showErrorDialog(UserInfoActivity.this, "响应解析异常", null);
			}
		}

		@Override
		public void fail(Exception exception) {
			ProgressDialog.closeDialog();
			// A non-null exception with status code 0 is reported as a timeout; every other case
			// shows the status code in the message.
			if (exception != null && http.getStatusCode() == 0) {
				Log.e("expresshandy", "通讯超时！", exception);
				PubBiz.showErrorDialog(UserInfoActivity.this, "通讯超时！", null);
			} else {
				PubBiz.showErrorDialog(UserInfoActivity.this, "通讯异常["
						+ http.getStatusCode() + "]", null);
			}
		}

		private Http http;

		public QueryUserInfo() {
			String url = "https://www.courier.example/";
			url += "client_userinfo.html";
			// The session id from ActiveContext is appended as a path parameter and is read once,
			// when this entity is constructed.
			url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();
			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		@Override
		public Http getHttp() {
			return http;
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// No form fields are sent; the session is identified only through the URL.
			return params;
		}

	}
}
