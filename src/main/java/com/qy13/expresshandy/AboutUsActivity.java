/*
 * Shows a read-only "about us" screen. onCreate builds the view and wires both buttons to close
 * the screen. It then starts one POST request, and the reply text fills the aboutInfo label. The
 * inner AboutUs object is both the request description and its callback, so HttpComm reads the URL
 * and params from it and reports back through success or fail. A blocking progress dialog spans
 * the request and is closed on either outcome, or when the screen is destroyed.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import org.json.JSONObject;

//<!--关于我们Activity-->
public class AboutUsActivity extends Activity {

	private Button mBtnCancel = null;//取消按钮
	private Button mBtnBack = null;//返回按钮
	private TextView aboutInfo = null;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//加载布局文件
		setContentView(R.layout.about_us);
		
		//初始化界面视图
		initView();
		// Runs after initView so that aboutInfo is bound before any reply can arrive.
		getAboutUs();
	}

	/**初始化界面
	 * 
	 */
	@SuppressLint("ShowToast")
	private void initView() {
		aboutInfo = (TextView)findViewById(R.id.aboutInfo);
		
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		mBtnBack = (Button)findViewById(R.id.btn_back);
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏当前
				AboutUsActivity.this.finish();
			}
		});
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏当前
				AboutUsActivity.this.finish();
			}
		});
		
	}
	/**
	 * 获取关于我们的信息
	 */
	private void getAboutUs(){
		ProgressDialog.showDialog(this, "正在加载...", false);
		
		AboutUs query = new AboutUs();
		// The parameter list is built once here and handed to Http before request. For this
		// endpoint it is always empty, so only the session id in the URL identifies the user.
		query.getHttp().setHttpParams(query.getHttpParams());
        HttpComm httpComm = new HttpComm();
        httpComm.setHttpCallBack(query);
        httpComm.setHttpEntity(query);
        httpComm.setHttpExecute(new AsyncExecute());
        httpComm.request();
	}
	/**
	 *关于我们类
	 */
	private class AboutUs implements IHttpEntity, IHttpCallBack {

		private Http http;

		public AboutUs() {
			String url = "https://www.express.example/";
			url += "client_aboutus.html";
			// The session id is sent as a ";jsessionid=" path parameter. It is read from
			// ActiveContext when this object is constructed.
			url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();
			
			// 配置Http类
			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		public void success(String result) {
			ProgressDialog.closeDialog();

			try {
				// A null result from checkCommResponse leaves the label unchanged.
				JSONObject retData = PubBiz.checkCommResponse(AboutUsActivity.this, result);
				if (retData != null) {
                 // getString throws when "msg" is absent, which lands in the catch and shows the
                 // parse-error dialog.
                 String msg = retData.getString("msg");
                 aboutInfo.setText(msg);
				}
			} catch (Exception e) {
				PubBiz.showErrorDialog(AboutUsActivity.this, "响应解析异常", null);
			}
		}

		public void fail(Exception e) {
			ProgressDialog.closeDialog();

			// A non-null exception with status code 0 means no HTTP status was recorded, and it is
			// reported as a timeout. Any other case shows the status code in the message.
			if (e != null && http.getStatusCode() == 0) {
				
				Log.e("expresshandy", "通讯超时！", e);
				PubBiz.showErrorDialog(AboutUsActivity.this, "通讯超时！", null);
			} else {

				PubBiz.showErrorDialog(AboutUsActivity.this, "通讯异常[" + http.getStatusCode() + "]", null);
			}
		}

		public Http getHttp() {
			return this.http;
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			return params;
		}
	}
	   @Override
	   protected void onDestroy() {
	       // Closes the dialog if the screen goes away while the request is still pending.
	       ProgressDialog.closeDialog();
	       super.onDestroy();
	   }
	
}
