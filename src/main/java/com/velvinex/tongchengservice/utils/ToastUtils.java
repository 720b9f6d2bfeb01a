/*
 * Both methods show the message as a short toast in the same way; error and success differ only in
 * name, not in look.
 */
package com.velvinex.tongchengservice.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts for errors and successes.
 */
public class ToastUtils {

    public static void error(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void success(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
