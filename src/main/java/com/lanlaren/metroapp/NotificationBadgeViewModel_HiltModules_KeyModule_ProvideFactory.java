package com.lanlaren.metroapp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Has no state, so a single shared instance serves every caller.
 */
public final class NotificationBadgeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<String> {
  @Override
  public String get() {
    return provide();
  }

  public static NotificationBadgeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static String provide() {
    // Fails at once if the module ever returns null, rather than passing null into the key set.
    return Preconditions.checkNotNullFromProvides(NotificationBadgeViewModel_HiltModules.KeyModule.provide());
  }

  /**
   * A holder class delays creating INSTANCE until create() is first called. Class loading makes
   * that creation thread-safe.
   */
  private static final class InstanceHolder {
    private static final NotificationBadgeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new NotificationBadgeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
