/*
 * Sizes a MyListView to the summed measured height of every adapter row plus the dividers between
 * them, so the list takes its full content height.
 */
package com.velvinex.tongchengservice.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.velvinex.tongchengservice.ui.view.MyListView;

public class LvHeightUtil {
    public static void setListViewHeightBasedOnChildren(MyListView listView) {
        // 获取listview的adapter  
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;  // 总高度  
        //适配器，测量listview中item的高度  
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listViewItem = listAdapter.getView(i, null, listView);
            // Both specs 0 mean UNSPECIFIED with no size, so each row reports its natural height.
            listViewItem.measure(0, 0);
            totalHeight += listViewItem.getMeasuredHeight();
        }
        // There is one divider fewer than rows: 3 rows of 50px with a 2px divider give 150 + 2 * 2
        // = 154.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // listView.getDividerHeight()获取子项见的分隔符占用的高度  
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        //params.height最后得到总的的高度  
        listView.setLayoutParams(params);
    }
}
