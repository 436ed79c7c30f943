/*
 * Fills three fields of an existing HeartbeatService (device repository, prefs and command
 * handler), acting as a Dagger MembersInjector. injectMembers asks each stored provider for a
 * value in that order and writes it through the matching static setter. The setters assign the
 * fields directly and can be called alone with ready values. The command handler comes from a
 * provider of DeviceCommandHandler, so each injection gets whatever that provider yields, whether
 * new or shared.
 */
package com.bribeno.signage.service;

import com.bribeno.signage.data.repository.DeviceRepository;
import com.bribeno.signage.util.EncryptedPrefs;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HeartbeatService_MembersInjector implements MembersInjector<HeartbeatService> {
  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<EncryptedPrefs> prefsProvider;

  private final Provider<DeviceCommandHandler> commandHandlerProvider;

  public HeartbeatService_MembersInjector(Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<EncryptedPrefs> prefsProvider,
      Provider<DeviceCommandHandler> commandHandlerProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.prefsProvider = prefsProvider;
    this.commandHandlerProvider = commandHandlerProvider;
  }

  public static MembersInjector<HeartbeatService> create(
      Provider<DeviceRepository> deviceRepositoryProvider, Provider<EncryptedPrefs> prefsProvider,
      Provider<DeviceCommandHandler> commandHandlerProvider) {
    return new HeartbeatService_MembersInjector(deviceRepositoryProvider, prefsProvider, commandHandlerProvider);
  }

  @Override
  public void injectMembers(HeartbeatService instance) {
    injectDeviceRepository(instance, deviceRepositoryProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectCommandHandler(instance, commandHandlerProvider.get());
  }

  public static void injectDeviceRepository(HeartbeatService instance,
      DeviceRepository deviceRepository) {
    // Writes the field directly, so these fields cannot be private and must be reachable from this
    // package.
    instance.deviceRepository = deviceRepository;
  }

  public static void injectPrefs(HeartbeatService instance, EncryptedPrefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectCommandHandler(HeartbeatService instance,
      DeviceCommandHandler commandHandler) {
    instance.commandHandler = commandHandler;
  }
}
