/*
 * Shows the orders for one status as a paged, pull-to-refresh list and lets the user move each
 * order to its next step. A refresh or a resume sets page to 1, and getData fetches that page
 * through NetworkController. A load-more raises the page and appends the reply, and any reply of
 * exactly 10 rows turns load-more on. The adapter reads the shared ChuxingOrderLists field and
 * picks each row's action button from the order's status; a successful action calls onRefresh, so
 * the list reloads from page 1. The contact button asks for the call permission through
 * RxPermissions before dialing the chosen number.
 */
package com.velvinex.tongchengservice.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

/**
 * The fragment is its own XListView listener, so the list's pull and scroll gestures call
 * onRefresh and onLoadMore directly.
 */
public class IndexOrderList2Fragment extends Fragment implements XListView.IXListViewListener {


    private DataAdapter adapter;

    private XListView listView;

    /**
     * One-based index of the page last asked for: onRefresh sets it to 1, onLoadMore raises it,
     * and getData lowers it again when a load-more fails.
     */
    private int page;
    /**
     * Status filter sent with every list request; it comes from the arguments and is 0 when there
     * are none.
     */
    private int status;

    /**
     * Null until the first successful reply; the adapter treats null as an empty list.
     */
    private ArrayList<ChuxingOrder> ChuxingOrderLists;
    /**
     * Set in onCreateView, so getInstance returns the fragment whose view was created last, or
     * null before any view exists.
     */
    private static IndexOrderList2Fragment instance;

    /**
     * Status is put in the arguments rather than a field, because a Fragment gets its arguments
     * back when the system recreates it.
     */
    public static IndexOrderList2Fragment newInstance(int status) {
        IndexOrderList2Fragment f = new IndexOrderList2Fragment();
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        f.setArguments(bundle);
        return f;
    }

