package com.lanlaren.metroapp;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WelcomeViewModel_Factory implements Factory<WelcomeViewModel> {
  private final Provider<FirebaseAuth> authProvider;

  private final Provider<FirebaseFirestore> firestoreProvider;

  public WelcomeViewModel_Factory(Provider<FirebaseAuth> authProvider,
      Provider<FirebaseFirestore> firestoreProvider) {
    this.authProvider = authProvider;
    this.firestoreProvider = firestoreProvider;
  }

  @Override
  public WelcomeViewModel get() {
    // Each call pulls fresh values from both providers and builds a new WelcomeViewModel; nothing
    // is cached here.
    return newInstance(authProvider.get(), firestoreProvider.get());
  }

  public static WelcomeViewModel_Factory create(Provider<FirebaseAuth> authProvider,
      Provider<FirebaseFirestore> firestoreProvider) {
    return new WelcomeViewModel_Factory(authProvider, firestoreProvider);
  }

  /**
   * Static, so callers that already hold both dependencies can build the view model without a
   * factory.
   */
  public static WelcomeViewModel newInstance(FirebaseAuth auth, FirebaseFirestore firestore) {
    return new WelcomeViewModel(auth, firestore);
  }
}
