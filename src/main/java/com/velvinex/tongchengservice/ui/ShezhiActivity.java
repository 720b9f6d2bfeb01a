/*
 * Settings screen whose rows open the password and avatar editors, open web pages for terms,
 * feedback and about, clear the app cache, or check for an update. The cache label shows the size
 * reported by CleanMessageUtil and is hidden whenever reading that size throws. The update check
 * fetches a Version from the server and compares its version string with the installed
 * versionName. If they differ, a dialog offers to download the new package through DownloadApk.
 */
package com.velvinex.tongchengservice.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.Version;
import com.velvinex.tongchengservice.utils.CleanMessageUtil;
import com.velvinex.tongchengservice.utils.DownLoadUtils;
import com.velvinex.tongchengservice.utils.DownloadApk;
import com.velvinex.tongchengservice.utils.JsonGenericsSerializator;
import com.velvinex.tongchengservice.utils.ToastUtils;
import com.velvinex.tongchengservice.utils.okhttp.OkHttpUtils;
import com.velvinex.tongchengservice.utils.okhttp.callback.GenericsCallback;

import okhttp3.Call;

public class ShezhiActivity extends BaseNewActivity {
    /**
     * The log tag is the fully qualified class name.
     */
    private final String TAG = getClass().getCanonicalName();
    private TextView huancundaxiao;
    /**
     * Set in onResponse just before showUpdateDialog reads it, so the dialog shows the response
     * just received.
     */
    private Version AppVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initTopBar("设置");

        setContentView(R.layout.activity_gerenshezhi);

        RelativeLayout xiugaimima = findViewById(R.id.xiugaimima);
        RelativeLayout xiugaitouxiang = findViewById(R.id.xiugaitouxiang);
        RelativeLayout jiancegengxin = findViewById(R.id.jiancegengxin);
        RelativeLayout qinglihuancun = findViewById(R.id.qinglihuancun);
        // Cache-size label, refreshed when the screen opens and after each clear.
        huancundaxiao = findViewById(R.id.huancundaxiao);
        RelativeLayout falvtiaokuanyuyinsizhengce = findViewById(R.id.falvtiaokuanyuyinsizhengce);
        xiugaimima.setOnClickListener(v -> {
            startActivity(new Intent(this, EditpassActivity.class));
        });
        xiugaitouxiang.setOnClickListener(v -> {
            startActivity(new Intent(this, EditAvatarActivity.class));
        });
        jiancegengxin.setOnClickListener(v -> {
            //检测更新
            getVersion();
        });
        falvtiaokuanyuyinsizhengce.setOnClickListener(v -> {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("title", "示例同城服务协议");
            intent.putExtra("url", "https://service.example/portal/page/index/id/2.html");
            startActivity(intent);
        });
        // Clears first and then reads the size again, so the label shows what remains. If the read
        // throws, the label is hidden rather than left showing the old size.
        qinglihuancun.setOnClickListener(v -> {
            CleanMessageUtil.clearAllCache(getApplicationContext());
            ToastUtils.success(this, "清理成功");

            try {
                huancundaxiao.setText(CleanMessageUtil.getTotalCacheSize(getApplicationContext()));
                huancundaxiao.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                huancundaxiao.setVisibility(View.GONE);
            }
        });

        RelativeLayout yijianfankui = findViewById(R.id.yijianfankui);
        RelativeLayout guanyu = findViewById(R.id.guanyu);
        yijianfankui.setOnClickListener(v -> {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("title", "意见反馈");
            intent.putExtra("url", "https://service.example/user/chuxing/feedback");
            startActivity(intent);
        });
        guanyu.setOnClickListener(v -> {
            Intent intent = new Intent(this, WebviewActivity.class);
            intent.putExtra("title", "关于");
            intent.putExtra("url", "https://service.example/portal/page/index/id/3.html");
            startActivity(intent);
        });

