package com.lanlaren.metroapp

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * The application: the root of the Hilt graph. Where the app starts, it creates the notification
 * channels and counts the launch for the review prompt.
 */
@HiltAndroidApp(Application::class)
class MetroApp : Hilt_MetroApp() {

    override fun onCreate() {
        super.onCreate()
        AppNotificationManager.createNotificationChannels(this)
        ReviewManager.onAppLaunched(this)
    }
}
