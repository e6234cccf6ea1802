/*
 * Lets the user change their password: the confirm handler validates the three fields locally and
 * only then sends the old and new passwords to the server. UpdatePwd both builds the request and
 * handles its reply; it reads the fields again when building the parameters and hashes both
 * passwords with Md5 before sending. The confirm button is disabled from the first tap until
 * either validation fails or the request finishes, which blocks duplicate submissions. On success
 * an alert is shown, and the activity finishes once it is dismissed.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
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
import com.qy13.expresshandy.util.Md5;
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/*
 * 功能描述：密码修改页
 */
public class UpdatePswActivity extends Activity {

	private Button mBtnCancel = null;
	private Button mBtnConfirm = null;
	private Button mBtnBack = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_psw);
		initView();
	}

	@SuppressLint("ShowToast")
	private void initView() {
		mBtnCancel = (Button) findViewById(R.id.btn_cancel);
		mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
		mBtnBack = (Button) findViewById(R.id.btn_back);
		// 取消按钮
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// 保存设置
		mBtnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled before the checks run; every early return below re-enables it, and
				// otherwise success or fail does.
				mBtnConfirm.setEnabled(false);
				String oldPwd = ((EditText) findViewById(R.id.oldpsw)).getText().toString();
				String newPwd = ((EditText) findViewById(R.id.newpsw)).getText().toString();
				String confirmPwd = ((EditText) findViewById(R.id.psw_confirm)).getText().toString();
				// 验证
				if (oldPwd == null || "".equals(oldPwd)) {
					mBtnConfirm.setEnabled(true);
					PubBiz.showAlertDialog(UpdatePswActivity.this, "请输入旧密码！", null);
					return;
				}
				if (newPwd == null || "".equals(newPwd)) {
					mBtnConfirm.setEnabled(true);
					PubBiz.showAlertDialog(UpdatePswActivity.this, "请输入新密码！", null);
					return;
				}
				if (confirmPwd == null || "".equals(confirmPwd)) {
					mBtnConfirm.setEnabled(true);
					PubBiz.showAlertDialog(UpdatePswActivity.this, "请输入确认密码！", null);
					return;
				}
				// Only the new password's length is checked: 6 characters pass and 5 fail. This
				// check comes before the match check, so a short, mismatched entry reports the
				// length problem first.
				if (newPwd.length() < 6) {
					mBtnConfirm.setEnabled(true);
					PubBiz.showAlertDialog(UpdatePswActivity.this, "新密码不能少于6位！", null);
					return;
				}
				if (!newPwd.equals(confirmPwd)) {
					mBtnConfirm.setEnabled(true);
					PubBiz.showAlertDialog(UpdatePswActivity.this, "新密码和确认密码不一致！", null);
					return;
				}
				commUpdatePwd();
			}
		});
		// 返回 
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 通讯接口：修改密码
	 */
	private void commUpdatePwd() {
		ProgressDialog.showDialog(this, "正在保存...", false);
		UpdatePwd query = new UpdatePwd();
		// Copies the hashed parameters into the Http object before the request is sent; they are
		// built from the fields as they read at this moment.
		query.getHttp().setHttpParams(query.getHttpParams());
		HttpComm httpComm = new HttpComm();
		httpComm.setHttpCallBack(query);
		httpComm.setHttpEntity(query);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}

	/**
	 * 功能描述： 修改密码
	 */
	private class UpdatePwd implements IHttpEntity, IHttpCallBack {
		
		private Http http;

		public UpdatePwd() {
			String url = "https://www.parcel-service.example/";
			url += "client_updatepsw.html";
			url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();
			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		@Override
		public void success(String result) {
			// Re-enabled first, so the user can retry whatever the reply contains.
			mBtnConfirm.setEnabled(true);
			ProgressDialog.closeDialog();
			try {
				JSONObject retData = PubBiz.checkCommResponse(UpdatePswActivity.this, result);
				if(retData != null){
					// finish runs only when the alert's button is pressed, so the user sees the
					// confirmation before leaving.
					PubBiz.showAlertDialog(UpdatePswActivity.this, "密码修改成功", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        finish();
	                    }
	                });
				}
				// 出现异常
			} catch (Exception e) {
				PubBiz.showErrorDialog(UpdatePswActivity.this, "响应解析异常", null);
			}
		}

		@Override
		public void fail(Exception e) {
		    mBtnConfirm.setEnabled(true);
			ProgressDialog.closeDialog();
			// An exception with status code 0 is reported as a timeout; any other failure shows
			// the received status code.
			if (e != null && http.getStatusCode() == 0) {
				Log.e("expresshandy" , "通讯超时！", e);
				PubBiz.showErrorDialog(UpdatePswActivity.this, "通讯超时！", null);
			}else {
			    PubBiz.showErrorDialog(UpdatePswActivity.this, "通讯异常[" + http.getStatusCode() + "]", null);
			}
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String oldPwd = ((EditText) findViewById(R.id.oldpsw)).getText().toString();
			String newPwd = ((EditText) findViewById(R.id.newpsw)).getText().toString();
			// Both passwords are sent as Md5.getEncodePsw output, never as typed, and the
			// confirmation field is not sent at all.
			oldPwd = Md5.getEncodePsw(oldPwd);
			newPwd = Md5.getEncodePsw(newPwd);
			params.add(new BasicNameValuePair("password", oldPwd));
			params.add(new BasicNameValuePair("newpsw", newPwd));
			return params;
		}

		@Override
		public Http getHttp() {
			return http;
		}

	}
	
	@Override
    protected void onDestroy() {
        // Closes a progress dialog left open by a pending request before the activity is
        // destroyed.
        ProgressDialog.closeDialog();
        super.onDestroy();
    }
	
}
