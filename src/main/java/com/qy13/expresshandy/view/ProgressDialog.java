/*
 * Provides one shared loading dialog for the whole app. showDialog creates it on first use, with a
 * style, layout and view ids looked up by resource name, then sets its message and cancelability
 * and shows it. closeDialog dismisses it if it is visible and drops the shared reference.
 */
package com.qy13.expresshandy.view;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.vo.ContextParam;

public class ProgressDialog extends Dialog
{
    private static ProgressDialog progressDialog=null;

    private TextView textView;
    
    public static void showDialog(Context context, String text,boolean cancelFlag)
    {
    	// While the dialog is showing, a further call does nothing, so the text and cancel flag
    	// passed by that second call are not applied.
    	if(progressDialog==null || !progressDialog.isShowing())
    	{
    		if(progressDialog==null)
    		{
		        progressDialog = new ProgressDialog(context, ResUtil.getResStyleId(context, "payeco_fullHeightDialog"));
    		}
        
	    	progressDialog.setText(text);
	    	progressDialog.setCancelable(cancelFlag);
	        progressDialog.show();
	        Log.i(ContextParam.LOG_TAG_NAME,"ProgressDialog -show "+text+" -cancelFlag="+cancelFlag);
    	}
    }
    
    public static void closeDialog()
    {
    	if(progressDialog!=null && progressDialog.isShowing())
    	{
    		progressDialog.dismiss();
    	}
    	// The reference is cleared even when nothing was showing, so the next showDialog builds a
    	// new dialog with the context it is given.
    	progressDialog=null;
    }

    public ProgressDialog(Context context, int theme)
    {
        super(context, theme);
        View view = ResUtil.getResLayout(context, "payeco_plugin_wait_dialog");
        LinearLayout layout = (LinearLayout)view.findViewById(ResUtil.getResId(context, "payeco_waitHttpResDialog"));
        this.textView = (TextView)view.findViewById(ResUtil.getResId(context, "payeco_loading_text"));
        // Only the LinearLayout found inside the inflated view becomes the dialog's content.
        this.setContentView(layout);
    }

    public void setText(String text)
    {
        this.textView.setText(text);
    }
}
