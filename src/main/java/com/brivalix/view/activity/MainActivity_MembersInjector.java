package com.brivalix.view.activity;

import com.brivalix.db.dao.GiftDao;
import com.brivalix.net.RestApi;
import com.brivalix.utils.UserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills a MainActivity's baseRestApi, userRepository, giftDao and restApi fields from four
 * providers saved at construction. injectMembers pulls one value from each provider per call, and
 * two separate providers supply the RestApi fields.
 */
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<RestApi> baseRestApiProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<GiftDao> giftDaoProvider;

  private final Provider<RestApi> restApiProvider;

  /**
   * The first and fourth parameters both have the type Provider<RestApi>, so passing them in
   * swapped order compiles but exchanges which provider fills baseRestApi and which fills restApi.
   */
  public MainActivity_MembersInjector(
      Provider<RestApi> baseRestApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider,
      Provider<RestApi> restApiProvider) {
    this.baseRestApiProvider = baseRestApiProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.giftDaoProvider = giftDaoProvider;
    this.restApiProvider = restApiProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<RestApi> baseRestApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider,
      Provider<RestApi> restApiProvider) {
    return new MainActivity_MembersInjector(
        baseRestApiProvider, userRepositoryProvider, giftDaoProvider, restApiProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Throws a NullPointerException for a null target before any provider is read.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Each provider is asked again on every injection. Whether baseRestApi and restApi match
    // depends on what their separate providers return.
    instance.baseRestApi = baseRestApiProvider.get();
    instance.userRepository = userRepositoryProvider.get();
    instance.giftDao = giftDaoProvider.get();
    instance.restApi = restApiProvider.get();
  }
}
