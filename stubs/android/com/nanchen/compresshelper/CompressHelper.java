// Stand-in for the CompressHelper library (com.nanchen.compresshelper), which is not served here:
// a small working replacement with the members this app calls.
package com.nanchen.compresshelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a scaled-down copy of a picture. */
public class CompressHelper {
    private final Builder b;

    private CompressHelper(Builder builder) {
        b = builder;
    }

    /**
     * Scales the picture down to fit the max size, keeping its ratio, and writes it in the format
     * and quality under the given name and folder. Gives back the source file when it cannot be
     * decoded or the copy cannot be written.
     */
    public File compressToFile(File file) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        opts.inSampleSize = 1;
        // Halves the decoded size while it still covers the max size both ways.
        while (opts.outWidth / (opts.inSampleSize * 2) > b.maxWidth && opts.outHeight / (opts.inSampleSize * 2) > b.maxHeight) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
        if (bitmap == null) {
            return file;
        }
        float scale = Math.min(1f, Math.min(b.maxWidth / bitmap.getWidth(), b.maxHeight / bitmap.getHeight()));
        if (scale < 1f) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File dir = new File(b.directory);
        dir.mkdirs();
        File out = new File(dir, b.fileName);
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(b.format, b.quality, os);
        } catch (IOException e) {
            return file;
        }
        return out;
    }

    /** Settings of a CompressHelper. */
    public static class Builder {
        private float maxWidth;
        private float maxHeight;
        private int quality;
        private String fileName;
        private Bitmap.CompressFormat format;
        private String directory;

        public Builder(Context context) {
        }

        public Builder setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(float maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        /** The copy's file name, used exactly as given. */
        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public Builder setDestinationDirectoryPath(String directory) {
            this.directory = directory;
            return this;
        }

        public CompressHelper build() {
            return new CompressHelper(this);
        }
    }
}
