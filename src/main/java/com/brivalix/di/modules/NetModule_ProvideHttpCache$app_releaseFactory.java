/*
 * Asks NetModule's provideHttpCache$app_release, once per get, for an okhttp3 Cache built from the
 * Application the provider gives. Both OkHttpClient factories in this package take a
 * Provider<Cache> of this type.
 */
package com.brivalix.di.modules;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;

public final class NetModule_ProvideHttpCache$app_releaseFactory implements Factory<Cache> {
  private final NetModule module;

  private final Provider<Application> applicationProvider;

  public NetModule_ProvideHttpCache$app_releaseFactory(
      NetModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Cache get() {
    // A null Cache throws NullPointerException.
    return Preconditions.checkNotNull(
        module.provideHttpCache$app_release(applicationProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Cache> create(NetModule module, Provider<Application> applicationProvider) {
    return new NetModule_ProvideHttpCache$app_releaseFactory(module, applicationProvider);
  }
}
