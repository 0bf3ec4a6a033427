/*
 * Supplies RestApi by passing retrofitProvider's Retrofit to provideRestApi$app_release on each
 * get, keeping no instance; it matches the cached RestApi factory except for the module method.
 */
package com.brivalix.di.modules;

import com.brivalix.net.RestApi;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class NetModule_ProvideRestApi$app_releaseFactory implements Factory<RestApi> {
  private final NetModule module;

  private final Provider<Retrofit> retrofitProvider;

  public NetModule_ProvideRestApi$app_releaseFactory(
      NetModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public RestApi get() {
    // The Retrofit comes from the provider before the module is called; a null service throws
    // NullPointerException.
    return Preconditions.checkNotNull(
        module.provideRestApi$app_release(retrofitProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RestApi> create(NetModule module, Provider<Retrofit> retrofitProvider) {
    return new NetModule_ProvideRestApi$app_releaseFactory(module, retrofitProvider);
  }
}
