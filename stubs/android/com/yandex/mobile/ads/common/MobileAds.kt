// Plain stand-in for the Yandex Mobile Ads SDK (initialisation), written for this project.
// No ad network is contacted: initialisation only reports completion on the main thread.
package com.yandex.mobile.ads.common

import android.content.Context
import android.os.Handler
import android.os.Looper

/** Called once initialisation has finished. */
fun interface InitializationListener {
    fun onInitializationCompleted()
}

object MobileAds {
    /** True after [initialize] has completed; readable by tests. */
    @Volatile
    var isInitialized: Boolean = false
        private set

    fun initialize(context: Context, listener: InitializationListener) {
        Handler(Looper.getMainLooper()).post {
            isInitialized = true
            listener.onInitializationCompleted()
        }
    }
}
