/*
 * Turns a list of string maps into template rows showing name, status and content. Each row's up,
 * edit and delete buttons are wired to the OnDeleteListioner set by the owner. The list is held by
 * reference, so the owner changes it and then refreshes the list view. The positions passed to the
 * listener are the list indexes at the time the row was bound.
 */
package com.qy13.expresshandy.deletesilde;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qy13.expresshandy.R;
import com.qy13.expresshandy.widget.OnDeleteListioner;

import java.util.HashMap;
import java.util.List;

/**
 * 模板列表适配器：每行显示模板名称、状态和内容，以及左滑后出现的操作
 */
public class MyAdapter extends BaseAdapter {

	/**
	 * Each map is read for the keys name, status and content; a missing name or status appears as
	 * the text null.
	 */
	private final List<HashMap<String, String>> mContentList;
	private final LayoutInflater mInflater;
	private OnDeleteListioner mOnDeleteListioner;

	public MyAdapter(Context context, List<HashMap<String, String>> contentList) {
		mContentList = contentList;
		mInflater = LayoutInflater.from(context);
	}

	public void setOnDeleteListioner(OnDeleteListioner listioner) {
		mOnDeleteListioner = listioner;
	}

	public int getCount() {
		return mContentList.size();
	}

	public Object getItem(int position) {
		return mContentList.get(position);
	}

	public long getItemId(int position) {
		// Item ids are the positions, so ids shift when rows are added or removed.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, so every listener below is set again to capture
		// the current position.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item, parent, false);
		}
		HashMap<String, String> dataMap = mContentList.get(position);
		((TextView) convertView.findViewById(R.id.item_text)).setText(dataMap.get("name") + "（" + dataMap.get("status") + "）");
		((TextView) convertView.findViewById(R.id.content)).setText(dataMap.get("content"));
		convertView.findViewById(R.id.up_temp_action).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// None of the three buttons does anything until a listener is set.
				if (mOnDeleteListioner != null) {
					mOnDeleteListioner.upPositon(position);
				}
			}
		});
		convertView.findViewById(R.id.edit_action).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mOnDeleteListioner != null) {
					mOnDeleteListioner.edite(position);
				}
			}
		});
		convertView.findViewById(R.id.delete_action).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Delete calls onDelete only when isCandelete agrees for this position; up and
				// edit have no such check.
				if (mOnDeleteListioner != null && mOnDeleteListioner.isCandelete(position)) {
					mOnDeleteListioner.onDelete(position);
				}
			}
		});
		return convertView;
	}
}
