/*
 * Holds process-wide session state: session ids, online status, role and two string values. It
 * keeps them in one lazily created instance that every caller shares. Only instance creation is
 * guarded by a lock; the getters and setters are not.
 */
package com.qy13.expresshandy.vo;

/**
 * 活动上下文
 */
public class ActiveContext {
	private static ActiveContext instance;
	private String sessionid;
	private String sessionidReg;//正在注册会话ID
	/**
	 * Stays 0 until setOnlineStatus is called.
	 */
	private int onlineStatus=0;//在线状况
	private int role;
	private String xunfei;
	private String mark;
	/**
	 * 获取实例
	 * @return ActiveContext
	 */
	public static ActiveContext getInstance()
	{
		// The second check under the class lock ensures only one instance is created when several
		// threads arrive together.
		if(instance==null)
		{
			synchronized (ActiveContext.class) {
		        if(instance==null)
		        {
		            instance = new ActiveContext();
		        }
		     }
		}
		return instance;
	}
	private ActiveContext()
	{
		
	}
	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

	public int getOnlineStatus() {
		
		return onlineStatus;
	}
	
	public void setOnlineStatus(int onlineStatus) {
		this.onlineStatus = onlineStatus;
	}
	public int getRole() {
		return role;
	}
	public void setRole(int role) {
		this.role = role;
	}
	public String getXunfei() {
		return xunfei;
	}
	public void setXunfei(String xunfei) {
		this.xunfei = xunfei;
	}
	public String getMark() {
		// Null, empty or whitespace-only marks return the fixed character "格" instead, so this
		// getter never returns a blank value.
		if(mark==null || mark.equals("") || mark.trim().equals(""))
		{
			return "格";
		}
		return mark;
	}
	public void setMark(String mark) {
		this.mark = mark;
	}
	public String getSessionidReg() {
		return sessionidReg;
	}
	public void setSessionidReg(String sessionidReg) {
		this.sessionidReg = sessionidReg;
	}

	
}
