package com.lanlaren.metroapp

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

private fun onSave(
    context: Context,
    isSaving: MutableState<Boolean>,
    cardName: MutableState<String>,
    nfcInfo: MutableState<NfcTagInfo?>,
    cardType: MutableState<String>,
    podorozhnik: MutableState<Boolean?>,
    onDone: () -> Unit,
    resetKey: MutableIntState,
    cardNumber: MutableState<String>,
    cardLabel: MutableState<String>,
    showNoTagError: MutableState<Boolean>,
) {
    // Blocks a second save while one is running, since isSaving is only changed through the
    // setSaving callback passed below.
    if (isSaving.value) return

    // Пустое название заменяем названием по умолчанию
    val name = cardName.value.trim().ifBlank { "Транспортная карта" }

    val info = nfcInfo.value
    // A card is saved only from scanned tag data; the typed number and label are not used on this
    // path.
    if (info != null) {
        saveCardFromNfc(
            context,
            info,
            cardType.value,
            name,
            podorozhnik.value,
            onDone = { onDone() },
            setSaving = { isSaving.value = it },
            clearUi = { resetAll(resetKey, cardNumber, cardType, cardName, podorozhnik, cardLabel, nfcInfo) }
        )
        return
    }

    // Reached only when no tag was scanned; nothing is saved and the entered fields stay as they
    // are.
    showNoTagError.value = true
}

@Composable
private fun CardStylePreview(cardType: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val res = context.resources
    val pkg = context.packageName

    // Если ресурс не найден, используем стандартный дизайн
    val resId = drawableIdByName(cardType, res, pkg).takeIf { it != 0 } ?: R.drawable.standart

    Box(
        modifier = modifier
            .graphicsLayer {
                // Clipping uses the same 26dp radius as the border so the cropped image corners
                // stay inside the outline.
                shape = RoundedCornerShape(26.dp)
                clip = true
            }
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(26.dp))
    ) {
        Image(
            painter = painterResource(id = resId),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
