/*
 * Searches sent messages by status, day and an optional phone number and shows the results as a
 * paged list that grows as pages load. The search button resets to page 1 and posts the filters
 * through QueryMessageSearch, which is both the request entity and its callback. Its success
 * handler replaces messageList on page 1 and appends on later pages, then refreshes the adapter
 * and the record summary. AutoLoadListener asks for the next page when the user pulls past the
 * bottom of the list. curPage and allPage are shared by the listener, the request parameters and
 * both callbacks.
 */
package com.qy13.expresshandy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.qy13.expresshandy.http.comm.Http;
import com.qy13.expresshandy.http.comm.HttpComm;
import com.qy13.expresshandy.http.itf.IHttpCallBack;
import com.qy13.expresshandy.http.itf.IHttpEntity;
import com.qy13.expresshandy.http.itf.impl.AsyncExecute;
import com.qy13.expresshandy.pub.PubBiz;
import com.qy13.expresshandy.util.PublicUtil;
import com.qy13.expresshandy.vo.ActiveContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询界面
 */

public class SearchActivity extends Activity {
    /**
     * Position 0 means no status filter; getHttpParams sends positions 1 to 4 as status codes 0 to
     * 3.
     */
    private static final String[] mStatusArray = new String[]{"全部", "已提交", "已发送", "失败", "异常"};
    /**
     * The selected position is sent unchanged as day, so 0 is today and 4 is four days ago.
     */
    private static final String[] mDateArray = new String[]{"今天", "昨天", "前天", "三天前", "四天前"};
    private Spinner mStatusSpinner;
    private Spinner mDateSpinner;
    private ArrayAdapter<String> statusAdapter = null;
    private ArrayAdapter<String> mDateAdapter = null;

