/*
 * Fills the baseRestApi, userRepository and giftDao fields of a BaseActivity. The constructor and
 * the static create factory store three providers, and injectMembers pulls one value from each
 * provider every time it runs.
 */
package com.brivalix.view.activity;

import com.brivalix.db.dao.GiftDao;
import com.brivalix.net.RestApi;
import com.brivalix.utils.UserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<RestApi> baseRestApiProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<GiftDao> giftDaoProvider;

  public BaseActivity_MembersInjector(
      Provider<RestApi> baseRestApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider) {
    this.baseRestApiProvider = baseRestApiProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.giftDaoProvider = giftDaoProvider;
  }

  /**
   * Builds the same object as the constructor and takes the providers in the same order.
   */
  public static MembersInjector<BaseActivity> create(
      Provider<RestApi> baseRestApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider) {
    return new BaseActivity_MembersInjector(
        baseRestApiProvider, userRepositoryProvider, giftDaoProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // A null target throws before any provider is consulted, so no provider is asked for a value
    // in that case.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are set in order with one get per provider. Every injection fetches values again, so
    // whether later injections reuse an object depends on how each provider is scoped.
    instance.baseRestApi = baseRestApiProvider.get();
    instance.userRepository = userRepositoryProvider.get();
    instance.giftDao = giftDaoProvider.get();
  }
}
