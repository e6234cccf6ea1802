/*
 * Builds and shows a full-width dialog at the bottom of the screen with a delete item and a cancel
 * item. The dialog is returned so the caller can dismiss it later.
 */
package com.qy13.expresshandy.deletesilde;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.qy13.expresshandy.R;

/**
 * 屏幕底部弹出的操作菜单：删除、取消
 */
public class ActionSheet {

	/**
	 * Called when the delete item is chosen; the delete item always passes 0.
	 */
	public interface OnActionSheetSelected {
		void onClick(int whichButton);
	}

	public static Dialog showSheet(Context context, final OnActionSheetSelected actionSheetSelected,
			DialogInterface.OnCancelListener cancelListener) {
		final Dialog dialog = new Dialog(context, R.style.ActionSheet);
		View layout = View.inflate(context, R.layout.actionsheet, null);
		layout.findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Dismissed rather than cancelled, so the cancel listener does not run when delete
				// is chosen.
				dialog.dismiss();
				actionSheetSelected.onClick(0);
			}
		});
		layout.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The cancel item, a touch outside and the back key all cancel the dialog, which
				// runs cancelListener if one was given.
				dialog.cancel();
			}
		});
		dialog.setContentView(layout);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.gravity = Gravity.BOTTOM;
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.ActionSheetAnimation);
		dialog.setCanceledOnTouchOutside(true);
		if (cancelListener != null) {
			dialog.setOnCancelListener(cancelListener);
		}
		dialog.show();
		return dialog;
	}
}
