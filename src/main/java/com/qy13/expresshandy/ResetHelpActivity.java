/*
 * Lets a user reset a forgotten password in two server round trips. The code button checks the
 * user name and posts it to request a verification code. The confirm button checks the name, a
 * six-character code, the password and its repeat before posting them. Each request is built by an
 * inner class that is both the request entity and its callback, handed to HttpComm with
 * AsyncExecute. A successful code request stores any returned session id in ActiveContext, and
 * both request builders append that id to their URL, so the later reset reaches the same server
 * session.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 重置密码
 */
public class ResetHelpActivity extends Activity {
    private EditText mUserView = null;
    private EditText mPwdView = null;
    private EditText mPwdConfirmView = null;
    private EditText yzm = null;
    private Button mBtnConfirm = null;
    private Button mBtnBack = null;
    private TextView lxkf = null;
    private Button btn_get_yzm = null;
    /**
     * Seconds left in the resend countdown; runnable decrements it and puts it back to 60 once it
     * reaches zero, so every countdown starts from 60.
     */
    private int count = 60;

    Handler handler = new Handler();
    /**
     * Ticks once a second on the handler's thread. Starting at 60, the first tick shows 60秒 and
     * leaves 59; after sixty ticks count is 0, so the sixty-first tick restores the label,
     * re-enables the button and resets count, about 61 seconds after startCount.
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
                count = 60;
            }
        }
    };

    /**
     * Called only after the user dismisses the code-sent dialog; it disables the button again
     * because the success callback re-enabled it, and it delays the first tick by one second.
     */
    public void startCount() {
        btn_get_yzm.setEnabled(false);
        handler.postDelayed(runnable, 1000);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because Android does not allow window features to be
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.reset_help);

