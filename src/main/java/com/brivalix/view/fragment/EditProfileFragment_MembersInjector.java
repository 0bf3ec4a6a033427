/*
 * Injects an EditProfileFragment's restApi and userRepository fields. The providers are captured
 * once, by the constructor or create, and queried on every injectMembers call, RestApi first and
 * then UserRepository.
 */
package com.brivalix.view.fragment;

import com.brivalix.net.RestApi;
import com.brivalix.utils.UserRepository;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditProfileFragment_MembersInjector implements MembersInjector<EditProfileFragment> {
  private final Provider<RestApi> restApiProvider;

  private final Provider<UserRepository> userRepositoryProvider;

  public EditProfileFragment_MembersInjector(Provider<RestApi> restApiProvider,
      Provider<UserRepository> userRepositoryProvider) {
    this.restApiProvider = restApiProvider;
    this.userRepositoryProvider = userRepositoryProvider;
  }

  /**
   * Static factory that only wraps the constructor, returning the instance typed as the
   * MembersInjector interface.
   */
  public static MembersInjector<EditProfileFragment> create(Provider<RestApi> restApiProvider,
      Provider<UserRepository> userRepositoryProvider) {
    return new EditProfileFragment_MembersInjector(restApiProvider, userRepositoryProvider);
  }

  @Override
  public void injectMembers(EditProfileFragment instance) {
    // A null target throws before either provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.restApi = restApiProvider.get();
    instance.userRepository = userRepositoryProvider.get();
  }
}
