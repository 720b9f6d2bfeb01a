// Stand-in for the ImagePicker library's GlideImagePickerDisplayer (com.lwkandroid.imagepicker),
// which is not served here: a small working replacement that shows a picture with Glide.
package com.lwkandroid.imagepicker.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Shows pictures for the picker. */
public class GlideImagePickerDisplayer {
    /** Loads the picture at the path into the view. */
    public void display(Context context, String path, ImageView imageView) {
        Glide.with(context).load(path).into(imageView);
    }
}
