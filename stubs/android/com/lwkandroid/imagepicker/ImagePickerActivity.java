// Stand-in for the ImagePicker library's ImagePickerActivity (com.lwkandroid.imagepicker), which is
// not served here: a small working replacement around Android's own picker.
package com.lwkandroid.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.lwkandroid.imagepicker.data.ImageBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user pick a picture with Android's picker, centre-crops it to the requested shape,
 * stores it as a JPEG under the cache path and returns it as the "ImageBeans" list extra.
 */
public class ImagePickerActivity extends Activity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        File file = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                file = cropAndStore(data.getData());
            } catch (IOException e) {
                file = null;
            }
        }
        if (file == null) {
            setResult(RESULT_CANCELED);
        } else {
            ArrayList<ImageBean> beans = new ArrayList<>();
            beans.add(new ImageBean(file.getAbsolutePath()));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("ImageBeans", beans));
        }
        finish();
    }

    private File cropAndStore(Uri uri) throws IOException {
        Intent request = getIntent();
        int outX = request.getIntExtra(ImagePicker.EXTRA_OUTPUT_X, 0);
        int outY = request.getIntExtra(ImagePicker.EXTRA_OUTPUT_Y, 0);
        boolean sized = outX > 0 && outY > 0;
        int ratioX = sized ? outX : request.getIntExtra(ImagePicker.EXTRA_ASPECT_X, 0);
        int ratioY = sized ? outY : request.getIntExtra(ImagePicker.EXTRA_ASPECT_Y, 0);

        // Reads the size first, so a large photo is decoded at no more than about twice the need.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try (InputStream s = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(s, null, opts);
        }
        int need = sized ? Math.max(outX, outY) : 2048;
        opts.inSampleSize = 1;
        while (Math.min(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= need) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream s = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(s, null, opts);
        }
        if (bitmap == null) {
            return null;
        }
        if (ratioX > 0 && ratioY > 0) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int cropW = w;
            int cropH = h;
            if ((long) w * ratioY > (long) h * ratioX) {
                cropW = (int) ((long) h * ratioX / ratioY);
            } else {
                cropH = (int) ((long) w * ratioY / ratioX);
            }
            bitmap = Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, Math.max(cropW, 1), Math.max(cropH, 1));
        }
        if (sized) {
            bitmap = Bitmap.createScaledBitmap(bitmap, outX, outY, true);
        }
        File dir = new File(request.getStringExtra(ImagePicker.EXTRA_CACHE_PATH));
        dir.mkdirs();
        File file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
