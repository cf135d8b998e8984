package com.peldavo.touchclass;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options of the generated API, in the form Glide's annotation processor writes it. The
 * app has no GlideExtension, so only what GlideRequests uses is here: GlideRequests keeps its
 * default options as a GlideOptions copy.
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

  @Override
  @NonNull
  @CheckResult
  public GlideOptions apply(@NonNull BaseRequestOptions<?> options) {
    return (GlideOptions) super.apply(options);
  }
}