    public static IndexOrderList2Fragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_index_orderlists, container, false);
        // Assigned on every view creation, so a recreated fragment replaces the old static
        // reference.
        instance = this;
        if (getArguments() != null) {
            status = getArguments().getInt("status", 0);
        } else {
            status = 0;
        }
        listView = view.findViewById(R.id.pull_refresh_list);
        listView.setPullRefreshEnable(true);
        // Load-more stays off until getData sees a full page.
        listView.setPullLoadEnable(false);
        listView.setAutoLoadEnable(false);
        listView.setXListViewListener(this);
        // The empty view shows while the adapter count is 0, which is before the first reply as
        // well as when the server returns no orders.
        listView.setEmptyView(view.findViewById(R.id.nodata));
        adapter = new DataAdapter();
        listView.setAdapter(adapter);
        return view;
    }

    private void getData() {
        // The page is copied at request time because another refresh or load-more can change the
        // field before this reply arrives.
        final int requested = page;
        NetworkController.getChuxingOrderList(getActivity(), requested, status, result -> {
            // Both indicators are stopped on every reply, success or failure, so neither spinner
            // is left running.
            listView.stopRefresh();
            listView.stopLoadMore();
            listView.setRefreshTime(TimeUtils.getShowTime(System.currentTimeMillis()));
            // A null result or null retObj counts as a failure and leaves the rows as they are. A
            // load-more page is given back only if page still equals the one requested and is
            // above 1. For example, if page 2 fails, page drops to 1 and the next load-more asks
            // for 2 again. A refresh that reset page to 1 in the meantime is left alone.
            if (result != null && result.retObj != null) {
                ArrayList<ChuxingOrder> ChuxingOrders = (ArrayList<ChuxingOrder>) result.retObj;
                // Page 1 replaces the list so a refresh drops stale rows; later pages append.
                // Loading more is only enabled after a full page 1 arrives, so the list exists
                // when appending. The page is the one this reply answers.
                if (requested == 1) {
                    ChuxingOrderLists = new ArrayList<>();
                }
                ChuxingOrderLists.addAll(ChuxingOrders);
                adapter.notifyDataSetChanged();
                // Ten rows count as a full page. If page 1 returns 10 rows, load-more is turned
                // on; if page 2 then returns 4, it is turned off because no further rows are
                // expected.
                if (ChuxingOrders.size() == 10) {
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
        // Resetting to 1 makes getData replace the list instead of appending to it.
        page = 1;
        getData();
    }

    @Override
    public void onLoadMore() {
        // From page 1 this asks for page 2; the reply is appended below the rows already shown.
        page++;
        getData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume means that coming back from OrderInfoActivity or from a call
        // shows the orders' current statuses.
        onRefresh();
    }

    /**
     * Dials a number only after the CALL_PHONE permission is granted and the user confirms it in a
     * dialog.
     */
    private void Telto(final String mobile) {
        // Objects.requireNonNull throws at once if the fragment has no activity, instead of
        // handing null to RxPermissions.
        RxPermissions rxPermissions = new RxPermissions(Objects.requireNonNull(getActivity()));
        rxPermissions
                .request(Manifest.permission.CALL_PHONE)
                .subscribe(new Observer<Boolean>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onNext(Boolean granted) {
                        // False when the user refuses the permission; then only an error toast is
                        // shown.
                        if (granted) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("提示信息");
                            builder.setMessage(String.format("确定拨打电话：%s", mobile));
                            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                            builder.setPositiveButton("呼叫", (dialog, which) -> {
                                // ACTION_CALL places the call directly, which is why the
                                // permission is requested first; the MissingPermission suppression
                                // covers that check being made through RxPermissions.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", mobile)));
                                startActivity(intent);
                            });
                            builder.show();
                        } else {
                            ToastUtils.error(getActivity(), "缺少拨打电话权限");
                        }
                    }

                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
    }

    /**
     * Binds ChuxingOrderLists to the rows; getCount and getItem return 0 and null while the list
     * is still null.
     */
    private class DataAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ChuxingOrderLists != null ? ChuxingOrderLists.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return ChuxingOrderLists != null ? ChuxingOrderLists.get(position) : null;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Held in a final local so every click lambda below captures this row's order.
            final ChuxingOrder order = ChuxingOrderLists.get(position);
            ViewHolder holder;
            // Rows are inflated and looked up only when no recycled view is given; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_item_index_order_2, null);
                holder.reservationtime = convertView.findViewById(R.id.reservationtime);//要求时间
                holder.expectedtime = convertView.findViewById(R.id.expectedtime);
                holder.overtime = convertView.findViewById(R.id.overtime);
                holder.zhuangtai = convertView.findViewById(R.id.zhuangtai);//状态
                holder.sname = convertView.findViewById(R.id.sname);//取货点
                holder.struename = convertView.findViewById(R.id.struename);//取货电话
                holder.ename = convertView.findViewById(R.id.ename);//收件人
                holder.etruename = convertView.findViewById(R.id.etruename);//收件人电话
                holder.servicetype = convertView.findViewById(R.id.servicetype);//服务信息
                holder.action_btn_1 = convertView.findViewById(R.id.action_btn_1);
                holder.action_btn_2 = convertView.findViewById(R.id.action_btn_2);
                holder.action_bars = convertView.findViewById(R.id.action_bars);
                holder.shijian_box = convertView.findViewById(R.id.shijian_box);
                holder.item_box = convertView.findViewById(R.id.item_box);
                convertView.setTag(holder);
            }
            holder = (ViewHolder) convertView.getTag();
            holder.reservationtime.setText(String.format("%s", order.getReservationtime()));

            holder.expectedtime.setText(String.format("%s", order.getExpectedtime()));

            holder.zhuangtai.setText(order.getFormat_status());

            holder.sname.setText(String.format("%s %s", order.getSname(), order.getSmenpai()));
            holder.struename.setText(String.format("%s %s", order.getStruename(), order.getSmobile()));

            holder.ename.setText(String.format("%s %s", order.getEname(), order.getEmenpai()));
            holder.etruename.setText(String.format("%s %s", order.getEtruename(), order.getEmobile()));
            holder.servicetype.setText(String.format("%s / %s", order.getServicetype(), order.getWeight()));
            // Listeners are set on every bind, not only on inflation, so a recycled row acts on
            // its current order and not the one it was first built for.
            holder.action_btn_2.setOnClickListener(v -> {
                final String[] strings = new String[2];
                // Item 0 calls the sender's number and item 1 the receiver's number, matching the
                // which checks below.
                strings[0] = String.format("联系寄件人：%s", order.getSmobile());
                strings[1] = String.format("联系收件人：%s", order.getEmobile());
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("联系");
                builder.setItems(strings, (dialog, which) -> {
                    if (which == 0) {
                        Telto(order.getSmobile());
                    } else if (which == 1) {
                        Telto(order.getEmobile());
                    }
                });
                builder.show();
            });
            holder.item_box.setOnClickListener(v -> {
                Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, an OrderInfoActivity already in the back stack is
                // brought forward and given this intent instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("order_id", order.getId());
                startActivity(intent);
            });
            // An empty overtime hides its view; any other value is shown.
            if (order.getOvertime().equals("")) {
                holder.overtime.setText(String.format("%s", ""));
                holder.overtime.setVisibility(View.GONE);
            } else {
                holder.overtime.setText(String.format("%s", order.getOvertime()));
                holder.overtime.setVisibility(View.VISIBLE);
            }
            // Each status branch sets visibility for the views it uses, because a recycled row
            // keeps the previous row's state. Status 2 shows both times, statuses 3 and 4 hide the
            // reservation time, and status 5 hides the whole time box.
            if (order.getStatus() == 2) {
                holder.reservationtime.setVisibility(View.VISIBLE);
                holder.expectedtime.setVisibility(View.VISIBLE);
                holder.shijian_box.setVisibility(View.VISIBLE);
                holder.action_bars.setVisibility(View.VISIBLE);
                holder.action_btn_1.setText("抵达取货点");
                // Confirming sends the order id with the current lat and lng from
                // TongchengApplication; the handling of the reply is the same in all four
                // branches.
                holder.action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                        .setTitle("提示信息")
                        .setMessage("确认已抵达取货点？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        }).setPositiveButton("确定", (dialog, which) -> NetworkController.ChangeOrderToArrivals(getActivity(), order.getId(), TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng(), result -> {
                    // When the server accepts the change, the list reloads from page 1 so the row
                    // shows its new status. A refusal shows the server's message, and a missing
                    // reply shows the network error string.
                    if (result != null && result.retObj != null) {
                        BaseResponse response = (BaseResponse) result.retObj;
                        if (response.isResult()) {
                            onRefresh();
                        } else {
                            ToastUtils.error(getActivity(), response.getMessage());
                        }
                    } else {
                        ToastUtils.error(getActivity(), getString(R.string.network_error));
                    }
                })).show());
            } else if (order.getStatus() == 3) {
                holder.reservationtime.setVisibility(View.GONE);
                holder.expectedtime.setVisibility(View.VISIBLE);
                holder.shijian_box.setVisibility(View.VISIBLE);
                holder.action_bars.setVisibility(View.VISIBLE);
                holder.action_btn_1.setText("开始配送");
                holder.action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                        .setTitle("提示信息")
                        .setMessage("确定您已取件并开始配送？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        }).setPositiveButton("确定", (dialog, which) -> NetworkController.ChangeOrderToStart(getActivity(), order.getId(), TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng(), result -> {
                    if (result != null && result.retObj != null) {
                        BaseResponse response = (BaseResponse) result.retObj;
                        if (response.isResult()) {
                            onRefresh();
                        } else {
                            ToastUtils.error(getActivity(), response.getMessage());
                        }
                    } else {
                        ToastUtils.error(getActivity(), getString(R.string.network_error));
                    }
                })).show());
            } else if (order.getStatus() == 4) {
                holder.reservationtime.setVisibility(View.GONE);
                holder.expectedtime.setVisibility(View.VISIBLE);
                holder.shijian_box.setVisibility(View.VISIBLE);
                holder.action_bars.setVisibility(View.VISIBLE);
                holder.action_btn_1.setText("抵达收货点");
                holder.action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(getActivity())
                        .setTitle("提示信息")
                        .setMessage("确认已经抵达收货点？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        }).setPositiveButton("确定", (dialog, which) -> NetworkController.ChangeOrderToEnd(getActivity(), order.getId(), TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng(), result -> {
                    if (result != null && result.retObj != null) {
                        BaseResponse response = (BaseResponse) result.retObj;
                        if (response.isResult()) {
                            onRefresh();
                        } else {
                            ToastUtils.error(getActivity(), response.getMessage());
                        }
                    } else {
                        ToastUtils.error(getActivity(), getString(R.string.network_error));
                    }
                })).show());
            } else if (order.getStatus() == 5) {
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
                        }).setPositiveButton("确定", (dialog, which) -> NetworkController.ChangeOrderToPickup(getActivity(), order.getId(), result -> {
                    if (result != null && result.retObj != null) {
                        BaseResponse response = (BaseResponse) result.retObj;
                        if (response.isResult()) {
                            onRefresh();
                        } else {
                            ToastUtils.error(getActivity(), response.getMessage());
                        }
                    } else {
                        ToastUtils.error(getActivity(), getString(R.string.network_error));
                    }
                })).show());
            } else {
                // Statuses other than 2 to 5 get no action buttons, no time box and no overtime.
                holder.action_bars.setVisibility(View.GONE);
                holder.shijian_box.setVisibility(View.GONE);
                holder.overtime.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, so ids are not stable across reloads.
            return position;
        }

        /**
         * Caches the looked-up child views of one row, so a recycled row skips findViewById.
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
}
