/*
 * Exposes KeyModule.provide as a Dagger Factory of String, with one lazily built instance handed
 * out by create().
 */
package com.bribeno.signage.ui.pairing;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class PairingViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static PairingViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // checkNotNullFromProvides throws if the module returns null; provide returns a literal, so
    // the check always passes.
    return Preconditions.checkNotNullFromProvides(PairingViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * The holder class is initialized on the first create() call, so the instance is built once and
   * only when asked for.
   */
  private static final class InstanceHolder {
    private static final PairingViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PairingViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
