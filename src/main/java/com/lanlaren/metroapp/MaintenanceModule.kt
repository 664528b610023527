/*
 * Provides the app-wide MaintenanceRepository, built against the same base URL as
 * MetroApiRepository.
 */
package com.lanlaren.metroapp

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object MaintenanceModule {

    /**
     * Singleton scope gives every injector, such as MaintenanceViewModel, one shared config flow
     * to observe.
     */
    @Provides
    @Singleton
    fun provideMaintenanceRepository(metroApi: MetroApiRepository): MaintenanceRepository =
        MaintenanceRepository(baseUrl = metroApi.baseUrl)
}
