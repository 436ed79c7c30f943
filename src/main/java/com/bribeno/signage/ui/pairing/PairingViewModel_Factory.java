/*
 * Builds PairingViewModel instances for Dagger: one provider is held per constructor dependency,
 * and get() pulls a value from each and hands them to newInstance, which calls the constructor.
 * create() is the static way to wire the providers in, and newInstance serves callers that already
 * hold the three values.
 */
package com.bribeno.signage.ui.pairing;

import com.bribeno.signage.data.repository.DeviceRepository;
import com.bribeno.signage.util.EncryptedPrefs;
import com.bribeno.signage.util.RemoteController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PairingViewModel_Factory implements Factory<PairingViewModel> {
  /**
   * Providers are stored rather than their values, so nothing is resolved until get() runs.
   */
  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<EncryptedPrefs> prefsProvider;

  private final Provider<RemoteController> remoteControllerProvider;

  public PairingViewModel_Factory(Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<EncryptedPrefs> prefsProvider,
      Provider<RemoteController> remoteControllerProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.prefsProvider = prefsProvider;
    this.remoteControllerProvider = remoteControllerProvider;
  }

  @Override
  public PairingViewModel get() {
    // Each call asks all three providers again, in constructor order, so whether two view models
    // share a repository, prefs or controller depends on how those providers are scoped.
    return newInstance(deviceRepositoryProvider.get(), prefsProvider.get(), remoteControllerProvider.get());
  }

  public static PairingViewModel_Factory create(
      Provider<DeviceRepository> deviceRepositoryProvider, Provider<EncryptedPrefs> prefsProvider,
      Provider<RemoteController> remoteControllerProvider) {
    return new PairingViewModel_Factory(deviceRepositoryProvider, prefsProvider, remoteControllerProvider);
  }

  public static PairingViewModel newInstance(DeviceRepository deviceRepository,
      EncryptedPrefs prefs, RemoteController remoteController) {
    return new PairingViewModel(deviceRepository, prefs, remoteController);
  }
}
