/*
 * Wallet screen that shows a balance fetched from the server and opens four web pages titled 申请提现,
 * 资金明细, 我的积分 and 提现明细. Each resume turns on the swipe spinner and calls onRefresh, which runs
 * initData, and pulling down runs the same path. The reply stops the spinner and then takes one of
 * three paths. An account reply shows the balance. Any other non-null reply shows the server's
 * message and closes the screen. A null reply shows a network error and leaves the screen open.
 */
package com.velvinex.tongchengservice.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.model.YuzhiAccount;
import com.velvinex.tongchengservice.utils.ToastUtils;

import java.text.DecimalFormat;

public class QianbaoActivity extends BaseNewActivity implements SwipeRefreshLayout.OnRefreshListener {

	private TextView keyuzhijine;
	/**
	 * Always shows two decimals: 12.5 shows as 12.50 and 3 as 3.00.
	 */
	private DecimalFormat mDecimalFormat = new DecimalFormat("0.00");
	/**
	 * The last account the server returned. Only its keyuzhijine value is read here.
	 */
	private YuzhiAccount mYuzhiAccount;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qianbao);
		initTopBar("钱包");
		initView();
	}

	private void initView() {
		keyuzhijine = findViewById(R.id.keyuzhijine);
		TextView yuzhimingxi = findViewById(R.id.yuzhimingxi);
		Button shenqingyuzhi = findViewById(R.id.shenqingyuzhi);
		TextView zijinmingxi = findViewById(R.id.zijinmingxi);
		TextView jifenmingxi = findViewById(R.id.jifenmingxi);

		// All four buttons open WebviewActivity and differ only in title and address. Sharing is
		// turned off for each.
		shenqingyuzhi.setOnClickListener(view -> {
            Intent mIntent = new Intent(QianbaoActivity.this, WebviewActivity.class);
            mIntent.putExtra("title", "申请提现");
            mIntent.putExtra("canshare", false);
            mIntent.putExtra("url", "https://app.example/user/chuxing/shenqingtixian");
            startActivity(mIntent);
        });
		zijinmingxi.setOnClickListener(view -> {
            Intent mIntent = new Intent(QianbaoActivity.this, WebviewActivity.class);
            mIntent.putExtra("title", "资金明细");
            mIntent.putExtra("canshare", false);
            mIntent.putExtra("url", "https://app.example/user/tongcheng/myaccount");
            startActivity(mIntent);
        });
		jifenmingxi.setOnClickListener(view -> {
            Intent mIntent = new Intent(QianbaoActivity.this, WebviewActivity.class);
            mIntent.putExtra("title", "我的积分");
            mIntent.putExtra("canshare", false);
            mIntent.putExtra("url", "https://app.example/user/tongcheng/myjifen");
            startActivity(mIntent);
        });
		yuzhimingxi.setOnClickListener(view -> {
            Intent mIntent = new Intent(QianbaoActivity.this, WebviewActivity.class);
            mIntent.putExtra("title", "提现明细");
            mIntent.putExtra("canshare", false);
            mIntent.putExtra("url", "https://app.example/user/chuxing/myyuzhiaccount");
            startActivity(mIntent);
        });

		mSwipeRefreshLayout = findViewById(R.id.mSwipeRefreshLayout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
	}

	@SuppressLint("ShowToast")
	private void initData() {
		NetworkController.YuzhiAccount(QianbaoActivity.this, result -> {
            // The spinner stops on every reply, so a failed load can be retried by pulling again.
            mSwipeRefreshLayout.setRefreshing(false);
            if (result != null && result.retObj != null) {
                // Any other retObj is read as a BaseResponse error. Its message is shown and the
                // wallet screen closes.
                if (result.retObj instanceof YuzhiAccount) {
                    mYuzhiAccount = (YuzhiAccount) result.retObj;

                    // --设置数据
                    keyuzhijine.setText(String.format("%s", mDecimalFormat.format(mYuzhiAccount.getKeyuzhijine())));
                } else {
                    ToastUtils.error(QianbaoActivity.this, ((BaseResponse) result.retObj).getMessage());
                    finish();
                }
            } else {
                // A null reply keeps the screen open and leaves the last shown balance in place.
                Toast.makeText(QianbaoActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }
        });
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Posted to the view's message queue, so the spinner turns on once the view can draw it.
		// The request below starts without waiting for that.
		mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));

        onRefresh();
	}

	@Override
	public void onRefresh() {
		// Pull-down and resume share this single load.
		initData();
	}

}
