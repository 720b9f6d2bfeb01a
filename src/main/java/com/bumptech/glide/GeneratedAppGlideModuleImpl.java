package com.bumptech.glide;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.velvinex.tongchengservice.ui.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * The app module that Glide looks up by this name (through its no-argument constructor), written
 * by hand in place of what Glide's annotation processor would generate: it makes Glide hand out
 * the app's {@link GlideRequests}. The app declares no Glide modules in its manifest.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    public GeneratedAppGlideModuleImpl() {
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return GlideRequests::new;
    }
}
