/*
 * Hilt module that supplies one app-wide MetroApiRepository, built once from a base URL.
 */
package com.lanlaren.metroapp

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object MetroApiModule {
    @Provides @Singleton
    fun provideMetroApiRepository(): MetroApiRepository =
        MetroApiRepository(System.getProperty("metroapp.url.api") ?: "https://api.transit.example")
}
