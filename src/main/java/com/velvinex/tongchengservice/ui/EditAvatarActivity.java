/*
 * Lets the user pick or shoot one square photo, preview a compressed copy of it, and upload the
 * picked image as the new avatar. On opening, and after each successful upload, a pull-to-refresh
 * load fetches the user record from the server, stores it in the application and in the local
 * FinalDb database, and shows its avatar. mImageItems links the picker result to the submit
 * button: until a picture has been chosen, submit only shows an error.
 */
package com.velvinex.tongchengservice.ui;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Button;
import android.widget.ImageView;

import com.lwkandroid.imagepicker.ImagePicker;
import com.lwkandroid.imagepicker.data.ImageBean;
import com.lwkandroid.imagepicker.data.ImagePickType;
import com.lwkandroid.imagepicker.utils.GlideImagePickerDisplayer;
import com.nanchen.compresshelper.CompressHelper;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.model.User;
import com.velvinex.tongchengservice.utils.ToastUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.List;
import java.util.Objects;

import net.tsz.afinal.FinalDb;

public class EditAvatarActivity extends BaseNewActivity implements SwipeRefreshLayout.OnRefreshListener
{
    private ImageView avatar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Request code that ties the picker's result back to onActivityResult.
     */
    private static int REQUEST_CODE_CHOOSE = 801;
    /**
     * The last image returned by the picker; null until a pick succeeds, and it stays set after an
     * upload.
     */
    private ImageBean mImageItems;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editavatar);
        initTopBar("修改头像");
        avatar = findViewById(R.id.avatar);
        Button submit = findViewById(R.id.submit);

        submit.setOnClickListener(view -> {
            if(mImageItems!=null){
                showProgressDialog(getString(R.string.submitting));
                // The path sent is the picked image itself, not the compressed preview copy made
                // in RefreshImage.
                NetworkController.EditAvatar(this, mImageItems.getImagePath(), result -> {
                    dismissProgressDialog();
                    // A null result or null payload ends with the dialog dismissed and no message.
                    if (result != null && result.retObj != null) {
                        BaseResponse info = (BaseResponse) result.retObj;
                        if (info.isResult()) {
                            ToastUtils.success(EditAvatarActivity.this, info.getMessage());
                            // After success the spinner is shown and the user record reloaded, so
                            // the avatar then displayed comes from the server.
                            mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
                            onRefresh();
                        } else {
                            ToastUtils.error(EditAvatarActivity.this, info.getMessage());
                        }
                    }
                });
            }else{
                ToastUtils.error(EditAvatarActivity.this, "头像尚未修改，无法提交更新");
            }
        });

        avatar.setOnClickListener(view -> {
            RxPermissions permissions = new RxPermissions(EditAvatarActivity.this);
            permissions.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .subscribe(new Observer<Boolean>()
            {
                @Override
                public void onSubscribe(Disposable d)
                {

                }

                @Override
                public void onNext(Boolean granted)
                {
                    // The Boolean is true only when all three permissions are granted.
                    if (granted)
                    {
                        new ImagePicker()
                                .pickType(ImagePickType.SINGLE)
                                .maxNum(1)
                                .needCamera(true)
                                .doCrop(0,0,TongchengApplication.screenWidth,TongchengApplication.screenWidth)
                                .cachePath(Objects.requireNonNull(EditAvatarActivity.this.getExternalCacheDir()).getAbsolutePath())
                                .displayer(new GlideImagePickerDisplayer())
                                .start(EditAvatarActivity.this, REQUEST_CODE_CHOOSE);
                    } else
                    {
                        ToastUtils.error(EditAvatarActivity.this, "缺少权限");
                    }
                }

                @Override
                public void onError(Throwable e)
                {

                }

                @Override
                public void onComplete()
                {

                }
            });
        });

        mSwipeRefreshLayout = findViewById(R.id.mSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        mSwipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        // setRefreshing is posted to run after the layout is attached, since the spinner may not
        // appear when set directly in onCreate.
        mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(true));
        onRefresh();
    }

    @Override
    public void onRefresh() {
        getData();
    }

    private void getData(){
        NetworkController.GetUserinfo(this, result -> {
            // The spinner stops whatever the outcome; a payload that is not a User is ignored.
            mSwipeRefreshLayout.setRefreshing(false);
            if (result != null && result.retObj != null) {
                if(result.retObj instanceof User){
                    User userinfo = (User) result.retObj;
                    TongchengApplication.setUserInfo(userinfo);
                    // Opens the "tongchengservice" database with debug on and overwrites the row
                    // whose userid matches the current user's id with the new record.
                    FinalDb db = FinalDb.create(this, "tongchengservice", true);
                    db.update(userinfo,"userid = "+TongchengApplication.getInstance().getUserid());
                    // Falls back to the bundled avatar drawable when the image fails to load.
                    GlideApp.with(this).load(TongchengApplication.getUserInfo().getAvatar()).error(R.drawable.avatar).fitCenter().into(avatar);

                }
            }
        });
    }

    /**
     * Compresses the picked image to at most 1000 by 1000 pixels as a quality-90 JPEG in the
     * public Pictures folder and shows that copy as the preview; a pick named IMG_1.jpg, for
     * example, is saved as thumb_IMG_1.jpg.
     */
    private void RefreshImage()
    {
        if (mImageItems != null)
        {
            File file = new File(mImageItems.getImagePath());
            String filenaem = file.getName();
            File _imageFile = new CompressHelper.Builder(this)
                    .setMaxWidth(1000F)
                    .setMaxHeight(1000F)
                    .setQuality(90)
                    .setFileName(String.format("thumb_%s", filenaem))
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                    .build()
                    .compressToFile(file);
            GlideApp.with(this).load(_imageFile.getPath()).fitCenter().into(avatar);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE)
        {
            List<ImageBean> imageItems = data.getParcelableArrayListExtra("ImageBeans");
            // With maxNum(1) the list holds one bean; the loop keeps the last one in any case.
            for (ImageBean bean : imageItems)
            {
                mImageItems = bean;
            }
            RefreshImage();
        }
    }
}
