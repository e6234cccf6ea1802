/*
 * Runs a recharge screen where the user enters an amount and may pick another account. Confirm
 * checks the amount, multiplies it by 1000 into money and posts an order-creation request
 * asynchronously through HttpComm, with CreateOrderInfo as both the request entity and the
 * callback. On a valid response it opens PayDemoActivity with the typed amount and the returned
 * orderid, then closes itself. The confirm button stays disabled and a progress dialog stays open
 * until either callback runs.
 */
package com.qy13.expresshandy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.pay.PayDemoActivity;
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends Activity implements View.OnClickListener {

	private EditText moneyText;
	private TextView youhui;
	private EditText otherzh;
	private RadioGroup chosezh;
	private Button mBtnConfirm;
	/**
	 * Entered amount times 1000. getHttpParams reads it, so it must be set before
	 * commCreateOrderInfo runs.
	 */
	private int money = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.recharge);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		mBtnConfirm = (Button)findViewById(R.id.btn_confirm);
		mBtnConfirm.setOnClickListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		this.moneyText = (EditText)findViewById(R.id.money);
		this.otherzh = (EditText)findViewById(R.id.otherzh);
		this.youhui = (TextView) findViewById(R.id.youhui);
		
		((RadioGroup)findViewById(R.id.chosezh)).check(R.id.dqzh);
		this.chosezh = (RadioGroup)findViewById(R.id.chosezh);
		// The default dqzh is checked before this listener is attached, so the listener does not
		// fire for it. The starting visibility of otherzhView comes from the layout.
		this.chosezh.setOnCheckedChangeListener(this.listen);
		
		// The stored message replaces the layout text only when it exists and is non-empty.
		String yh = ResUtil.getStringFromPreferences(this, "expresshandy", "YOUHUI_MES", null);
		
		if (yh != null && !yh.equals("")) {
			youhui.setText(yh);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_confirm:
			// Disabled first so a second tap cannot submit twice. It is re-enabled on invalid
			// input or in success or fail.
			mBtnConfirm.setEnabled(false);
			String mont = moneyText.getText().toString();
			// The 1–7 digit pattern keeps parseInt from overflowing. The upper bound is
			// Integer.MAX_VALUE / 1000 = 2147483, so the product stays at most 2147483000 and fits
			// an int. For example, "50" becomes 50000, while "0" and "3000000" are rejected.
			if (mont.matches("\\d{1,7}") && Integer.parseInt(mont) > 0 && Integer.parseInt(mont) <= Integer.MAX_VALUE / 1000) {
				money  =  Integer.parseInt(mont)*1000;
				this.commCreateOrderInfo();
			} else {
				PubBiz.showErrorDialog(this, "请输入有效金额！", null);
				mBtnConfirm.setEnabled(true);
			}
			break;
		default:
			break;
		}
	}

	/* 页面销毁 */
	@Override
	protected void onDestroy() {
		ProgressDialog.closeDialog();
		super.onDestroy();
	}

	private RadioGroup.OnCheckedChangeListener listen = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Reads the group's current selection rather than checkedId. Only trzh shows the
			// other-account field.
			switch (group.getCheckedRadioButtonId()) {
			case R.id.dqzh:
				findViewById(R.id.otherzhView).setVisibility(View.GONE);
				break;
			case R.id.trzh:
				findViewById(R.id.otherzhView).setVisibility(View.VISIBLE);
				break;
			default:
				findViewById(R.id.otherzhView).setVisibility(View.GONE);
				break;
			}
		}
	};

	private void commCreateOrderInfo() {

		// Closed again in success, fail and onDestroy.
		ProgressDialog.showDialog(this, "提交订单中...", false);

		CreateOrderInfo query = new CreateOrderInfo();
		HttpComm http = new HttpComm();
		// Parameters are built here, before the request starts, so they capture money and the
		// field visibility as they are at this moment.
		query.getHttp().setHttpParams(query.getHttpParams());
		http.setHttpCallBack(query);
		http.setHttpEntity(query);
		http.setHttpExecute(new AsyncExecute());
		http.request();
	}

	private class CreateOrderInfo implements IHttpEntity, IHttpCallBack {

		private Http http;

		public CreateOrderInfo() {

			String url = "https://www.courier.example/";
			url += "client_createorder.html";
			// The session id is appended as a path parameter on the URL.
			url += ";jsessionid="
					+ ActiveContext.getInstance().getSessionid();

			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		@Override
		public void success(String result) {

			mBtnConfirm.setEnabled(true);
			ProgressDialog.closeDialog();
			// A null result means the response was not accepted, and nothing further happens here.
			JSONObject retData = PubBiz.checkCommResponse(
					RechargeActivity.this, result);
			if (retData != null) {

				Intent intent = new Intent();
				intent.setClass(RechargeActivity.this, PayDemoActivity.class);
				// Passes the text as typed, not the value scaled by 1000.
				intent.putExtra("money", moneyText.getText().toString());
				try {
					intent.putExtra("orderid", retData.getString("orderid"));
					finish();
					startActivityForResult(intent, 1);
				} catch (JSONException e) {
					PubBiz.showErrorDialog(RechargeActivity.this, "解析数据异常！", null);
				}
			}
		}

		@Override
		public void fail(Exception e) {

			mBtnConfirm.setEnabled(true);
			ProgressDialog.closeDialog();
			// An exception while the status code is still 0 is reported as a timeout. Any other
			// failure shows the status code.
			if (e != null && http.getStatusCode() == 0) {
				Log.e("expresshandy", "通讯超时！", e);
				PubBiz.showErrorDialog(RechargeActivity.this, "通讯超时！", null);
			} else {
				PubBiz.showErrorDialog(RechargeActivity.this, "通讯异常["
						+ http.getStatusCode() + "]", null);
			}
		}

		@Override
		public Http getHttp() {
			return http;
		}

		public List<NameValuePair> getHttpParams() {

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("money",money+""));
			// otherzh is sent, trimmed, only while its container is visible, which means trzh is
			// selected.
			if (findViewById(R.id.otherzhView).getVisibility() == View.VISIBLE) {
				
				params.add(new BasicNameValuePair("otherzh",otherzh.getText().toString().trim()));
			}
			return params;
		}
	}

}
