/*
 * Dagger factory that builds a ZoomController around an EncryptedPrefs taken from its provider on
 * each get() call.
 */
package com.bribeno.signage.util;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ZoomController_Factory implements Factory<ZoomController> {
  private final Provider<EncryptedPrefs> prefsProvider;

  public ZoomController_Factory(Provider<EncryptedPrefs> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public ZoomController get() {
    return newInstance(prefsProvider.get());
  }

  public static ZoomController_Factory create(Provider<EncryptedPrefs> prefsProvider) {
    return new ZoomController_Factory(prefsProvider);
  }

  /**
   * Passes prefs straight to the constructor with no null check, for callers that already hold an
   * EncryptedPrefs.
   */
  public static ZoomController newInstance(EncryptedPrefs prefs) {
    return new ZoomController(prefs);
  }
}
