/*
 * Shows the user's message templates in a swipe-to-act list and runs add, edit, delete and move-up
 * against the server. The list is loaded by commQueryMessageTemplate when the activity is created,
 * and again whenever the template editor returns; each load fills mContentList, which the adapter
 * displays. Swipe callbacks store the chosen row index in delID, and the delete and move-up
 * requests read that shared index twice: when building their parameters and again when updating
 * the list on success. Each request is a private class that both describes the request and handles
 * its reply, run by a HttpComm with AsyncExecute, and a progress dialog stays open until success
 * or fail closes it.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.qy13.expresshandy.deletesilde.ActionSheet;
import com.qy13.expresshandy.deletesilde.MyAdapter;
import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.util.GZipUtils;
import com.qy13.expresshandy.util.PublicUtil;
import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;
import com.qy13.expresshandy.widget.DelSlideListView;
import com.qy13.expresshandy.widget.ListViewonSingleTapUpListenner;
import com.qy13.expresshandy.widget.OnDeleteListioner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 功能描述：模板管理类
 */
public class TemplateActivity extends Activity implements OnDeleteListioner ,ListViewonSingleTapUpListenner, ActionSheet.OnActionSheetSelected, DialogInterface.OnCancelListener{

	private Button btn_add_temp, btn_back;
	private Toast mToast;
	private MyAdapter mMyAdapter;
	private DelSlideListView mDelSlideListView;
	/**
	 * Rows shown by mMyAdapter, in server order, so a row's screen position is its index here;
	 * each map holds name, content, id and a status display string.
	 */
	private List<HashMap<String, String>> mContentList = new ArrayList<HashMap<String, String>>();
	/**
	 * Index into mContentList of the row last swiped for delete or move-up; it is set before the
	 * request is built and read again in that request's success handler.
	 */
	int delID = 0;

