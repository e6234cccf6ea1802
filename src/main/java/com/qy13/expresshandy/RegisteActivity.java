/*
 * Runs the registration screen. The user's name, password, password confirmation and phone are
 * checked on the device before either of two POST requests is sent: one asks the server to send a
 * verification code, and the other submits the registration. Each request is handled by an inner
 * class that acts as both the request entity and its callback, and is run through HttpComm with
 * AsyncExecute. The response to the code request may carry a session id, which is stored in
 * ActiveContext and added as jsessionid to both request URLs, so the code request is meant to come
 * first. After a code is sent, a one-second Handler countdown keeps the code button disabled.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.util.Md5;
import com.qy13.expresshandy.util.PublicUtil;
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegisteActivity extends Activity{
	private EditText mUserView = null;
	private EditText mPwdView = null;
	private EditText mPwdConfirmView = null;
	private EditText mPhoneView = null;
	private EditText yzm = null;//验证码
	private Button mBtnConfirm = null;
	private Button mBtnBack = null;
	private Button btn_get_yzm = null;//获取验证码按钮
	private TextView yhxy_get = null;//用户协议按钮
	
	/**
	 * Holds the seconds left on the code button's countdown. It is set back to 60 when it reaches
	 * zero, so the next countdown starts full.
	 */
	private int count = 60;//倒计时60s
	Handler handler = new Handler();
	/**
	 * Runs once per second and posts itself again while count is above zero. The first tick shows
	 * 60 and leaves 59, so the button is enabled again on the 61st run, about 61 seconds after
	 * startCount.
	 */
	Runnable runnable  = new Runnable(){
		public void run() {
            if( count > 0 ){
            	btn_get_yzm.setText(count+"秒");
                count--;
                handler.postDelayed(this, 1000);
            }
            else
            {
            	btn_get_yzm.setText("获取");
            	btn_get_yzm.setEnabled(true);//重新设置为可点击
            	count = 60;//恢复初始化
            }

          
        }
	};
	
	/**
	 * Only the OK click on the dialog shown after the code request succeeds calls this. The button
	 * stays disabled until the runnable counts down to zero.
	 */
	public void startCount()
	{
		btn_get_yzm.setEnabled(false);
		handler.postDelayed(runnable, 1000);
	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the window is already
        // built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.registe);
        initView();
    }

    @SuppressLint("ShowToast")
	private void initView() {
	    mUserView = (EditText)findViewById(R.id.userName);
	    mPwdView = (EditText)findViewById(R.id.userPassword);
	    mPwdConfirmView = (EditText)findViewById(R.id.Password_confirm);
	    mPhoneView = (EditText)findViewById(R.id.phone);
	    yzm = (EditText)findViewById(R.id.yzm);
	    mBtnConfirm = (Button)findViewById(R.id.btn_confirm);
	    mBtnBack = (Button)findViewById(R.id.btn_back);
	    btn_get_yzm = (Button)findViewById(R.id.btn_get_yzm);
	    yhxy_get = (TextView)findViewById(R.id.yhxy_get);
	    // LinkMovementMethod makes links inside the agreement text clickable.
	    yhxy_get.setMovementMethod(LinkMovementMethod.getInstance());
	    mBtnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitRegInfo();
			}
	    });
	    mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
	    });
	    btn_get_yzm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				submitPhone();
				
			}
		});
    } 
	
    /**
     * The button is disabled first so repeated taps cannot queue duplicate code requests. Each
     * failing check enables it again, and when all checks pass the RegYzmHttp callbacks enable it.
     */
    private void submitPhone() {
    	btn_get_yzm.setEnabled(false);
    	String user = mUserView.getText().toString();
    	String psw = mPwdView.getText().toString();
    	String pswConfirm = mPwdConfirmView.getText().toString();
    	String phone  = mPhoneView.getText().toString();
    	if (!checkUser(user)) {
    		btn_get_yzm.setEnabled(true);
    		String msgStr = "用户名3到 16位,并且不能包含特殊字符";
    		PubBiz.showErrorDialog(this, msgStr, null);
    		// Only the user name and password errors clear their field. A mismatched confirmation
    		// or an invalid phone leaves what was typed.
    		mUserView.setText("");
		}else if (!checkPassPwd(psw)) {
			btn_get_yzm.setEnabled(true);
			String msgStr ="密码6到16位,并且不能包含特殊字符";
    		PubBiz.showErrorDialog(this, msgStr, null);
    		mPwdView.setText("");
		}else if (!checkConfirmPwd(psw, pswConfirm)) {
			btn_get_yzm.setEnabled(true);
    		String msgStr ="输入的两个密码不一致";
    		PubBiz.showErrorDialog(this, msgStr, null);
		}else if (!checkPhone(phone)) {
			btn_get_yzm.setEnabled(true);
    		String msgStr ="无效的手机号";
    		PubBiz.showErrorDialog(this, msgStr, null);
		}else {
			regYzm();
		}
	}
    
	/**
	 * Runs the same checks as submitPhone, plus a verification code of exactly six characters.
	 * After reg() starts, only the RegHttp callbacks enable mBtnConfirm again.
	 */
	private void submitRegInfo() {
		String user = mUserView.getText().toString();
		String psw = mPwdView.getText().toString();
		String pswConfirm = mPwdConfirmView.getText().toString();
		String phone  = mPhoneView.getText().toString();
		String _yzm = yzm.getText().toString();
		mBtnConfirm.setEnabled(false);
		if (!checkUser(user)) {
			mBtnConfirm.setEnabled(true);
			String msgStr = "用户名3到 16位,并且不能包含特殊字符";
			PubBiz.showErrorDialog(this, msgStr, null);
			mUserView.setText("");
		}else if (!checkPassPwd(psw)) {
			mBtnConfirm.setEnabled(true);
			String msgStr ="密码6到16位,并且不能包含特殊字符";
			PubBiz.showErrorDialog(this, msgStr, null);
			mPwdView.setText("");
		}else if (!checkConfirmPwd(psw, pswConfirm)) {
			mBtnConfirm.setEnabled(true);
			String msgStr ="输入的两个密码不一致";
			PubBiz.showErrorDialog(this, msgStr, null);
		}else if (!checkPhone(phone)) {
			mBtnConfirm.setEnabled(true);
			String msgStr ="无效的手机号";
			PubBiz.showErrorDialog(this, msgStr, null);
		}else if (_yzm.length() != 6) {
			mBtnConfirm.setEnabled(true);
			String msgStr ="请输入有效的验证码!";
			PubBiz.showErrorDialog(this, msgStr, null);
		}else {
			reg();
		}
	}
	
	private boolean checkUser(String username)
	{
		
		// Requires 3 to 16 characters with no whitespace at the ends. For example, " abc" has
		// length 4 but trims to 3, so it fails. Spaces inside the name still pass.
		return username.length() >= 3 && username.length() <= 16 && username.length() == username.trim().length();
	}
	
	private boolean checkPassPwd(String pwd)
	{
		// Uses the same whitespace-at-the-ends rule as checkUser, with a range of 6 to 16
		// characters.
		return pwd.length() >= 6 && pwd.length() <= 16 && pwd.length() == pwd.trim().length();
	}
	
	private boolean checkConfirmPwd(String pwd, String pwd2)
	{
		// This is an exact, case-sensitive match.
		return pwd2.equals(pwd);
	}

	private boolean checkPhone(String phone) {
		return PublicUtil.chekMobilePhone(phone);
	}
	
	private void reg()
	{
		// The progress dialog stays up until success or fail closes it.
		ProgressDialog.showDialog(this, "正在提交...", false);
		RegHttp query = new RegHttp();
		// The parameters are read from the fields now, before the request runs, so later edits are
		// not sent.
		query.getHttp().setHttpParams(query.getHttpParams());
		HttpComm httpComm = new HttpComm();
		httpComm.setHttpCallBack(query);
		httpComm.setHttpEntity(query);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}
	
	@Override
	protected void onDestroy() {
		// Removing the runnable stops the countdown from touching the button after the activity is
		// gone. Closing the dialog drops any progress dialog still showing.
		handler.removeCallbacks(runnable);
		ProgressDialog.closeDialog();
		super.onDestroy();
	}
	
	/**
	 * Sends the registration. The session id saved from the code request is added to the URL, so
	 * the server can match this request to the code it issued.
	 */
	private class RegHttp implements IHttpEntity, IHttpCallBack
	{
		private Http http;
		public RegHttp()
		{
			String url = "https://www.courier.example/";
			url = url + "client_reg.html";
			if (ActiveContext.getInstance().getSessionidReg() != null) {
				url = url + ";jsessionid=" + ActiveContext.getInstance().getSessionidReg();
			}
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
			// Only a non-null result from checkCommResponse counts as success. Choosing the
			// dialog's button finishes the activity.
			JSONObject retData = PubBiz.checkCommResponse(RegisteActivity.this, result);
			if (retData != null) {
				PubBiz.showAlertDialog(RegisteActivity.this,
						"注册成功! 您已获得系统赠送0.5元",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			}
		}

		@Override
		public void fail(Exception e) {
			mBtnConfirm.setEnabled(true);
			ProgressDialog.closeDialog();
			// An exception with status code 0 means no HTTP status arrived, and is reported as a
			// timeout. Any other failure shows its code, for example a 500 appears inside the
			// brackets.
			if (e != null && http.getStatusCode() == 0) {
				PubBiz.showErrorDialog(RegisteActivity.this, "网络超时！", null);
			} else {
				PubBiz.showErrorDialog(RegisteActivity.this, "网络异常[" + http.getStatusCode() + "]", null);
			}
		}

		@Override
		public Http getHttp() {
			return http;
		}
		
		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			String user = mUserView.getText().toString();
			String psw = mPwdView.getText().toString();
			String phone  = mPhoneView.getText().toString();
			String _yzm = yzm.getText().toString();
			params.add(new BasicNameValuePair("username",user));
			// The password is sent through Md5.getEncodePsw, not as typed.
			params.add(new BasicNameValuePair("password",Md5.getEncodePsw(psw)));
			params.add(new BasicNameValuePair("phone",phone));
			params.add(new BasicNameValuePair("yzm", _yzm));
			return params;
		}
	}
	
	private void regYzm()
	{
		ProgressDialog.showDialog(this, "正在提交...", false);
		RegYzmHttp query = new RegYzmHttp();
		query.getHttp().setHttpParams(query.getHttpParams());
		HttpComm httpComm = new HttpComm();
		httpComm.setHttpCallBack(query);
		httpComm.setHttpEntity(query);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}
	
	/**
	 * Asks the server to send a verification code for the phone and user name entered.
	 */
	private class RegYzmHttp implements IHttpEntity, IHttpCallBack
	{
		private Http http;
		public RegYzmHttp()
		{
			String url = "https://www.courier.example/";
			url = url + "client_getLoginYzm.html";
			if (ActiveContext.getInstance().getSessionidReg() != null) {
				url = url + ";jsessionid=" + ActiveContext.getInstance().getSessionidReg();
			}
			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}
		
		@Override
		public void success(String result) {
			ProgressDialog.closeDialog();//关闭加载条
			btn_get_yzm.setEnabled(true);
			JSONObject retData = PubBiz.checkCommResponse(RegisteActivity.this, result);
			if (retData != null) {
				// A missing sessionid becomes the empty string and is ignored, so any id saved
				// earlier stays in place.
				String sessionid = retData.optString("sessionid", "");
				if (!sessionid.equals("")) {
					ActiveContext.getInstance().setSessionidReg(sessionid);
				}
				PubBiz.showAlertDialog(RegisteActivity.this,
						retData.optString("msg", "验证码已发送!"),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The countdown starts only when the user dismisses the dialog,
								// not as soon as the response arrives.
								startCount();//开始倒计时
							}
						});
			}
		}

		@Override
		public void fail(Exception e) {
			ProgressDialog.closeDialog();
			btn_get_yzm.setEnabled(true);
			if (e != null && http.getStatusCode() == 0) {
				PubBiz.showErrorDialog(RegisteActivity.this, "网络超时！", null);
			} else {
				PubBiz.showErrorDialog(RegisteActivity.this, "网络异常[" + http.getStatusCode() + "]", null);
			}
		}

		@Override
		public Http getHttp() {
			return http;
		}
		
		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String phone  = mPhoneView.getText().toString();
			// The phone number goes under the key fddaphone, and the user name is sent with it.
			params.add(new BasicNameValuePair("fddaphone", phone));
			params.add(new BasicNameValuePair("username", mUserView.getText().toString()));
			return params;
		}
	}
}
