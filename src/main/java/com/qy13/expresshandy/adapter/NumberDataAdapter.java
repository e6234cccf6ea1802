/*
 * Binds a list of rows, each a map holding a phone and a number, to list cells with two editable
 * fields and a descending row number. When either field loses focus, the adapter checks the new
 * value against the other rows with PublicUtil.isExists, clears the phone field on a clash, and
 * posts a Message to the supplied Handler describing the edit. The adapter never writes edits back
 * into the list itself; keeping mContentList in step is left to whatever handles those messages.
 * Cells are recycled through a CellHolder stored as the view tag.
 */
package com.qy13.expresshandy.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.qy13.expresshandy.R;
import com.qy13.expresshandy.util.PhoneUtil;
import com.qy13.expresshandy.util.PublicUtil;

import java.util.HashMap;
import java.util.List;

public class NumberDataAdapter extends BaseAdapter {
	/**
	 * The caller's list is kept by reference, so changes to it appear after notifyDataSetChanged.
	 */
	private List<HashMap<String, String>> mContentList;
	private LayoutInflater mInflater;
	private Context mContext;
	private Handler myHandler;

	public NumberDataAdapter(Context context,
			List<HashMap<String, String>> mCotentList, Handler myHandler) {
		mContentList = mCotentList;
		mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.myHandler = myHandler;
	}

	public int getCount() {
		return mContentList.size();
	}

	public Object getItem(int position) {
		return mContentList.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final CellHolder holder;
		// Child views are inflated and looked up only for a new cell; a recycled cell reuses the
		// holder from its tag.
		if (convertView == null) {
			holder = new CellHolder();
			convertView = mInflater.inflate(R.layout.child_item, parent, false);
			holder.numberTextView = (TextView) convertView
					.findViewById(R.id.numberTextView);
			holder.detailTextView = (EditText) convertView
					.findViewById(R.id.detailTextView);
			holder.detailHead = (TextView) convertView
					.findViewById(R.id.detailHead);
			holder.numberPhoneTextView = (EditText) convertView
					.findViewById(R.id.numberPhoneTextView);
			convertView.setTag(holder);
		} else {
			holder = (CellHolder) convertView.getTag();
		}
		if (mContentList != null && mContentList.size() > 0) {
			final HashMap<String, String> dataMap = mContentList.get(position);
			// The concatenation turns a missing itemPhone into the text "null" rather than null.
			final String _phone = dataMap.get("itemPhone") + "";
			final String _detail = dataMap.get("num");
			holder.detailHead.setText(PhoneUtil.getDetailHeadFromMap(dataMap));
			holder.detailTextView.setText(_detail);
			holder.numberPhoneTextView.setText(_phone);
			// Listeners are replaced on every bind, so the captured position, dataMap and _detail
			// always belong to the row this cell currently shows.
			holder.detailTextView
					.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean flag) {

							if (flag) {
								holder.detailTextView.setTextColor(mContext
										.getResources().getColorStateList(
												R.color.custom_yellow));

							} else {
								// The colour resets and a message is sent on every focus loss,
								// even if the text did not change.
								String value = holder.detailTextView.getText()
										.toString();
								holder.detailTextView
										.setTextColor(mContext
												.getResources()
												.getColorStateList(
														R.color.black));
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("value", value);
								data.putInt("position", position);
								// Compares the map's stored phone with the newly typed number; on
								// a clash it is the phone field that is cleared, not the number
								// just entered.
								if (PublicUtil.isExists(
										dataMap.get("itemPhone"), value,
										mContentList, position)) {
									holder.numberPhoneTextView.setText("");
									data.putInt("has", 1);
								} else {
									data.putInt("has", 0);
								}
								// opt 2 marks an edit of the number field and opt 1 below marks
								// the phone field; has is 1 when a clash was found and 0
								// otherwise.
								data.putInt("opt", 2);
								msg.setData(data);
								myHandler.sendMessage(msg);
							}
						}
					});

			holder.numberPhoneTextView
					.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean flag) {
							if (flag) {
								holder.numberPhoneTextView
										.setTextColor(mContext
												.getResources()
												.getColorStateList(
														R.color.custom_yellow));

							} else {
								holder.numberPhoneTextView
										.setTextColor(mContext
												.getResources()
												.getColorStateList(
														R.color.black));
								String value = holder.numberPhoneTextView
										.getText().toString();
								Message msg = new Message();
								Bundle data = new Bundle();
								data.putString("value", value);
								data.putInt("position", position);
								// Checks the new phone against the row's number as it was at bind
								// time, not against any unsaved text in the number field.
								if (PublicUtil.isExists(value, _detail,
										mContentList, position)) {
									holder.numberPhoneTextView.setText("");
									data.putInt("has", 1);
								} else {
									data.putInt("has", 0);
								}
								data.putInt("opt", 1);
								msg.setData(data);
								myHandler.sendMessage(msg);

							}
						}

					});
			// Numbers count down from the list size: with 5 rows, position 0 shows 5 and position
			// 4 shows 1.
			holder.numberTextView.setText((mContentList.size() - position) + "");
		}

		return convertView;
	}

	private class CellHolder {
		private TextView numberTextView;
		private EditText numberPhoneTextView;
		private EditText detailTextView;
		private TextView detailHead;

	}
}
