package com.bribeno.signage.di;

import android.content.Context;

import androidx.hilt.work.HiltWorkerFactory;
import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;
import androidx.lifecycle.ViewModel;

import com.bribeno.signage.BindexApp;
import com.bribeno.signage.service.BindexMessagingService_GeneratedInjector;
import com.bribeno.signage.service.BootReceiver_GeneratedInjector;
import com.bribeno.signage.service.ContentSyncWorker_HiltModule;
import com.bribeno.signage.service.HeartbeatService_GeneratedInjector;
import com.bribeno.signage.ui.MainActivity_GeneratedInjector;
import com.bribeno.signage.ui.pairing.PairingViewModel_HiltModules;
import com.bribeno.signage.ui.player.PlayerViewModel_HiltModules;

import dagger.BindsInstance;
import dagger.Component;
import dagger.hilt.android.qualifiers.ApplicationContext;

import java.util.Map;

import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * The app's object graph: the singleton component Hilt would generate. It fills the entry points'
 * fields through their generated injectors, holds the ViewModels bound by their Hilt modules and
 * the worker factory WorkManager builds workers with.
 */
@Singleton
@Component(modules = {
    AppModule.class,
    PairingViewModel_HiltModules.BindsModule.class,
    PairingViewModel_HiltModules.KeyModule.class,
    PlayerViewModel_HiltModules.BindsModule.class,
    PlayerViewModel_HiltModules.KeyModule.class,
    ContentSyncWorker_HiltModule.class,
    HiltWrapper_WorkerFactoryModule.class,
})
public interface AppComponent extends MainActivity_GeneratedInjector,
    HeartbeatService_GeneratedInjector, BootReceiver_GeneratedInjector,
    BindexMessagingService_GeneratedInjector {

  void injectBindexApp(BindexApp app);

  /** ViewModel providers keyed by the ViewModel's fully qualified class name. */
  Map<String, Provider<ViewModel>> viewModels();

  HiltWorkerFactory workerFactory();

  @Component.Factory
  interface Factory {
    AppComponent create(@BindsInstance @ApplicationContext Context context);
  }

  /** Builds the graph for the application context. */
  static AppComponent create(Context context) {
    return DaggerAppComponent.factory().create(context);
  }
}
