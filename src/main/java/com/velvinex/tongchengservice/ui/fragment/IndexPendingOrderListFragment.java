/*
 * Shows pending orders near the current location in a pull-to-refresh list, page by page, and lets
 * the user take one after a confirmation dialog. Pull-down gestures and a repeating timer both go
 * through onRefresh, which resets to page 1. Scrolling to the end goes through onLoadMore, which
 * moves to the next page. Both call getData, whose reply callback fills the order list that the
 * inner adapter reads. The timer interval comes from TongchengApplication.shuaxinmoshi; the timer
 * is started in onResume, rebuilt by freshshuaxinmoshi and cancelled in onDestroy.
 */
package com.velvinex.tongchengservice.ui.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.model.ChuxingOrderIndex;
import com.velvinex.tongchengservice.ui.MainActivity;
import com.velvinex.tongchengservice.ui.OrderInfoActivity;
import com.velvinex.tongchengservice.ui.view.xlistview.XListView;
import com.velvinex.tongchengservice.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the XListView listener so that pull-down calls onRefresh and pull-up or auto-load
 * calls onLoadMore.
 */
public class IndexPendingOrderListFragment extends Fragment implements XListView.IXListViewListener {
    private XListView listView;
    /**
     * Written only by getData's reply callback and setoffline, and read by the adapter. It stays
     * null until the first successful reply, and the adapter counts null as zero rows.
     */
    private ArrayList<ChuxingOrderIndex> ChuxingOrderLists;
    private DataAdapter adapter;
    /**
     * One-based page of the latest request: onRefresh sets it to 1, onLoadMore adds one, and a
     * failed load-more takes one back.
     */
    private int page;
    /**
     * Null means no timer is running; startdingshiqi schedules a new timer only in that state.
     */
    private Timer timer0;
    /**
     * Set in onCreateView and never cleared, so it holds the fragment whose view was created last.
     */
    private static IndexPendingOrderListFragment instance;


    /**
     * The type is stored in the arguments under the key "status".
     */
    public static IndexPendingOrderListFragment newInstance(int type) {
        IndexPendingOrderListFragment fragment = new IndexPendingOrderListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("status", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Returns null until some instance has run onCreateView.
     */
    public static IndexPendingOrderListFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_index_orderlists, container, false);
        instance = this;
        listView = view.findViewById(R.id.pull_refresh_list);
        // Loading more starts switched off and is turned on by getData only after a full page
        // arrives.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setAutoLoadEnable(false);
        listView.setXListViewListener(this);
        // The empty view shows whenever the adapter count is zero, including while the list is
        // still null.
        listView.setEmptyView(view.findViewById(R.id.nodata));
        adapter = new DataAdapter();
        listView.setAdapter(adapter);
        return view;
    }

