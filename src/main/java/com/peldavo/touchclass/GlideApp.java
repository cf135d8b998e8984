package com.peldavo.touchclass;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

/**
 * The entry point for interacting with Glide via the generated API: requests started here return
 * {@link GlideRequests}. Glide builds that request manager through the app's generated module
 * (com.bumptech.glide.GeneratedAppGlideModuleImpl, which wraps {@link GlideConfiguration}).
 */
public final class GlideApp {
  private GlideApp() {
  }

  /**
   * @see Glide#with(Context)
   */
  @NonNull
  public static GlideRequests with(@NonNull Context context) {
    return (GlideRequests) Glide.with(context);
  }
}
