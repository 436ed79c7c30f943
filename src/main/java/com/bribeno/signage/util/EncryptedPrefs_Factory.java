/*
 * Dagger factory that builds EncryptedPrefs from a Context fetched from its provider when get()
 * runs.
 */
package com.bribeno.signage.util;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EncryptedPrefs_Factory implements Factory<EncryptedPrefs> {
  private final Provider<Context> contextProvider;

  public EncryptedPrefs_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EncryptedPrefs get() {
    // Returns a new EncryptedPrefs on each call, resolving the Context anew each time.
    return newInstance(contextProvider.get());
  }

  public static EncryptedPrefs_Factory create(Provider<Context> contextProvider) {
    return new EncryptedPrefs_Factory(contextProvider);
  }

  public static EncryptedPrefs newInstance(Context context) {
    return new EncryptedPrefs(context);
  }
}
