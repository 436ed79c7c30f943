/*
 * Injects four fields into an already created MainActivity: encrypted preferences, session
 * manager, zoom controller and remote controller. As a Dagger MembersInjector it keeps one
 * provider per field. injectMembers pulls a value from each in that fixed order and routes it
 * through the static setter for that field. Each setter is a plain assignment, so injecting again
 * overwrites the earlier values, and calling one setter alone sets only that field.
 */
package com.bribeno.signage.ui;

import com.bribeno.signage.util.EncryptedPrefs;
import com.bribeno.signage.util.RemoteController;
import com.bribeno.signage.util.SessionManager;
import com.bribeno.signage.util.ZoomController;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<EncryptedPrefs> prefsProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<ZoomController> zoomControllerProvider;

  private final Provider<RemoteController> remoteControllerProvider;

  public MainActivity_MembersInjector(Provider<EncryptedPrefs> prefsProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<ZoomController> zoomControllerProvider,
      Provider<RemoteController> remoteControllerProvider) {
    this.prefsProvider = prefsProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.zoomControllerProvider = zoomControllerProvider;
    this.remoteControllerProvider = remoteControllerProvider;
  }

  public static MembersInjector<MainActivity> create(Provider<EncryptedPrefs> prefsProvider,
      Provider<SessionManager> sessionManagerProvider,
      Provider<ZoomController> zoomControllerProvider,
      Provider<RemoteController> remoteControllerProvider) {
    return new MainActivity_MembersInjector(prefsProvider, sessionManagerProvider, zoomControllerProvider, remoteControllerProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Order matters only if a provider's get has side effects, since the four assignments do not
    // depend on one another.
    injectPrefs(instance, prefsProvider.get());
    injectSessionManager(instance, sessionManagerProvider.get());
    injectZoomController(instance, zoomControllerProvider.get());
    injectRemoteController(instance, remoteControllerProvider.get());
  }

  public static void injectPrefs(MainActivity instance, EncryptedPrefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectSessionManager(MainActivity instance, SessionManager sessionManager) {
    instance.sessionManager = sessionManager;
  }

  public static void injectZoomController(MainActivity instance, ZoomController zoomController) {
    instance.zoomController = zoomController;
  }

  public static void injectRemoteController(MainActivity instance,
      RemoteController remoteController) {
    // Like the other setters, this writes the field directly, so the field must be visible from
    // this package.
    instance.remoteController = remoteController;
  }
}
