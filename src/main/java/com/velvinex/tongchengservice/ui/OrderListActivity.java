/*
 * Shows order records in a pull-to-refresh list that loads from the server one page at a time, and
 * opens an order's detail screen when a row is tapped. Each resume shows a progress dialog and
 * calls onRefresh, which resets page to 1. onLoadMore moves page forward. Both go through getData,
 * whose callback replaces or extends ChuxingOrderLists and turns paging on only after a full page.
 * DataAdapter reads that same list for its count and rows, and reports zero while the list is
 * still null, so the empty view shows until the first reply.
 */
package com.velvinex.tongchengservice.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.ChuxingOrder;
import com.velvinex.tongchengservice.ui.view.xlistview.XListView;
import com.velvinex.tongchengservice.utils.TimeUtils;

import java.util.ArrayList;

public class OrderListActivity extends BaseNewActivity implements
		XListView.IXListViewListener, AdapterView.OnItemClickListener {

	private XListView listView;
	private DataAdapter adapter;
	/**
	 * page is the next page to request and starts at 1. status stays 0 in this class and goes
	 * unchanged with every list request.
	 */
	private int page = 1, status = 0;
	/**
	 * Null until the first page-1 reply, and the adapter treats null as empty. Later pages are
	 * appended in the order their replies arrive.
	 */
	private ArrayList<ChuxingOrder> ChuxingOrderLists;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chuxing_orderlists);
		initTopBar("订单记录");

		listView = findViewById(R.id.pull_refresh_list);
		listView.setPullRefreshEnable(true);
		// Paging stays off until a reply brings a full page, so an empty or short first load never
		// offers load more.
		listView.setPullLoadEnable(false);
		listView.setAutoLoadEnable(false);
		listView.setXListViewListener(this);
		listView.setOnItemClickListener(this);
		// The nodata view shows whenever the adapter count is 0, including before any reply.
		listView.setEmptyView(findViewById(R.id.nodata));

		adapter = new DataAdapter();
		listView.setAdapter(adapter);

	}

	private void getData() {
		// Captures the page at call time. The field can move on before the reply arrives, so the
		// callback decides by this value.
		final int requested = page;
		NetworkController.getChuxingOrderList(OrderListActivity.this, requested,
				status, result -> {
                    // The dialog, both spinners and the refresh time reset on every reply, failed
                    // or not, so the list never stays in a loading state.
                    dismissProgressDialog();
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    listView.setRefreshTime(TimeUtils
                            .getShowTime(System.currentTimeMillis()));

                    if (result != null && result.retObj != null) {
                        ArrayList<ChuxingOrder> list = (ArrayList<ChuxingOrder>) result.retObj;
                        // Only page 1 replaces the list, so a refresh drops rows from earlier
                        // pages instead of doubling them. The page is the one this reply answers.
                        if (requested == 1)
                            ChuxingOrderLists = new ArrayList<>();
                        ChuxingOrderLists.addAll(list);
                        adapter.notifyDataSetChanged();
                        // Ten rows count as a full page. A reply of 10 turns pull and auto load
                        // on, and 7 or 0 turns them off. A last page of exactly 10 therefore
                        // allows one more request, which returns fewer.
                        if (list.size() == 10) { // 还有更多
                            listView.setPullLoadEnable(true);
                            listView.setAutoLoadEnable(true);
                        } else {
                            listView.setPullLoadEnable(false);
                            listView.setAutoLoadEnable(false);
                        }
                    } else if (page == requested && page > 1) {
                        // A failed load-more gives its page back, so the next one asks for it again.
                        page--;
                    }
                });
	}

	@Override
	public void onRefresh() {
		// A refresh always restarts from page 1, and that reply replaces the whole list.
		page = 1;
		getData();
	}

	@Override
	public void onLoadMore() {
		// Moves to the next page before the request. A failed reply steps it back.
		page++;
		getData();
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The click position runs one ahead of the data index, so position 1 is the first order.
		ChuxingOrder order = ChuxingOrderLists.get(position - 1);
		Intent it = new Intent(OrderListActivity.this, OrderInfoActivity.class);
		// An existing detail screen in the task is brought forward, with the screens above it
		// cleared, instead of stacking a new one.
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		it.putExtra("order_id", order.getId());
		startActivity(it);
	}

	private class DataAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (ChuxingOrderLists != null)
				return ChuxingOrderLists.size();
			return 0;
		}

		@Override
		public Object getItem(int position) {
			if (ChuxingOrderLists != null)
				return ChuxingOrderLists.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are only positions, and no order id is used here.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChuxingOrder order = ChuxingOrderLists.get(position);

			// A row is inflated once and its text views are cached in a ViewHolder tag. Recycled
			// rows skip the lookups and only get new text.
			if (convertView == null) {
				convertView = LayoutInflater.from(OrderListActivity.this)
						.inflate(R.layout.view_item_chuxing_order, null);
				ViewHolder holder = new ViewHolder();
				holder.sn = convertView.findViewById(R.id.sn);
				holder.zhuangtai = convertView.findViewById(R.id.zhuangtai);
				holder.sname = convertView.findViewById(R.id.sname);
				holder.struename = convertView.findViewById(R.id.struename);
				holder.ename = convertView.findViewById(R.id.ename);
				holder.etruename = convertView.findViewById(R.id.etruename);
				holder.servicetype = convertView.findViewById(R.id.servicetype);
				holder.addtime = convertView.findViewById(R.id.addtime);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.sn.setText(String.format("NO.%s", order.getSn()));
			holder.zhuangtai.setText(order.getFormat_status());
			// Each line joins a pair of order fields with one space, for example getStruename and
			// getSmobile.
			holder.sname.setText(String.format("%s %s", order.getSname(),
					order.getSmenpai()));
			holder.struename.setText(String.format("%s %s",
					order.getStruename(), order.getSmobile()));
			holder.ename.setText(String.format("%s %s", order.getEname(),
					order.getEmenpai()));
			holder.etruename.setText(String.format("%s %s",
					order.getEtruename(), order.getEmobile()));

			holder.servicetype.setText(String.format("%s %s", order
					.getServicetype(), order.getWeight()));
			holder.addtime.setText(String.format("%s", order.getAddtime()));
			return convertView;
		}

		private class ViewHolder {
			private TextView sn, zhuangtai, sname, struename, ename, etruename,
					addtime, servicetype;

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen reloads from page 1 behind a progress dialog, which
		// getData's callback dismisses.
		showProgressDialog(getString(R.string.loading));
		onRefresh();
	}

}
