package com.velvinex.tongchengservice.ui;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Entry point of the app's Glide API, written by hand in place of what Glide's annotation
 * processor would generate: hands out {@link GlideRequests}.
 */
public final class GlideApp {
    private GlideApp() {
    }

    /** The activity's request manager; GeneratedAppGlideModuleImpl makes Glide build GlideRequests. */
    @NonNull
    public static GlideRequests with(@NonNull FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }
}
