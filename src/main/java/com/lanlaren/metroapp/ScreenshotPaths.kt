/*
 * Compresses each selected image into the cache, in selection order, and collects the returned
 * paths.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Each image keeps its original index, and null results are dropped, so the list may be shorter
 * than the selection.
 */
internal fun screenshotPaths(selectedImages: MutableState<List<Uri>>, context: Context): List<String> =
    selectedImages.value.mapIndexedNotNull { index, uri ->
        compressScreenshotToCache(context, uri, index)
    }