    /**
     * Fetches only when a location is known and MainActivity reports isonline == 1; otherwise
     * nothing is requested and the indicators stop.
     */
    private void getData() {
        if (TongchengApplication.getmChuxingLocation() != null && MainActivity.getInstent().isonline == 1) {
            // Copies the page because onRefresh or onLoadMore may change the field before the
            // reply arrives.
            final int requested = page;
            NetworkController.getPendingOrder(getActivity(), requested, TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng(), result -> {
                // Both indicators are stopped before the result is checked, so they end on success
                // and on failure alike.
                listView.stopRefresh();
                listView.stopLoadMore();
                listView.setRefreshTime(TimeUtils.getShowTime(System.currentTimeMillis()));
                if (result != null && result.retObj != null) {
                    ArrayList<ChuxingOrderIndex> list = (ArrayList<ChuxingOrderIndex>) result.retObj;
                    // Page 1 replaces the list; later pages append to it. The page is the one this
                    // reply answers.
                    if (requested == 1) {
                        ChuxingOrderLists = new ArrayList<>();
                    }
                    ChuxingOrderLists.addAll(list);
                    adapter.notifyDataSetChanged();
                    // A page of exactly 10 rows is taken to mean more may follow. For example, 10
                    // rows on page 1 enable loading, so the next scroll asks for page 2; 7 rows
                    // switch loading off.
                    if (list.size() == 10) {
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
        } else {
            // With no location or while offline, no request is sent, the spinners stop and the
            // shown rows stay.
            listView.stopRefresh();
            listView.stopLoadMore();
        }
    }

    public void onRefresh() {
        page = 1;
        getData();
    }

    public void onLoadMore() {
        page++;
        getData();
    }

    /**
     * Drops the timer and its task so that startdingshiqi, which does nothing while timer0 is set,
     * builds new ones with the current shuaxinmoshi interval.
     */
    public void freshshuaxinmoshi() {
        if (timer0 != null) {
            timer0.cancel();
            timer0 = null;
        }
        if (task0 != null) {
            task0.cancel();
            task0 = null;
        }
        startdingshiqi();
    }

    /**
     * The timer thread only posts a message; the refresh from page 1 runs on the thread that
     * created this handler, where list views may be updated.
     */
    Handler handler0 = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    onRefresh();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * The first task, used by the first startdingshiqi call. Java's Timer rejects a task that was
     * already scheduled or cancelled, so a fresh task is made after freshshuaxinmoshi clears this
     * one.
     */
    TimerTask task0 = new TimerTask() {
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler0.sendMessage(message);
        }
    };

    //开始定时器
    private void startdingshiqi() {
        int time = 10 * 1000;
        // Keeps repeated onResume calls from stacking a second timer.
        if (timer0 == null) {
            timer0 = new Timer();
            //如果参数是0
            if (TongchengApplication.shuaxinmoshi == 0) {
                time = 5 * 1000;
            } else if (TongchengApplication.shuaxinmoshi == 1) {
                time = 30 * 1000;
            } else if (TongchengApplication.shuaxinmoshi == 2) {
                // 60 * 1000 * 60 = 3,600,000 ms, which is one hour.
                time = 60 * 1000 * 60;
            } else {
                time = 10 * 1000;
            }
            // Null only after freshshuaxinmoshi; otherwise the task built with the field is
            // scheduled.
            if (task0 == null) {
                task0 = new TimerTask() {
                    public void run() {
                        Message message = new Message();
                        message.what = 1;
                        handler0.sendMessage(message);
                    }
                };
            }
            // The first tick comes after 5 seconds and the rest every `time` ms. For example, mode
            // 1 ticks at 5 s, 35 s, 65 s, and so on.
            timer0.schedule(task0, 5 * 1000, time);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //刷新数据
        onRefresh();
        //开启刷新数据定时器
        startdingshiqi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks so that no refresh messages are posted after the fragment is gone.
        if (timer0 != null) {
            timer0.cancel();
            timer0 = null;
        }
    }

    /**
     * Empties the shown rows without sending a request; the empty view appears, and page is left
     * unchanged.
     */
    public void setoffline() {
        ChuxingOrderLists = new ArrayList<>();
        adapter.notifyDataSetChanged();
    }

    private class DataAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Any list is read on the main thread here, since the reply callback touches list
            // views too.
            return ChuxingOrderLists != null ? ChuxingOrderLists.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return ChuxingOrderLists != null ? ChuxingOrderLists.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads the list directly; the list view only asks for positions below getCount.
            final ChuxingOrderIndex index = ChuxingOrderLists.get(position);
            // A recycled row already has its holder, so views are looked up once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_item_chayue_order_list, null);
                ViewHolder holder = new ViewHolder();
                holder.dingdanjine = convertView.findViewById(R.id.dingdanjine);
                holder.xiaofeijine = convertView.findViewById(R.id.xiaofeijine);
                holder.qujianshijian = convertView.findViewById(R.id.qujianshijian);
                holder.sname = convertView.findViewById(R.id.sname);
                holder.saddress = convertView.findViewById(R.id.saddress);
                holder.ename = convertView.findViewById(R.id.ename);
                holder.sdistance = convertView.findViewById(R.id.sdistance);
                holder.edistance = convertView.findViewById(R.id.edistance);
                holder.user_beizhu = convertView.findViewById(R.id.user_beizhu);
                holder.tags = convertView.findViewById(R.id.tags);
                holder.btn_jiedan = convertView.findViewById(R.id.btn_jiedan);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Every field is set on each bind because a recycled row still shows the previous
            // order's values.
            holder.dingdanjine.setText(String.format("￥%s", index.getExpectprice()));
            holder.xiaofeijine.setText(String.format("小费:￥%s", index.getJiangli()));
            holder.qujianshijian.setText(String.format("%s", index.getReservationtime()));
            holder.sname.setText(index.getSname());
            holder.saddress.setText(index.getSaddress());
            holder.ename.setText(index.getEname());
            holder.sdistance.setText(Html.fromHtml(String.format("%s公里", index.getSdistance())));
            holder.edistance.setText(Html.fromHtml(String.format("%s公里", index.getEdistance())));
            holder.user_beizhu.setText(Html.fromHtml(index.getUser_beizhu()));
            holder.tags.setText(Html.fromHtml(index.getTags()));
            // Visibility is set both ways for the same reason: a hidden view from an earlier order
            // would otherwise stay hidden.
            if (index.getUser_beizhu().equals("")) {
                holder.user_beizhu.setVisibility(View.GONE);
            } else {
                holder.user_beizhu.setVisibility(View.VISIBLE);
            }
            if (index.getTags().equals("")) {
                holder.tags.setVisibility(View.GONE);
            } else {
                holder.tags.setVisibility(View.VISIBLE);
            }
            if (index.getJiangli().equals("")) {
                holder.xiaofeijine.setVisibility(View.GONE);
            } else {
                holder.xiaofeijine.setVisibility(View.VISIBLE);
            }
            // A new listener is made on each bind to capture this row's order, so a recycled row
            // acts on the order it now shows.
            holder.btn_jiedan.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("请确保在指定时间内到达取货点和完成配送，取货和送货是请注意礼貌用语。");
                builder.setTitle("接单提示");
                builder.setNegativeButton("取消", null);
                // On a confirmed take, the order id is sent as a string. A reply with result true
                // opens the order screen; any other reply does nothing.
                builder.setPositiveButton("接单", (dialog, which) -> NetworkController.VieOrder(getActivity(), String.valueOf(index.getId()), result -> {
                    if (result != null && result.retObj != null) {
                        final BaseResponse res = (BaseResponse) result.retObj;
                        if (res.isResult()) {
                            Intent intent = new Intent(getActivity(), OrderInfoActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses an order screen already in the task
                            // and removes the screens above it, rather than stacking another copy.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("order_id", index.getId());
                            startActivity(intent);
                            //语音提醒
                            MainActivity.getInstent().ttsManager.stopSpeaking();
                            MainActivity.getInstent().ttsManager.startSpeaking(res.getMessage());
                        }
                    }
                }));
                builder.show();
            });
            //判断是否要语音提示并震动: once per new order, not on every rebind
            if (index.isIsnew()) {
                // The flag is stored on the list's object and cleared only when the row is drawn,
                // so an order never scrolled into view still has it set; the alert vibrates for
                // 1000 ms and plays a sound.
                index.setIsnew(false);
                MainActivity.getInstent().Vibrator(1000);
                MainActivity.getInstent().PlayVoice(R.raw.voice_assign_notice_2);
            }
            return convertView;
        }

        /**
         * Holds the row's views so rebinding needs no findViewById calls.
         */
        private class ViewHolder {
            private TextView dingdanjine, xiaofeijine, qujianshijian, sname, saddress, ename, sdistance, edistance, user_beizhu, tags;
            private Button btn_jiedan;
        }
    }
}
