/*
 * Typed request builder for Glide loads, carrying a TranscodeType such as Bitmap or Drawable. It
 * mirrors GlideOptions: each option, listener and load method delegates to RequestBuilder and
 * casts the result back to GlideRequest, so a chain of calls stays typed until it ends in a call
 * the superclass provides, such as into. Instances come from GlideRequests, which builds them
 * through its as method. Each builder wraps the Glide instance, the owning RequestManager and the
 * Context passed in.
 */
package com.brivalix.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * The {@link RequestBuilder} sub class for the generated API.
 *
 * @param <TranscodeType> The type of resource that will be delivered to the
 * {@link com.bumptech.glide.request.target.Target}.
 *
 * @see RequestBuilder
 */
public class GlideRequest<TranscodeType>
    extends RequestBuilder<TranscodeType>
    implements Cloneable {
  /**
   * Package-private, so code outside com.brivalix.config cannot construct a builder directly and
   * goes through GlideRequests instead.
   */
  GlideRequest(
      @NonNull Glide glide,
      @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass,
      @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
    // The cast holds because RequestBuilder returns this builder or, when auto-clone is on, a
    // clone of it, and cloning keeps the GlideRequest class; keep the returned builder rather than
    // the original.
    return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public GlideRequest<TranscodeType> useAnimationPool(boolean useAnimationPool) {
    return (GlideRequest<TranscodeType>) super.useAnimationPool(useAnimationPool);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> priority(Priority priority) {
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> placeholder(int resourceId) {
    return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
    return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> override(int width, int height) {
    // override fixes the target size in pixels; for example override(200, 100) requests a 200 by
    // 100 load regardless of the view's size.
    return (GlideRequest<TranscodeType>) super.override(width, height);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> signature(Key signature) {
    return (GlideRequest<TranscodeType>) super.signature(signature);
  }

  @SuppressLint("CheckResult")
  @Override
  public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value) {
    // Option keys are typed, so value must match the Option's type parameter; for example an
    // Option<Integer> takes an Integer.
    return (GlideRequest<TranscodeType>) super.set(option, value);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> decode(Class<?> resourceClass) {
    return (GlideRequest<TranscodeType>) super.decode(resourceClass);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
    // downsample picks how source images are scaled down while decoding; combined with
    // override(width, height) it decides the decoded size.
    return (GlideRequest<TranscodeType>) super.downsample(strategy);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>) super.optionalFitCenter();
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>) super.optionalCenterInside();
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> circleCrop() {
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.transform(transformation);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> o) {
    // Merges o onto this request's options; o can be a plain RequestOptions or a GlideOptions.
    return (GlideRequest<TranscodeType>) super.apply(o);
  }

  /**
   * Adds to any listeners already on the request rather than replacing them. The builder that super
   * returns is the one that holds the listener, a copy when auto-clone is set.
   */
  @Override
  public GlideRequest<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
    return (GlideRequest<TranscodeType>) super.addListener(listener);
  }

  @Override
  public GlideRequest<TranscodeType> load(@Nullable Object model) {
    // The model's type decides how Glide fetches it; the String and Uri overloads below are typed
    // shortcuts that return this same builder class.
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @Override
  public GlideRequest<TranscodeType> load(@Nullable String string) {
    return (GlideRequest<TranscodeType>) super.load(string);
  }

  @Override
  public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }

  @SuppressLint("CheckResult")
  @Override @NonNull
  public GlideRequest<TranscodeType> clone() {
    // clone gives an independent builder, so one base request can be reused for several loads with
    // different options without the changes bleeding into each other.
    return (GlideRequest<TranscodeType>) super.clone();
  }
}
