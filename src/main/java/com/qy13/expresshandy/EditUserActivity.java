/*
 * Lets a user bind a new mobile number. The current number arrives as the "phone" intent extra;
 * the user must edit it, request an SMS code, then submit the number with a six-digit code. Two
 * inner request objects each act as both HTTP entity and callback for HttpComm: PhoneYzmHttp asks
 * for the code to be sent, and EditUserInfo saves the number. A Handler-driven countdown keeps the
 * code button disabled for about a minute after the code dialog is dismissed. When the change is
 * saved, the screen returns RESULT_OK to its caller and closes.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.util.PublicUtil;
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**修改用户信息
 * 
 */
public class EditUserActivity extends Activity {

	private Button mBtnCancel = null;//取消按钮
	private Button mBtnConfirm = null;//确定按钮
	private Button mBtnBack = null;//返回按钮
	private Button btn_get_yzm = null;//验证码获取
	private EditText number_yzm = null;
	private EditText phoneText = null;
	/**
	 * Holds the number passed in. Both submit paths refuse a phone equal to it, ignoring case.
	 */
	private String inintPhone = "";//初始化时候的手机号码
	/**
	 * Seconds shown on the code button. The runnable counts it down and resets it to 60 when done,
	 * so a later countdown starts full again.
	 */
	private int count = 60;
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//加载布局文件
		setContentView(R.layout.user_edit);
		//初始化界面视图
		initView();
	}
	 Handler handler = new Handler();     
	 /**
	  * Each run shows the current count, decrements it and reschedules itself one second later.
	  * Trace: 60 shows "60秒", then 59 and so on down to 1, which shows "1秒". The next run sees 0,
	  * restores "获取", re-enables the button and resets the count, so the button stays off for
	  * about 61 seconds.
	  */
	 Runnable runnable = new Runnable() {  
 
	  @Override
	        public void run() {  
	            // handler自带方法实现定时器   
	            if (count > 0) {
	            	btn_get_yzm.setText(count + "秒");
	            	count--;
	            	handler.postDelayed(this, 1000);
	            } else {
	            	btn_get_yzm.setText("获取");
	            	btn_get_yzm.setEnabled(true);
	            	count=60;
	            }
	        }    
	    };  

	 
		/**
		 * Disables the code button first so it cannot be tapped during the countdown. The first
		 * tick comes one second later.
		 */
		public void startCount(){
			btn_get_yzm.setEnabled(false);
            handler.postDelayed(runnable, 1000);  
		}
	/**初始化界面
	 * 
	 */
	@SuppressLint("ShowToast")
	private void initView() {
		
		
		mBtnCancel = (Button)findViewById(R.id.btn_cancel);
		mBtnConfirm = (Button)findViewById(R.id.btn_confirm);
		mBtnBack = (Button)findViewById(R.id.btn_back);
		btn_get_yzm = (Button)findViewById(R.id.btn_get_yzm);
		number_yzm = (EditText)findViewById(R.id.number_yzm);
		phoneText = (EditText)findViewById(R.id.phone);
		
		btn_get_yzm.setOnClickListener(new View.OnClickListener() {
			
		 public void onClick(View v) {
			 submitPhone();
		 }
		 });
		
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏当前
				EditUserActivity.this.finish();
			}
		});
		
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled to block repeat taps. Every early return below re-enables it; otherwise
				// it stays off until EditUserInfo's success or fail turns it back on.
				mBtnConfirm.setEnabled(false);
				String phone=phoneText.getText().toString();
				if(phone.equalsIgnoreCase(inintPhone)){
					mBtnConfirm.setEnabled(true);
					PubBiz.showErrorDialog(EditUserActivity.this, "如果要绑定新的手机号，请编辑上面的手机号！", null);	
					return ;
				}
				if (!PublicUtil.chekMobilePhone(phone)) {
					mBtnConfirm.setEnabled(true);
					PubBiz.showErrorDialog(EditUserActivity.this, "请输入正确的手机号码格式！", null);
					return;
				}
				String number = number_yzm.getText().toString();
				// Only the length is checked here, so any six characters pass this test.
				if (number.length()!=6) {
					mBtnConfirm.setEnabled(true);
					PubBiz.showErrorDialog(EditUserActivity.this, "请输入有效的验证码！", null);
					return;
				}
				commEditUserInfo();
			}
		});
		
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏当前
				EditUserActivity.this.finish();
			}
		});
		
		//获取手机
		String phone = getIntent().getStringExtra("phone");
		inintPhone = phone;
		// This local lookup reads the same view that the phoneText field was bound to above.
		EditText phoneText = (EditText)findViewById(R.id.phone);
		phoneText.setText(phone);
		
		
	}
	
	/**保存用户信息
	 * 
	 */
	private void commEditUserInfo(){
		ProgressDialog.showDialog(this, "正在保存...", false);
		
		EditUserInfo query = new EditUserInfo();
		// Params are read from the text fields here, when the request is built, so edits made
		// while the request is in flight are not sent.
		query.getHttp().setHttpParams(query.getHttpParams());
        HttpComm httpComm = new HttpComm();
        httpComm.setHttpCallBack(query);
        httpComm.setHttpEntity(query);
        httpComm.setHttpExecute(new AsyncExecute());
        httpComm.request();
	}
	//获取手机验证码
	private void submitPhone()
	{
		// Disabled during validation and the request. It is re-enabled on a failed check, on
		// success and on failure.
		btn_get_yzm.setEnabled(false);
		String phone = phoneText.getText().toString();
		if(phone.equalsIgnoreCase(inintPhone)){
			btn_get_yzm.setEnabled(true);
			
			PubBiz.showErrorDialog(EditUserActivity.this, "如果要绑定新的手机号，请编辑上面的手机号！", null);	
			return ;
		}
		if (!PublicUtil.chekMobilePhone(phone)) {
			btn_get_yzm.setEnabled(true);
			String msgStr= "无效的手机号";
			PubBiz.showErrorDialog(this, msgStr, null);
			return;
		}
		phoneYzm();
	}
	/**
	 *获取用户手机验证码
	 */
	private void phoneYzm(){
		ProgressDialog.showDialog(this, "正在提交...", false);
		
		PhoneYzmHttp query = new PhoneYzmHttp();
		query.getHttp().setHttpParams(query.getHttpParams());
        HttpComm httpComm = new HttpComm();
        httpComm.setHttpCallBack(query);
        httpComm.setHttpEntity(query);
        httpComm.setHttpExecute(new AsyncExecute());
        httpComm.request();
	}
	
	/**
	 *手机验证码提交
	 */
	private class PhoneYzmHttp implements IHttpEntity, IHttpCallBack {

		private Http http;

		public PhoneYzmHttp() {
			String url = "https://www.express.example/";
			url += "client_getPhoneYzm.html";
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
			// Re-enabled as soon as the reply arrives. startCount disables it again only after the
			// user dismisses the alert.
			btn_get_yzm.setEnabled(true);
			JSONObject retData = PubBiz.checkCommResponse(EditUserActivity.this, result);
			if (retData != null) {
				DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						
						startCount();
					}
				};
				// Uses the server's "msg" when present, otherwise a default text. The countdown
				// starts from the dialog's button listener, so a reply rejected by
				// checkCommResponse (null) starts no countdown.
				PubBiz.showAlertDialog(EditUserActivity.this, retData.optString("msg", "验证码已发送!"), listener);
			}
		}

		public void fail(Exception e) {
			ProgressDialog.closeDialog();
			btn_get_yzm.setEnabled(true);
			if (e != null && http.getStatusCode() == 0) {
				PubBiz.showErrorDialog(EditUserActivity.this, "网络超时！", null);
			} else {
				PubBiz.showErrorDialog(EditUserActivity.this, "网络异常[" + http.getStatusCode() + "]", null);
			}
		}

		public Http getHttp() {
			return this.http;
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String phone = phoneText.getText().toString();
			// The number goes under the key "fddaphone", whereas the save request sends it as
			// "phone".
			params.add(new BasicNameValuePair("fddaphone", phone));

			return params;
		}
	}
	/**
	 *保存用户信息HTTP
	 */
	private class EditUserInfo implements IHttpEntity, IHttpCallBack {

		private Http http;

		public EditUserInfo() {
			String url = "https://www.express.example/";
			url += "client_usersave.html";
			url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();
			
			// 配置Http类
			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		public void success(String result) {
			// Re-enabled before parsing so the user can retry whatever the outcome.
			mBtnConfirm.setEnabled(true);
			ProgressDialog.closeDialog();

			try {
				JSONObject retData = PubBiz.checkCommResponse(EditUserActivity.this, result);
				if (retData != null) {
					DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// RESULT_OK is set only after the user acknowledges the success alert,
							// just before the screen finishes.
							setResult(RESULT_OK);//将执行后的结果放到这里。
							EditUserActivity.this.finish();
							
						}
					};
					PubBiz.showAlertDialog(EditUserActivity.this, "个人信息修改成功", listener);
				}
			} catch (Exception e) {
				PubBiz.showErrorDialog(EditUserActivity.this, "响应解析异常", null);
			}
		}

		public void fail(Exception e) {
			mBtnConfirm.setEnabled(true);
			ProgressDialog.closeDialog();

			if (e != null && http.getStatusCode() == 0) {
				
				Log.e("expresshandy", "通讯超时！", e);
				PubBiz.showErrorDialog(EditUserActivity.this, "通讯超时！", null);
			} else {

				PubBiz.showErrorDialog(EditUserActivity.this, "通讯异常[" + http.getStatusCode() + "]", null);
			}
		}

		public Http getHttp() {
			return this.http;
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String phone = phoneText.getText().toString();
			params.add(new BasicNameValuePair("phone", phone ));
			// Sends the code as typed. The confirm listener has already checked that it is six
			// characters long.
			params.add(new BasicNameValuePair("yzm", number_yzm.getText().toString() ));
			return params;
		}
	}
	   @Override
	   protected void onDestroy() {
	       // Removing the pending runnable stops the countdown from touching the button after the
	       // screen is gone.
	       handler.removeCallbacks(runnable);
	       ProgressDialog.closeDialog();
	       super.onDestroy();
	   }
	
}
