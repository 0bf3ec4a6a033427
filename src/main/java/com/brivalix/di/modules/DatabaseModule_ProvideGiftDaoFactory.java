/*
 * Gets a GiftDao by taking a MyDatabase from dbProvider and handing it to
 * DatabaseModule.provideGiftDao; every get repeats both steps, and nothing is stored between
 * calls.
 */
package com.brivalix.di.modules;

import com.brivalix.db.MyDatabase;
import com.brivalix.db.dao.GiftDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideGiftDaoFactory implements Factory<GiftDao> {
  private final DatabaseModule module;

  private final Provider<MyDatabase> dbProvider;

  public DatabaseModule_ProvideGiftDaoFactory(
      DatabaseModule module, Provider<MyDatabase> dbProvider) {
    this.module = module;
    this.dbProvider = dbProvider;
  }

  @Override
  public GiftDao get() {
    // The database is fetched before the module runs; a null dao ends in NullPointerException.
    return Preconditions.checkNotNull(
        module.provideGiftDao(dbProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<GiftDao> create(DatabaseModule module, Provider<MyDatabase> dbProvider) {
    return new DatabaseModule_ProvideGiftDaoFactory(module, dbProvider);
  }
}
