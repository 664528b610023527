package com.lanlaren.metroapp

import androidx.compose.runtime.snapshots.SnapshotStateMap
import coil.compose.AsyncImagePainter

internal class NewsItemImageLoadedEffect(
    private val painter: AsyncImagePainter,
    private val loadedMap: SnapshotStateMap<String, Boolean>,
    private val imageUrl: String
) {
    suspend operator fun invoke() {
        // Как только состояние стало Success или Error у данного url — считаем картинку “готовой”
        val state = painter.state
        if (state is AsyncImagePainter.State.Success || state is AsyncImagePainter.State.Error) {
            // Writes only on the first Success or Error, so later calls for the same url don't
            // trigger recomposition of readers again.
            if (loadedMap[imageUrl] != true) {
                loadedMap[imageUrl] = true
            }
        }
    }
}
