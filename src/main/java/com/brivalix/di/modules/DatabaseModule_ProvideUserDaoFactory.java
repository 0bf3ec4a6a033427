/*
 * Turns the MyDatabase from dbProvider into a UserDao through DatabaseModule.provideUserDao, anew
 * on each get, with no instance kept here.
 */
package com.brivalix.di.modules;

import com.brivalix.db.MyDatabase;
import com.brivalix.db.dao.UserDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideUserDaoFactory implements Factory<UserDao> {
  private final DatabaseModule module;

  private final Provider<MyDatabase> dbProvider;

  public DatabaseModule_ProvideUserDaoFactory(
      DatabaseModule module, Provider<MyDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public UserDao get() {
    // The order is dbProvider.get, then provideUserDao; a null result throws NullPointerException
    // instead of reaching callers.
    return Preconditions.checkNotNull(
        module.provideUserDao(dbProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Equivalent to calling the constructor.
   */
  public static Factory<UserDao> create(DatabaseModule module, Provider<MyDatabase> dbProvider) {
    return new DatabaseModule_ProvideUserDaoFactory(module, dbProvider);
  }
}
