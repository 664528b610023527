/*
 * Renders the help page from state the caller owns: isLoading picks between a spinner and the
 * scrollable list built from faqItems, and the two bottom buttons only set showActivationGuide or
 * showFeedbackForm, whose dialogs are drawn after the page and reset their own flag on dismiss.
 * The back button hands scope, visible and onClose to closeWithAnimation instead of calling
 * onClose itself. Because every flag is a MutableState passed in, it keeps its value across
 * recomposition and the caller sees each change.
 */
package com.lanlaren.metroapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * The FAQ page: a back button, the questions grouped by their document's title, and the ways on:
 * how to activate a top-up, and the feedback form.
 */
@Composable
internal fun FaqScreenContent(
    showFeedbackForm: MutableState<Boolean>,
    showActivationGuide: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    faqItems: MutableState<List<FaqItem>>,
    scope: CoroutineScope,
    onClose: () -> Unit,
    visible: MutableState<Boolean>
) {
    // The middle part takes weight(1f), so the header and the bottom buttons keep their natural
    // height and the buttons stay pinned at the bottom while the list scrolls.
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { closeWithAnimation(scope, visible, onClose) }) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Назад")
            }
            Text(stringResource(R.string.faq_help_title), style = MaterialTheme.typography.titleLarge)
        }

        if (isLoading.value) {
            // The spinner's box takes the same weighted space the list would, so the buttons do
            // not move when loading ends.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
            ) {
                Text(
                    stringResource(R.string.faq_qa_title),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(vertical = 8.dp)
                )
                // Each FaqItem becomes one group: its title as a small header, then its questions.
                faqItems.value.forEach { item ->
                    Text(
                        item.title,
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 8.dp)
                    )
                    // Questions and answers are paired by index; a question with no answer at its
                    // index gets an empty answer instead of throwing, and extra answers are never
                    // shown. With 3 questions and 2 answers, the third question shows "".
                    item.questions.forEachIndexed { i, q ->
                        FaqQuestionItem(question = q, answer = item.answers.getOrElse(i) { "" })
                    }
                }
                // Keeps the last question clear of the button area when scrolled to the end.
                Spacer(Modifier.height(16.dp))
            }
        }

        // This column sits outside the weighted part, so both buttons stay visible even while the
        // list is loading.
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FilledTonalButton(onClick = { showActivationGuide.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.how_to_activate_topup))
            }
            Button(onClick = { showFeedbackForm.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.feedback))
            }
        }
    }

    // The dialogs are composed outside the Column; if both flags were true, both dialogs would be
    // composed at once.
    if (showActivationGuide.value) {
        ActivationGuideDialog(onDismiss = { showActivationGuide.value = false })
    }

    if (showFeedbackForm.value) {
        FeedbackDialog(onDismiss = { showFeedbackForm.value = false })
    }
}