        // The size is read once when the screen opens, with the same rule of hiding the label on
        // error as the clear button.
        try {
            huancundaxiao.setText(CleanMessageUtil.getTotalCacheSize(getApplicationContext()));
            huancundaxiao.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            huancundaxiao.setVisibility(View.GONE);
        }
    }

    //------------------------------------检测更新------------------------------------------------

    private void getVersion() {
        // The progress dialog is dismissed in both onError and onResponse, so it closes however
        // the request ends.
        showProgressDialog("版本检测中");
        // Joins the host and three path segments with slashes, giving HOST followed by
        // /Api/App/getdriverversion.
        String url = String.format("%s/%s/%s/%s", NetworkController.HOST, "Api", "App", "getdriverversion");
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new GenericsCallback<Version>(new JsonGenericsSerializator()) {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        dismissProgressDialog();
                        ToastUtils.error(ShezhiActivity.this, getString(R.string.network_error));
                    }

                    @Override
                    public void onResponse(Version response, int id) {
                        dismissProgressDialog();
                        // A null response shows nothing to the user.
                        if (response != null) {
                            try {
                                AppVersion = response;
                                // This is plain string inequality: any difference from the
                                // installed versionName opens the dialog, not only a higher
                                // number. For example, installed 1.2 and server 1.10 differ and
                                // trigger the prompt.
                                if (!getVersionName().equals(AppVersion.getVersion())) {
                                    showUpdateDialog();
                                } else {
                                    ToastUtils.success(getApplicationContext(), "已经是最新版本");
                                }
                            } catch (Exception ex) {
                                // Exceptions thrown by getVersionName or showUpdateDialog end up
                                // only in the debug log.
                                Log.d(TAG, ex.getMessage());
                            }
                        }
                    }
                });
    }

    /**
     * 获取软件版本号
     */
    public String getVersionName() throws Exception {
        //获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        //getPackageName()是当前应用的包名
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        // versionName comes from the installed package and is the value compared with the server's
        // version.
        return packInfo.versionName;
    }

    /**
     * 更新版本
     */
    private void showUpdateDialog() throws Exception {
        // The message lists the current version, the server version, the server's description and
        // the question, each on its own line.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("当前版本：");
        stringBuffer.append(getVersionName());
        stringBuffer.append("\n");
        stringBuffer.append("发现新版本：");
        stringBuffer.append(AppVersion.getVersion());
        stringBuffer.append("\n");
        stringBuffer.append(AppVersion.getDesc());
        stringBuffer.append("\n");
        stringBuffer.append("是否立即更新？");

        new AlertDialog.Builder(this)
                .setTitle("软件更新")
                .setMessage(stringBuffer.toString())
                .setPositiveButton("更新", (dialogInterface, i) -> {
                    //注册广播监听系统的下载完成事件
                    DownloadApk.registerBroadcast(ShezhiActivity.this);
                    //移除下载目录中已有的安装包
                    DownloadApk.removeFile(ShezhiActivity.this);
                    //判断DownloadManager是否可用
                    if (DownLoadUtils.getInstance(getApplicationContext()).canDownload()) {
                        // The receiver is registered and the old package removed before the
                        // download starts, so the completion broadcast can be caught and the
                        // download folder holds no earlier package. The download title is the app
                        // name followed by a downloading notice.
                        DownloadApk.downloadApk(getApplicationContext(), AppVersion.getUrl(), getString(R.string.app_name) + "正在下载中 ...",
                                getString(R.string.app_name));
                    } else {
                        // When DownloadManager can't be used, the user is sent to it instead of a
                        // download starting.
                        DownLoadUtils.getInstance(getApplicationContext()).skipToDownloadManager();
                    }
                })
                .setNegativeButton("暂不更新", (dialogInterface, i) -> dialogInterface.dismiss())
                .create().show();
    }
    //--------------------------------------检测更新----------------------------------------------

}
