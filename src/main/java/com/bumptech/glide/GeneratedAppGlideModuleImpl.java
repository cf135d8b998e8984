/*
 * Adapts the app's GlideConfiguration to Glide's generated-module contract. The constructor
 * creates one configuration instance, and the builder-option, component-registration and
 * manifest-parsing calls are all forwarded to that same instance unchanged. No module classes are
 * excluded, and request managers come from a GeneratedRequestManagerFactory.
 */
package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.peldavo.touchclass.GlideConfiguration;

import java.util.Collections;
import java.util.Set;

/**
 * The app's generated Glide module, which Glide looks up by this name. It wraps the app's
 * {@link GlideConfiguration} and makes request managers {@link com.peldavo.touchclass.GlideRequests},
 * which GlideApp.with returns.
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
  private final GlideConfiguration appGlideModule;

  public GeneratedAppGlideModuleImpl(Context context) {
    // Created once per module, and shared by every forwarded call below.
    appGlideModule = new GlideConfiguration();
    // The debug line is written only when the "Glide" tag is loggable at DEBUG level.
    if (Log.isLoggable("Glide", Log.DEBUG)) {
      Log.d("Glide", "Discovered AppGlideModule from annotation: com.peldavo.touchclass.GlideConfiguration");
    }
  }

  @Override
  public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
    appGlideModule.applyOptions(context, builder);
  }

  @Override
  public void registerComponents(@NonNull Context context, @NonNull Glide glide,
      @NonNull Registry registry) {
    appGlideModule.registerComponents(context, glide, registry);
  }

  @Override
  public boolean isManifestParsingEnabled() {
    return appGlideModule.isManifestParsingEnabled();
  }

  @Override
  @NonNull
  public Set<Class<?>> getExcludedModuleClasses() {
    // An empty set means this module asks Glide to skip no other module class.
    return Collections.emptySet();
  }

  @Override
  @NonNull
  GeneratedRequestManagerFactory getRequestManagerFactory() {
    // A new factory is made on each call; the factory holds no state of its own.
    return new GeneratedRequestManagerFactory();
  }
}
