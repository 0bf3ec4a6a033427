/*
 * Narrows the return type of Glide's request-option builder methods to GlideOptions, so a chain
 * such as sizeMultiplier(0.5f).priority(...).circleCrop() stays typed as GlideOptions from start
 * to end. Each override delegates to RequestOptions and casts the result back. The cast holds
 * because the superclass hands back either this object or a clone of it, and Java's clone keeps
 * the runtime class.
 */
package com.brivalix.config;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * The {@link RequestOptions} sub class for the generated API.
 *
 * @see RequestOptions
 */
public final class GlideOptions extends RequestOptions implements Cloneable {

  @Override
  public GlideOptions sizeMultiplier(float sizeMultiplier) {
    // Each setter returns whatever super returns, which is a copy when auto-clone is on, so
    // callers must keep using the returned object rather than the original.
    return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
  }

  @Override
  public GlideOptions useAnimationPool(boolean useAnimationPool) {
    return (GlideOptions) super.useAnimationPool(useAnimationPool);
  }

  @Override
  public GlideOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
    return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
  }

  @Override
  public GlideOptions priority(Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  @Override
  public GlideOptions placeholder(int resourceId) {
    return (GlideOptions) super.placeholder(resourceId);
  }

  @Override
  public GlideOptions skipMemoryCache(boolean skipMemoryCache) {
    return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
  }

  @Override
  public GlideOptions override(int width, int height) {
    return (GlideOptions) super.override(width, height);
  }

  @Override
  public GlideOptions signature(Key signature) {
    return (GlideOptions) super.signature(signature);
  }

  @Override
  public GlideOptions clone() {
    // super.clone() keeps the runtime class, so the copy is a GlideOptions and this cast cannot
    // fail.
    return (GlideOptions) super.clone();
  }

  @SuppressLint("CheckResult")
  @Override
  public <Y> GlideOptions set(Option<Y> option, Y value) {
    return (GlideOptions) super.set(option, value);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideOptions decode(Class<?> resourceClass) {
    return (GlideOptions) super.decode(resourceClass);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideOptions downsample(DownsampleStrategy strategy) {
    return (GlideOptions) super.downsample(strategy);
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideOptions optionalCenterCrop() {
    return (GlideOptions) super.optionalCenterCrop();
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideOptions optionalFitCenter() {
    return (GlideOptions) super.optionalFitCenter();
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideOptions optionalCenterInside() {
    return (GlideOptions) super.optionalCenterInside();
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideOptions circleCrop() {
    return (GlideOptions) super.circleCrop();
  }

  @SuppressLint("CheckResult")
  @Override
  public GlideOptions transform(Transformation<Bitmap> transformation) {
    return (GlideOptions) super.transform(transformation);
  }

  @Override
  public GlideOptions apply(BaseRequestOptions<?> o) {
    // apply copies the given options onto this one; o may be any BaseRequestOptions, not only a
    // GlideOptions.
    return (GlideOptions) super.apply(o);
  }

  @Override
  public GlideOptions lock() {
    // Returns this after locking, which matches the superclass because it locks in place rather
    // than copying.
    super.lock();
    return this;
  }

  @Override
  public GlideOptions autoClone() {
    // Unlike the setters, autoClone changes how later setters behave: after it, they copy before
    // changing anything, so one locked instance can be shared and built on by many requests.
    return (GlideOptions) super.autoClone();
  }
}
