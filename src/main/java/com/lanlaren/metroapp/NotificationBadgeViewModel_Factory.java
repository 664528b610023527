/*
 * Builds NotificationBadgeViewModel objects for Dagger: each get() asks both stored providers for
 * an Application and a MetroApiRepository, then hands them to newInstance, which calls the
 * constructor.
 */
package com.lanlaren.metroapp;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NotificationBadgeViewModel_Factory implements Factory<NotificationBadgeViewModel> {
  private final Provider<Application> applicationProvider;

  private final Provider<MetroApiRepository> repositoryProvider;

  public NotificationBadgeViewModel_Factory(Provider<Application> applicationProvider,
      Provider<MetroApiRepository> repositoryProvider) {
    this.applicationProvider = applicationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public NotificationBadgeViewModel get() {
    // This factory keeps no instance, so every call builds a new view model from whatever the
    // providers return at that moment.
    return newInstance(applicationProvider.get(), repositoryProvider.get());
  }

  public static NotificationBadgeViewModel_Factory create(
      Provider<Application> applicationProvider, Provider<MetroApiRepository> repositoryProvider) {
    return new NotificationBadgeViewModel_Factory(applicationProvider, repositoryProvider);
  }

  /**
   * Callers that already hold both dependencies can use this and skip the providers.
   */
  public static NotificationBadgeViewModel newInstance(Application application,
      MetroApiRepository repository) {
    return new NotificationBadgeViewModel(application, repository);
  }
}
