/*
 * Full-screen FAQ composable that downloads every document of the Firestore "faq" collection once,
 * turns its numbered question/answer fields into FaqItem objects, and shows them through
 * FaqScreenContent inside an animated fade-and-slide container. All screen state lives in
 * remembered MutableState holders created here and handed down, so the content can read and change
 * them directly. closeWithAnimation is the closing path: it hides the container first and calls
 * onClose only after the exit animation has had time to run. FaqQuestionItem renders one question
 * that expands to reveal its answer.
 */
package com.lanlaren.metroapp

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@Composable
fun FaqScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val firestore: FirebaseFirestore = Firebase.firestore
    // Starts false and is flipped to true by the first effect, so AnimatedVisibility sees a change
    // after the first frame and plays its enter transition.
    val visible = remember { mutableStateOf(false) }
    // These holders are passed as MutableState, not values, so FaqScreenContent can toggle the
    // forms and close the screen by writing to them.
    val faqItems = remember { mutableStateOf<List<FaqItem>>(emptyList()) }
    val isLoading = remember { mutableStateOf(true) }
    val showFeedbackForm = remember { mutableStateOf(false) }
    val showActivationGuide = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { visible.value = true }

    // Подгружаем FAQ из Firestore
    LaunchedEffect(Unit) {
        isLoading.value = true
        try {
            val snapshot = firestore.collection("faq").get().await()
            // A document that throws while being read becomes null and is dropped by mapNotNull,
            // so one bad document does not fail the whole list.
            val items = snapshot.documents.mapNotNull { doc ->
                try {
                    val questions = mutableListOf<String>()
                    val answers = mutableListOf<String>()
                    var index = 1
                    // Reads question1, question2, … until the first missing question. For fields
                    // question1, answer1 and question2 the result is questions [q1, q2] and
                    // answers [a1, ""]. A gap stops the scan, so a question4 without a question3
                    // is ignored.
                    while (true) {
                        val q = doc.getString("question${index}")
                        val a = doc.getString("answer${index}")
                        if (q == null) break
                        questions.add(q)
                        // A missing answer becomes an empty string so both lists stay the same
                        // length and indices pair up.
                        answers.add(a.orEmpty())
                        index++
                    }
                    FaqItem(
                        id = doc.id,
                        title = doc.id,
                        questions = questions,
                        answers = answers
                    )
                } catch (e: Exception) {
                    null
                }
            }
            // Only written on success; if the query fails, the list stays as it was, which is
            // empty on first load.
            faqItems.value = items
        } catch (exception: Exception) {
            Toast.makeText(
                context,
                "Ошибка загрузки FAQ: ${exception.localizedMessage}",
                Toast.LENGTH_LONG
            ).show()
        }
        // Runs after both the success path and the toast, so the loading state is always cleared
        // once the request ends.
        isLoading.value = false
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The slide offset is an eighth of the content height, e.g. 800 px of height enters from
        // 100 px below its final position.
        AnimatedVisibility(
            visible = visible.value,
            enter = fadeIn(animationSpec = tween(220)) +
                    slideInVertically(animationSpec = tween(260)) { fullHeight -> fullHeight / 8 },
            exit = fadeOut(animationSpec = tween(180)) +
                    slideOutVertically(animationSpec = tween(200)) { fullHeight -> fullHeight / 8 }
        ) {
            FaqScreenContent(
                showFeedbackForm = showFeedbackForm,
                showActivationGuide = showActivationGuide,
                isLoading = isLoading,
                faqItems = faqItems,
                scope = scope,
                onClose = onClose,
                visible = visible
            )
        }
    }
}

/**
 * Sets visible to false so the exit animation starts, then waits in the given scope before calling
 * onClose. The scope must outlive the animation, which holds for the screen's remembered scope.
 */
internal fun closeWithAnimation(scope: CoroutineScope, visible: MutableState<Boolean>, onClose: () -> Unit) {
    visible.value = false
    scope.launch {
        // 260 ms is longer than the longest exit tween (200 ms), so the fade and slide finish
        // before onClose removes the screen.
        delay(260)
        onClose()
    }
}

@Composable
internal fun FaqQuestionItem(question: String, answer: String) {
    // Expansion state is local to each item and starts collapsed.
    val expanded = remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded.value = !expanded.value },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = question,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp)
                )
                Spacer(Modifier.width(8.dp))
                FilledTonalButton(
                    onClick = { expanded.value = !expanded.value },
                    modifier = Modifier
                        .size(32.dp)
                        .wrapContentWidth(Alignment.End),
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = if (expanded.value) "▲" else "▼",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 18.sp
                        )
                    }
                }
            }
            // A blank answer shows nothing when expanded; only the arrow changes.
            if (expanded.value && answer.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Divider()
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = answer,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