        initView();
    }

    @SuppressLint("ShowToast")
    private void initView() {
        mUserView = (EditText) findViewById(R.id.userName);
        mPwdView = (EditText) findViewById(R.id.userPassword);
        mPwdConfirmView = (EditText) findViewById(R.id.Password_confirm);
        yzm = (EditText) findViewById(R.id.yzm);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
        mBtnBack = (Button) findViewById(R.id.btn_back);
        btn_get_yzm = (Button) findViewById(R.id.btn_get_yzm);
        lxkf = (TextView) findViewById(R.id.lxkf);

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitResetPswInfo();
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_get_yzm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitPhone();
            }
        });
        // Opens AboutUsActivity and leaves this screen on the back stack.
        lxkf.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ResetHelpActivity.this, AboutUsActivity.class);
                startActivity(intent);
            }
        });

    }


    /**
     * Disabling the button first blocks repeat taps while the request is pending; the failed check
     * below and both callbacks turn it back on.
     */
    private void submitPhone() {
        btn_get_yzm.setEnabled(false);
        String user = mUserView.getText().toString();

        if (!checkUser(user)) {
            btn_get_yzm.setEnabled(true);
            String msgStr = "请输入有效的用户名";
            PubBiz.showErrorDialog(this, msgStr, null);
            mUserView.setText("");
            return;
        }
        ResetPswYzm();

    }

    /**
     * The checks run in a fixed order and stop at the first failure, each time re-enabling the
     * confirm button that was disabled above. Only the name and first password fields are cleared,
     * so a bad code or a mismatched repeat keeps what was typed.
     */
    private void submitResetPswInfo() {
        String user = mUserView.getText().toString();
        String psw = mPwdView.getText().toString();
        String pswConfirm = mPwdConfirmView.getText().toString();
        String _yzm = yzm.getText().toString();

        mBtnConfirm.setEnabled(false);

        if (!checkUser(user)) {
            mBtnConfirm.setEnabled(true);
            String msgStr = "请输入有效的用户名";
            PubBiz.showErrorDialog(this, msgStr, null);
            mUserView.setText("");
            return;
        }

        // Only the length is checked, so any six characters pass, digits or not.
        if (_yzm.length() != 6) {
            mBtnConfirm.setEnabled(true);
            String msgStr = "请输入有效的验证码!";
            PubBiz.showErrorDialog(this, msgStr, null);
            return;
        }

        if (!checkPassPwd(psw)) {
            mBtnConfirm.setEnabled(true);
            String msgStr = "密码6到16位,并且不能包含特殊字符";
            PubBiz.showErrorDialog(this, msgStr, null);
            mPwdView.setText("");

            return;
        }

        if (!checkConfirmPwd(psw, pswConfirm)) {
            mBtnConfirm.setEnabled(true);
            String msgStr = "输入的两个密码不一致";
            PubBiz.showErrorDialog(this, msgStr, null);
            return;
        }

        resetPsw();
    }

    /**
     * Accepts 1 to 16 UTF-16 units with no check on content; an empty field fails, so a blank name
     * is never sent.
     */
    private boolean checkUser(String username) {
        return username.length() >= 1
                && username.length() <= 16;
    }

    /**
     * Requires 6 to 16 characters and rejects leading or trailing spaces or control characters,
     * which trim removes. For example, " abc123" has length 7 but trims to 6, so it fails.
     */
    private boolean checkPassPwd(String pwd) {
        return pwd.length() >= 6 && pwd.length() <= 16
                && pwd.length() == pwd.trim().length();
    }

    /**
     * Exact, case-sensitive comparison that runs after checkPassPwd, so both strings are already
     * known to be 6 to 16 long.
     */
    private boolean checkConfirmPwd(String pwd, String pwd2) {
        return pwd2.equals(pwd);
    }


    /**
     * The progress dialog cannot be cancelled and stays until a callback closes it. Parameters are
     * read from the fields here, right after validation, so edits made while the request is in
     * flight are not sent.
     */
    private void resetPsw() {
        ProgressDialog.showDialog(this, "正在提交...", false);

        ResetPswHttp query = new ResetPswHttp();
        query.getHttp().setHttpParams(query.getHttpParams());
        HttpComm httpComm = new HttpComm();
        httpComm.setHttpCallBack(query);
        httpComm.setHttpEntity(query);
        httpComm.setHttpExecute(new AsyncExecute());

        httpComm.request();
    }

    protected void onDestroy() {
        // Removing pending ticks stops runnable from touching the button after the activity is
        // gone; closing the dialog covers a request that is still running.
        handler.removeCallbacks(runnable);
        ProgressDialog.closeDialog();

        super.onDestroy();
    }

    /**
     * Acts as both the request description and the callback for the reset; success and fail both
     * re-enable the confirm button and close the progress dialog before doing anything else.
     */
    private class ResetPswHttp implements IHttpEntity, IHttpCallBack {
        private Http http = null;

        public ResetPswHttp() {
            String url = "https://www.app-server.example/";
            url += "client_pswRest.html";

            // Uses the session id saved by a successful code request; when there is none, the URL
            // is sent without it.
            if (ActiveContext.getInstance().getSessionidReg() != null) {
                url += ";jsessionid=" + ActiveContext.getInstance().getSessionidReg();
            }

            http = new Http();
            http.setUrl(url);
            http.setType("post");
            http.setConnectTimeout(10);
            http.setSoTimeout(60);
        }

        public void success(String result) {
            mBtnConfirm.setEnabled(true);
            ProgressDialog.closeDialog();

            JSONObject retData = PubBiz.checkCommResponse(ResetHelpActivity.this, result);
            // A null result means checkCommResponse rejected the response, and the screen stays
            // open so the user can retry.
            if (retData == null) {
                return;
            }

            PubBiz.showAlertDialog(ResetHelpActivity.this,
                    "密码重置成功，请牢记您的新密码!", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the screen only after the user acknowledges the success
                            // dialog.
                            ResetHelpActivity.this.finish();
                        }
                    });
        }

        public void fail(Exception e) {
            mBtnConfirm.setEnabled(true);
            ProgressDialog.closeDialog();

            // An exception together with status code 0 is shown as a timeout; any other failure,
            // including a null exception, shows the recorded HTTP status in brackets.
            if (e != null && http.getStatusCode() == 0) {
                PubBiz.showErrorDialog(ResetHelpActivity.this, "网络超时！", null);
                return;
            } else {
                PubBiz.showErrorDialog(ResetHelpActivity.this, "网络异常["
                        + http.getStatusCode() + "]", null);
                return;
            }
        }

        public Http getHttp() {
            return http;
        }

        public List<NameValuePair> getHttpParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String user = mUserView.getText().toString();
            String psw = mPwdView.getText().toString();
            String _yzm = yzm.getText().toString();
            params.add(new BasicNameValuePair("fddausername", user));
            // The password is passed through Md5.getEncodePsw rather than sent as typed; the name
            // and the code are sent unchanged.
            params.add(new BasicNameValuePair("password", Md5
                    .getEncodePsw(psw)));
            params.add(new BasicNameValuePair("fddayzm", _yzm));
            return params;
        }
    }


    /**
     * Request entity and callback for sending a verification code to the user named in mUserView;
     * only the name is posted.
     */
    private class ResetPswYzmHttp implements IHttpEntity, IHttpCallBack {
        private Http http = null;

        public ResetPswYzmHttp() {
            String url = "https://www.app-server.example/";
            url += "client_getPswYzm.html";
            if (ActiveContext.getInstance().getSessionidReg() != null) {
                url += ";jsessionid=" + ActiveContext.getInstance().getSessionidReg();
            }

            http = new Http();
            http.setUrl(url);
            http.setType("post");
            http.setConnectTimeout(10);
            http.setSoTimeout(60);
        }

        public void success(String result) {
            ProgressDialog.closeDialog();
            btn_get_yzm.setEnabled(true);

            JSONObject retData = PubBiz.checkCommResponse(ResetHelpActivity.this, result);
            if (retData == null) {
                return;
            }
            // A non-empty sessionid replaces the stored registration session id, which both
            // request builders then append to their URLs; an empty or missing value keeps the
            // previous id.
            String sessionid = retData.optString("sessionid", "");
            if (!sessionid.equals("")) {
                ActiveContext.getInstance().setSessionidReg(sessionid);
            }

            // Shows the server's msg, or a default notice when msg is absent, and starts the
            // countdown only once the dialog is dismissed.
            PubBiz.showAlertDialog(ResetHelpActivity.this,
                    retData.optString("msg", "验证码已发送!"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startCount();
                        }
                    });

        }

        public void fail(Exception e) {
            ProgressDialog.closeDialog();
            // No countdown starts on failure, so the button can be used again at once.
            btn_get_yzm.setEnabled(true);

            if (e != null && http.getStatusCode() == 0) {
                PubBiz.showErrorDialog(ResetHelpActivity.this, "网络超时！", null);
                return;
            } else {
                PubBiz.showErrorDialog(ResetHelpActivity.this, "网络异常["
                        + http.getStatusCode() + "]", null);
                return;
            }
        }

        public Http getHttp() {
            return http;
        }

        public List<NameValuePair> getHttpParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String user = mUserView.getText().toString();
            params.add(new BasicNameValuePair("fddausername", user));
            return params;
        }
    }


    /**
     * 获取验证码接口
     */
    private void ResetPswYzm() {
        // Same wiring as resetPsw: the entity's parameters are attached to its Http before
        // HttpComm sends it asynchronously.
        ProgressDialog.showDialog(this, "正在提交...", false);

        ResetPswYzmHttp query = new ResetPswYzmHttp();
        query.getHttp().setHttpParams(query.getHttpParams());
        HttpComm httpComm = new HttpComm();
        httpComm.setHttpCallBack(query);
        httpComm.setHttpEntity(query);
        httpComm.setHttpExecute(new AsyncExecute());

        httpComm.request();

    }


}
