/*
 * Registers PlayerViewModel with Hilt: KeyModule contributes its fully qualified class name to a
 * set of strings, and BindsModule binds the view model into a ViewModel map under that same name.
 */
package com.bribeno.signage.ui.player;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

public final class PlayerViewModel_HiltModules {
  private PlayerViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      return "com.bribeno.signage.ui.player.PlayerViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.bribeno.signage.ui.player.PlayerViewModel")
    public abstract ViewModel binds(PlayerViewModel vm);
  }
}
