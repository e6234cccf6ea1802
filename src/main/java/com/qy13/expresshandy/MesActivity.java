/*
 * Lets the user pick an SMS template fetched from the server, move staged phone numbers into a
 * per-template saved list, clear them, and submit them to the server. Numbers are staged under the
 * preference key "input_phone_list" as an array of rows whose first element is the phone.
 * savePhoneList moves them into "save_phone_list", an object mapping each template id to an array
 * of [phone, detail] pairs, and SendMessage compresses and posts that data. QueryMessageTemplate
 * fills jsonTemplteList, and templeIndex, set by the spinner, picks the template id for every
 * per-template action. Each button disables itself and is re-enabled by a dialog callback or a
 * network callback.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.util.GZipUtils;
import com.qy13.expresshandy.util.PhoneUtil;
import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.view.ProgressDialog;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every action reads the staged and saved lists fresh from preferences instead of keeping them in
 * fields, so those preferences carry the state between actions and across instances.
 */
@SuppressLint("ShowToast")
public class MesActivity extends FragmentActivity implements View.OnClickListener{
	private Spinner spinner_temple;
	private TextView messageInput;
	private ArrayAdapter<String> adapter;
	/**
	 * Templates from the last successful query, each an object with id, name and content. It
	 * starts empty so the length checks work before the query returns, and it is replaced as a
	 * whole on each success.
	 */
	private JSONArray jsonTemplteList = new JSONArray();
	/**
	 * Index of the selected template within jsonTemplteList. The spinner sets it and each
	 * successful query resets it to 0; every per-template action turns it into a template id.
	 */
	int templeIndex = 0 ;
	/**
	 * Latest constructed instance, so the static checkAndReset and the query callback can reach
	 * it; each new instance overwrites it.
	 */
	private static MesActivity staticMesActivity;
	/**
	 * Starts true and is set true again by the constructor and by markReset; reload consumes it
	 * with compareAndSet so one reset leads to exactly one template query.
	 */
	private static AtomicBoolean hasReset = new AtomicBoolean(true);
	/**
	 * Chooses which payload SendMessage builds and which list is cleared after a successful send;
	 * each send button sets it before running its checks.
	 */
	private boolean isSendAll = false;
	/**
	 * Only raises the flag; the query runs at the next reload.
	 */
	public static void markReset(){
		hasReset.set(true);
	}
	/**
	 * Requires that an instance has been constructed; the query is made only if the flag was
	 * raised since the last reload.
	 */
	public static void checkAndReset(){
		staticMesActivity.reload();
	}
	public MesActivity() {
		staticMesActivity = this;
		hasReset.set(true);
	}

	/**
	 * Buttons are wired before reload so the first template query starts once the layout exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		findViewById(R.id.savePhoneBtn).setOnClickListener(this);
		findViewById(R.id.cancelPhoneBtn).setOnClickListener(this);
		findViewById(R.id.sendMesBtn).setOnClickListener(this);
		findViewById(R.id.sendMesAllBtn).setOnClickListener(this);
		reload();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.savePhoneBtn:
				btnSave_click();
				break;
			case R.id.cancelPhoneBtn:
				btnClear_click();
				break;
			case R.id.sendMesBtn:
				btnSend_click();
				break;
			case R.id.sendMesAllBtn:
				btnSendAll_click();
				break;
		}
	}
	/**
	 * Closes any progress dialog still open from a pending request before the activity goes away.
	 */
	@Override
	protected void onDestroy() {
		ProgressDialog.closeDialog();
		super.onDestroy();
	}
	/**
	 * Calls the query through staticMesActivity, so the request and its callbacks target the
	 * latest instance.
	 */
	private void reload(){
		/* 原子比较器 保证方法只会做一次 */
		if(hasReset.compareAndSet(true, false)){
			/* 模板查询 */
			staticMesActivity.commQueryMessageTemplate();
		}
	}
	
