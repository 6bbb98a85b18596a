/*
 * Shows the user's point total and a paged point history loaded from the server, fetching more
 * pages on scroll and restarting from page 0 on pull-to-refresh. getHistoryList is the single
 * loader. flag_loading lets only one request run at a time and also blocks back navigation while
 * it is set. pageNum is the next page to request and nPageCount is the server's total_page;
 * together they stop paging at the last page.
 */
package com.valronix.day.app.more;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.more.adapter.PointHistoryAdapter;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryActivity extends BaseActivity implements View.OnClickListener
{
	private PointHistoryAdapter	mAdapter;
	private ListView			mList;

	private SwipeRefreshLayout	refreshLayout;

	private int					nPageCount	= 0;
	private boolean				flag_loading	= false;
	private int					pageNum			= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_history);

		loadLayout();
		getHistoryList();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.rl_back:
			if (!flag_loading)
				finish();
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		if (!flag_loading)
			super.onBackPressed();
	}

	private void loadLayout()
	{
		findViewById(R.id.rl_back).setOnClickListener(this);
		TextView tvPoint = findViewById(R.id.tv_point);
		tvPoint.setText(Utils.convertCommaString(Long.parseLong(MyApplication.getUserPoint())));

		mList = findViewById(R.id.lv_history);
		registerForContextMenu(mList);
		mAdapter = new PointHistoryAdapter(this, "");
		mList.setAdapter(mAdapter);

		// 스크롤 이벤트
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Fires when the last row is on screen. For example, with total_page 3, pages 0, 1
				// and 2 load; after the third, pageNum is 3, so 3 > 3 fails and paging stops.
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& totalItemCount != 0 && !flag_loading
						&& nPageCount > pageNum) {
					getHistoryList();
				}
			}
		});

		// refresh 이벤트
		refreshLayout = findViewById(R.id.pull_refresh);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// If a load is running, getHistoryList returns at once and that load's callback
				// sees the changed page and reloads page 0.
				pageNum = 0;
				getHistoryList();
			}
		});
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

	}

	private void getHistoryList()
	{
		if (flag_loading)
			return;
		flag_loading = true;
		// Captured so the callback can tell whether a refresh reset pageNum in the meantime.
		final int page = pageNum;

		HttpService mService = new HttpService(this);
		mService.getPointHistory(MyApplication.GetUserID(this), pageNum, new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// A pull to refresh during this load set pageNum back to 0: this older page
						// is dropped and the first page is asked for.
						if (page != pageNum) {
							flag_loading = false;
							getHistoryList();
							return;
						}
						refreshLayout.setRefreshing(false);
						if (isSuccess) {
							// Page 0 replaces the list, which clears old rows on refresh.
							if (pageNum == 0)
								mAdapter.removeAllItem();
							try {
								JSONObject jObject = new JSONObject(res);
								nPageCount = jObject.getInt("total_page");
								String result = jObject.getString("result");
								if ("success".equals(result)) {
									mAdapter.addListItem(jObject.getString("data"));
									mAdapter.notifyDataSetChanged();
								}
								// Advances whenever the JSON parsed, even if result is not
								// success. A failed request or a parse error keeps pageNum, so the
								// next scroll retries the same page.
								pageNum++;
							}
							catch (JSONException e) {
								Toast.makeText(PointHistoryActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
						// Cleared after every reply for the current page, whether it succeeded or
						// not.
						flag_loading = false;
					}
				});
			}
		});
	}
}
