/*
 * Turns a pushed NotificationMsg into a system notification whose tap opens a screen chosen by the
 * message type. The static notification method picks the target activity, its extras and the
 * notification id from the message type and data. It then builds a one-off NotificationUtils,
 * which holds a NotificationManager and a NotificationCompat.Builder for that single post.
 * MESSAGE, ORDER and WALLET are posted only when the application reports a positive user id, URL
 * is posted regardless, and other types are dropped. Each post uses the same bundled sound and
 * replaces any earlier notification shown with the same id.
 */
package com.velvinex.tongchengservice.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.model.NotificationMsg;
import com.velvinex.tongchengservice.ui.MessageActivity;
import com.velvinex.tongchengservice.ui.OrderInfoActivity;
import com.velvinex.tongchengservice.ui.QianbaoActivity;
import com.velvinex.tongchengservice.ui.WebviewActivity;

public class NotificationUtils {
    private NotificationManager manager;

    private NotificationCompat.Builder builder;

    private Context context;

    /**
     * Id passed to notify: a later post with the same id replaces the shown notification instead
     * of adding another.
     */
    private int notificationId;

    /**
     * Created once per post by notification(), so no builder settings carry over between
     * notifications.
     */
    private NotificationUtils(Context context, int notificationId) {
        this.context = context;
        this.notificationId = notificationId;
        manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new NotificationCompat.Builder(context);
    }

    /**
     * 单行展示通知类型
     * sound 是否声音
     * vibrate 是否震动
     * lights 是否闪光
     */
    private void sendSingleLineNotification(String tickerText, String title, String content, int icon, PendingIntent pendingIntent, boolean sound, boolean vibrate, boolean lights) {
        //设置通知栏的通知内容为一个单行数据
        builder.setTicker(tickerText);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(pendingIntent);
        builder.setColor(Color.RED);
        // The badge count is fixed at 5, not taken from the message.
        builder.setNumber(5);
        builder.setSmallIcon(icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);  //点击后不在通知栏显示
        builder.setPriority(Notification.PRIORITY_MAX);  //最高优先级
        // Builds the defaults bitmask: with vibrate and lights both true it is DEFAULT_VIBRATE |
        // DEFAULT_LIGHTS, and DEFAULT_SOUND is left out so the custom sound set below is played.
        int defaults = 0;
        defaults = vibrate?defaults|Notification.DEFAULT_VIBRATE:defaults;
        defaults = lights?defaults|Notification.DEFAULT_LIGHTS:defaults;
        builder.setDefaults(defaults);
        Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.voice_assign_notice_2);
        builder.setSound(uri);
        builder.setOngoing(false);
        // Notification.CATEGORY_MESSAGE exists from API 21, so older versions are passed the
        // ticker text as the category instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_MESSAGE);
        }
        else {
            builder.setCategory(tickerText);
        }
        Notification notification = this.builder.build();
        //设置显示通知
        manager.notify( notificationId, notification);
    }

    public static void notification(Context context,NotificationMsg msg) {
        // A switch on a String compares with equals, so a null type throws NullPointerException
        // before any case runs.
        switch (msg.getType()) {
            case "MESSAGE": {
                if(TongchengApplication.getInstance().getUserid()>0) {
                    Intent intent = new Intent(context, MessageActivity.class);
                    // If the activity is already in the task, activities above it are cleared and
                    // the existing instance receives the intent instead of a new one being
                    // created.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Uptime in milliseconds is the request code, so each post gets its own
                    // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite the extras of an
                    // earlier one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // The data is parsed as the notification id, and non-numeric data throws
                    // NumberFormatException; two messages with data 7 share one notification slot.
                    NotificationUtils notificationUtils = new NotificationUtils(context, Integer.valueOf(msg.getData()));
                    notificationUtils.sendSingleLineNotification(msg.getTitle(), msg.getTitle(), msg.getContent(), R.drawable.ic_launcher, pendingIntent, true, true, true);
                }
                break;
            }
            case "ORDER": {
                if(TongchengApplication.getInstance().getUserid()>0) {
                    Intent intent = new Intent(context, OrderInfoActivity.class);
                    // The same number is the order id extra and the notification id, so repeated
                    // pushes for one order collapse into a single entry.
                    intent.putExtra("order_id", Integer.valueOf(msg.getData()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationUtils notificationUtils = new NotificationUtils(context, Integer.valueOf(msg.getData()));
                    notificationUtils.sendSingleLineNotification(msg.getTitle(), msg.getTitle(), msg.getContent(), R.drawable.ic_launcher, pendingIntent, true, true, true);
                }
                break;
            }
            case "WALLET":{
                if(TongchengApplication.getInstance().getUserid()>0) {
                    Intent intent = new Intent(context, QianbaoActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // With the fixed id 10003, each wallet notification replaces the previous one.
                    NotificationUtils notificationUtils = new NotificationUtils(context, 10003);
                    notificationUtils.sendSingleLineNotification(msg.getTitle(), msg.getTitle(), msg.getContent(), R.drawable.ic_launcher, pendingIntent, true, true, true);
                }
                break;
            }
            // This case has no login check, and the data is passed unparsed as the url extra.
            case "URL": {
                Intent intent = new Intent(context, WebviewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("title", "详情");
                intent.putExtra("url", msg.getData());
                intent.putExtra("canshare", false);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // With the fixed id 10002, each URL notification replaces the previous one.
                NotificationUtils notificationUtils = new NotificationUtils(context, 10002);
                notificationUtils.sendSingleLineNotification(msg.getTitle(), msg.getTitle(), msg.getContent(), R.drawable.ic_launcher, pendingIntent, true, true, true);
                break;
            }
            // Unknown types post nothing.
            default:
                break;
        }
    }
}
