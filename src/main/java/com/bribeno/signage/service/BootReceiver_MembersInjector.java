/*
 * Sets the prefs field of a BootReceiver from an EncryptedPrefs provider, acting as a Dagger
 * MembersInjector. injectMembers fetches one value from the provider on each call and hands it to
 * the static injectPrefs, which can also be used on its own with a ready value.
 */
package com.bribeno.signage.service;

import com.bribeno.signage.util.EncryptedPrefs;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BootReceiver_MembersInjector implements MembersInjector<BootReceiver> {
  private final Provider<EncryptedPrefs> prefsProvider;

  public BootReceiver_MembersInjector(Provider<EncryptedPrefs> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  public static MembersInjector<BootReceiver> create(Provider<EncryptedPrefs> prefsProvider) {
    return new BootReceiver_MembersInjector(prefsProvider);
  }

  @Override
  public void injectMembers(BootReceiver instance) {
    injectPrefs(instance, prefsProvider.get());
  }

  public static void injectPrefs(BootReceiver instance, EncryptedPrefs prefs) {
    instance.prefs = prefs;
  }
}
