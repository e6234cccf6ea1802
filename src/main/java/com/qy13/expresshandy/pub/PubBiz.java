/*
 * Turns raw server response strings into JSON objects for the calling screen, and shows modal
 * dialogs when a response is missing, malformed or flagged as an error. checkCommResponse returns
 * the parsed object only on success and null otherwise, so a null from it means the user has
 * already been told why. For a session timeout, the dialog's button runs the listener from
 * getSessionTimeoutHandle, which returns to MainActivity. Each dialog helper puts a do-nothing
 * listener in place of a null one and builds a non-cancelable dialog, so only a button press
 * closes it.
 */
package com.qy13.expresshandy.pub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.qy13.expresshandy.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务处理共工具类
 * 
 */
public class PubBiz {

	/**
	 * 会话超时处理句柄
	 * 
	 * @param act
	 */
	public static DialogInterface.OnClickListener getSessionTimeoutHandle(final Activity act) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(act,
						MainActivity.class);
				// CLEAR_TOP finishes any activities above an existing MainActivity in the task, so
				// the user is taken back down to it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				act.startActivity(intent);
			}
		};
	}

	/**
	 * 解析通讯响应
	 * 
	 * @param act
	 * @param result
	 * @return
	 */
	public static JSONObject checkCommResponse(final Activity act, String result) {
		// A missing or finishing activity gives null with no dialog, the same null the caller gets
		// for a reported error.
		if (act == null || act.isFinishing()) {
			return null;
		}
		JSONObject joRes = null;
		if (result == null) {
			showErrorDialog(act, "通讯异常，无数据返回！", null);
			joRes = null;
		} else {
			try {
				joRes = new JSONObject(result);
				// getString throws JSONException when "code" is absent, so that case is reported
				// as a parse error below. Code "2" means session timeout and "0" an error whose
				// text is in "msg"; any other code returns the object.
				String code = joRes.getString("code");
				if ("2".equals(code)) {
					showErrorDialog(act, "会话超时请重新登录！", PubBiz.getSessionTimeoutHandle(act));
					joRes = null;
				} else if ("0".equals(code)) {
					showErrorDialog(act, joRes.getString("msg"), null);
					joRes = null;
				}
			} catch (JSONException e) {
				// The raw response text is shown inside the brackets of the message.
				showErrorDialog(act, "响应解析异常！[" + result + "]", null);
				joRes = null;
			}
		}
		return joRes;
	}

	public static void showErrorDialog(Context context, String errMsg,
			DialogInterface.OnClickListener submit) {
		if (submit == null) {
			submit = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
		new AlertDialog.Builder(context).setTitle("错误")
				.setMessage(errMsg).setPositiveButton("确定", submit)
				.setCancelable(false).show();
	}

	public static void showAlertDialog(Context context, String errMsg,
			DialogInterface.OnClickListener submit) {
		if (submit == null) {
			submit = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
		new AlertDialog.Builder(context).setTitle("提示")
				.setMessage(errMsg).setPositiveButton("确定", submit)
				.setCancelable(false).show();
	}

	public static void showConfirmDialog(Context context, String errMsg,
			DialogInterface.OnClickListener submit, DialogInterface.OnClickListener cancel) {
		if (submit == null) {
			submit = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
		if (cancel == null) {
			cancel = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			};
		}
		// The positive slot carries the 取消 label with the cancel listener, and the negative slot
		// carries 确定 with submit; each listener follows its label, not its slot.
		new AlertDialog.Builder(context).setTitle("确认").setMessage(errMsg)
				.setPositiveButton("取消", cancel).setNegativeButton("确定", submit)
				.setCancelable(false).show();
	}

}
