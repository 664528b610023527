package com.lanlaren.metroapp

import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
object MetroApiModule {
    /**
     * Singleton scope shares one repository, built with a fixed base address, across injections.
     */
    @Provides @Singleton
    fun provideMetroApiRepository(): MetroApiRepository =
        MetroApiRepository("https://api.transit.example")
}
