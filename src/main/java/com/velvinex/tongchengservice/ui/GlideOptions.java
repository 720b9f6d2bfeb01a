package com.velvinex.tongchengservice.ui;

import com.bumptech.glide.request.RequestOptions;

/** The app's request options type that {@link GlideRequests} keeps (no options of its own). */
public final class GlideOptions extends RequestOptions {
}
