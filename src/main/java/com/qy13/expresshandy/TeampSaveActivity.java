/*
 * Lets the user create or edit a message template with a name and a content, where the content
 * either must or must not contain the @1@ placeholder depending on the selected radio button.
 * initView reads the launching intent to choose between edit mode (fields prefilled, id kept) and
 * new mode, then wires the radio group, a text watcher and the buttons. showBhChange and
 * showBhChangeText keep the content, its length limit and the remaining-characters label
 * consistent with rid. Confirm validates locally, then commSaveTempInfo posts name, content and
 * optional id through SaveTempInfo, whose callbacks close the progress dialog and re-enable the
 * button.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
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
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TeampSaveActivity extends Activity {
    private EditText temp_name = null;
    private EditText temp_content = null;
    private TextView tempsave = null;
    private Button mBtnCancel = null;
    private Button mBtnConfirm = null;
    private Button mBtnBack = null;
    private RadioGroup bianhao = null;
    /**
     * Holds the view id of the checked radio button; the initial 1 is always overwritten in
     * initView, either directly or through the listener when bianhao.check runs.
     */
    private int rid = 1;
    private TextView temp_content_tv = null;
    /**
     * The tid, tname and tcontent fields stay empty for a new template; in edit mode they keep the
     * values passed in, so confirm can skip the request when nothing changed.
     */
    private String tid = "";
    private String tname = "";
    private String tcontent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏系统顶部Title
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.temp_edit);
        initView();
    }

    private RadioGroup.OnCheckedChangeListener listen = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Reads the checked id from the group rather than checkedId; any other id falls back
            // to the has-placeholder mode.
            switch (group.getCheckedRadioButtonId()) {
                case R.id.hasbh:
                    rid = R.id.hasbh;
                    showBhChange();
                    break;
                case R.id.nobh:
                    rid = R.id.nobh;
                    showBhChange();
                    break;
                default:
                    rid = R.id.hasbh;
                    showBhChange();
                    break;

            }

        }

    };

    @SuppressLint("ShowToast")
    private void initView() {
        temp_name = (EditText) findViewById(R.id.temp_name);
        temp_content = (EditText) findViewById(R.id.temp_content);
        tempsave = (TextView) findViewById(R.id.tempsave);
        temp_content_tv = (TextView) findViewById(R.id.temp_content_tv);
        bianhao = (RadioGroup) findViewById(R.id.bianhao);
        bianhao.setOnCheckedChangeListener(listen);
        // Edit mode: the extras name, content and id describe the existing template.
        if (getIntent().getStringExtra("op").equals("1")) {
            String _name = getIntent().getStringExtra("name");
            temp_name.setText(_name);
            tname = _name;
            String _content = getIntent().getStringExtra("content");
            tcontent = _content;
            if (_content.contains("@1@")) {
                rid = R.id.hasbh;
            } else {
                rid = R.id.nobh;
            }
            // check fires the listener, which runs showBhChange on the still-empty content and may
            // prefix it; the following setText replaces that with the real content.
            bianhao.check(rid);
            temp_content.setText(_content);
            showBhChange();
            // Content is set again after showBhChange so the stored text is shown as is, while the
            // filter and label from showBhChange remain.
            temp_content.setText(_content);
            tid = getIntent().getStringExtra("id");
            tempsave.setText("模板编辑");
        } else {
            bianhao.check(R.id.hasbh);
            String nobh = "快递编号[@1@]";
            temp_content.setText(nobh);
            // The default prefix is 9 characters, so the label starts at 60 - 9 = 51.
            temp_content_tv.setText("模板内容(还可输入 "+(60 -nobh.length())+" 字)");
        }
        // The watcher is attached only after the initial text is set, so setup does not trigger
        // the placeholder repair.
        temp_content.addTextChangedListener(watcherEdit);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnConfirm = (Button) findViewById(R.id.btn_confirm);
        mBtnBack = (Button) findViewById(R.id.btn_back);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String name = temp_name.getText().toString();
                String content = temp_content.getText().toString();
                // Disabled to block repeated submits; every validation failure re-enables it, and
                // the request callbacks do too.
                mBtnConfirm.setEnabled(false);
                if (name.equals("")) {
                    PubBiz.showAlertDialog(TeampSaveActivity.this, "模板名称不能为空", null);
                    mBtnConfirm.setEnabled(true);
                } else if ((!content.contains("@1@") && rid == R.id.hasbh)) {
                    PubBiz.showAlertDialog(TeampSaveActivity.this, "有快递编号的模板必须包含 @1@ ，此代码将在提交后自动替换成对应快递编号，如果您不需要快递编号，请选择\"无编号模板\"", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Pressing OK reapplies the current mode, adding the prefix or
							// stripping the placeholder.
							showBhChange();
							
						}
					});
                    mBtnConfirm.setEnabled(true);
                } else if ((content.contains("@1@") && rid == R.id.nobh)) {
                    PubBiz.showAlertDialog(TeampSaveActivity.this, "无快递编号的模板不能包含 @1@ ，如果您需要快递编号，请选择\"有编号模板\"", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showBhChange();
							
						}
					});
                    mBtnConfirm.setEnabled(true);
                } else if (tname.equals(name) && tcontent.equals(content)) {
                    finish();
                } else {
                    commSaveTempInfo();
                }

            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
    }

    private TextWatcher watcherEdit = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            showBhChangeText(s.toString());
        }
    };

    /**
     * Applies the current mode: 60-character limit with a required placeholder, or 65 characters
     * with none. Each setText here also triggers watcherEdit.
     */
    void showBhChange() {
        String content = temp_content.getText().toString();
        if (rid == R.id.hasbh) {
            temp_content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
            // 51 is the most text that still fits after the 9-character prefix: 51 + 9 = 60.
            // Longer content is discarded and replaced by the prefix alone.
            if (!content.contains("@1@") && content.length() <= 51) {
                temp_content.setText("快递编号[@1@]" + content);
            } else if (!content.contains("@1@") && content.length() > 51) {
                temp_content.setText("快递编号[@1@]");
            }
            temp_content_tv.setText("模板内容(还可输入 " + (60 - temp_content.getText().toString().length()) + " 字)");
        } else {
            temp_content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(65)});
            if (content.contains("@1@")) {
                // Removes the longest form first so no empty brackets or prefix text remain, e.g.
                // "快递编号[@1@]abc" becomes "abc".
                temp_content.setText(content.replace("快递编号[@1@]", "").replace("[@1@]", "").replace("@1@", ""));
            }
            temp_content_tv.setText("模板内容(还可输入 " + (65 - temp_content.getText().toString().length()) + " 字)");
        }

    }

    /**
     * Runs after every edit; s is the edited text, and content is read from the same field. Only
     * the has-placeholder mode repairs text; both modes refresh the label.
     */
    void showBhChangeText(String s) {
        String content = temp_content.getText().toString();
        if (rid == R.id.hasbh) {
            // Nothing is repaired when the placeholder is intact, or when the text is over 59
            // characters, since each repair adds one character and must stay within the 60 limit.
            if (content.contains("@1@") || content.length() > 59) {
            } else {
                // 补全被部分删除的 @1@ 占位符
                if (content.contains("@1")) {
                    // Example: deleting the last @ from "[@1@]" leaves "[@1]"; replacing "@1"
                    // restores "[@1@]". replace changes every occurrence in the text, not just the
                    // damaged one.
                    content = content.replace("@1", "@1@");
                } else if (content.contains("1@")) {
                    content = content.replace("1@", "@1@");
                } else if (content.contains("@@")) {
                    content = content.replace("@@", "@1@");
                }
                // setText re-enters this watcher; the repaired text then contains @1@, so the
                // second pass changes nothing and the recursion ends.
                if (s != null && !s.equals(content)) {
                    temp_content.setText(content);
                }
            }
            temp_content_tv.setText("模板内容(还可输入 " + (60 - temp_content.getText().toString().length()) + " 字)");
        } else {
            temp_content_tv.setText("模板内容(还可输入 " + (65 - temp_content.getText().toString().length()) + " 字)");
        }
    }

    /**
     * SaveTempInfo serves as both the request entity and the callback; parameters are read from
     * the fields at this moment, so later edits are not sent.
     */
    private void commSaveTempInfo() {
        ProgressDialog.showDialog(this, "正在保存...", false);
        SaveTempInfo query = new SaveTempInfo();
        query.getHttp().setHttpParams(query.getHttpParams());
        HttpComm httpComm = new HttpComm();
        httpComm.setHttpCallBack(query);
        httpComm.setHttpEntity(query);
        httpComm.setHttpExecute(new AsyncExecute());
        httpComm.request();
    }

    @Override
    protected void onDestroy() {
        // Closes the progress dialog so it does not outlive the activity if the request is still
        // pending.
        ProgressDialog.closeDialog();
        super.onDestroy();
    }

    /**
     * @说明：保存模板的请求与回调
     */
    private class SaveTempInfo implements IHttpEntity, IHttpCallBack {
        /**
         * Built once in the constructor and also read in fail to get the status code.
         */
        private Http http;

        public SaveTempInfo() {
            String url = "https://www.sample-courier.example/";
            url += "client_savetemp.html";
            // The session id from ActiveContext is appended to the URL path as a jsessionid
            // parameter.
            url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();

            http = new Http();
            http.setUrl(url);
            http.setType("post");

            // Connect timeout, in the same units as the read timeout below.
            http.setConnectTimeout(10);
            http.setSoTimeout(60); // 在等待服务器响应读取数据时的超时时间．单位是s.
        }

        @Override
        public void success(String result) {
            // Re-enabled before parsing, so the user can retry if the response is rejected or
            // fails to parse.
            mBtnConfirm.setEnabled(true);
            ProgressDialog.closeDialog();
            try {
                JSONObject retData = PubBiz.checkCommResponse(TeampSaveActivity.this, result);
                // A null result from checkCommResponse leads to no further action here.
                if (retData != null) {
                    PubBiz.showAlertDialog(TeampSaveActivity.this, "模板保存成功", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
							// RESULT_OK tells the caller a template was saved; the activity closes
							// only after the user dismisses the success dialog.
							setResult(Activity.RESULT_OK);
							MesActivity.markReset();
							finish();
                        }
                    });
                }
            } catch (Exception e) {
                PubBiz.showErrorDialog(TeampSaveActivity.this, "响应解析异常", null);
            }
        }

        @Override
        public void fail(Exception e) {
            mBtnConfirm.setEnabled(true);
            ProgressDialog.closeDialog();
            // An exception with status code 0 means no HTTP response arrived and is reported as a
            // timeout; otherwise the message includes the status code.
            if (e != null && http.getStatusCode() == 0) {
                Log.e("expresshandy", "通讯超时！", e);
                PubBiz.showErrorDialog(TeampSaveActivity.this, "通讯超时！", null);
            } else {
                PubBiz.showErrorDialog(TeampSaveActivity.this, "通讯异常[" + http.getStatusCode() + "]", null);
            }
        }

        @Override
        public Http getHttp() {
            return http;
        }

        public List<NameValuePair> getHttpParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            String name = temp_name.getText().toString();
            String content = temp_content.getText().toString();
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("content", content));
            // New templates are sent without an id; only edit mode adds one.
            if (tid != null && !tid.equals("")) {
                params.add(new BasicNameValuePair("id", tid));
            }
            return params;
        }
    }

}
