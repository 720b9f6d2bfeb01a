/*
 * Shows a paged, pull-to-refresh list of delivery orders filtered by a status passed in the
 * fragment arguments, and lets the user move each order to its next stage or phone the sender or
 * receiver. Each resume calls onRefresh, which resets the page to 1 and calls getData; onLoadMore
 * bumps the page and calls getData again. The getData callback either replaces or extends the
 * shared order list, tells DataAdapter to redraw, and turns load-more on only after a full page.
 * Row buttons post a stage change and, on success, call onRefresh, so the list reloads from page
 * 1. Telto asks for the call permission before it confirms and dials.
 */
package com.velvinex.tongchengservice.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.model.ChuxingOrder;
import com.velvinex.tongchengservice.ui.OrderInfoActivity;
import com.velvinex.tongchengservice.ui.view.xlistview.XListView;
import com.velvinex.tongchengservice.utils.TimeUtils;
import com.velvinex.tongchengservice.utils.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Objects;

public class IndexOrderListFragment extends Fragment implements XListView.IXListViewListener {
    /**
     * One-based number of the page last asked for. onRefresh sets it to 1, onLoadMore adds 1, and
     * a failed load-more takes the 1 back.
     */
    private int page;
    private XListView listView;
    /**
     * Status filter sent with every list request. It is read from the arguments in onCreateView
     * and is 0 when there are none.
     */
    private int status;
    private DataAdapter adapter;
    /**
     * Stays null until the first successful page-1 reply. DataAdapter.getCount treats null as an
     * empty list, so the empty view shows until then.
     */
    private ArrayList<ChuxingOrder> ChuxingOrderLists;
    /**
     * Set in onCreateView. When several of these fragments exist, for example one per status, it
     * points at whichever one created its view last.
     */
    private static IndexOrderListFragment instance;

    public IndexOrderListFragment() {
        // Required empty public constructor
    }

    /**
     * The status goes into the arguments Bundle rather than a field, because the framework
     * rebuilds fragments through the empty constructor and restores only their arguments.
     */
    public static IndexOrderListFragment newInstance(int status) {
        IndexOrderListFragment fragment = new IndexOrderListFragment();
        Bundle args = new Bundle();
        args.putInt("status", status);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns null until some instance has run onCreateView.
     */
    public static IndexOrderListFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_index_orderlists, container, false);
        instance = this;
        // Falls back to 0 both when there are no arguments and when the key is absent.
        status = null != getArguments() ? getArguments().getInt("status", 0) : 0;