    private TextView show_all_record;
    /**
     * Rows shown by SearchResultAdapter; each map holds the keys phone, position and status and is
     * filled only in QueryMessageSearch.success.
     */
    private List<HashMap<String, Object>> messageList = new ArrayList<HashMap<String, Object>>();
    private Button mBtnSearch = null;
    private EditText mEditPhone = null;
    /**
     * Page to request next. The button sets it to 1, the scroll listener increments it, success
     * overwrites it with the server's curPage, and fail steps it back.
     */
    private int curPage = 1;
    /**
     * Total pages reported by the last successful response; more pages load only while curPage is
     * below it.
     */
    private int allPage = 1;
    private ListView mSearchResultListView = null;
    private SearchResultAdapter mSearchResultAdapter = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.search);

        mSearchResultListView = (ListView) findViewById(R.id.listView_search_result);

        //初始化状态信息
        mStatusSpinner = (Spinner) findViewById(R.id.spinner_status);
        //将可选内容与ArrayAdapter连接起来
        statusAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mStatusArray);
        // 设置下拉列表的风格
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将adapter 添加到spinner中
        mStatusSpinner.setAdapter(statusAdapter);

        //日期选择
        mDateSpinner = (Spinner) findViewById(R.id.spinner_date);
        mDateAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mDateArray);
        // 设置下拉列表的风格
        mDateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //将adapter 添加到spinner中
        mDateSpinner.setAdapter(mDateAdapter);

        show_all_record = (TextView) findViewById(R.id.show_all_record);
        mEditPhone = (EditText) findViewById(R.id.phone_search);//电话号码查询
        mBtnSearch = (Button) findViewById(R.id.btn_search);

        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting at page 1 makes success clear the old results. The button stays
                // unclickable until a callback restores it, which blocks overlapping searches.
                curPage = 1;
                mBtnSearch.setClickable(false);
                show_all_record.setText("正在加载数据......");
                commQueryMessageSearch();
            }
        });

        // The list reads messageList directly, so calling notifyDataSetChanged after changing the
        // list is what updates the screen.
        mSearchResultAdapter = new SearchResultAdapter(this, 10);
        mSearchResultListView.setAdapter(mSearchResultAdapter);
        mSearchResultListView.setOnScrollListener(new AutoLoadListener());
    }

    /**
     * Parameters are captured when the query is built, so the spinner, phone and curPage values at
     * this moment define the request.
     */
    private void commQueryMessageSearch() {
        QueryMessageSearch query = new QueryMessageSearch();
        query.getHttp().setHttpParams(query.getHttpParams());
        HttpComm httpComm = new HttpComm();
        httpComm.setHttpCallBack(query);
        httpComm.setHttpEntity(query);
        httpComm.setHttpExecute(new AsyncExecute());
        httpComm.request();
    }

    /**
     * Binds each messageList map to a search_result_item row; getCount and getItem read the shared
     * list directly.
     */
    class SearchResultAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public SearchResultAdapter(Context context, int col) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return messageList.size();
        }

        @Override
        public Object getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Rows are inflated once and then reused; the ViewHolder tag spares repeated
            // findViewById calls on recycled rows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_result_item, null);

                holder = new ViewHolder();
                holder.phone = (TextView) convertView.findViewById(R.id.textView_phone);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.numberTextSearchView = (TextView) convertView.findViewById(R.id.numberTextSearchView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            HashMap<String, Object> dataMap = messageList.get(position);
            // Shows the 1-based position across all loaded pages; for example, the first row of
            // page 2 shows 11 when page 1 held ten rows.
            holder.numberTextSearchView.setText((position + 1) + "");
            // Each map must contain all three keys, which success always fills as strings.
            holder.phone.setText(dataMap.get("phone").toString());
            holder.number.setText(dataMap.get("position").toString());
            holder.status.setText(dataMap.get("status").toString());

            return convertView;
        }

        class ViewHolder {
            TextView number;
            TextView phone;
            TextView status;
            TextView numberTextSearchView;
        }
    }

    private class QueryMessageSearch implements IHttpEntity, IHttpCallBack {
        private Http http = null;

        public QueryMessageSearch() {
            String url = "https://www.app-server.example/";
            url += "client_search.html";
            url += ";jsessionid=" + ActiveContext.getInstance().getSessionid();
            http = new Http();
            http.setUrl(url);
            http.setType("post");
            http.setConnectTimeout(10);
            http.setSoTimeout(60);
        }

        @Override
        public void success(String result) {
            // The finally block re-enables the search button on every path, including the early
            // return for a rejected response and the JSON error path.
            try {
                JSONObject retData = PubBiz.checkCommResponse(SearchActivity.this, result);
                if (retData == null) {
                    return;
                }

                // Taking curPage from the response keeps the local counter in step with the page
                // the server actually returned.
                curPage = retData.getInt("curPage");
                allPage = retData.getInt("pageCount");

                JSONArray mesJa = retData.getJSONArray("list");

                // Page 1 replaces the results and any later page is appended, so scrolling builds
                // one continuous list.
                if (curPage == 1) {
                    messageList.clear();
                }

                for (int i = 0; i < mesJa.length(); i++) {
                    HashMap<String, Object> datamap = new HashMap<String, Object>();
                    // Each entry is an array of phone, position and numeric status, and
                    // PublicUtil.getStatusStr turns the status into display text.
                    JSONArray _ja = mesJa.getJSONArray(i);
                    datamap.put("phone", _ja.getString(0));
                    datamap.put("position", _ja.getString(1));
                    datamap.put("status", PublicUtil.getStatusStr(_ja.getInt(2)));

                    messageList.add(datamap);
                }

                // The total comes from the server's totalRecords, while the shown count is the
                // local list size after appending.
                show_all_record.setText("查询共：" + retData.getString("totalRecords") + "条，当前显示：" + messageList.size() + "条");
                mSearchResultAdapter.notifyDataSetChanged();

            } catch (JSONException e) {
                // Any missing or mistyped field stops parsing and reports the error instead of
                // updating the summary.
                show_all_record.setText("查询异常");
                PubBiz.showErrorDialog(SearchActivity.this, "响应解析异常", null);
                return;
            } finally {
                mBtnSearch.setClickable(true);
            }
        }

        @Override
        public void fail(Exception e) {
            // Undoes the increment made by AutoLoadListener so the next pull asks for the same
            // page again; page 1 is never decremented.
            if (curPage > 1) {
                curPage--;
            }
            mBtnSearch.setClickable(true);
            show_all_record.setText("查询异常");
            // An exception with status code 0 is logged and reported as a timeout; anything else
            // shows the HTTP status.
            if (e != null && http.getStatusCode() == 0) {
                Log.e("expresshandy", "查询异常", e);
                PubBiz.showErrorDialog(SearchActivity.this, "通讯超时！", null);
                return;
            } else {
                PubBiz.showErrorDialog(SearchActivity.this, "通讯异常["
                        + http.getStatusCode() + "]", null);
                return;
            }
        }

        @Override
        public Http getHttp() {
            return http;
        }

        public List<NameValuePair> getHttpParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("curPage", curPage + ""));
            // Example: choosing 失败 (position 3) sends status=2, while 全部 sends no status at all.
            int iStatus = mStatusSpinner.getSelectedItemPosition();
            if (iStatus > 0) {
                params.add(new BasicNameValuePair("status", (iStatus - 1) + ""));
            }
            int iDate = mDateSpinner.getSelectedItemPosition();
            params.add(new BasicNameValuePair("day", iDate + ""));
            params.add(new BasicNameValuePair("curPage", curPage + ""));
            String strPhone = mEditPhone.getText().toString();
            // The phone filter is added only when the field is non-empty.
            if (strPhone != null && !strPhone.equals("")) {
                params.add(new BasicNameValuePair("phone", strPhone));
            }

            return params;
        }
    }


    /**
     * Loads the next page on a second pull at the end of the list. The first idle stop with the
     * last row visible only records that row's index and screen y. A later idle stop at the same
     * index and y means the list did not move, and that triggers the request.
     */
    public class AutoLoadListener implements AbsListView.OnScrollListener {
        private int lastVisiblePosition = 0;
        private int lastVisiblePositionY = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == SCROLL_STATE_IDLE) {
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    View v = view.getChildAt(view.getChildCount() - 1);
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);//获取在整个屏幕内的绝对坐标
                    int x = location[0];//x坐标
                    int y = location[1];//y坐标
                    Log.e("x" + x, "y" + y);
                    // Both the index and y must differ to count as a new arrival; if only one
                    // changes, neither branch runs and the tracking is cleared below.
                    if (view.getLastVisiblePosition() != lastVisiblePosition && lastVisiblePositionY != y) {
                        //第一次拖至底部
                        lastVisiblePosition = view.getLastVisiblePosition();
                        lastVisiblePositionY = y;
                        return;
                    } else if (view.getLastVisiblePosition() == lastVisiblePosition && (lastVisiblePositionY == y)) {
                        // Nothing happens on the last page; curPage is advanced before the request
                        // so that getHttpParams sends the next page.
                        if (curPage < allPage) {
                            //拖至底部后上拉
                            curPage++;
                            show_all_record.setText("正在加载数据......");
                            commQueryMessageSearch();

                        }
                    }
                }
                // Any idle stop that does not record a new arrival clears the tracking, so after a
                // load or a scroll up, the next pull at the bottom must be recorded again.
                lastVisiblePosition = 0;
                lastVisiblePositionY = 0;
            }
        }

        /**
         * Left empty; loading is driven only by changes in scroll state.
         */
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
        }

    }
}
