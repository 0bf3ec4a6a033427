/*
 * Gives the OkHttpClient from provideNonCachedOkHttpClient$app_release, which takes the same
 * Application and Cache inputs as the cached variant. What sets the two clients apart lies in
 * NetModule's methods, not in this class.
 */
package com.brivalix.di.modules;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public final class NetModule_ProvideNonCachedOkHttpClient$app_releaseFactory
    implements Factory<OkHttpClient> {
  private final NetModule module;

  private final Provider<Application> applicationProvider;

  /**
   * Passed to the module even for this client; whether it is used is up to
   * provideNonCachedOkHttpClient$app_release.
   */
  private final Provider<Cache> cacheProvider;

  public NetModule_ProvideNonCachedOkHttpClient$app_releaseFactory(
      NetModule module, Provider<Application> applicationProvider, Provider<Cache> cacheProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
    this.cacheProvider = cacheProvider;
  }

  @Override
  public OkHttpClient get() {
    // The Application provider is read first, then the Cache provider; a null client throws
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideNonCachedOkHttpClient$app_release(
            applicationProvider.get(), cacheProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<OkHttpClient> create(
      NetModule module, Provider<Application> applicationProvider, Provider<Cache> cacheProvider) {
    return new NetModule_ProvideNonCachedOkHttpClient$app_releaseFactory(
        module, applicationProvider, cacheProvider);
  }
}