	/* 刷新页面 */
	private void showContent(List<String> listName,final List<String> listContext,int index) {
		// listName and listContext are parallel lists. When they are empty nothing is drawn and
		// the spinner keeps no adapter, so callers rely on the jsonTemplteList length checks
		// instead. index picks the initial text, e.g. 0 shows the first template's content.
		if (listContext != null && listContext.size() != 0) {
			spinner_temple = (Spinner) findViewById(R.id.spinner_temple);
			messageInput = (TextView) findViewById(R.id.messageInput);
			messageInput.setText(listContext.get(index));

			adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, listName);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_temple.setAdapter(adapter);
			spinner_temple.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// templeIndex is updated before showSmsRecord, because that method looks up
					// the template id through it.
					templeIndex = position;
					messageInput.setText(listContext.get(position));
					showSmsRecord();
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}
	/* 统计当前记录 */
	private void showSmsRecord() {
		// cur counts the saved entries under the selected template and all counts every saved
		// entry, e.g. {"7":[a,b],"9":[c]} with template 7 selected shows 2 and 3.
		String savePhoneList = ResUtil.getStringFromPreferences(this,
				"expresshandy",
				"save_phone_list", null);
		// Shows zero counts when nothing is saved or no templates have loaded, which also keeps
		// get(templeIndex) below from running on an empty list.
		if (savePhoneList == null || this.jsonTemplteList == null || this.jsonTemplteList.length() == 0) {
			((TextView) findViewById(R.id.lblSmsRecord)).setText("当前模板保存：0条"
					+ "  ,     共保存 ：0条");
			return;
		}
		try {
			int cur = 0;
			int all = 0;
			JSONObject jsonSavePhones = new JSONObject(savePhoneList);

			Log.e("expresshandy", " jsonSavePhones >>" + jsonSavePhones);
			// Builds a separate JSONObject from the element's string form before reading its id.
			JSONObject jsonTemplate = new JSONObject(jsonTemplteList.get(templeIndex).toString());
			Log.e("expresshandy", " jsonTemplate >>" + jsonTemplate);
			String tid = jsonTemplate.getString("id");
			Log.e("expresshandy", " tid >>" + tid.length());

			/* 遍历当前模板 */
			Iterator<?> it = jsonSavePhones.keys();
			while (it.hasNext()) {
				String key = it.next().toString();
				Log.e("expresshandy", " @key:" + key);
				int count = jsonSavePhones.getJSONArray(key).length();
				Log.e("expresshandy", " @count:" + count);
				all = all + count;
				// Ids are compared ignoring case, the same way checkTempIsCanOpt matches them.
				if (key.equalsIgnoreCase(tid)) {
					cur = cur + count;
				}
			}
			((TextView) findViewById(R.id.lblSmsRecord)).setText("当前模板保存：" + cur
					+ "条  ,     共保存 ：" + all + "条");
		} catch (JSONException e) {
			Log.e("expresshandy", " eee >>", e);
			PubBiz.showErrorDialog(this, "读取有误！", null);
		}
	}
	/* 检查模板未审核的时候不能发送 */
	private boolean checkTempIsCanOpt() {
		// Returns false as soon as a saved template id is not among the loaded templates, which
		// come from the query made with status=1. Returns true when nothing is saved, and also
		// after showing the error dialog if the saved text cannot be parsed.
		String savePhoneList = ResUtil.getStringFromPreferences(this,
				"expresshandy",
				"save_phone_list", null);
		JSONObject jsonSaveOb;
		try {
			if (savePhoneList != null) {
				jsonSaveOb = new JSONObject(savePhoneList);
				Iterator<?> it = jsonSaveOb.keys();
				while (it.hasNext()) {
					String key = it.next().toString();
					boolean isok = false;
					for (int i = 0; i < jsonTemplteList.length(); i++) {
						if (jsonTemplteList.getJSONObject(i).getString("id").equalsIgnoreCase(key)) {
							isok = true;
						}
					}
					if (!isok) {
						return false;
					}
				}
			}
		} catch (JSONException e) {
			PubBiz.showErrorDialog(this, "解析号码异常!", null);
		}

		return true;
	}
	/* 保存 */
	private void btnSave_click() {
		// The button is disabled first, and every exit below re-enables it either directly or from
		// a dialog callback, so any new exit path must do the same.
		findViewById(R.id.savePhoneBtn).setEnabled(false);

		// 检查导入格式

		String inputPhoneList = ResUtil.getStringFromPreferences(this,
				"expresshandy",
				"input_phone_list", null);

		if (inputPhoneList == null) {
			PubBiz.showAlertDialog(this, "您尚未添加号码，请先添加！",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.savePhoneBtn).setEnabled(true);
						}
					});
			return;
		}
		/* 检查号码有效性 */
		try {
			// Rows whose phone is non-empty but shorter than 11 characters are reported by
			// position counted from the end, jo.length() - i: with 3 rows and bad rows at i=0 and
			// i=2 the message lists "3, 1". Empty phones are allowed here and skipped when saving.
			JSONArray jo = new JSONArray(inputPhoneList);
			String itmeString = "";
			for (int i = 0; i < jo.length(); i++) {
				String _phone = jo.getJSONArray(i).getString(0);
				if (!_phone.equals("") && _phone.length() < 11) {
					itmeString = itmeString + (jo.length() - i) + ", ";
				}
			}
			if (!itmeString.equals("")) {
				// Removes the comma and space appended after the last position.
				itmeString = itmeString.substring(0, itmeString.length() - 2);
				PubBiz.showAlertDialog(this, "您有号码输入不合法，请修正或者清空，序号分别为：" + itmeString,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								findViewById(R.id.savePhoneBtn).setEnabled(true);
							}
						});
				return;
			}
		} catch (JSONException e1) {
			PubBiz.showErrorDialog(this, "读取号码有误！", null);
			findViewById(R.id.savePhoneBtn).setEnabled(true);
			return;
		}

		/* 在检查是否有这个模板 */
		if (this.jsonTemplteList.length() <= 0) {
			PubBiz.showAlertDialog(this, "您还没有可用的模板，请点击【管理】——【模板管理】——【增加】来添加您的短信模板！",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.savePhoneBtn).setEnabled(true);
						}
					});
		} else {
			/* 询问保存 */
			PubBiz.showConfirmDialog(this, "您确定使用【 "
					+ spinner_temple.getSelectedItem().toString() + "】\r\n保存吗？",
					/* 确定 */
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The button is re-enabled before saving; savePhoneList reports its
							// own errors and does not touch it.
							findViewById(R.id.savePhoneBtn).setEnabled(true);
							MesActivity.this.savePhoneList();
						}
					},
					/* 取消 */
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.savePhoneBtn).setEnabled(true);
						}
					});
		}
	}

	/* 清空 */
	private void btnClear_click() {
		// Same disable-then-re-enable rule as saving; the clear button stays disabled while its
		// dialog is open.
		findViewById(R.id.cancelPhoneBtn).setEnabled(false);

		/* 在检查是否有这个模板 */
		if (this.jsonTemplteList.length() <= 0) {
			PubBiz.showAlertDialog(this, "您还没有可用的模板，请点击【管理】——【模板管理】——【增加】来添加您的短信模板！",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.cancelPhoneBtn).setEnabled(true);
						}
					});
		} else {
			PubBiz.showConfirmDialog(this, "您确定要清空以【 "
					+ spinner_temple.getSelectedItem().toString() + "】保存的号码吗？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.cancelPhoneBtn).setEnabled(true);
							// Removes only the selected template's saved entry.
							MesActivity.this.clearPhoneList();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.cancelPhoneBtn).setEnabled(true);
						}
					});
		}
	}

	/* 发送 */
	private void btnSend_click() {
		// isSendAll is set before any check, so a later SendMessage request and its success
		// handler treat this as a single-template send.
		findViewById(R.id.sendMesBtn).setEnabled(false);
		this.isSendAll = false;
		String inputPhoneList = ResUtil.getStringFromPreferences(this,
				"expresshandy", "save_phone_list", null);

		if (inputPhoneList == null) {
			PubBiz.showAlertDialog(this, "您尚未保存号码，请先保存！",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.sendMesBtn).setEnabled(true);
						}
					});
			return;
		}
		/* 看看该模板下是否有号码 */
		try {
			JSONObject jo = new JSONObject(inputPhoneList);
			// get(templeIndex) runs before the template-count check below, so with no templates
			// loaded it raises JSONException and the read-error dialog is shown instead of the
			// no-template hint.
			JSONObject jsonTemplate = new JSONObject(jsonTemplteList.get(templeIndex).toString());
			String tid = jsonTemplate.getString("id");
			// Passes only when the selected template id has a non-empty saved array; the empty if
			// branch lets execution go on to the confirmation.
			if (jo.has(tid) && jo.getJSONArray(tid).length() != 0) {
			} else {
				/* 通知不能发送 */
				PubBiz.showAlertDialog(this, "该模板下您尚未保存号码，请先保存！",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								findViewById(R.id.sendMesBtn).setEnabled(true);
							}
						});
				return;
			}
		} catch (JSONException e1) {
			PubBiz.showErrorDialog(this, "读取号码有误！", null);
			findViewById(R.id.sendMesBtn).setEnabled(true);
			return;
		}
		
		/* 在检查是否有这个模板 */
		if (this.jsonTemplteList.length() <= 0) {
			PubBiz.showAlertDialog(this, "您还没有可用的模板，请点击【管理】——【模板管理】——【增加】来添加您的短信模板！",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.sendMesBtn).setEnabled(true);
						}
					});
		} else {
			/* 询问发送 */
			PubBiz.showConfirmDialog(this,
					"您确定发送以【 " + spinner_temple.getSelectedItem().toString()
							+ "】 保存的号码吗？ ",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming leaves the button disabled; SendMessage.success or fail
							// re-enables it when the request ends.
							MesActivity.this.commSendMessage();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.sendMesBtn).setEnabled(true);
						}
					});
		}
	}

	/* 发送全部 */
	private void btnSendAll_click() {
		
		findViewById(R.id.sendMesAllBtn).setEnabled(false);
		this.isSendAll = true;
		String inputPhoneList = ResUtil.getStringFromPreferences(this,
				"expresshandy", "save_phone_list", null);

		/* 检查号码有没有 */
		if (inputPhoneList == null) {
			PubBiz.showAlertDialog(this, "您尚未保存号码，请先保存！",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.sendMesAllBtn).setEnabled(true);
						}
					});
			return;
		} else {
			try {
				// Sums entry counts across all templates, so a map whose arrays are all empty
				// counts as nothing saved.
				int all = 0;
				JSONObject jo = new JSONObject(inputPhoneList);
				Iterator<?> it = jo.keys();
				while (it.hasNext()) {
					String key = it.next().toString();
					int count = jo.getJSONArray(key).length();
					all = all + count;
				}
				if (all == 0) {
					PubBiz.showAlertDialog(this, "您尚未保存号码，请先保存！",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									findViewById(R.id.sendMesAllBtn).setEnabled(true);
								}
							});
					return;
				}
			} catch (JSONException e1) {
				findViewById(R.id.sendMesAllBtn).setEnabled(true);
				PubBiz.showErrorDialog(this, "读取号码有误！", null);
				return;
			}
		}

		/* 查看有没有待审核的模板 */
		if (!checkTempIsCanOpt()) {
			// checkTempIsCanOpt rejects the send when any saved template id is missing from the
			// loaded template list.
			PubBiz.showAlertDialog(this, "您待发送的信息中，还有待审核的模板，请稍后发送!",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.sendMesAllBtn).setEnabled(true);
						}
					});
			return;
		}
		/* 在检查是否有这个模板 */
		if (this.jsonTemplteList.length() <= 0) {
			PubBiz.showAlertDialog(this, "您还没有可用的模板，请点击【管理】——【模板管理】——【增加】来添加您的短信模板！",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							findViewById(R.id.sendMesAllBtn).setEnabled(true);
						}
					});
			return;
		}
		/* 询问发送 */
		PubBiz.showConfirmDialog(this, "您确认发送全部短信？  ",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same SendMessage path as the single send; isSendAll, already true,
						// makes it post every saved number.
						MesActivity.this.commSendMessage();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						findViewById(R.id.sendMesAllBtn).setEnabled(true);
					}
				});
	}

	/* 保存到本地 */
	private void savePhoneList() {
		/* 保存到本地 */
		String inputPhoneList = ResUtil.getStringFromPreferences(this,
				"expresshandy", "input_phone_list", null);
		// Reached only after btnSave_click found input_phone_list present and valid. Each kept row
		// becomes [phone, trimmed PhoneUtil.ja2Detail of the whole row]. The staging key is then
		// set to null, so numbers are moved rather than copied, and PhoneActivity.clearPhone
		// empties the input screen.
		Log.e("expresshandy", " @@jsonTemplate >>" + inputPhoneList);
		/* 读取已保存的号码 */
		String savePhoneList = ResUtil.getStringFromPreferences(this,
				"expresshandy", "save_phone_list", null);
		Log.e("expresshandy", " jsonTemplate >>" + savePhoneList);
		JSONObject jsonTemplate;
		String tid;

		try {
			jsonTemplate = new JSONObject(jsonTemplteList.get(templeIndex).toString());
			tid = jsonTemplate.getString("id");// 哪个模板
			// With nothing saved yet, a new map holding only this template's array is written.
			if (savePhoneList == null) {

				JSONObject json = new JSONObject();

				JSONArray jainput = new JSONArray(inputPhoneList);

				JSONArray jaRes = new JSONArray();

				for (int i = 0; i < jainput.length(); i++) {
					String _phone = jainput.getJSONArray(i).getString(0);
					if(_phone != null && ! _phone.equals("")){
						String _det = PhoneUtil.ja2Detail(jainput.getJSONArray(i));
						JSONArray jj = new JSONArray();
						jj.put(0, _phone);
						jj.put(1, _det.trim());
						jaRes.put(jj);
					}
				}

				json.put(tid, jaRes);

				ResUtil.setStringToPreferences(this, "expresshandy",
						"save_phone_list", json.toString());

				// 删除缓存
				ResUtil.setStringToPreferences(this, "expresshandy",
						"input_phone_list", null);

				// 统计条目
				showSmsRecord();

				// 清空
				PhoneActivity.clearPhone();

			} else {
				JSONArray jsonInputPhones = new JSONArray(inputPhoneList);

				JSONObject jsonSaveOb = new JSONObject(savePhoneList);
				// 判断是否存在tid
				if (!jsonSaveOb.has(tid)) {
					JSONArray jaRes = new JSONArray();
					for (int i = 0; i < jsonInputPhones.length(); i++) {
						String _phone = jsonInputPhones.getJSONArray(i)
								.getString(0);
						if (!_phone.equals("")) {
							String _det = PhoneUtil.ja2Detail(jsonInputPhones
									.getJSONArray(i));
							JSONArray jj = new JSONArray();
							jj.put(0, _phone);
							jj.put(1, _det.trim());
							jaRes.put(jj);
						}
					}
					jsonSaveOb.put(tid, jaRes);
				} else {
					JSONArray jsonSavePhones = jsonSaveOb.getJSONArray(tid);
					for (int i = 0; i < jsonInputPhones.length(); i++) {
						String _phone = jsonInputPhones.getJSONArray(i)
								.getString(0);
						if (!_phone.equals("")) {
							String _det = PhoneUtil.ja2Detail(jsonInputPhones
									.getJSONArray(i));
							JSONArray jj = new JSONArray();
							jj.put(0, _phone);
							jj.put(1, _det.trim());
							jsonSavePhones.put(jj);
						}
					}
					// Puts back the same array that was just appended to.
					jsonSaveOb.put(tid, jsonSavePhones);
				}

				// 保存json
				ResUtil.setStringToPreferences(this, "expresshandy",
						"save_phone_list", jsonSaveOb.toString());

				// 删除缓存
				ResUtil.setStringToPreferences(this, "expresshandy",
						"input_phone_list", null);

				// 统计条目
				showSmsRecord();

				// 清空
				PhoneActivity.clearPhone();

			}
		} catch (JSONException e2) {
			PubBiz.showErrorDialog(this, "解析号码异常!" + e2.getLocalizedMessage(), null);
		}

	}

	/* 清空当前模板的号码 */
	private void clearPhoneList() {
		// 读取已保存的号码
		String savePhoneList = ResUtil.getStringFromPreferences(this,
				"expresshandy", "save_phone_list", null);
		// Removing an id that has no entry leaves the map unchanged. The count is refreshed either
		// way, so the label shows zeros when nothing is saved.
		if (savePhoneList != null) {
			JSONObject jsonSaveOb;
			String tid;
			try {
				// 当前模板id
				tid = new JSONObject(jsonTemplteList.get(templeIndex).toString())
						.getString("id");
				// 解析 cur模板号码
				jsonSaveOb = new JSONObject(savePhoneList);
				// 删除该模板的号码
				jsonSaveOb.remove(tid);
				// 保存json
				ResUtil.setStringToPreferences(this, "expresshandy",
						"save_phone_list", jsonSaveOb.toString());
			} catch (JSONException e) {
				PubBiz.showErrorDialog(this, "解析号码异常!", null);
			}
		}
		// 统计条目
		showSmsRecord();

	}
	private void clearAllPhoneList() {
		// Drops the whole saved map by writing null; called after a successful send-all.
		ResUtil.setStringToPreferences(this, "expresshandy", "save_phone_list", null);
		// 统计条目
		showSmsRecord();

	}
	// 查询模板
	private void commQueryMessageTemplate() {
		// The query object serves both as the entity supplying the Http settings and as the
		// callback that HttpComm reports to. AsyncExecute runs the request, and the progress
		// dialog opened here is closed in success or fail.
		ProgressDialog.showDialog(this, "正在加载模板...", false);
		QueryMessageTemplate query = new QueryMessageTemplate();

		// Parameters are attached before request, since the constructor sets only the URL, method
		// and timeouts.
		query.getHttp().setHttpParams(query.getHttpParams());

		HttpComm httpComm = new HttpComm();

		httpComm.setHttpCallBack(query);
		httpComm.setHttpEntity(query);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}
		
	/* 发送短信到服务端 */
	private void commSendMessage() {
		ProgressDialog.showDialog(this, "正在提交短信...", false);
		// Parameters are built now from the current preferences, isSendAll and templeIndex, and
		// attached before the request starts.
		SendMessage send = new SendMessage();

		send.getHttp().setHttpParams(send.getHttpParams());

		HttpComm httpComm = new HttpComm();

		httpComm.setHttpCallBack(send);
		httpComm.setHttpEntity(send);
		httpComm.setHttpExecute(new AsyncExecute());
		httpComm.request();
	}

	// 从服务端下载模板
	private class QueryMessageTemplate implements IHttpEntity, IHttpCallBack {
		private Http http;

		public QueryMessageTemplate() {
			// The session id from ActiveContext is added as a jsessionid path parameter. The
			// connect and socket timeouts are 10 and 60 in whatever units Http uses.
			String url = "https://www.sms-service.example/";
			url += "client_templist.html";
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
			ProgressDialog.closeDialog();
			try {
				// The body is decompressed before checkCommResponse, matching the gzip=1 parameter
				// sent with the query; a null result from checkCommResponse is left to that method
				// to report.
				String s = GZipUtils.decompress(result);
				JSONObject retData = PubBiz.checkCommResponse(MesActivity.this, s);
				if (retData != null) {

					JSONArray tempList = retData.getJSONArray("list");
					// Replaces the template list and resets templeIndex to 0 before redrawing, so
					// the old index cannot point past a shorter list.
					jsonTemplteList = tempList;
					List<String> listName = new ArrayList<String>();
					List<String> listContent = new ArrayList<String>();
					for (int i = 0; i < tempList.length(); i++) {
						JSONObject temp = new JSONObject(tempList.get(i)
								.toString());
						listName.add(temp.getString("name"));
						listContent.add(temp.getString("content"));
					}

					templeIndex = 0;
					showContent(listName, listContent, 0);
					// Counts are shown through staticMesActivity, the latest instance.
					MesActivity.staticMesActivity.showSmsRecord();
				}
			} catch (JSONException e) {
				PubBiz.showErrorDialog(MesActivity.this, "响应解析异常", null);
			}
		}

		@Override
		public void fail(Exception e) {

			ProgressDialog.closeDialog();
			// A non-null exception with status code 0 is shown as a timeout; any other failure
			// shows the status code.
			if (e != null && http.getStatusCode() == 0) {
				Log.e("expresshandy", "通讯超时！", e);
				PubBiz.showErrorDialog(MesActivity.this, "通讯超时！", null);
			} else {
				PubBiz.showErrorDialog(MesActivity.this, "通讯异常["
						+ http.getStatusCode() + "]", null);
			}
		}

		@Override
		public Http getHttp() {
			return http;
		}

		/**
		 * status=1 and gzip=1 are the only query parameters.
		 */
		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("status", "1"));
			params.add(new BasicNameValuePair("gzip", "1"));
			return params;
		}
	}

	// 发送短信到服务器
	private class SendMessage implements IHttpEntity, IHttpCallBack {
		private Http http;

		public SendMessage() {
			String url = "https://www.sms-service.example/";
			url += "client_sendMes.html";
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
			// Re-enables both send buttons whichever one started the request, and does it before
			// parsing so a parse error cannot leave them disabled.
			findViewById(R.id.sendMesBtn).setEnabled(true);
			findViewById(R.id.sendMesAllBtn).setEnabled(true);
			ProgressDialog.closeDialog();
			try {
				JSONObject retData = PubBiz.checkCommResponse(MesActivity.this, result);
				if (retData != null) {
					PubBiz.showAlertDialog(MesActivity.this,
							retData.getString("msg"), null);
					// isSendAll still holds the value set when the send was pressed, so it decides
					// whether all saved numbers are cleared or only the selected template's.
					if(isSendAll){
						MesActivity.this.clearAllPhoneList();
					}
					else{
						MesActivity.this.clearPhoneList();
					}
				}
			} catch (JSONException e) {
				PubBiz.showErrorDialog(MesActivity.this, "响应解析异常", null);
			}
		}

		@Override
		public void fail(Exception e) {
			findViewById(R.id.sendMesBtn).setEnabled(true);
			findViewById(R.id.sendMesAllBtn).setEnabled(true);
			ProgressDialog.closeDialog();
			// Same timeout-or-status rule as the template query, after both send buttons are
			// re-enabled.
			if (e != null && http.getStatusCode() == 0) {
				Log.e("expresshandy", "通讯超时！", e);
				PubBiz.showErrorDialog(MesActivity.this, "通讯超时！", null);
			} else {
				PubBiz.showErrorDialog(MesActivity.this, "通讯异常["
						+ http.getStatusCode() + "]", null);
			}
		}

		@Override
		public Http getHttp() {
			return http;
		}

		/**
		 * Send-all posts the whole saved map as mes. A single send posts tid and that template's
		 * entry array. If the compressed text still begins with { or [ it is treated as plain JSON
		 * and gzip=1 is left out; otherwise gzip=1 is added.
		 */
		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 查询phone list
			String savePhoneList = ResUtil.getStringFromPreferences(MesActivity.this,
					"expresshandy", "save_phone_list", null);
			try {

				if (MesActivity.this.isSendAll) {
					/* 直接压缩号码 */
					String _gzip = GZipUtils.compress(savePhoneList);
					params.add(new BasicNameValuePair("mes", _gzip));
					if (_gzip.trim().startsWith("{") || _gzip.trim().startsWith("[")) {
					} else {
						params.add(new BasicNameValuePair("gzip", "1"));
					}
				} else {
					
					JSONObject jsonTemplate = new JSONObject(MesActivity.this.jsonTemplteList.get(templeIndex).toString());
					JSONObject jo = new JSONObject(savePhoneList);
					String tid = jsonTemplate.getString("id");
					params.add(new BasicNameValuePair("tid", tid));
					// gzip 压缩短信
					String _gzip = GZipUtils.compress(jo.getJSONArray(tid).toString());
					params.add(new BasicNameValuePair("mes", _gzip));
					if (_gzip.trim().startsWith("{") || _gzip.trim().startsWith("[")) {
					} else {
						params.add(new BasicNameValuePair("gzip", "1"));
					}
				}

			} catch (JSONException e) {
				// On a parse error only the log entry is made, and the parameters gathered so far,
				// possibly none, are still returned and sent.
				Log.e("expresshandy", "获取发送参数失败!", e);
			}

			return params;
		}
	}

}
