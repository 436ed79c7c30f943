/*
 * Builds PlayerViewModel instances for Dagger from nine dependencies: device and content
 * repositories, encrypted prefs, zoom and remote controllers, a content update notifier, a network
 * monitor, a session manager and an application Context. One provider is kept per dependency, and
 * get() calls each and passes the results to newInstance, which invokes the constructor. create()
 * wires the providers in, and newInstance serves callers that already hold all nine values.
 */
package com.bribeno.signage.ui.player;

import android.content.Context;

import com.bribeno.signage.data.repository.ContentRepository;
import com.bribeno.signage.data.repository.DeviceRepository;
import com.bribeno.signage.util.ContentUpdateNotifier;
import com.bribeno.signage.util.EncryptedPrefs;
import com.bribeno.signage.util.NetworkMonitor;
import com.bribeno.signage.util.RemoteController;
import com.bribeno.signage.util.SessionManager;
import com.bribeno.signage.util.ZoomController;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  /**
   * Only providers are stored, so building this factory creates no repository and fetches no
   * Context; everything is resolved inside get().
   */
  private final Provider<DeviceRepository> deviceRepositoryProvider;

  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<EncryptedPrefs> prefsProvider;

  private final Provider<ZoomController> zoomControllerProvider;

  private final Provider<RemoteController> remoteControllerProvider;

  private final Provider<ContentUpdateNotifier> contentUpdateNotifierProvider;

  private final Provider<NetworkMonitor> networkMonitorProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<Context> appContextProvider;

  /**
   * The nine parameter types are all distinct, so passing providers in the wrong order here or in
   * create() fails to compile instead of misrouting a dependency.
   */
  public PlayerViewModel_Factory(Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<EncryptedPrefs> prefsProvider, Provider<ZoomController> zoomControllerProvider,
      Provider<RemoteController> remoteControllerProvider,
      Provider<ContentUpdateNotifier> contentUpdateNotifierProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<Context> appContextProvider) {
    this.deviceRepositoryProvider = deviceRepositoryProvider;
    this.contentRepositoryProvider = contentRepositoryProvider;
    this.prefsProvider = prefsProvider;
    this.zoomControllerProvider = zoomControllerProvider;
    this.remoteControllerProvider = remoteControllerProvider;
    this.contentUpdateNotifierProvider = contentUpdateNotifierProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public PlayerViewModel get() {
    // Every call yields a new PlayerViewModel and asks all nine providers again in constructor
    // order; RemoteController_Factory also takes a SessionManager, so whether both see the same
    // one rests on provider scoping, not on this class.
    return newInstance(deviceRepositoryProvider.get(), contentRepositoryProvider.get(), prefsProvider.get(), zoomControllerProvider.get(), remoteControllerProvider.get(), contentUpdateNotifierProvider.get(), networkMonitorProvider.get(), sessionManagerProvider.get(), appContextProvider.get());
  }

  public static PlayerViewModel_Factory create(
      Provider<DeviceRepository> deviceRepositoryProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<EncryptedPrefs> prefsProvider, Provider<ZoomController> zoomControllerProvider,
      Provider<RemoteController> remoteControllerProvider,
      Provider<ContentUpdateNotifier> contentUpdateNotifierProvider,
      Provider<NetworkMonitor> networkMonitorProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<Context> appContextProvider) {
    return new PlayerViewModel_Factory(deviceRepositoryProvider, contentRepositoryProvider, prefsProvider, zoomControllerProvider, remoteControllerProvider, contentUpdateNotifierProvider, networkMonitorProvider, sessionManagerProvider, appContextProvider);
  }

  public static PlayerViewModel newInstance(DeviceRepository deviceRepository,
      ContentRepository contentRepository, EncryptedPrefs prefs, ZoomController zoomController,
      RemoteController remoteController, ContentUpdateNotifier contentUpdateNotifier,
      NetworkMonitor networkMonitor, SessionManager sessionManager, Context appContext) {
    // No null checks are made, so any null argument reaches the constructor unchanged.
    return new PlayerViewModel(deviceRepository, contentRepository, prefs, zoomController, remoteController, contentUpdateNotifier, networkMonitor, sessionManager, appContext);
  }
}