	@SuppressLint("ShowToast")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_template_list);
		// One reusable toast, so repeated taps replace its text instead of queuing new toasts.
		mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		mDelSlideListView = (DelSlideListView) findViewById(R.id.listv);
		mMyAdapter = new MyAdapter(this, mContentList);
		mDelSlideListView.setAdapter(mMyAdapter);
		mDelSlideListView.setDeleteListioner(this);
		mDelSlideListView.setSingleTapUpListenner(this);
		mMyAdapter.setOnDeleteListioner(this);
		btn_add_temp = (Button) findViewById(R.id.btn_add_temp);
		btn_back = (Button) findViewById(R.id.btn_back);
		mDelSlideListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mToast.setText("请向左滑动一行进行编辑、删除等操作！");
				mToast.show();
			}
		});
		//------------------跳转到新增页面------------------------------
		btn_add_temp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(TemplateActivity.this, TeampSaveActivity.class);
				// op 0 asks the editor to create a template, while edite passes op 1 with the
				// row's fields; request code 1 leads to onActivityResult, which reloads the list.
				intent.putExtra("op", "0");
				startActivityForResult(intent, 1);
			}
		});
		// --------------返回按钮------------------------------
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		commQueryMessageTemplate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads for any result code, including a cancelled editor, so the list always reflects
		// the server after returning.
		commQueryMessageTemplate();
	}

	@Override
	public void onSingleTapUp() {}
	
	@Override
	public boolean isCandelete(int position) {
		// Every row may be swiped for actions.
		return true;
	}
	
	@Override
	public void onDelete(int ID) {
		this.delID = ID;
		// The row index is stored first because the sheet's button callback, onClick, receives
		// only the button number.
		ActionSheet.showSheet(this, this, this);
	}

	@Override
	public void onBack() {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(int whichButton) {
		// Only button 0 acts; any other choice leaves both the list and delID unchanged.
		switch (whichButton) {
		case 0:
			commDeleteMessageTemplate();
			break;
		}
	}
	
	/**
	 * 功能描述 ： 删除 消息模板
	 */
	private void commDeleteMessageTemplate() {
		String tid = mContentList.get(delID).get("id");
		// The local check runs first: a template with saved unsent numbers is refused without
		// contacting the server, and reload resets the swiped row.
		boolean b = this.checkTempIsCanOpt(tid);
		if(!b){
			PubBiz.showErrorDialog(this, "该模板下还保存有短信未发送，请先清理或者发送后再执行此操作！", null);
			if (mDelSlideListView != null) 
				mDelSlideListView.reload();
		}else{
			ProgressDialog.showDialog(this, "正在删除...", false);
    		DeleteMessageTemplate query = new DeleteMessageTemplate();
    		// Parameters must be copied into the Http object before request() runs; getHttpParams
    		// reads the template id at delID at this moment.
    		query.getHttp().setHttpParams(query.getHttpParams());
    		HttpComm httpComm = new HttpComm();
    		httpComm.setHttpCallBack(query);
    		httpComm.setHttpEntity(query);
    		httpComm.setHttpExecute(new AsyncExecute());
    		httpComm.request();
		}
	}

	/**
	 * 功能描述 ： 上移 消息模板
	 */
	private void upMessageTemplate() {
		ProgressDialog.showDialog(this, "正在处理...", false);
		UpMessageTemplate query = new UpMessageTemplate();
		query.getHttp().setHttpParams(query.getHttpParams());
		HttpComm httpComm = new HttpComm();
		httpComm.setHttpCallBack(query);
		httpComm.setHttpEntity(query);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}
	
	/**
	 * 通讯接口：查询 消息模板列表
	 */
	private void commQueryMessageTemplate() {
		ProgressDialog.showDialog(this, "正在加载模板...", false);
		QueryMessageTemplate query = new QueryMessageTemplate();
		query.getHttp().setHttpParams(query.getHttpParams());
		HttpComm httpComm = new HttpComm();
		httpComm.setHttpCallBack(query);
		httpComm.setHttpEntity(query);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}

	/**
	 * 功能描述： 查询 消息模板列表
	 */
	@SuppressWarnings("unused")
    private class QueryMessageTemplate implements IHttpEntity, IHttpCallBack {
		private Http http;

		public QueryMessageTemplate() {
			String url = "https://www.parcel-service.example/";
			url += "client_templist.html";
			url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();
			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		@Override
		public void success(String result) {
		    ProgressDialog.closeDialog();
			try {
			    // The reply is decompressed because the request sends gzip=1. It is then passed to
			    // the common response check, and when that check returns null the list is left as
			    // it was.
			    String s = GZipUtils.decompress(result);
			    JSONObject retData = PubBiz.checkCommResponse(TemplateActivity.this, s);
    			if(retData != null){
    				JSONArray tempList = retData.getJSONArray("list");
    				// The list is replaced rather than merged, so after an add, edit or delete it
    				// shows exactly the server's current templates.
    				mContentList.clear();
    				for(int i = 0; i < tempList.length(); i++){
    				    JSONObject temp = new JSONObject(tempList.get(i).toString());
    				    HashMap<String, String> dataMap = new HashMap<String, String>();
    				    dataMap.put("name", temp.getString("name"));
    				    dataMap.put("content", temp.getString("content"));
    				    dataMap.put("id", temp.getString("id"));
    				    // The numeric status is stored as display text from PublicUtil, not as the
    				    // number.
    				    dataMap.put("status", PublicUtil.getTempStatusStr(temp.getInt("status")));
    				    mContentList.add(dataMap);
    				}
                	mMyAdapter.notifyDataSetChanged();
                	if (mDelSlideListView != null) mDelSlideListView.reload();
                	// Called after every successful change to the template list, here and in the
                	// delete and move-up handlers.
                	MesActivity.markReset();
    			}
			} catch (JSONException e) {
                PubBiz.showErrorDialog(TemplateActivity.this, "响应解析异常", null);
            }
		}

		@Override
		public void fail(Exception e) {
			ProgressDialog.closeDialog();
		    // An exception together with status code 0 is reported as a timeout; any other failure
		    // shows the received status code.
		    if (e != null && http.getStatusCode() == 0) {
		        Log.e("expresshandy" , "通讯超时！", e);
		        PubBiz.showErrorDialog(TemplateActivity.this, "通讯超时！", null);
        	}else{
            	PubBiz.showErrorDialog(TemplateActivity.this, "通讯异常[" + http.getStatusCode() + "]", null);
        	}
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("gzip", "1"));
			return params;
		}

		@Override
		public Http getHttp() {
			return http;
		}
		
	}
	
	/**
	 * 功能描述： 删除一个消息模板
	 */
	@SuppressWarnings("unused")
    private class DeleteMessageTemplate implements IHttpEntity, IHttpCallBack {
		private Http http;

		public DeleteMessageTemplate() {
			String url = "https://www.parcel-service.example/";
			url += "client_deltemp.html";
			url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();
			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		@Override
		public void success(String result) {
		    ProgressDialog.closeDialog();
		    // Unlike the list query, this reply goes to the check without decompression, since no
		    // gzip parameter is sent.
		    JSONObject retData = PubBiz.checkCommResponse(TemplateActivity.this, result);
			if(retData != null){
			    // delID still holds the swiped row, so the index removed here is the same one
			    // whose id was sent.
			    mContentList.remove(delID);
			    mDelSlideListView.deleteItem();
			    mMyAdapter.notifyDataSetChanged();
			    MesActivity.markReset();
			}
		}

		@Override
		public void fail(Exception e) {
		    ProgressDialog.closeDialog();
		    if (e != null && http.getStatusCode() == 0) {
		        Log.e("expresshandy" , "通讯超时！", e);
		        PubBiz.showErrorDialog(TemplateActivity.this, "通讯超时！", null);
        	}else{
            	PubBiz.showErrorDialog(TemplateActivity.this, "通讯异常[" + http.getStatusCode() + "]", null);
        	}
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", mContentList.get(delID).get("id")));
			return params;
		}

		@Override
		public Http getHttp() {
			return http;
		}
	}
	
	/**
	 * 功能描述：上移 消息模板
	 */
	@SuppressWarnings("unused")
    private class UpMessageTemplate implements IHttpEntity, IHttpCallBack {
		
		private Http http;

		public UpMessageTemplate() {
			String url = "https://www.parcel-service.example/";
			url += "client_tempup.html";
			url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();
			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(60);
		}

		@SuppressWarnings("unchecked")
        @Override
		public void success(String result) {
			ProgressDialog.closeDialog();
			JSONObject retData = PubBiz.checkCommResponse(TemplateActivity.this, result);
			if (retData != null) {
				// Swaps the row with the one above it: for delID 2 in [A,B,C], C is inserted at 1,
				// giving [A,C,B,C], then removing index 3 drops the old C, leaving [A,C,B].
				HashMap<String, String> d2 = mContentList.get(delID);
				mContentList.add(delID-1, d2);
                mContentList.remove(delID+1);
                mMyAdapter.notifyDataSetChanged();
                mDelSlideListView.reload();
                MesActivity.markReset();
			}
		}

		@Override
		public void fail(Exception e) {
			ProgressDialog.closeDialog();
		    if (e != null && http.getStatusCode() == 0) {
		        Log.e("expresshandy" , "通讯超时！", e);
		        PubBiz.showErrorDialog(TemplateActivity.this, "通讯超时！", null);
        	}else{
            	PubBiz.showErrorDialog(TemplateActivity.this, "通讯异常[" + http.getStatusCode() + "]", null);
        	}
		}
		
		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", mContentList.get(delID).get("id")));
			return params;
		}

		@Override
		public Http getHttp() {
			return http;
		}
	}

	// 删除判断规则 若该模版下还有保存未发送的短信, 不能删除
	private boolean checkTempIsCanOpt(String tid) {
		// save_phone_list is a JSON object keyed by template id, where each value is an array of
		// saved numbers; when the preference is absent, the check allows the operation.
		String savePhoneList = ResUtil.getStringFromPreferences(this, "expresshandy", "save_phone_list", null);
		if(savePhoneList != null){
			try {
				JSONObject jsonSaveOb = new JSONObject(savePhoneList);
				// Any non-empty array for this id blocks the operation, while a missing key or an
				// empty array allows it; if parsing fails, an error dialog is shown and the method
				// returns true.
				if(jsonSaveOb.has(tid) && (jsonSaveOb.getJSONArray(tid)!=null && jsonSaveOb.getJSONArray(tid).length()>0)){
					return false;
				}
			} catch (JSONException e) {
				PubBiz.showErrorDialog(this, "解析号码异常!", null);
			}
		}
		return true;
	}
	
	@Override
	public void edite(int ID) {
		Intent intent = new Intent();
		intent.setClass(this, TeampSaveActivity.class);
		intent.putExtra("op", "1");
		// The extras carry the row's current fields so the editor opens pre-filled; op 1 marks
		// this as an edit of that id.
		intent.putExtra("id", mContentList.get(ID).get("id"));
		intent.putExtra("name", mContentList.get(ID).get("name"));
		intent.putExtra("content", mContentList.get(ID).get("content"));
		startActivityForResult(intent, 1);
	}
	
	@Override
    protected void onDestroy() {
        // Closes any dialog still open from a pending request, so it is not left attached to the
        // destroyed activity.
        ProgressDialog.closeDialog();
        super.onDestroy();
    }

	@Override
	public void upPositon(int ID) {
	    delID = ID;
	    // The first row has nothing above it, so index 0 sends no request and only resets the
	    // swiped row.
	    if (delID > 0)
	        upMessageTemplate();
	    else
	        if (mDelSlideListView != null) mDelSlideListView.reload();
	}

}
