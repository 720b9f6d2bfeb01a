/*
 * Robolectric tests for the avatar, settings, order-preference and wallet screens, run against the
 * test server. Each test opens a screen and taps its views. It then checks toasts, dialogs, the
 * web pages that open, and what the server, the local FinalDb or the preferences hold afterwards.
 * order() builds orders that are added straight to the server. call() runs one NetworkController
 * request and returns the reply's retObj, which lets the wallet test move an order through its
 * steps. page() checks that a tapped view opens a web page with the expected title and URL.
 */
package com.velvinex.tongchengservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.lwkandroid.imagepicker.ImagePickerActivity;
import com.lwkandroid.imagepicker.data.ImageBean;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.ChuxingOrderIndex;
import com.velvinex.tongchengservice.model.User;
import com.velvinex.tongchengservice.standin.ServerStandIn;
import com.velvinex.tongchengservice.ui.EditAvatarActivity;
import com.velvinex.tongchengservice.ui.JiedanShezhiActivity;
import com.velvinex.tongchengservice.ui.QianbaoActivity;
import com.velvinex.tongchengservice.ui.ShezhiActivity;
import com.velvinex.tongchengservice.utils.PreferencesManager;

import net.tsz.afinal.FinalDb;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsAndWalletTest extends AppTestBase {

    @Test
    public void avatarIsPickedUploadedAndSavedInTheProfile() throws Exception {
        User user = signIn("13800000071", "secret1");
        // The signed-in user is saved to the local FinalDb, so the last assertion can compare the
        // stored avatar with the one in memory.
        FinalDb db = FinalDb.create(app, "tongchengservice", true);
        db.save(user);
        EditAvatarActivity screen = open(EditAvatarActivity.class);
        // Submitting before any pick is refused as unchanged. An empty picked file is then refused
        // with 请选择头像, and only the real JPEG leads to 头像修改成功.
        screen.findViewById(R.id.submit).performClick();
        awaitToast("头像尚未修改，无法提交更新");
        pick(screen, false);
        screen.findViewById(R.id.submit).performClick();
        awaitToast("请选择头像");
        pick(screen, true);
        screen.findViewById(R.id.submit).performClick();
        awaitToast("头像修改成功");
        // The new avatar URL is expected under the server's /uploads/avatar path, starting with
        // the user's id and an underscore.
        String prefix = server.url() + "/uploads/avatar/" + user.getUserid() + "_";
        await(() -> TongchengApplication.getUserInfo().getAvatar().startsWith(prefix));
        assertEquals(TongchengApplication.getUserInfo().getAvatar(), db.findAll(User.class).get(0).getAvatar());
    }

    /** Taps the avatar and hands back a picked JPEG (or an empty file) as ImagePickerActivity does. */
    private void pick(EditAvatarActivity screen, boolean real) throws Exception {
        screen.findViewById(R.id.avatar).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        // The file name carries the real flag, so the empty pick and the real pick end up in
        // different files.
        File file = new File(app.getCacheDir(), "crop_" + real + ".jpg");
        // Opening the stream creates the file. When real is false nothing is written, which leaves
        // a zero-byte file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (real) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        ArrayList<ImageBean> beans = new ArrayList<>();
        beans.add(new ImageBean(file.getAbsolutePath()));
        // Hands the file back as the ImageBeans extra, in reply to the picker request that the
        // avatar tap started.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("ImageBeans", beans));
    }

    @Test
    public void settingsShowAndClearTheCacheCheckTheVersionAndOpenPages() throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "junk"))) {
            // 3072 bytes are 3 × 1024, which the screen is expected to show as 3KB.
            out.write(new byte[3072]);
        }
        ShezhiActivity screen = open(ShezhiActivity.class);
        TextView size = screen.findViewById(R.id.huancundaxiao);
        assertEquals("3KB", size.getText().toString());
        screen.findViewById(R.id.qinglihuancun).performClick();
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());
        assertEquals("0K", size.getText().toString());

        server.setVersion("1.2", "新增夜间模式");
        screen.findViewById(R.id.jiancegengxin).performClick();
        // String.valueOf turns a null message into the text "null", so the check stays false until
        // the update dialog's message is set.
        await(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("当前"));
        assertEquals("当前版本：1.0\n发现新版本：1.2\n新增夜间模式\n是否立即更新？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A package named com.android.providers.downloads is registered in the shadow package
        // manager before the update is accepted. The test then expects exactly one DownloadManager
        // request for /download/app.apk on the server.
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(provider);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        await(() -> downloads.getRequestCount() == 1);
        assertEquals(server.url() + "/download/app.apk", shadowOf(downloads.getRequest(0)).getUri().toString());
        // A server version equal to the installed 1.0, as shown in the dialog text above, gives
        // the 已经是最新版本 toast.
        server.setVersion("1.0", "");
        screen.findViewById(R.id.jiancegengxin).performClick();
        awaitToast("已经是最新版本");

        page(screen, R.id.falvtiaokuanyuyinsizhengce, "示例同城服务协议", "https://service.example/portal/page/index/id/2.html");
        page(screen, R.id.yijianfankui, "意见反馈", "https://service.example/user/chuxing/feedback");
        page(screen, R.id.guanyu, "关于", "https://service.example/portal/page/index/id/3.html");
    }

    /** Taps the view and checks that the web page opens under its title. */
    private void page(Activity from, int id, String title, String url) {
        from.findViewById(id).performClick();
        AppCompatActivity web = (AppCompatActivity) follow(from);
        assertEquals(title, web.getSupportActionBar().getTitle());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void jiedanSettingsAreSavedShownAndFilterThePendingOrders() {
        signIn("13800000072", "secret1");
        JiedanShezhiActivity screen = open(JiedanShezhiActivity.class);
        screen.findViewById(R.id.cheliangleixing_btn).performClick();
        // Index 1 of the vehicle list and index 2 of the fee list are chosen. A fresh instance is
        // opened to prove the choices were stored, not just shown on the first screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        screen.findViewById(R.id.dingdanyunfei_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Activity again = open(JiedanShezhiActivity.class);
        assertEquals("电瓶车", ((TextView) again.findViewById(R.id.cheliangleixing)).getText().toString());
        assertEquals("20元以上", ((TextView) again.findViewById(R.id.dingdanyunfei)).getText().toString());

        // Of three orders, only the one with vehicle type 3 and amount 25 comes back. The
        // amount-15 order fails the 20元以上 fee setting and the type-0 order fails the vehicle
        // setting, so the two settings filter together.
        int match = server.addOrder(order(3, 25, 0));
        server.addOrder(order(3, 15, 0));
        server.addOrder(order(0, 30, 0));
        @SuppressWarnings("unchecked")
        List<ChuxingOrderIndex> list = (List<ChuxingOrderIndex>) call(cb -> NetworkController.getPendingOrder(app, 1, 30.27, 120.15, cb));
        assertEquals(1, list.size());
        assertEquals(match, list.get(0).getId());
    }

    /** The reply's retObj of one of the app's calls. */
    private static Object call(Consumer<NetworkController.OnResult> request) {
        NetworkController.Result[] got = new NetworkController.Result[1];
        // The callback stores the reply in a one-element array, since a lambda cannot assign to a
        // local variable. The await below waits for that reply before retObj is read.
        request.accept(r -> got[0] = r);
        await(() -> got[0] != null);
        return got[0].retObj;
    }

    private static ServerStandIn.Order order(int vehicletype, double amount, double tip) {
        ServerStandIn.Order o = new ServerStandIn.Order();
        o.vehicletype = vehicletype;
        o.amount = amount;
        o.tip = tip;
        return o;
    }

    @Test
    public void walletShowsSignedOffEarningsAndOpensItsPages() {
        signIn("13800000073", "secret1");
        // The expected balance 12.50 is this order's amount of 10 plus its 2.5 tip. The 40 order
        // is grabbed but never stepped, so it adds nothing.
        int id = server.addOrder(order(0, 10, 2.5));
        int other = server.addOrder(order(0, 40, 0));
        call(cb -> NetworkController.VieOrder(app, String.valueOf(other), cb));
        call(cb -> NetworkController.VieOrder(app, String.valueOf(id), cb));
        // The steps are sent in a fixed order after the grab: ChangeOrderToArrivals,
        // ChangeOrderToStart, ChangeOrderToEnd, then ChangeOrderToPickup last. Each call finishes
        // before the next one starts.
        call(cb -> NetworkController.ChangeOrderToArrivals(app, id, 30.27, 120.15, cb));
        call(cb -> NetworkController.ChangeOrderToStart(app, id, 30.27, 120.15, cb));
        call(cb -> NetworkController.ChangeOrderToEnd(app, id, 30.26, 120.17, cb));
        call(cb -> NetworkController.ChangeOrderToPickup(app, id, cb));
        QianbaoActivity screen = open(QianbaoActivity.class);
        TextView balance = screen.findViewById(R.id.keyuzhijine);
        await(() -> balance.getText().toString().equals("12.50"));
        page(screen, R.id.shenqingyuzhi, "申请提现", "https://app.example/user/chuxing/shenqingtixian");
        page(screen, R.id.zijinmingxi, "资金明细", "https://app.example/user/tongcheng/myaccount");
        page(screen, R.id.jifenmingxi, "我的积分", "https://app.example/user/tongcheng/myjifen");
        page(screen, R.id.yuzhimingxi, "提现明细", "https://app.example/user/chuxing/myyuzhiaccount");
    }

    @Test
    public void walletWithoutAnswerStaysAndRefusedCloses() {
        signIn("13800000074", "secret1");
        // With no server answering, the wallet shows the network error and does not finish.
        NetworkController.HOST = "http://127.0.0.1:1";
        QianbaoActivity screen = open(QianbaoActivity.class);
        awaitToast(app.getString(R.string.network_error));
        assertFalse(screen.isFinishing());
        NetworkController.HOST = server.url();
        // The stored login id is replaced with 99. The wallet request is then refused with 请先登录,
        // and the page finishes.
        PreferencesManager.getInstance(app).setLoginUserid(99);
        QianbaoActivity refused = open(QianbaoActivity.class);
        awaitToast("请先登录");
        assertTrue(refused.isFinishing());
    }
}
