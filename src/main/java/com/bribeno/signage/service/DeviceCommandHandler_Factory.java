/*
 * Supplies DeviceCommandHandler instances as a Dagger Factory, building each one through its
 * constructor from four dependencies: encrypted preferences, session manager, content repository
 * and content update notifier. The four providers are fixed at construction. Every get call pulls
 * a value from each and passes them to newInstance in that order. create and the constructor are
 * interchangeable, and newInstance lets callers build a handler from values they already hold.
 */
package com.bribeno.signage.service;

import com.bribeno.signage.data.repository.ContentRepository;
import com.bribeno.signage.util.ContentUpdateNotifier;
import com.bribeno.signage.util.EncryptedPrefs;
import com.bribeno.signage.util.SessionManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DeviceCommandHandler_Factory implements Factory<DeviceCommandHandler> {
  private final Provider<EncryptedPrefs> prefsProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<ContentUpdateNotifier> contentUpdateNotifierProvider;

  public DeviceCommandHandler_Factory(Provider<EncryptedPrefs> prefsProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<ContentUpdateNotifier> contentUpdateNotifierProvider) {
    this.prefsProvider = prefsProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.contentRepositoryProvider = contentRepositoryProvider;
    this.contentUpdateNotifierProvider = contentUpdateNotifierProvider;
  }

  @Override
  public DeviceCommandHandler get() {
    return newInstance(prefsProvider.get(), sessionManagerProvider.get(), contentRepositoryProvider.get(), contentUpdateNotifierProvider.get());
  }

  public static DeviceCommandHandler_Factory create(Provider<EncryptedPrefs> prefsProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<ContentUpdateNotifier> contentUpdateNotifierProvider) {
    return new DeviceCommandHandler_Factory(prefsProvider, sessionManagerProvider, contentRepositoryProvider, contentUpdateNotifierProvider);
  }

  /**
   * Argument order mirrors the DeviceCommandHandler constructor exactly.
   */
  public static DeviceCommandHandler newInstance(EncryptedPrefs prefs,
      SessionManager sessionManager, ContentRepository contentRepository,
      ContentUpdateNotifier contentUpdateNotifier) {
    return new DeviceCommandHandler(prefs, sessionManager, contentRepository, contentUpdateNotifier);
  }
}
