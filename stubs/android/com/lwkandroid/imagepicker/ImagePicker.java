// Stand-in for the ImagePicker library's ImagePicker (com.lwkandroid.imagepicker), which is not
// served here: a small working replacement that picks one picture with Android's own picker.
package com.lwkandroid.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.lwkandroid.imagepicker.data.ImagePickType;
import com.lwkandroid.imagepicker.utils.GlideImagePickerDisplayer;

/**
 * Builder that starts {@link ImagePickerActivity}. Android's picker returns one picture and shows
 * the pictures itself, so pick type, count, camera and displayer are accepted as they are.
 */
public class ImagePicker {
    static final String EXTRA_ASPECT_X = "aspectX";
    static final String EXTRA_ASPECT_Y = "aspectY";
    static final String EXTRA_OUTPUT_X = "outputX";
    static final String EXTRA_OUTPUT_Y = "outputY";
    static final String EXTRA_CACHE_PATH = "cachePath";
    private final Intent options = new Intent();

    public ImagePicker pickType(ImagePickType type) {
        return this;
    }

    public ImagePicker maxNum(int maxNum) {
        return this;
    }

    public ImagePicker needCamera(boolean needCamera) {
        return this;
    }

    /** Crop shape: the aspect ratio, and the output size in pixels (which wins when > 0). */
    public ImagePicker doCrop(int aspectX, int aspectY, int outputX, int outputY) {
        options.putExtra(EXTRA_ASPECT_X, aspectX).putExtra(EXTRA_ASPECT_Y, aspectY)
                .putExtra(EXTRA_OUTPUT_X, outputX).putExtra(EXTRA_OUTPUT_Y, outputY);
        return this;
    }

    /** Folder where the cropped JPEG is stored. */
    public ImagePicker cachePath(String path) {
        options.putExtra(EXTRA_CACHE_PATH, path);
        return this;
    }

    public ImagePicker displayer(GlideImagePickerDisplayer displayer) {
        return this;
    }

    /** Opens the picker; the result comes to the activity's onActivityResult as "ImageBeans". */
    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class).putExtras(options);
        activity.startActivityForResult(intent, requestCode);
    }
}
