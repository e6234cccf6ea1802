/*
 * Collects phone numbers for a batch, typed or spoken, tagging each with an area letter, a cell
 * value and a running number. Two preference entries in the "expresshandy" store keep state
 * between visits: input_phone_list holds a JSON array of per-row arrays, and init_area_cell_num
 * holds an [area, cell, num] array. onCreate reloads both, and every edit rewrites them. An
 * 11-character entry or a recognized mobile number from the voice dialog goes through addPhone,
 * which rejects duplicates, inserts at the top and advances the running number. Row edits come
 * back from the list adapter as messages to MyHandler, and a static reference lets clearPhone
 * empty the list from outside.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.qy13.expresshandy.adapter.NumberDataAdapter;
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.util.JsonParser;
import com.qy13.expresshandy.util.PhoneUtil;
import com.qy13.expresshandy.util.PublicUtil;
import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("ShowToast") public class PhoneActivity extends FragmentActivity implements View.OnClickListener {
	private final static String TAG = "index";

	
	private Context mContext;
	private ArrayAdapter<String> adapterAreas;
	private Spinner areaSpinner;
	private EditText cellText;
	private EditText numText;
	private List<String> arealist = new ArrayList<String>();
	private NumberDataAdapter numberAdapter;
	private EditText numberEditView;
	private ListView numberListView;
	private List<HashMap<String, String>> numberList = new ArrayList<HashMap<String, String>>();
	private TextView numberStartTextView;

	private SpeechRecognizer mIat;
	private RecognizerDialog iatDialog;
	private StringBuffer iatText = new StringBuffer();
	private TextView edit_show_text;
	/**
	 * Set in the constructor and cleared in onDestroy only while it still points at the instance
	 * being destroyed, so an older screen's teardown cannot unset a newer one.
	 */
	private static PhoneActivity staticPhoneActivity;
	
	public PhoneActivity(){
		staticPhoneActivity = this;
	}
	
	private static AtomicBoolean hasReset = new AtomicBoolean(true);
	
	/**
	 * Empties the rows of the current screen and resets the start index to 1 but does not rewrite
	 * input_phone_list. It assumes onCreate got far enough to create numberAdapter and
	 * numberStartTextView.
	 */
	public static void clearPhone(){
		// for clear; a destroyed screen has nothing left to clear
		if(staticPhoneActivity == null){
			return;
		}
		staticPhoneActivity.numberList.clear();
		staticPhoneActivity.numberAdapter.notifyDataSetChanged();
		staticPhoneActivity.numberStartTextView.setText("1");
	}
	private void reload(){
		hasReset.compareAndSet(true, false);
	}
	private Toast mToast; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a non-empty mark the screen closes before any view or recognizer exists, which
		// is why onDestroy null-checks the recognizer fields.
		if(ActiveContext.getInstance().getMark() == null || ActiveContext.getInstance().getMark().equals("")){
			this.finish();
			return;
		}
		// A single Toast is reused by showTip, so a new tip replaces the text of the previous one
		// instead of stacking another toast.
		mToast = Toast.makeText(this, "",Toast.LENGTH_SHORT);
		setContentView(R.layout.phone);
		mContext = this;
		initBtnLister();
		
		numText=(EditText)findViewById(R.id.numberEditViewNum);		
		cellText = (EditText)findViewById(R.id.numberEditViewCell);
		TextView cellMakText = (TextView)findViewById(R.id.cellMak);
		cellMakText.setText(ActiveContext.getInstance().getMark());
		
		// Index 0 is a blank entry; then A to Z skipping I, J and O, giving 24 entries (1 blank
		// plus 23 letters).
		arealist.add(" ");
		for (char item = 'A'; item<='Z'; item++) {
			if(item=='I'||item=='J'||item=='O'){
				continue;
			}
			arealist.add(""+item);
		}

		areaSpinner = (Spinner) findViewById(R.id.spinner_area);
		// Any area change saves the header and restamps every existing row with the new area and
		// the current cell.
		areaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// 设置 名称显示
				changeEiteShow();
				changeListShow();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// 将可选内容与ArrayAdapter连接起来
		adapterAreas = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, arealist);

		// 设置下拉列表的风格
		adapterAreas
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// 将adapterAreas 添加到spinner中
		areaSpinner.setAdapter(adapterAreas);

		// 做语音动作
		Log.d(TAG, "============== aaaa" );
		// Both recognizer objects share mInitListener, which only reports a non-zero init code as
		// a tip.
		mIat = SpeechRecognizer.createRecognizer(this, mInitListener);
		iatDialog = new RecognizerDialog(this, mInitListener);

		edit_show_text = (TextView)findViewById(R.id.edit_show_text);
		numberStartTextView = (TextView)findViewById(R.id.numberStartTextView);
		numberEditView = (EditText)findViewById(R.id.numberEditView);
		numberEditView.addTextChangedListener(watcher);

		// The adapter is given a MyHandler so that edits made inside list rows are applied back to
		// this activity's numberList.
		numberAdapter = new NumberDataAdapter(mContext,numberList,new MyHandler());
		numberListView = (ListView)findViewById(R.id.numberListView);
		// Rows are loaded before the field watchers are attached and before initAreaCellNum runs.
		// Restoring the cell therefore fires watcherEditCell, which re-saves the header and
		// restamps the loaded rows.
		intiPhoneList();
		
		//数量改变时更新显示
		numText.addTextChangedListener(watcherEdit);
		cellText.addTextChangedListener(watcherEditCell);
		
		//add phone list
		numberListView.setAdapter(numberAdapter);
		
		initAreaCellNum();
		
	}
	
	void initBtnLister(){
		this.findViewById(R.id.img_num_reduce).setOnClickListener(this);
		this.findViewById(R.id.img_num_add).setOnClickListener(this);
		this.findViewById(R.id.voiceInputBtn).setOnClickListener(this);
	}
	
	/**
	 * Serializes each row with PhoneUtil.dateMap2JA into one JSON array and replaces
	 * input_phone_list with it. The start index is shown as size plus one, so with 3 rows it shows
	 * 4.
	 */
	void refreshPhoneList(){
		JSONArray ja = new JSONArray();

		for (int i = 0; i < numberList.size(); i++) {
			HashMap<String, String> dataMap = numberList.get(i);
			JSONArray ja_item = PhoneUtil.dateMap2JA(dataMap);
			ja.put(ja_item);
		}		
		ResUtil.setStringToPreferences(this, "expresshandy", "input_phone_list", ja.toString());
		
		// update Number starter index
		numberStartTextView.setText(String.valueOf(numberList.size() + 1));
		
	}

	/**
	 * An empty stored string means nothing was saved. If parsing fails partway, rows read before
	 * the error stay in the list and the error is only logged.
	 */
	void intiPhoneList() {
		String inputJson = ResUtil.getStringFromPreferences(this, "expresshandy", "input_phone_list", "");
		if (!inputJson.equals("")) {
			try {
				JSONArray ja = new JSONArray(inputJson);
				numberList.clear();
				for (int i = 0; i < ja.length(); i++) {
					HashMap<String, String>  dataMap = PhoneUtil.ja2map( ja.getJSONArray(i));
					numberList.add(dataMap);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		// update Number starter index
		numberStartTextView.setText(String.valueOf(numberList.size() + 1));
	}	
	
	/**
	 * The saved array is [area, cell, num]; optString falls back to an empty string for any
	 * missing slot. Setting cell and num here fires their watchers, which save the header again.
	 */
	void initAreaCellNum() {
		String inputJson = ResUtil.getStringFromPreferences(this, "expresshandy", "init_area_cell_num", "");
		if (!inputJson.equals("")) {
			try {
				JSONArray ja = new JSONArray(inputJson);
				edit_show_text.setText(PhoneUtil.jaInit2Detail(ja));
				areaSpinner.setSelection(arealist.indexOf(ja.optString(0,"")));
				cellText.setText(ja.optString(1,""));
				numText.setText(ja.optString(2,""));
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}
	
	
	
	/**
	 * Stamps the phone with the current area, cell and num. The duplicate test is left to
	 * PublicUtil.isExists, which receives the phone, the current num and the rows.
	 */
	void addPhone(String phone){
		String _area = areaSpinner.getSelectedItem().toString();
		String _cell = cellText.getText().toString();
		String _num = numText.getText().toString();				
		if(!PublicUtil.isExists(phone, _num ,numberList , -1)){						
			
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("itemPhone", phone);
			map.put("area", _area);
			map.put("cell", _cell);
			map.put("num", _num);
			// After a successful add the running number advances, so 7 becomes 8, while an empty
			// field stays empty. This setText fires watcherEdit, which saves the new header.
			numText.setText(numText.getText().toString().equals("")?"":String.valueOf(Integer.parseInt(numText.getText().toString()) + 1));
			
			// add row in top
			numberList.add(0, map);
			// Rows are inserted at index 0, so the list shows the newest first while the start
			// index still counts all rows.
			numberAdapter.notifyDataSetChanged();
			
			// save in preference
			refreshPhoneList();
			// Clearing the field re-fires the watcher with length 0, which does nothing, and
			// leaves the field ready for the next number.
			numberEditView.setText("");
		}else{
			showTip("重复的手机号和位置添加失败!");
			numberEditView.setText("");
		}	
		
	}
	
	private TextWatcher watcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Exactly 11 characters triggers addPhone. Since addPhone always clears the field, the
			// next number starts from empty.
			if(s.toString().length()==11){
				addPhone(s.toString());
			}
		}
	};
	
	private TextWatcher watcherEdit = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// A num change only refreshes and saves the header; existing rows keep the num they
			// were added with.
			changeEiteShow();
		}
	};
	
	private TextWatcher watcherEditCell = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Unlike a num change, a cell change also restamps every row and re-saves the list.
			changeEiteShow();
			changeListShow();
		}
	};
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Shows the combined header from area, cell and num, then stores the same three values as a
	 * JSON array in slots 0 to 2 of init_area_cell_num.
	 */
	void changeEiteShow(){
		String _area = areaSpinner.getSelectedItem().toString();
		String _cell = cellText.getText().toString();
		String _num = numText.getText().toString();
		
		edit_show_text.setText(PhoneUtil.getDetail(_area, _cell, _num));

		// 写入 preference
		JSONArray ja = new JSONArray();
		try {
			ja.put(0,_area);
			ja.put(1,_cell);
			ja.put(2,_num);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}

		ResUtil.setStringToPreferences(mContext, "expresshandy", "init_area_cell_num", ja.toString());
		
	}
	
	/**
	 * Updates each row map in place, so the adapter shows the new area and cell after the notify,
	 * then saves the whole list. The start index is left alone because the row count does not
	 * change.
	 */
	void changeListShow(){
		String _area = areaSpinner.getSelectedItem().toString();
		String _cell = cellText.getText().toString();
		
		JSONArray ja = new JSONArray();

		for (int i = 0; i < numberList.size(); i++) {
			HashMap<String, String> dataMap = numberList.get(i);
			dataMap.put("area", _area);
			dataMap.put("cell", _cell);
			JSONArray ja_item = PhoneUtil.dateMap2JA(dataMap);
			ja.put(ja_item);
		}
		
		
		// 刷新数据集
		numberAdapter.notifyDataSetChanged();

		// 更新prefrence中的内容
		ResUtil.setStringToPreferences(this, "expresshandy",
				"input_phone_list", ja.toString());
		
		
	}

	@Override
	public void onClick(View v) {
		String numValue = numText.getText().toString();
		int num=0;
		switch (v.getId()) {
			// Decrements with a floor of 1: 3 becomes 2, while 1 and an empty field both become 1.
			case R.id.img_num_reduce:
				v.setClickable(true);
				if(numValue==null||numValue.equals("")){
					numText.setText("1");
				}else{
					num=Integer.parseInt(numValue);
					if(num>1)
					{
						num=num-1;
						numText.setText(String.valueOf(num));
					}
					else
					{
						numText.setText("1");
					}
					changeEiteShow();
				}
				break;
			// An empty field starts at 1; otherwise the value grows by one, so 4 becomes 5.
			case R.id.img_num_add:
				v.setClickable(true);
				
				if(numValue==null||numValue.equals("")){
					numText.setText("1");
				}else{
					num=Integer.parseInt(numValue);
					num=num+1;
					numText.setText(String.valueOf(num));
					changeEiteShow();
				}
							
				break;
			case R.id.voiceInputBtn:{
				// 清除焦点
				if(this.getCurrentFocus() != null){
					this.getCurrentFocus().clearFocus();
				}
				
				// Offline mode (status 0) needs the separately installed speech service. If it is
				// missing, confirming opens the address held in ActiveContext, and cancelling does
				// nothing.
				if(ActiveContext.getInstance().getOnlineStatus() == 0 && !SpeechUtility.getUtility().checkServiceInstalled() ){
					String msg = "您目前还未安装 讯飞语音+，无法使用离线语音功能，您可以到管理界面将语音设置成在线模式， 或点击确定进入下载，然后在讯飞语音+设置界面下载并安装离线语音包！";
					PubBiz.showConfirmDialog(this, msg , new DialogInterface.OnClickListener() {     
	                    @Override     
	                    public void onClick(DialogInterface dialog, int which) {  
	                    	Uri uri = Uri.parse(ActiveContext.getInstance().getXunfei());         
		                    Intent it = new Intent(Intent.ACTION_VIEW, uri);   
		                    startActivity(it);
	                    }  
					}, new DialogInterface.OnClickListener() {     
						@Override     
						public void onClick(DialogInterface dialog, int which) {  
						}	
					});	
				}else{				
					// setParam reads the online status on every press. iatText is emptied because
					// onResult keeps appending partial results until the last one arrives.
					setParam();
					// 显示听写对话框
					iatText.setLength(0);
					iatDialog.setListener(recognizerDialogListener);					
					iatDialog.show();
					
				}
				
			}
		}
	}
	
	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
			if (code != 0) {
				showTip("初始化失败,错误码："+code);
			}
		}
	};
	/**
	 * 听写UI监听器
	 */
	private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {
		
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			
			// Partial results accumulate, and only the final callback converts the text with
			// str2phone and checks it. A valid mobile number is added directly. Otherwise text of
			// 9 or more characters is put into the number field for editing, and any non-blank
			// text is reported.
			iatText.append(JsonParser.parseIatResult(results.getResultString()));
			if (!isLast) {
				return;
			}
			String text = iatText.toString();
			
			text = PublicUtil.str2phone(text);
			
			
			if(PublicUtil.chekMobilePhone(text)){
				addPhone(text);
			}else{
				
				if(text.length()>=9){
					numberEditView.setText(text);
				}
				if(!text.trim().equals("")){
					showTip((ActiveContext.getInstance().getOnlineStatus()==0?"离线":"在线")+"识别无效手机号【" + text + "】");
				}
				
			}
			
		}
	
		/**
		 * 识别回调错误.
		 */
		public void onError(SpeechError error) {
			showTip( (ActiveContext.getInstance().getOnlineStatus()==0?"离线":"在线") + "语音识别异常！");
		}
	
	};
	
	/**
	 * Status 1 sets cloud dictation in Chinese without punctuation, with start and end silence
	 * limits of 4000 and 1000. Any other status uses the local engine and passes the grammar file,
	 * audio path and result format in one combined params string.
	 */
	public void setParam( ){
		if(ActiveContext.getInstance().getOnlineStatus() == 1){
			// 清空参数
			mIat.setParameter("params", null);
			
			// 设置语言
			mIat.setParameter("language", "zh_cn");
			String lag = "zh_cn" ;
			// 设置语言区域
			mIat.setParameter("accent",lag);
			// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
			String vad_bos = "4000";
			
			if(vad_bos != null){
				mIat.setParameter("vad_bos",vad_bos);
			}
			
			// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
			String vad_eos = "1000";
			if(vad_eos != null){
				mIat.setParameter("vad_eos", vad_eos);
			}
			
			// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
			String asr_ptt = "0";
			
			if(asr_ptt != null){
				mIat.setParameter("asr_ptt", asr_ptt);
			}
			
			mIat.setParameter("asr_audio_path", Environment.getExternalStorageDirectory()+"/iflytek/" + 
					"wavaudio.pcm");
		}else{
			// 清空参数
			mIat.setParameter("params", null);
			
			String vad_bos = "4000";
			
			if(vad_bos != null){
				mIat.setParameter("vad_bos",vad_bos);
			}
			
			// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
			String vad_eos = "1000";
			if(vad_eos != null){
				mIat.setParameter("vad_eos", vad_eos);
			}
			mIat.setParameter("engine_type","local");
			mIat.setParameter("mixed_threshold","30");
			// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
			String asr_ptt = "0";
			
			if(asr_ptt != null){
				mIat.setParameter("asr_ptt", asr_ptt);
			}
			String cloud_grammar = "";
			String local_grammar = "sms.irf";
			
			if( null != local_grammar ){
				// The finished string is local_grammar=sms.irf,asr_audio_path=<external
				// storage>/iflytek/wavaudio.pcm,result_type=json,nlp_version=2.0.
				cloud_grammar += "local_grammar=" + local_grammar + ",";
			}
			cloud_grammar += "asr_audio_path="+ Environment.getExternalStorageDirectory()+"/iflytek/" + 
					"wavaudio.pcm";
			cloud_grammar += ",result_type=json,nlp_version=2.0";
			mIat.setParameter("params", cloud_grammar);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(staticPhoneActivity == this){
			staticPhoneActivity = null;
		}
		// onCreate may have finished early without creating the recognizer
		if(iatDialog != null){
			iatDialog.cancel();
			iatDialog.destroy();
		}
		if(mIat != null){
			mIat.cancel();
			mIat.destroy();
		}
	}
	
	private void showTip(String str){
		mToast.setText(str);
		mToast.show();
	}
	
	@SuppressLint("HandlerLeak")
	public class MyHandler extends Handler{
	    @Override
	    public void handleMessage(Message msg) {
	        Bundle bundle = msg.getData();
	        int position = bundle.getInt("position");
	        int opt = bundle.getInt("opt");// 1:修改手机号
	        int has = bundle.getInt("has");
	        String value = bundle.getString("value");
	        if(numberList!=null&&numberList.size()>0)
	        {
	        	HashMap<String, String> dataMap = numberList.get(position);
	            if(opt==1)
	            {
	            	if(has==1){
	            		showTip("重复的手机号和快递号，编辑失败！");
	            		dataMap.put("itemPhone", "");
	            		refreshPhoneList();
	            	}else{
	            		dataMap.put("itemPhone", value);
	            		refreshPhoneList();
	            	}
		            
	            }else if(opt==2)
	            {
	            	if(has==1){
	            		showTip("重复的手机号和快递号，编辑失败！");
	            		dataMap.put("itemPhone", "");
	            		refreshPhoneList();
	            	}else{
	            		dataMap.put("num", value);
	            		refreshPhoneList();
	            	}
		            
	            }
	        }

	        super.handleMessage(msg);
	    }
	}
	
}
