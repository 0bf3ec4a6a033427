/*
 * Fills a GenreActivity's baseRestApi, userRepository, giftDao and cachedRestApi fields from four
 * providers stored at construction. injectMembers reads each provider once per call, and two of
 * the providers produce RestApi values for different fields.
 */
package com.brivalix.view.activity;

import com.brivalix.db.dao.GiftDao;
import com.brivalix.net.RestApi;
import com.brivalix.utils.UserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GenreActivity_MembersInjector implements MembersInjector<GenreActivity> {
  private final Provider<RestApi> baseRestApiProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<GiftDao> giftDaoProvider;

  private final Provider<RestApi> cachedRestApiProvider;

  /**
   * Two parameters share the type Provider<RestApi>, so the compiler cannot catch a swap. The
   * first parameter feeds baseRestApi and the fourth feeds cachedRestApi.
   */
  public GenreActivity_MembersInjector(
      Provider<RestApi> baseRestApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider,
      Provider<RestApi> cachedRestApiProvider) {
    this.baseRestApiProvider = baseRestApiProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.giftDaoProvider = giftDaoProvider;
    this.cachedRestApiProvider = cachedRestApiProvider;
  }

  /**
   * Forwards to the constructor and takes the two RestApi providers in the same positions.
   */
  public static MembersInjector<GenreActivity> create(
      Provider<RestApi> baseRestApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider,
      Provider<RestApi> cachedRestApiProvider) {
    return new GenreActivity_MembersInjector(
        baseRestApiProvider, userRepositoryProvider, giftDaoProvider, cachedRestApiProvider);
  }

  @Override
  public void injectMembers(GenreActivity instance) {
    // Null targets are rejected before any provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Every get runs again on each injection. Repeated calls therefore yield shared or new objects
    // according to each provider's own scoping.
    instance.baseRestApi = baseRestApiProvider.get();
    instance.userRepository = userRepositoryProvider.get();
    instance.giftDao = giftDaoProvider.get();
    instance.cachedRestApi = cachedRestApiProvider.get();
  }
}
