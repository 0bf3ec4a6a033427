/*
 * Builds a new UserRepository from the UserDao that userDaoProvider returns; unlike the module
 * factories, it calls the constructor directly and adds no null check.
 */
package com.brivalix.utils;

import com.brivalix.db.dao.UserDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserRepository_Factory implements Factory<UserRepository> {
  private final Provider<UserDao> userDaoProvider;

  public UserRepository_Factory(Provider<UserDao> userDaoProvider) {
    this.userDaoProvider = userDaoProvider;
  }

  @Override
  public UserRepository get() {
    return new UserRepository(userDaoProvider.get());
  }

  public static Factory<UserRepository> create(Provider<UserDao> userDaoProvider) {
    return new UserRepository_Factory(userDaoProvider);
  }
}
