// Stand-in for the ImagePicker library's ImagePickType (com.lwkandroid.imagepicker), which is not
// served here: a small working replacement with the value this app uses.
package com.lwkandroid.imagepicker.data;

/** How many pictures the picker returns. */
public enum ImagePickType {
    SINGLE
}
