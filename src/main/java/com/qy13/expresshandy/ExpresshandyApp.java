/*
 * At start-up, installs a process-wide handler for uncaught exceptions and initialises the speech
 * library with the app id from resources. It also loads saved settings and the session id from the
 * "expresshandy" preferences into ActiveContext. When a thread crashes, the handler shows a toast
 * on a fresh Looper thread, gathers package and Build details plus the stack trace, and posts them
 * with the stored user name through LogReportHttp. It then waits ten seconds and kills the
 * process. The sbinfo and error fields carry the report from handleException to getHttpParams, so
 * they must be set before sendLog runs.
 */
package com.qy13.expresshandy;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.iflytek.cloud.SpeechUtility;
import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.util.ResUtil;
import com.qy13.expresshandy.vo.ActiveContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ExpresshandyApp extends Application {

	private Context mContext;
	private String sbinfo = "";
	private String error = "";
	public static final String TAG = "LogReport";
	/**
	 * The 10-second sleep lets the toast and the asynchronous log upload run before the process is
	 * killed. An interrupt only shortens that wait.
	 */
	private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
		public void uncaughtException(Thread thread, Throwable ex) {
			handleException(ex);
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				Log.e(TAG, "error : ", e);
			}
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
	};
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		// Installed before the settings are read, so a crash while reading them still goes through
		// the report path.
		Thread.setDefaultUncaughtExceptionHandler(handler);
        try {
            // 设置appid
            SpeechUtility.createUtility(this, "appid" + "="
                    + getString(R.string.app_id));
            
            // A missing setting defaults to "0". A non-numeric stored value makes parseInt throw,
            // and the empty catch below then skips all remaining steps, including loading the
            // session id.
            int online = Integer.parseInt(ResUtil.getStringFromPreferences(this, "expresshandy", "radio_set_index", "0"));
            ActiveContext.getInstance().setOnlineStatus(online);
            
            //更新sessionid
			String sessionid_str= ResUtil.getStringFromPreferences(this, "expresshandy", "sessionid", null);
			ActiveContext.getInstance().setSessionid(sessionid_str);
			//更新一次输入历史记录
			int refresh_status=Integer.parseInt(ResUtil.getStringFromPreferences(this, "expresshandy", "data_refresh_status", "0"));
			// Once the status is "2", later starts skip this block, so the input history is
			// cleared only once.
			if(refresh_status<2){//大于1则不再替换了
				ResUtil.setStringToPreferences(this, "expresshandy", "input_phone_list",null );//输入历史删除
				ResUtil.setStringToPreferences(this, "expresshandy", "data_refresh_status", "2");
				
			}
			
        }catch(Exception ex){
        	
        }
        super.onCreate();
	}
	  
    private void handleException(Throwable ex) {
        if (ex == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } else {
            // A new thread with its own prepared Looper shows the toast. Looper.loop keeps that
            // thread running until the process is killed.
            new Thread(new Runnable() {
                public void run() {
                    Looper.prepare();
                    Toast.makeText(mContext, "很抱歉,程序出现异常,即将退出.", Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }).start();
            // Uses mContext, which onCreate sets before the handler is installed.
            sbinfo = collectDeviceInfo(mContext);
            error = getErrorText(ex);
            //网络开始提交
            sendLog();
        }
    }
	
    private void sendLog(){
		
    	LogReportHttp query = new LogReportHttp();
		query.getHttp().setHttpParams(query.getHttpParams());
        HttpComm httpComm = new HttpComm();
        httpComm.setHttpCallBack(query);
        httpComm.setHttpEntity(query);
        httpComm.setHttpExecute(new AsyncExecute());
        httpComm.request();
    	
    }

    //获取手机信息错误信息
    public String collectDeviceInfo(Context ctx) {
        StringBuffer sb = new StringBuffer("");
        
            try {
                PackageManager pm = ctx.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                        PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                     String versionName = pi.versionName == null ? "null"
                            : pi.versionName;
                    String versionCode = pi.versionCode + "";
                    sb.append("versionName["+versionName + "]" + "versionCode[" + versionCode+"]</br>");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "an error occured when collect package info", e);
            }
            Field[] fields = Build.class.getDeclaredFields();
            int i=0;
            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    // Static fields are read with a null receiver. A field whose value is null
                    // makes toString throw; that is caught below, so the field is skipped and not
                    // counted.
                    sb.append(field.getName() +"[" + field.get(null).toString()+"]");
                    i++;
                    // A "</br>" follows every second appended field, for example after fields 2, 4
                    // and 6.
                    if(i%2==0){
                        sb.append("</br>");
                    }
                    Log.d(TAG, field.getName() + " : " + field.get(null));
                } catch (Exception e) {
                    Log.e(TAG, "an error occured when collect crash info", e);
                }
            }
        return sb.toString();
    }

    private String getErrorText(Throwable ex) {
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        // Walks the cause chain and prints each cause's trace after the main one.
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        return writer.toString();
    }
    
	/**
	 *意外日志提交
	 */
	private class LogReportHttp implements IHttpEntity, IHttpCallBack {

		private Http http;
		public LogReportHttp() {
			
			String url = "https://www.express.example/";
			url += "client_logreport.html";
			// The session id is added only when one is stored; otherwise the report posts to the
			// plain URL.
			if(ActiveContext.getInstance().getSessionid() != null){
				url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();
			}
			
			// 配置Http类
			http = new Http();
			http.setUrl(url);
			http.setType("post");
			http.setConnectTimeout(10);
			http.setSoTimeout(10);
		}

		/**
		 * Replies and failures are ignored, since the process is killed either way.
		 */
		public void success(String result) {
		
			
		}

		public void fail(Exception e) {
			
		}

		public Http getHttp() {
			return this.http;
		}

		public List<NameValuePair> getHttpParams() {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The user name comes from the "userInfo" preferences key "user" and is empty when
			// unset.
			params.add(new BasicNameValuePair("username", ResUtil.getStringFromPreferences(ExpresshandyApp.this.mContext, "userInfo", "user", "")));
			params.add(new BasicNameValuePair("info", sbinfo));
			params.add(new BasicNameValuePair("error", error));
			return params;
		}
	}
}