        listView = rootView.findViewById(R.id.pull_refresh_list);
        listView.setPullRefreshEnable(true);
        // Load-more stays off until getData sees a full page, so a short or empty first page never
        // offers a next one.
        listView.setPullLoadEnable(false);
        listView.setAutoLoadEnable(false);
        listView.setXListViewListener(this);
        // XListView shows this view whenever the adapter count is 0, including before the first
        // reply arrives.
        listView.setEmptyView(rootView.findViewById(R.id.nodata));
        adapter = new DataAdapter();
        listView.setAdapter(adapter);
        return rootView;
    }

    private void getData() {
        // The page is captured at call time because a refresh or a load-more can change the field
        // before the reply comes back. The callback uses this copy to decide whether to replace or
        // append the data and whether to undo a failed load-more. For example, ask for page 2,
        // then pull to refresh (page becomes 1): a late failure for page 2 then leaves page at 1.
        final int requested = page;
        NetworkController.getChuxingOrderList(getActivity(), requested, status, result -> {
            // Both indicators stop on every reply, success or failure, so neither spinner is left
            // running.
            listView.stopRefresh();
            listView.stopLoadMore();
            listView.setRefreshTime(TimeUtils.getShowTime(System.currentTimeMillis()));
            if (result != null && result.retObj != null) {
                // Assumes the controller puts a list of orders in retObj for this call.
                ArrayList<ChuxingOrder> data = (ArrayList<ChuxingOrder>) result.retObj;
                // Page 1 starts a new list. Any other page appends to the list built from page 1.
                // The page is the one this reply answers, not the one asked for since.
                if (requested == 1) {
                    ChuxingOrderLists = new ArrayList<>();
                }
                ChuxingOrderLists.addAll(data);
                adapter.notifyDataSetChanged();
                // Ten is taken as the page size. A reply of 10 items may have more behind it, so
                // load-more turns on; 7 items turns it off. When the last page holds exactly 10
                // items, the next load-more returns fewer and turns it off then.
                if (data.size() == 10) {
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
        // Going back to page 1 makes getData start a fresh list, which drops every appended page.
        page = 1;
        getData();
    }

    @Override
    public void onLoadMore() {
        // Moves to the next page before the request. getData undoes this if the request fails.
        page += 1;
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the fragment reloads page 1, so the list shows the server's current
        // state after any screen on top closes.
        onRefresh();
    }

    /**
     * Binds each order to a row. It reads the fragment's shared list directly, so
     * notifyDataSetChanged after getData is enough to refresh it.
     */
    private class DataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (ChuxingOrderLists != null) {
                return ChuxingOrderLists.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (ChuxingOrderLists != null) {
                return ChuxingOrderLists.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // No null check is needed here: getCount is 0 while the list is null, so the list view
            // never asks for a row.
            final ChuxingOrder item = ChuxingOrderLists.get(position);
            ViewHolder holder;
            View view = convertView;
            // A new row is inflated only when there is no recycled one. Its child views are cached
            // in a ViewHolder kept as the tag, so reused rows skip findViewById.
            if (view == null) {
                // With a null parent, the layout_ attributes of the row's root are not applied
                // from a parent; the lint warning is suppressed for this.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.view_item_index_order_2, null);
                holder = new ViewHolder();

                holder.reservationtime = view.findViewById(R.id.reservationtime);
                holder.expectedtime = view.findViewById(R.id.expectedtime);
                holder.overtime = view.findViewById(R.id.overtime);
                holder.zhuangtai = view.findViewById(R.id.zhuangtai);
                holder.sname = view.findViewById(R.id.sname);
                holder.struename = view.findViewById(R.id.struename);
                holder.ename = view.findViewById(R.id.ename);
                holder.etruename = view.findViewById(R.id.etruename);
                holder.servicetype = view.findViewById(R.id.servicetype);
                holder.action_btn_1 = view.findViewById(R.id.action_btn_1);
                holder.action_btn_2 = view.findViewById(R.id.action_btn_2);
                holder.action_bars = view.findViewById(R.id.action_bars);
                holder.shijian_box = view.findViewById(R.id.shijian_box);
                holder.item_box = view.findViewById(R.id.item_box);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // %s prints a null field as the text "null" instead of throwing.
            holder.reservationtime.setText(String.format("%s", item.getReservationtime()));
            holder.expectedtime.setText(String.format("%s", item.getExpectedtime()));
            holder.zhuangtai.setText(item.getFormat_status());
            holder.sname.setText(String.format("%s %s", item.getSname(), item.getSmenpai()));
            holder.struename.setText(String.format("%s %s", item.getStruename(), item.getSmobile()));
            holder.ename.setText(String.format("%s %s", item.getEname(), item.getEmenpai()));
            holder.etruename.setText(String.format("%s %s", item.getEtruename(), item.getEmobile()));
            holder.servicetype.setText(String.format("%s / %s", item.getServicetype(), item.getWeight()));

            // Listeners are set again on every bind, so a recycled row acts on its current order
            // and not on the one it showed before.
            holder.action_btn_2.setOnClickListener(v -> {
                String[] items = new String[]{
                        String.format("联系寄件人：%s", item.getSmobile()),
                        String.format("联系收件人：%s", item.getEmobile()),
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("联系");
                // The index of the picked entry matches the order of the items array: 0 calls the
                // sender's number and 1 the receiver's.
                builder.setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        Telto(item.getSmobile());
                    } else if (which == 1) {
                        Telto(item.getEmobile());
                    }
                });
                builder.show();
            });
            holder.item_box.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an OrderInfoActivity already on the stack
                // instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("order_id", item.getId());
                startActivity(intent);
            });
            // An empty overtime string hides that line. Any other value shows it.
            if (item.getOvertime().equals("")) {
                holder.overtime.setText(String.format("%s", ""));
                holder.overtime.setVisibility(View.GONE);
            } else {
                holder.overtime.setText(String.format("%s", item.getOvertime()));
                holder.overtime.setVisibility(View.VISIBLE);
            }
            // Each status branch sets the visibility of the views it uses, because a recycled row
            // keeps the visibility of its last item. For example, a row that last showed status 5
            // (reservation time hidden) shows it again when bound to status 2.
            if (item.getStatus() == 2) {
                holder.reservationtime.setVisibility(View.VISIBLE);
                holder.expectedtime.setVisibility(View.VISIBLE);
                holder.shijian_box.setVisibility(View.VISIBLE);
                holder.action_bars.setVisibility(View.VISIBLE);
                holder.action_btn_1.setText("抵达取货点");
                holder.action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                        .setTitle("提示信息")
                        .setMessage("确认已抵达取货点？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .setPositiveButton("确定", (dialogInterface, which) -> {
                            // Sends the order id with the latitude and longitude the application
                            // holds right now. A success reloads the list from page 1 so the row
                            // shows its new status. A refusal from the server shows its message,
                            // and a null reply shows the network error.
                            NetworkController.ChangeOrderToArrivals(getActivity(), item.getId(), TongchengApplication.getmChuxingLocation().getLat(),
                                    TongchengApplication.getmChuxingLocation().getLng(), result -> {
                                        if (result != null && result.retObj != null) {
                                            BaseResponse data = (BaseResponse) result.retObj;
                                            if (data.isResult()) {
                                                onRefresh();
                                            } else {
                                                ToastUtils.error(getActivity(), data.getMessage());
                                            }
                                        } else {
                                            ToastUtils.error(getActivity(), getString(R.string.network_error));
                                        }
                                    });
                        })
                        .show());
            } else if (item.getStatus() == 3) {
                holder.reservationtime.setVisibility(View.GONE);
                holder.expectedtime.setVisibility(View.VISIBLE);
                holder.shijian_box.setVisibility(View.VISIBLE);
                holder.action_bars.setVisibility(View.VISIBLE);
                holder.action_btn_1.setText("开始配送");
                holder.action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                        .setTitle("提示信息")
                        .setMessage("确定您已取件并开始配送？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .setPositiveButton("确定", (dialogInterface, which) -> {
                            // Same pattern as the arrival call above, with a different action and
                            // the same current location.
                            NetworkController.ChangeOrderToStart(getActivity(), item.getId(), TongchengApplication.getmChuxingLocation().getLat(),
                                    TongchengApplication.getmChuxingLocation().getLng(), result -> {
                                        if (result != null && result.retObj != null) {
                                            BaseResponse data = (BaseResponse) result.retObj;
                                            if (data.isResult()) {
                                                onRefresh();
                                            } else {
                                                ToastUtils.error(getActivity(), data.getMessage());
                                            }
                                        } else {
                                            ToastUtils.error(getActivity(), getString(R.string.network_error));
                                        }
                                    });
                        })
                        .show());
            } else if (item.getStatus() == 4) {
                holder.reservationtime.setVisibility(View.GONE);
                holder.expectedtime.setVisibility(View.VISIBLE);
                holder.shijian_box.setVisibility(View.VISIBLE);
                holder.action_bars.setVisibility(View.VISIBLE);
                holder.action_btn_1.setText("抵达收货点");
                holder.action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                        .setTitle("提示信息")
                        .setMessage("确认已经抵达收货点？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .setPositiveButton("确定", (dialogInterface, which) -> {
                            // Same flow again for reaching the drop-off point: the location is
                            // sent, and a success reloads page 1.
                            NetworkController.ChangeOrderToEnd(getActivity(), item.getId(), TongchengApplication.getmChuxingLocation().getLat(),
                                    TongchengApplication.getmChuxingLocation().getLng(), result -> {
                                        if (result != null && result.retObj != null) {
                                            BaseResponse data = (BaseResponse) result.retObj;
                                            if (data.isResult()) {
                                                onRefresh();
                                            } else {
                                                ToastUtils.error(getActivity(), data.getMessage());
                                            }
                                        } else {
                                            ToastUtils.error(getActivity(), getString(R.string.network_error));
                                        }
                                    });
                        })
                        .show());
            } else if (item.getStatus() == 5) {
                // The final step hides every time field, overtime included, even though overtime
                // may have been shown just above.
                holder.reservationtime.setVisibility(View.GONE);
                holder.expectedtime.setVisibility(View.GONE);
                holder.shijian_box.setVisibility(View.GONE);
                holder.overtime.setVisibility(View.GONE);
                holder.action_bars.setVisibility(View.VISIBLE);
                holder.action_btn_1.setText("确认签收");
                holder.action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                        .setTitle("提示信息")
                        .setMessage("确认物品已经被签收？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .setPositiveButton("确定", (dialogInterface, which) -> {
                            // Unlike the earlier steps, confirming receipt sends no location, only
                            // the order id.
                            NetworkController.ChangeOrderToPickup(getActivity(), item.getId(), result -> {
                                if (result != null && result.retObj != null) {
                                    BaseResponse data = (BaseResponse) result.retObj;
                                    if (data.isResult()) {
                                        onRefresh();
                                    } else {
                                        ToastUtils.error(getActivity(), data.getMessage());
                                    }
                                } else {
                                    ToastUtils.error(getActivity(), getString(R.string.network_error));
                                }
                            });
                        })
                        .show());
            } else {
                // Statuses other than 2 to 5 get no action buttons and no time box.
                holder.action_bars.setVisibility(View.GONE);
                holder.shijian_box.setVisibility(View.GONE);
                holder.overtime.setVisibility(View.GONE);
            }
            return view;
        }

        /**
         * Holds the child views found once per inflated row. It is stored as the row's tag and
         * read back when the row is recycled.
         */
        private class ViewHolder {
            private TextView reservationtime;
            private TextView expectedtime;
            private TextView overtime;
            private TextView zhuangtai;
            private TextView sname;
            private TextView struename;
            private TextView ename;
            private TextView etruename;
            private TextView servicetype;
            private Button action_btn_1;
            private Button action_btn_2;
            private LinearLayout action_bars;
            private LinearLayout shijian_box;
            private LinearLayout item_box;
        }
    }

    /**
     * Asks for CALL_PHONE at runtime and opens the confirm dialog only when it is granted; a
     * denial shows an error toast. requireNonNull throws if the fragment is not attached to an
     * activity.
     */
    private void Telto(final String mobile) {
        RxPermissions rxPermissions = new RxPermissions(Objects.requireNonNull(getActivity()));
        rxPermissions
                .request(Manifest.permission.CALL_PHONE)
                .subscribe(new Observer<Boolean>() {
                    // The subscription is never disposed, and errors from the permission request
                    // are dropped silently, as the empty handlers below show.
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {

                    }

                    @Override
                    public void onNext(@NonNull Boolean granted) {

                        if (granted) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("提示信息");
                            builder.setMessage(String.format("确定拨打电话：%s", mobile));
                            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                            builder.setPositiveButton("呼叫", (dialog, which) -> {
                                // ACTION_CALL places the call directly instead of opening the
                                // dialer. The lint check is suppressed because this code runs only
                                // after onNext got a grant.
                                @SuppressLint("MissingPermission") Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", mobile)));
                                startActivity(intent);
                            });
                            builder.show();
                        } else {
                            ToastUtils.error(getActivity(), "缺少拨打电话权限");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
