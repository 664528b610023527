/*
 * Returns the path given by captureLogToCache unchanged, null included.
 */
package com.lanlaren.metroapp

import android.content.Context

internal fun captureLogPath(context: Context): String? =
    captureLogToCache(context)
