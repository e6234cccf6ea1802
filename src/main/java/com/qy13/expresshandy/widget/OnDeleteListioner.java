/*
 * Declares callbacks that take a list position, plus a no-argument onBack.
 */
package com.qy13.expresshandy.widget;

public interface OnDeleteListioner {
	void onBack();
	boolean isCandelete(int postion);
	void onDelete(int postion);
	void edite(int position);
	void upPositon(int position);//位置变化
}
