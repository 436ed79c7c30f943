/*
 * Builds ContentSyncWorker instances by combining the per-worker Context and WorkerParameters
 * passed to get with a ContentRepository and EncryptedPrefs drawn from stored providers. get
 * fetches both dependencies again on each call and delegates to newInstance, which calls the
 * worker's constructor with the arguments in that order.
 */
package com.bribeno.signage.service;

import android.content.Context;

import androidx.work.WorkerParameters;

import com.bribeno.signage.data.repository.ContentRepository;
import com.bribeno.signage.util.EncryptedPrefs;

import javax.inject.Provider;

public final class ContentSyncWorker_Factory {
  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<EncryptedPrefs> prefsProvider;

  public ContentSyncWorker_Factory(Provider<ContentRepository> contentRepositoryProvider,
      Provider<EncryptedPrefs> prefsProvider) {
    this.contentRepositoryProvider = contentRepositoryProvider;
    this.prefsProvider = prefsProvider;
  }

  /**
   * Providers are read on every call, so each worker receives whatever the providers return at
   * that moment.
   */
  public ContentSyncWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams, contentRepositoryProvider.get(), prefsProvider.get());
  }

  public static ContentSyncWorker_Factory create(
      Provider<ContentRepository> contentRepositoryProvider, Provider<EncryptedPrefs> prefsProvider) {
    return new ContentSyncWorker_Factory(contentRepositoryProvider, prefsProvider);
  }

  public static ContentSyncWorker newInstance(Context appContext, WorkerParameters workerParams,
      ContentRepository contentRepository, EncryptedPrefs prefs) {
    return new ContentSyncWorker(appContext, workerParams, contentRepository, prefs);
  }
}
