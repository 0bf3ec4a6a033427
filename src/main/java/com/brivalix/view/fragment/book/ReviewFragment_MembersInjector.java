/*
 * Injects a ReviewFragment's restApi and userRepository fields from two providers stored at
 * construction. Each injectMembers call fetches a value from each provider, so provider scoping
 * decides whether fragments share instances.
 */
package com.brivalix.view.fragment.book;

import com.brivalix.net.RestApi;
import com.brivalix.utils.UserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ReviewFragment_MembersInjector implements MembersInjector<ReviewFragment> {
  private final Provider<RestApi> restApiProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  public ReviewFragment_MembersInjector(Provider<RestApi> restApiProvider,
      Provider<UserRepository> userRepositoryProvider) {
    this.restApiProvider = restApiProvider;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  /**
   * Static factory taking the same arguments in the same order as the constructor.
   */
  public static MembersInjector<ReviewFragment> create(Provider<RestApi> restApiProvider,
      Provider<UserRepository> userRepositoryProvider) {
    return new ReviewFragment_MembersInjector(restApiProvider, userRepositoryProvider);
  }

  @Override
  public void injectMembers(ReviewFragment instance) {
    // Checked first so a null fragment fails without any provider work.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.restApi = restApiProvider.get();
    instance.userRepository = userRepositoryProvider.get();
  }
}
