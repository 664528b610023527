package com.lanlaren.metroapp;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.IntoSet;
import dagger.multibindings.StringKey;

/**
 * The two modules work as a pair. KeyModule adds this view model's name to a set, and BindsModule
 * files the instance in a map under that same name.
 */
public final class NotificationBadgeViewModel_HiltModules {
  private NotificationBadgeViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoSet
    public static String provide() {
      // Must equal the @StringKey in BindsModule. Renaming or moving the class means changing both
      // strings.
      return "com.lanlaren.metroapp.NotificationBadgeViewModel";
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @StringKey("com.lanlaren.metroapp.NotificationBadgeViewModel")
    public abstract ViewModel binds(NotificationBadgeViewModel vm);
  }
}
