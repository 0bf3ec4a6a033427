/*
 * Fills the injectable fields of a SplashActivity from three Dagger providers. The constructor or
 * create stores the providers, and injectMembers assigns each field by calling get() on its
 * provider. One RestApi provider serves two fields, baseRestApi and restApi.
 */
package com.brivalix.view.activity;

import com.brivalix.db.dao.GiftDao;
import com.brivalix.net.RestApi;
import com.brivalix.utils.UserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SplashActivity_MembersInjector implements MembersInjector<SplashActivity> {
  /**
   * Shared by baseRestApi and restApi and queried twice per injection, so whether both fields hold
   * the same object depends on how the provider is scoped.
   */
  private final Provider<RestApi> baseRestApiAndRestApiProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<GiftDao> giftDaoProvider;

  public SplashActivity_MembersInjector(
      Provider<RestApi> baseRestApiAndRestApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider) {
    this.baseRestApiAndRestApiProvider = baseRestApiAndRestApiProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.giftDaoProvider = giftDaoProvider;
  }

  public static MembersInjector<SplashActivity> create(
      Provider<RestApi> baseRestApiAndRestApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider) {
    return new SplashActivity_MembersInjector(baseRestApiAndRestApiProvider, userRepositoryProvider, giftDaoProvider);
  }

  @Override
  public void injectMembers(SplashActivity instance) {
    // Rejects null before any provider is queried, so no get() runs for a null target.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.baseRestApi = baseRestApiAndRestApiProvider.get();
    instance.userRepository = userRepositoryProvider.get();
    instance.giftDao = giftDaoProvider.get();
    instance.restApi = baseRestApiAndRestApiProvider.get();
  }
}
