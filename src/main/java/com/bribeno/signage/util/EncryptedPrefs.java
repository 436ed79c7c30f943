package com.bribeno.signage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import dagger.hilt.android.qualifiers.ApplicationContext;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The device's stored identity, credentials and settings. Kept in EncryptedSharedPreferences
 * when the platform keystore allows it, otherwise in plain SharedPreferences.
 */
@Singleton
public class EncryptedPrefs {
  private static final String TAG = "EncryptedPrefs";
  private static final String ENCRYPTED_FILE = "bindex_secure_prefs";
  // A separate file, so the fallback never reads values written encrypted.
  private static final String PLAIN_FILE = "bindex_prefs";

  private static final String KEY_DEVICE_ID = "device_id";
  private static final String KEY_SCREEN_ID = "screen_id";
  private static final String KEY_DEVICE_TOKEN = "device_token";
  private static final String KEY_FCM_TOKEN = "fcm_token";
  private static final String KEY_ACTIVE_TIMELINE_ID = "active_timeline_id";
  private static final String KEY_LAST_SYNC_VERSION = "last_sync_version";
  private static final String KEY_VIEWPORT_WIDTH = "viewport_physical_width";
  private static final String KEY_VIEWPORT_HEIGHT = "viewport_physical_height";
  private static final String KEY_VIEWPORT_DENSITY = "viewport_density";
  private static final String KEY_CRASH_HANDLER_CLASS = "crash_handler_class";
  private static final String KEY_AUTO_START_ON_BOOT = "auto_start_on_boot";
  private static final String KEY_ZOOM_LEVEL = "zoom_level";

  private static final int DEFAULT_ZOOM_LEVEL = 100;

  private final SharedPreferences prefs;

  @Inject
  public EncryptedPrefs(@ApplicationContext Context context) {
    this.prefs = open(context);
  }

  /**
   * Opens the encrypted file, or the plain one when the keystore is unavailable (for example
   * under Robolectric, which has no AndroidKeyStore).
   */
  @SuppressWarnings("deprecation")
  private static SharedPreferences open(Context context) {
    try {
      MasterKey masterKey = new MasterKey.Builder(context)
          .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
          .build();
      return EncryptedSharedPreferences.create(
          context,
          ENCRYPTED_FILE,
          masterKey,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (Exception e) {
      Log.w(TAG, "encrypted prefs unavailable, using plain prefs: " + e);
      return context.getSharedPreferences(PLAIN_FILE, Context.MODE_PRIVATE);
    }
  }

  /** A random UUID made on first use and kept from then on. */
  public synchronized String getDeviceId() {
    String id = prefs.getString(KEY_DEVICE_ID, null);
    if (id == null || id.isEmpty()) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString(KEY_DEVICE_ID, id).apply();
    }
    return id;
  }

  @Nullable
  public String getScreenId() {
    return prefs.getString(KEY_SCREEN_ID, null);
  }

  public void setScreenId(@Nullable String screenId) {
    putString(KEY_SCREEN_ID, screenId);
  }

  @Nullable
  public String getDeviceToken() {
    return prefs.getString(KEY_DEVICE_TOKEN, null);
  }

  public void setDeviceToken(@Nullable String deviceToken) {
    putString(KEY_DEVICE_TOKEN, deviceToken);
  }

  @Nullable
  public String getFcmToken() {
    return prefs.getString(KEY_FCM_TOKEN, null);
  }

  public void setFcmToken(@Nullable String fcmToken) {
    putString(KEY_FCM_TOKEN, fcmToken);
  }

  @Nullable
  public String getActiveTimelineId() {
    return prefs.getString(KEY_ACTIVE_TIMELINE_ID, null);
  }

  /** Null removes the stored timeline. */
  public void setActiveTimelineId(@Nullable String timelineId) {
    putString(KEY_ACTIVE_TIMELINE_ID, timelineId);
  }

  /** Manifest version of the last successful sync; 0 before any. */
  public int getLastSyncVersion() {
    return prefs.getInt(KEY_LAST_SYNC_VERSION, 0);
  }

  public void setLastSyncVersion(int version) {
    prefs.edit().putInt(KEY_LAST_SYNC_VERSION, version).apply();
  }

  /** Player view width in physical pixels; 0 until reported. */
  public int getViewportPhysicalWidth() {
    return prefs.getInt(KEY_VIEWPORT_WIDTH, 0);
  }

  public void setViewportPhysicalWidth(int width) {
    prefs.edit().putInt(KEY_VIEWPORT_WIDTH, width).apply();
  }

  /** Player view height in physical pixels; 0 until reported. */
  public int getViewportPhysicalHeight() {
    return prefs.getInt(KEY_VIEWPORT_HEIGHT, 0);
  }

  public void setViewportPhysicalHeight(int height) {
    prefs.edit().putInt(KEY_VIEWPORT_HEIGHT, height).apply();
  }

  /** Screen density of the player view; 0 until reported. */
  public float getViewportDensity() {
    return prefs.getFloat(KEY_VIEWPORT_DENSITY, 0f);
  }

  public void setViewportDensity(float density) {
    prefs.edit().putFloat(KEY_VIEWPORT_DENSITY, density).apply();
  }

  /** Class name of the uncaught-exception handler installed at startup. */
  @Nullable
  public String getCrashHandlerClass() {
    return prefs.getString(KEY_CRASH_HANDLER_CLASS, null);
  }

  public void setCrashHandlerClass(@Nullable String className) {
    putString(KEY_CRASH_HANDLER_CLASS, className);
  }

  /** Whether the player opens after the device boots; off by default. */
  public boolean getAutoStartOnBoot() {
    return prefs.getBoolean(KEY_AUTO_START_ON_BOOT, false);
  }

  public void setAutoStartOnBoot(boolean enabled) {
    prefs.edit().putBoolean(KEY_AUTO_START_ON_BOOT, enabled).apply();
  }

  /** Zoom of the player page in percent; 100 by default. */
  public int getZoomLevel() {
    return prefs.getInt(KEY_ZOOM_LEVEL, DEFAULT_ZOOM_LEVEL);
  }

  public void setZoomLevel(int percent) {
    prefs.edit().putInt(KEY_ZOOM_LEVEL, percent).apply();
  }

  /** True when both a device token and a screen id are stored. */
  public boolean isPaired() {
    String token = getDeviceToken();
    String screenId = getScreenId();
    return token != null && !token.isEmpty() && screenId != null && !screenId.isEmpty();
  }

  /**
   * Forgets the pairing: screen id, device token, active timeline and last sync version. The
   * device id, FCM token and local settings stay.
   */
  public void logout() {
    prefs.edit()
        .remove(KEY_SCREEN_ID)
        .remove(KEY_DEVICE_TOKEN)
        .remove(KEY_ACTIVE_TIMELINE_ID)
        .remove(KEY_LAST_SYNC_VERSION)
        .apply();
  }

  /** Stores {@code value}, or removes the key when it is null. */
  private void putString(String key, @Nullable String value) {
    if (value == null) {
      prefs.edit().remove(key).apply();
    } else {
      prefs.edit().putString(key, value).apply();
    }
  }
}
