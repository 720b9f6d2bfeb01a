package com.velvinex.tongchengservice.ui.sortlistview;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Callback that hands back a downloaded bitmap with its URL and view.
 */
public interface OnImageDownload {
	/**
	 * Called when an image has been downloaded.
	 */
	void onDownloadSucc(Bitmap bitmap, String imgUrl, ImageView iv);
}
