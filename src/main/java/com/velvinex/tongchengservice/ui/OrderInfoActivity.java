/*
 * Shows one delivery order, fetched by the id passed in the intent, and lets the courier push it
 * through statuses 2 to 5, call the sender or receiver, open route search to either end, cancel it
 * or file an appeal. Each onResume and each pull-to-refresh calls GetOrderinfo, whose callback
 * stores the order in mChuxingOrder and hands it to SetOrderStatus, which fills the views and
 * rebinds every click listener. The first successful load also starts timer0, which posts to
 * handler0 every ten seconds so the same load and bind run again on the main thread. Each status
 * action posts to the server and reloads on success, and onDestroy stops the timer.
 */
package com.velvinex.tongchengservice.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.umeng.analytics.MobclickAgent;
import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.model.ChuxingOrder;
import com.velvinex.tongchengservice.ui.view.LoaderTextView;
import com.velvinex.tongchengservice.utils.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds one order for the activity's lifetime; the views are filled only from mChuxingOrder, and
 * its fields are shared between the network callbacks, the timer-driven reloads and the click
 * listeners.
 */
public class OrderInfoActivity extends BaseNewActivity implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LoaderTextView sn;
    private LoaderTextView status;
    private LoaderTextView servicetype;
    private LoaderTextView create_time;
    private LoaderTextView user_beizhu;
    private LoaderTextView qujianshijian;
    private LoaderTextView expectedtime;
    private LoaderTextView overtime;
    private LoaderTextView amount;
    private LoaderTextView xiaofei_amount;
    private LoaderTextView order_amount;
    private LoaderTextView sname;
    private LoaderTextView struename;
    private LoaderTextView saddress;
    private ImageView daohanganniu1;
    private LoaderTextView ename;
    private LoaderTextView etruename;
    private LoaderTextView eaddress;
    private ImageView daohanganniu2;
    private TextView action_btn_1;
    private TextView action_btn_2;
    private ScrollView scrollView;

    /**
     * Read once in onCreate; it is 0 when the intent carries no "order_id" extra, and it is sent
     * with every load, status change, cancel and appeal.
     */
    private int order_id;
    /**
     * Null until the first successful load, and SetOrderStatus does nothing while it is null; each
     * later load replaces it.
     */
    private ChuxingOrder mChuxingOrder;
    /**
     * Stays null until an order has loaded, so the polling starts only after one success and is
     * set up just once.
     */
    private Timer timer0;
    /**
     * Set by the cancel dialog and read by CancelOrder when the confirm button is pressed.
     */
    private String cancelreason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_chuxing_order_info);
        initTopBar("订单详情");

        // A missing extra yields 0, which is still sent to the server as the id.
        order_id = getIntent().getIntExtra("order_id", 0);

        sn = findViewById(R.id.sn);
        status = findViewById(R.id.status);
        servicetype = findViewById(R.id.servicetype);
        create_time = findViewById(R.id.create_time);
        user_beizhu = findViewById(R.id.user_beizhu);
        qujianshijian = findViewById(R.id.qujianshijian);
        expectedtime = findViewById(R.id.expectedtime);
        overtime = findViewById(R.id.overtime);
        amount = findViewById(R.id.amount);
        xiaofei_amount = findViewById(R.id.xiaofei_amount);
        order_amount = findViewById(R.id.order_amount);
        sname = findViewById(R.id.sname);
        struename = findViewById(R.id.struename);
        saddress = findViewById(R.id.saddress);
        daohanganniu1 = findViewById(R.id.daohanganniu1);
        ename = findViewById(R.id.ename);
        etruename = findViewById(R.id.etruename);
        eaddress = findViewById(R.id.eaddress);
        daohanganniu2 = findViewById(R.id.daohanganniu2);
        action_btn_1 = findViewById(R.id.action_btn_1);
        action_btn_2 = findViewById(R.id.action_btn_2);

        // Analytics setup: debug logging off, the library's automatic activity duration tracking
        // off, and the normal scenario type.
        MobclickAgent.setDebugMode(false);
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

        mSwipeRefreshLayout = findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        scrollView = findViewById(R.id.scrollView);
        // Swipe-to-refresh is allowed only while the scroll view is at its top, so a downward drag
        // in a scrolled list scrolls it back instead of triggering a reload.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setEnabled(scrollView.getScrollY() == 0);
            }
        });

    }

    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so its messages are handled there and GetOrderinfo may touch the views.
     */
    @SuppressLint("HandlerLeak")
    Handler handler0 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what == 1 triggers a reload; task0 is the only sender shown and always uses 1.
            if (msg.what == 1) {
                GetOrderinfo();
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Runs on the Timer's own background thread, which must not touch views, so it only posts a
     * message and lets handler0 do the reload on the main thread.
     */
    TimerTask task0 = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler0.sendMessage(message);
        }
    };

    /**
     * Fetches the order asynchronously; the spinner is stopped on every callback, and a null
     * result or a null retObj ends the callback with nothing else changed and no message.
     */
    private void GetOrderinfo() {
        NetworkController.getCurrentOrderInfo(this, order_id, result -> {
            mSwipeRefreshLayout.setRefreshing(false);
            if (result != null && result.retObj != null) {
                // A ChuxingOrder means success; any other payload is handled as a BaseResponse and
                // its message is shown as an error toast.
                if (result.retObj instanceof ChuxingOrder) {
                    mChuxingOrder = (ChuxingOrder) result.retObj;
                    SetOrderStatus();
                    // The null check stops a second schedule on each reload; a TimerTask can be
                    // scheduled only once, so task0 could not be reused anyway. Example: the first
                    // success at time t gives polls at t+5s, t+15s, t+25s and so on.
                    if (timer0 == null) {
                        timer0 = new Timer();
                        timer0.schedule(task0, 5 * 1000, 10 * 1000); // 延时5s，每隔10秒执行一次task
                    }
                } else {
                    ToastUtils.error(this, ((BaseResponse) result.retObj).getMessage());
                }
            }
        });
    }

    @SuppressLint("RxLeakedSubscription")
    private void Telto(String mobile) {
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(Manifest.permission.CALL_PHONE)
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    @SuppressLint("MissingPermission")
                    public void onNext(Boolean granted) {
                        // Granted: a confirm dialog shows the number and the call starts only on
                        // the positive button. Denied: an error toast and no call.
                        if (granted) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderInfoActivity.this);
                            builder.setTitle("提示信息");
                            builder.setMessage(String.format("确定拨打电话：%s", mobile));
                            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                            builder.setPositiveButton("呼叫", ((dialog, which) -> {
                                Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", mobile)));
                                startActivity(dialIntent);
                            }));
                            builder.show();
                        } else {
                            ToastUtils.error(OrderInfoActivity.this, "缺少拨打电话权限");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @SuppressLint("SetTextI18n")
    private void SetOrderStatus() {
        if (mChuxingOrder != null) {
            sn.setText(String.format("订单编号：%s", mChuxingOrder.getSn()));
            status.setText(String.format("%s", mChuxingOrder.getFormat_status()));
            servicetype.setText(String.format("物品名称：%s %s", mChuxingOrder.getServicetype(), mChuxingOrder.getWeight()));
            create_time.setText(String.format("下单时间：%s", mChuxingOrder.getAddtime()));
            user_beizhu.setText(String.format("用户备注：%s", mChuxingOrder.getUser_beizhu()));
            qujianshijian.setText(String.format("取件时间：%s", mChuxingOrder.getReservationtime()));
            expectedtime.setText(String.format("预计送达：%s", mChuxingOrder.getExpectedtime()));
            overtime.setText(String.format("%s", mChuxingOrder.getOvertime()));

            // The time rows are hidden when their value is an empty string and shown again
            // otherwise, so one reload can hide a row and a later one can bring it back.
            if (mChuxingOrder.getOvertime().equals("")) {
                overtime.setVisibility(View.GONE);
            } else {
                overtime.setVisibility(View.VISIBLE);
            }

            if (mChuxingOrder.getExpectedtime().equals("")) {
                expectedtime.setVisibility(View.GONE);
            } else {
                expectedtime.setVisibility(View.VISIBLE);
            }

            if (mChuxingOrder.getReservationtime().equals("")) {
                qujianshijian.setVisibility(View.GONE);
            } else {
                qujianshijian.setVisibility(View.VISIBLE);
            }

            amount.setText(String.format("配送费用：￥%s元", mChuxingOrder.getAmount()));
            xiaofei_amount.setText(String.format("小费金额：￥%s元", mChuxingOrder.getXiaofei_amount()));
            order_amount.setText(String.format("订单金额：￥%s元", mChuxingOrder.getOrder_amount()));

            sname.setText(String.format("%s %s", mChuxingOrder.getSname(), mChuxingOrder.getSmenpai()));
            struename.setText(String.format("%s %s", mChuxingOrder.getStruename(), mChuxingOrder.getSmobile()));
            saddress.setText(String.format("%s", mChuxingOrder.getSaddress()));

            ename.setText(String.format("%s %s", mChuxingOrder.getEname(), mChuxingOrder.getEmenpai()));
            etruename.setText(String.format("%s %s", mChuxingOrder.getEtruename(), mChuxingOrder.getEmobile()));
            eaddress.setText(String.format("%s", mChuxingOrder.getEaddress()));

            // The listeners read mChuxingOrder when clicked, not when set, so they always use the
            // order from the most recent load.
            action_btn_2.setOnClickListener(v -> {
                String[] items = new String[]{
                        String.format("联系寄件人：%s", mChuxingOrder.getSmobile()),
                        String.format("联系收件人：%s", mChuxingOrder.getEmobile())
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("联系");
                // which follows the order of items: 0 is the sender, 1 is the receiver.
                builder.setItems(items, (dialog, which) -> {
                    // which 下标从0开始
                    if (which == 0) {
                        Telto(mChuxingOrder.getSmobile());
                    } else if (which == 1) {
                        Telto(mChuxingOrder.getEmobile());
                    }
                });
                builder.show();
            });

            // Opens route search at the pickup point; the order's sname, not its saddress, is sent
            // under the "address" key, and the title marks which end it is.
            daohanganniu1.setOnClickListener(v -> {
                Intent i = new Intent(OrderInfoActivity.this, RouteSearchActivity.class);
                i.putExtra("lat", mChuxingOrder.getSlat());
                i.putExtra("lng", mChuxingOrder.getSlng());
                i.putExtra("address", mChuxingOrder.getSname());
                i.putExtra("title", "取件位置");
                startActivity(i);
            });

            // Same as the pickup button but with the receiver's coordinates, ename and the
            // delivery-point title.
            daohanganniu2.setOnClickListener(v -> {
                Intent i = new Intent(OrderInfoActivity.this, RouteSearchActivity.class);
                i.putExtra("lat", mChuxingOrder.getElat());
                i.putExtra("lng", mChuxingOrder.getElng());
                i.putExtra("address", mChuxingOrder.getEname());
                i.putExtra("title", "收件位置");
                startActivity(i);
            });

            // Status 2 to 5 each get one forward step on action_btn_1. Any other status hides the
            // button, and a later reload with status 2 to 5 shows it again.
            action_btn_1.setVisibility(View.VISIBLE);
            // Example: status 2 shows "抵达取货点"; on a successful ChangeOrderToArrivals the order
            // reloads, and if the server now reports 3 the button becomes "开始配送" with the next
            // call.
            if (mChuxingOrder.getStatus() == 2) {
                // 前往取货点，抵达后提交当前位置
                action_btn_1.setText("抵达取货点");
                action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(OrderInfoActivity.this)
                        .setTitle("提示信息")
                        .setMessage("确认已抵达取货点？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .setPositiveButton("确定", (dialog, which) -> {
                            showProgressDialog("正在提交数据 ...");
                            // Statuses 2 to 4 send the app's current stored location with the
                            // change; status 5 sends only the order id.
                            double lat = TongchengApplication.getmChuxingLocation().getLat();
                            double lng = TongchengApplication.getmChuxingLocation().getLng();
                            NetworkController.ChangeOrderToArrivals(OrderInfoActivity.this, order_id, lat,lng, result -> {
                                dismissProgressDialog();
                                // Same pattern in all four branches: a null result shows the
                                // network error string, a false result shows the server's message,
                                // and only success reloads the order.
                                if (result != null && result.retObj != null) {
                                    BaseResponse baseResponse = (BaseResponse) result.retObj;
                                    if (baseResponse.isResult()) {
                                        // The reload both refreshes the fields and rebinds this
                                        // button for the new status.
                                        GetOrderinfo();
                                    } else {
                                        showToast(baseResponse.getMessage());
                                    }
                                } else {
                                    ToastUtils.error(OrderInfoActivity.this, getString(R.string.network_error));
                                }
                            });
                        }).show());
            } else if (mChuxingOrder.getStatus() == 3) {
                // 已抵达取货点，取件后开始配送
                action_btn_1.setText("开始配送");
                action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(OrderInfoActivity.this)
                        .setTitle("提示信息")
                        .setMessage("确定您已取件并开始配送？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .setPositiveButton("确定", (dialog, which) -> {
                            showProgressDialog("正在提交数据 ...");
                            double lat = TongchengApplication.getmChuxingLocation().getLat();
                            double lng = TongchengApplication.getmChuxingLocation().getLng();
                            NetworkController.ChangeOrderToStart(OrderInfoActivity.this, order_id, lat,lng, result -> {
                                dismissProgressDialog();
                                if (result != null && result.retObj != null) {
                                    BaseResponse baseResponse = (BaseResponse) result.retObj;
                                    if (baseResponse.isResult()) {
                                        GetOrderinfo();
                                    } else {
                                        showToast(baseResponse.getMessage());
                                    }
                                } else {
                                    ToastUtils.error(OrderInfoActivity.this, getString(R.string.network_error));
                                }
                            });
                        }).show());
            } else if (mChuxingOrder.getStatus() == 4) {
                // 配送中，抵达收货点
                action_btn_1.setText("抵达收货点");
                action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(OrderInfoActivity.this)
                        .setTitle("提示信息")
                        .setMessage("确认物品已经送到取件目的地？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .setPositiveButton("确定", (dialog, which) -> {
                            showProgressDialog("正在提交数据 ...");
                            double lat = TongchengApplication.getmChuxingLocation().getLat();
                            double lng = TongchengApplication.getmChuxingLocation().getLng();
                            NetworkController.ChangeOrderToEnd(OrderInfoActivity.this, order_id,lat,lng,result -> {
                                dismissProgressDialog();
                                if (result != null && result.retObj != null) {
                                    BaseResponse baseResponse = (BaseResponse) result.retObj;
                                    if (baseResponse.isResult()) {
                                        GetOrderinfo();
                                    } else {
                                        showToast(baseResponse.getMessage());
                                    }
                                } else {
                                    ToastUtils.error(OrderInfoActivity.this, getString(R.string.network_error));
                                }
                            });
                        }).show());
            } else if (mChuxingOrder.getStatus() == 5) {
                // 等待签收，确认取件人已签收
                action_btn_1.setText("确认签收");
                action_btn_1.setOnClickListener(v -> new AlertDialog.Builder(OrderInfoActivity.this)
                        .setTitle("提示信息")
                        .setMessage("确认取件人已经完成取件？")
                        .setNegativeButton("取消", (dialog, which) -> {
                        })
                        .setPositiveButton("确定", (dialog, which) -> {
                            showProgressDialog("正在提交数据 ...");
                            NetworkController.ChangeOrderToPickup(OrderInfoActivity.this, order_id, result -> {
                                dismissProgressDialog();
                                if (result != null && result.retObj != null) {
                                    BaseResponse baseResponse = (BaseResponse) result.retObj;
                                    if (baseResponse.isResult()) {
                                        GetOrderinfo();
                                    } else {
                                        showToast(baseResponse.getMessage());
                                    }
                                } else {
                                    ToastUtils.error(OrderInfoActivity.this, getString(R.string.network_error));
                                }
                            });
                        }).show());
            } else {
                action_btn_1.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chuxing_order, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the screen and returns false, so the event is not marked as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }

        if (id == R.id.cancel_action) {
            // Starts as an empty list, so a missing config or a missing reason list gives a dialog
            // with no choices and cancelreason stays null.
            List<String> cancelOrderReason = new ArrayList<>();
            if (TongchengApplication.UserChuxingConfig != null) {
                if (TongchengApplication.UserChuxingConfig.getOrdercancelreason() != null) {
                    cancelOrderReason = TongchengApplication.UserChuxingConfig.getOrdercancelreason();
                }
            }

            // Example: reasons ["A", "B", "C"] start with "B" checked and chosen; tapping index 0
            // changes cancelreason to "A" before the confirm button is pressed.
            String[] cancelReasons = cancelOrderReason.toArray(new String[cancelOrderReason.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("选择取消原因");
            // Index 1 is shown as checked at first, so it is also the reason until another is tapped.
            cancelreason = cancelReasons.length > 1 ? cancelReasons[1] : null;
            builder.setSingleChoiceItems(cancelReasons, 1, (dialog, which) -> {
                // which 下标从0开始
                cancelreason = cancelReasons[which];
            });
            builder.setNegativeButton("暂不取消", null);
            // The negative button passes null as its listener, so it only closes the dialog; only
            // this button sends the cancel request.
            builder.setPositiveButton("立即取消", (dialog, which) -> {
                CancelOrder();
            });
            // 显示
            builder.show();
            return true;
        }

        // Opens the appeal screen for this same order id.
        if (id == R.id.shensu_action) {
            Intent i = new Intent(OrderInfoActivity.this, ChuxingShensuActivity.class);
            i.putExtra("order_id", order_id);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the order id together with the currently chosen reason, which may be null. Success
     * shows the server's message and closes the screen; a refusal shows the message and stays; a
     * null result closes the progress dialog with no message.
     */
    private void CancelOrder() {
        showProgressDialog("正在取消订单 ...");
        NetworkController.ChuxingCancelOrder(this, result -> {
            dismissProgressDialog();
            if (result != null && result.retObj != null) {
                BaseResponse baseResponse = (BaseResponse) result.retObj;
                if (baseResponse.isResult()) {
                    showToast(baseResponse.getMessage());
                    finish();
                } else {
                    showToast(baseResponse.getMessage());
                }
            }
        }, order_id, cancelreason);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so no further reload messages are posted after the activity is gone;
        // setting it to null matches the "not yet started" state that GetOrderinfo checks.
        if (timer0 != null) {
            timer0.cancel();
            timer0 = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner is turned on through post, so it runs on a later pass of the main thread's
        // queue, while the load below starts at once; the load's callback turns it off.
        mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
        // Reloading on every resume means the details are fresh after returning from the call,
        // route or appeal screens.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh uses the same load as the timer and onResume, so all three paths rebind
        // the views the same way.
        GetOrderinfo();
    }
}
