/*
 * Implements the ContentSyncWorker assisted factory by forwarding each create call to a
 * ContentSyncWorker_Factory. That factory supplies the injected dependencies, while the caller
 * supplies the Context and WorkerParameters.
 */
package com.bribeno.signage.service;

import android.content.Context;

import androidx.work.WorkerParameters;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class ContentSyncWorker_AssistedFactory_Impl implements ContentSyncWorker_AssistedFactory {
  private final ContentSyncWorker_Factory delegateFactory;

  /**
   * Package-private, so outside code gets instances through the static create methods.
   */
  ContentSyncWorker_AssistedFactory_Impl(ContentSyncWorker_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public ContentSyncWorker create(Context appContext, WorkerParameters workerParams) {
    return delegateFactory.get(appContext, workerParams);
  }

  public static Provider<ContentSyncWorker_AssistedFactory> create(
      ContentSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ContentSyncWorker_AssistedFactory_Impl(delegateFactory));
  }

  /**
   * Same as create, but typed as dagger.internal.Provider. Both wrap a single implementation
   * instance, so every get returns that same factory object.
   */
  public static dagger.internal.Provider<ContentSyncWorker_AssistedFactory> createFactoryProvider(
      ContentSyncWorker_Factory delegateFactory) {
    return InstanceFactory.create(new ContentSyncWorker_AssistedFactory_Impl(delegateFactory));
  }
}
