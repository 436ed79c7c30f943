/*
 * Fills three fields of an existing BindexMessagingService from Dagger providers, acting as a
 * MembersInjector. The providers are fixed at construction. injectMembers calls get on each in
 * turn (prefs, then command handler, then device repository) and passes each result to the
 * matching static setter, which writes straight into the instance's field. The static setters can
 * also be called directly with values already in hand, skipping the providers.
 */
package com.bribeno.signage.service;

import com.bribeno.signage.data.repository.DeviceRepository;
import com.bribeno.signage.util.EncryptedPrefs;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BindexMessagingService_MembersInjector implements MembersInjector<BindexMessagingService> {
  private final Provider<EncryptedPrefs> prefsProvider;

  private final Provider<DeviceCommandHandler> commandHandlerProvider;

  private final Provider<DeviceRepository> deviceRepositoryProvider;

  public BindexMessagingService_MembersInjector(Provider<EncryptedPrefs> prefsProvider,
      Provider<DeviceCommandHandler> commandHandlerProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    this.prefsProvider = prefsProvider;
    this.commandHandlerProvider = commandHandlerProvider;
    this.deviceRepositoryProvider = deviceRepositoryProvider;
  }

  /**
   * Static factory equivalent to calling the constructor with the same three providers.
   */
  public static MembersInjector<BindexMessagingService> create(Provider<EncryptedPrefs> prefsProvider,
      Provider<DeviceCommandHandler> commandHandlerProvider,
      Provider<DeviceRepository> deviceRepositoryProvider) {
    return new BindexMessagingService_MembersInjector(prefsProvider, commandHandlerProvider, deviceRepositoryProvider);
  }

  @Override
  public void injectMembers(BindexMessagingService instance) {
    // A fresh get is made on every injection, so whether instances are shared depends on how each
    // provider is scoped.
    injectPrefs(instance, prefsProvider.get());
    injectCommandHandler(instance, commandHandlerProvider.get());
    injectDeviceRepository(instance, deviceRepositoryProvider.get());
  }

  public static void injectPrefs(BindexMessagingService instance, EncryptedPrefs prefs) {
    // Assigns the field directly, so the field cannot be private and must be visible from this
    // package.
    instance.prefs = prefs;
  }

  public static void injectCommandHandler(BindexMessagingService instance,
      DeviceCommandHandler commandHandler) {
    instance.commandHandler = commandHandler;
  }

  public static void injectDeviceRepository(BindexMessagingService instance,
      DeviceRepository deviceRepository) {
    instance.deviceRepository = deviceRepository;
  }
}
