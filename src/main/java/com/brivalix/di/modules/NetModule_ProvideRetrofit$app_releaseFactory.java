/*
 * Makes a Retrofit with provideRetrofit$app_release from the OkHttpClient that
 * okHttpClientProvider returns, asking both again on every get.
 */
package com.brivalix.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public final class NetModule_ProvideRetrofit$app_releaseFactory implements Factory<Retrofit> {
  private final NetModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  public NetModule_ProvideRetrofit$app_releaseFactory(
      NetModule module, Provider<OkHttpClient> okHttpClientProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
  }

  @Override
  public Retrofit get() {
    // No null escapes: a null Retrofit ends in NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideRetrofit$app_release(okHttpClientProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Retrofit> create(
      NetModule module, Provider<OkHttpClient> okHttpClientProvider) {
    // Same as calling the constructor.
    return new NetModule_ProvideRetrofit$app_releaseFactory(module, okHttpClientProvider);
  }
}
