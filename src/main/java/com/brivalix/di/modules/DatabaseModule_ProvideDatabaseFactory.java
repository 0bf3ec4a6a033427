/*
 * Builds MyDatabase by reading the Context provider first and passing its result to
 * DatabaseModule.provideDatabase. Each get repeats both calls, and this class keeps no instance.
 */
package com.brivalix.di.modules;

import android.content.Context;

import com.brivalix.db.MyDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideDatabaseFactory implements Factory<MyDatabase> {
  private final DatabaseModule module;

  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideDatabaseFactory(
      DatabaseModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public MyDatabase get() {
    // If contextProvider.get throws, provideDatabase is never reached; a null database throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideDatabase(contextProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<MyDatabase> create(
      DatabaseModule module, Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(module, contextProvider);
  }
}
