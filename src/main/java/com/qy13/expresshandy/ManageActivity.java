/*
 * Shows a menu screen whose buttons open other screens, plus a logout button that sends a logout
 * request and closes this screen. onCreate points every button at the activity itself, so onClick
 * picks the action by view id. Logout builds a LogoutHttp object that serves as both the request
 * description and its own callback. It hands that object to an HttpComm with an asynchronous
 * executor. The screen then finishes with RESULT_OK without waiting for the reply.
 */
package com.qy13.expresshandy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ManageActivity extends FragmentActivity implements View.OnClickListener{
	private Button goUserBtn;//用户信息按钮
	private Button goModelBtn;//模板管理按钮
	private Button voiceSetBtn;//语音设置按钮
	private Button loginOutBtn;//退出登录按钮
	private Button aboutus;//关于我们
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage);
		goUserBtn=(Button)findViewById(R.id.userInfoBtn);
		goModelBtn=(Button)findViewById(R.id.modelManagerBtn);
		voiceSetBtn=(Button)findViewById(R.id.voiceSetBtn);
		loginOutBtn=(Button)findViewById(R.id.loginOutBtn);
		aboutus=(Button)findViewById(R.id.aboutUs);
		goUserBtn.setOnClickListener(this);
		goModelBtn.setOnClickListener(this);
		voiceSetBtn.setOnClickListener(this);
		loginOutBtn.setOnClickListener(this);
		aboutus.setOnClickListener(this);
		// The recharge button is not kept in a field because nothing else in this class needs it
		// after its listener is set.
		findViewById(R.id.rechargeManage).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.userInfoBtn:
			Intent it1=new Intent();
			it1.setClass(this, UserInfoActivity.class);
			startActivity(it1);
			break;
		case R.id.modelManagerBtn:
			Intent it2=new Intent();
			it2.setClass(this, TemplateActivity.class);
			startActivity(it2);
			break;
		case R.id.voiceSetBtn:
			Intent it3=new Intent();
			it3.setClass(this, VideoSetActivity.class);
			startActivity(it3);
			break;
		case R.id.aboutUs:
			Intent it5=new Intent();
			it5.setClass(this, AboutUsActivity.class);
			startActivity(it5);
			break;
		case R.id.rechargeManage:
			Intent it6=new Intent();
			it6.setClass(this, RechargeActivity.class);
			startActivity(it6);
			break;
		// Because the request runs asynchronously, setResult and finish run at once and
		// unconditionally, so the caller always receives RESULT_OK.
		case R.id.loginOutBtn:
			logout();
			setResult(RESULT_OK);
			this.finish();
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void logout() {
		LogoutHttp query = new LogoutHttp();
		// The POST carries an empty parameter list; the session is identified only by the
		// jsessionid path segment built in the constructor.
		query.getHttp().setHttpParams(query.getHttpParams());
		HttpComm httpComm = new HttpComm();
		httpComm.setHttpCallBack(query);
		httpComm.setHttpEntity(query);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}
	
	/**
	 * Implements both interfaces so one object can be passed to HttpComm as entity and as
	 * callback; success and fail do nothing with the outcome.
	 */
	private class LogoutHttp implements IHttpEntity, IHttpCallBack {
		private Http http;

		public LogoutHttp() {
			
			String url = "https://www.expresshandy.example/";
			url += "client_logout.html";
			// The session id is read from ActiveContext when the object is built and appended as a
			// ;jsessionid= path parameter.
			url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();

			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		public void success(String result) {
		}

		public void fail(Exception e) {
			
		}
		
		public Http getHttp() {
			return http;
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			return params;
		}
		
	}
}
