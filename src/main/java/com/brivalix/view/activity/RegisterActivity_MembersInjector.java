package com.brivalix.view.activity;

import com.brivalix.db.dao.GiftDao;
import com.brivalix.net.RestApi;
import com.brivalix.utils.UserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the fields of a RegisterActivity from a RestApi provider, a UserRepository provider and a
 * GiftDao provider stored by the constructor or create. injectMembers reads each provider whenever
 * it runs.
 */
public final class RegisterActivity_MembersInjector implements MembersInjector<RegisterActivity> {
  private final Provider<RestApi> restApiProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  private final Provider<GiftDao> giftDaoProvider;

  public RegisterActivity_MembersInjector(
      Provider<RestApi> restApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider) {
    this.restApiProvider = restApiProvider;
    this.userRepositoryProvider = userRepositoryProvider;
    this.giftDaoProvider = giftDaoProvider;
  }

  public static MembersInjector<RegisterActivity> create(
      Provider<RestApi> restApiProvider,
      Provider<UserRepository> userRepositoryProvider,
      Provider<GiftDao> giftDaoProvider) {
    return new RegisterActivity_MembersInjector(
        restApiProvider, userRepositoryProvider, giftDaoProvider);
  }

  @Override
  public void injectMembers(RegisterActivity instance) {
    // A null target throws before any provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // baseRestApi and restApi are both filled from restApiProvider by two independent get calls.
    // They refer to one object only if that provider is scoped to return the same instance.
    instance.baseRestApi = restApiProvider.get();
    instance.userRepository = userRepositoryProvider.get();
    instance.giftDao = giftDaoProvider.get();
    instance.restApi = restApiProvider.get();
  }
}
