/*
 * Lets the user pick a vehicle type and an order-fee filter from two list dialogs, saves each
 * choice through PreferencesManager, and shows the saved values in two labels. Each dialog click
 * writes the preference first and then calls refreshData, which reads both values back and redraws
 * the labels, so what is shown comes from storage rather than from the dialog.
 */
package com.velvinex.tongchengservice.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.utils.PreferencesManager;

public class JiedanShezhiActivity extends BaseNewActivity {

	private TextView cheliangleixing;
	/**
	 * Holds a vehicle code, 0 or 3, not the dialog position.
	 */
	private int vehicletype;

	private TextView dingdanyunfei;
	private int orderfeetype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTopBar("接单设置");
		setContentView(R.layout.activity_jiedanshezhi);

		RelativeLayout cheliangleixingBtn = findViewById(R.id.cheliangleixing_btn);
		cheliangleixing = findViewById(R.id.cheliangleixing);
		RelativeLayout dingdanyunfeiBtn = findViewById(R.id.dingdanyunfei_btn);
		dingdanyunfei = findViewById(R.id.dingdanyunfei);

		cheliangleixingBtn.setOnClickListener(v -> {
			String[] vehicletypes = getResources().getStringArray(R.array.vehicletype);
			AlertDialog.Builder builder = new AlertDialog.Builder(JiedanShezhiActivity.this);
			builder.setTitle("车辆类型");
			builder.setCancelable(true);
			builder.setItems(vehicletypes, (dialog, which) -> {

                // Maps by label text; a label matching neither leaves vehicletype at its previous
                // value, which is then saved again unchanged.
                if (vehicletypes[which].equals("小轿车")) {
                    vehicletype = 0;
                } else if (vehicletypes[which].equals("电瓶车")) {
                    vehicletype = 3;
                }

                PreferencesManager.getInstance(JiedanShezhiActivity.this).setVehicleType(vehicletype);
                refreshData();
            });
			builder.show();
		});

		dingdanyunfeiBtn.setOnClickListener(v -> {
			String[] orderfeetypes = getResources().getStringArray(R.array.orderfeetype);
			AlertDialog.Builder builder = new AlertDialog.Builder(JiedanShezhiActivity.this);
			builder.setTitle("费用筛选");
			builder.setCancelable(true);
			builder.setItems(orderfeetypes, (dialog, which) -> {
                // The fee type is stored as its position in R.array.orderfeetype, so reordering
                // that array changes what saved values mean.
                orderfeetype = which;
                PreferencesManager.getInstance(JiedanShezhiActivity.this).setOrderFeeType(orderfeetype);
                refreshData();
            });
			builder.show();
		});

		// Fills both labels from stored values before any dialog is used.
		refreshData();
	}

	private void refreshData() {
		vehicletype = PreferencesManager.getInstance(JiedanShezhiActivity.this).getVehicleType();
		// Any other stored code leaves the label's existing text in place.
		if (vehicletype == 0) {
			cheliangleixing.setText("小轿车");
		} else if (vehicletype == 3) {
			cheliangleixing.setText("电瓶车");
		}

		orderfeetype = PreferencesManager.getInstance(JiedanShezhiActivity.this).getOrderFeeType();
		String[] feetypes = getResources().getStringArray(R.array.orderfeetype);
		// The stored fee type must be a valid index into the array, or this lookup throws.
		dingdanyunfei.setText(feetypes[orderfeetype]);
	}
}
