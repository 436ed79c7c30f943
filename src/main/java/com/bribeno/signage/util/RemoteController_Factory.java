/*
 * Dagger factory that builds a RemoteController from a DeviceRepository and a SessionManager, each
 * pulled from its provider when get() runs; create() stores the providers and newInstance calls
 * the constructor directly.
 */
package com.bribeno.signage.util;

import com.bribeno.signage.data.repository.DeviceRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RemoteController_Factory implements Factory<RemoteController> {
  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public RemoteController_Factory(Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public RemoteController get() {
    // Both providers are queried on every call, device repository first; PlayerViewModel_Factory
    // also needs a SessionManager, so whether the two share one instance depends on provider
    // scoping.
    return newInstance(deviceRepositoryProvider.get(), sessionManagerProvider.get());
  }

  public static RemoteController_Factory create(
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<SessionManager> sessionManagerProvider) {
    return new RemoteController_Factory(deviceRepositoryProvider, sessionManagerProvider);
  }

  public static RemoteController newInstance(DeviceRepository deviceRepository,
      SessionManager sessionManager) {
    return new RemoteController(deviceRepository, sessionManager);
  }
}
