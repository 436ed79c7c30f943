/*
 * Registers the ContentSyncWorker assisted factory in a map of worker factories, keyed by the
 * worker's fully qualified class name as a string.
 */
package com.bribeno.signage.service;

import androidx.hilt.work.WorkerAssistedFactory;
import androidx.work.ListenableWorker;

import dagger.Binds;
import dagger.multibindings.IntoMap;
import dagger.multibindings.StringKey;

@dagger.Module
public interface ContentSyncWorker_HiltModule {
  @Binds
  @IntoMap
  @StringKey("com.bribeno.signage.service.ContentSyncWorker")
  WorkerAssistedFactory<? extends ListenableWorker> bind(
      ContentSyncWorker_AssistedFactory factory);
}
