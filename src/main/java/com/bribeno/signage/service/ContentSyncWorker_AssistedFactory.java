/*
 * Dagger assisted factory type that builds ContentSyncWorker instances for WorkManager's Hilt
 * integration.
 */
package com.bribeno.signage.service;

import androidx.hilt.work.WorkerAssistedFactory;

import dagger.assisted.AssistedFactory;

@AssistedFactory
public interface ContentSyncWorker_AssistedFactory extends WorkerAssistedFactory<ContentSyncWorker> {
}
