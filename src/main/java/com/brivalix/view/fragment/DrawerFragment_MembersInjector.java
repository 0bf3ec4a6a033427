/*
 * Dagger members injector for DrawerFragment: it holds one UserDao provider, and each
 * injectMembers call sets the fragment's userDao field to a value fetched from that provider.
 */
package com.brivalix.view.fragment;

import com.brivalix.db.dao.UserDao;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DrawerFragment_MembersInjector implements MembersInjector<DrawerFragment> {
  private final Provider<UserDao> userDaoProvider;

  public DrawerFragment_MembersInjector(Provider<UserDao> userDaoProvider) {
    this.userDaoProvider = userDaoProvider;
  }

  public static MembersInjector<DrawerFragment> create(Provider<UserDao> userDaoProvider) {
    return new DrawerFragment_MembersInjector(userDaoProvider);
  }

  @Override
  public void injectMembers(DrawerFragment instance) {
    // Fails fast on null before the provider is consulted.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.userDao = userDaoProvider.get();
  }
}
