/*
 * Sets a BookDetailFragment's restApi field from a single stored Provider each time injectMembers
 * runs; create is an equivalent static alternative to the constructor.
 */
package com.brivalix.view.fragment.book;

import com.brivalix.net.RestApi;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BookDetailFragment_MembersInjector implements MembersInjector<BookDetailFragment> {
  private final Provider<RestApi> restApiProvider;

  public BookDetailFragment_MembersInjector(Provider<RestApi> restApiProvider) {
    this.restApiProvider = restApiProvider;
  }

  public static MembersInjector<BookDetailFragment> create(Provider<RestApi> restApiProvider) {
    return new BookDetailFragment_MembersInjector(restApiProvider);
  }

  @Override
  public void injectMembers(BookDetailFragment instance) {
    // Null targets are rejected with a NullPointerException rather than silently ignored.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.restApi = restApiProvider.get();
  }
}
