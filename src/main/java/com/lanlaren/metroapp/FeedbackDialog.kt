/*
 * Shows a full-screen feedback form that collects a topic, a description, optional contact text
 * and up to three screenshots, then hands the report to FeedbackUploadWorker for upload. The topic
 * list starts from localized defaults and is swapped for a remote list if one loads within five
 * seconds. Submitting compresses screenshots and copies a log snapshot into the cache directory on
 * the IO dispatcher. It then reads the app version, device and signed-in user, enqueues the work
 * and closes the form. While this runs, isSubmitting disables the controls and blocks dismissal.
 * Topic choice happens in a nested dialog whose pending pick is applied only by its OK button.
 */
package com.lanlaren.metroapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The bounds are inclusive and are checked against the untrimmed text, while the trimmed text is
 * what gets enqueued.
 */
private const val DESCRIPTION_MIN_LENGTH = 10
private const val DESCRIPTION_MAX_LENGTH = 3000
/**
 * Caps the system picker, the merged selection, the submit step and the counter shown on the add
 * button.
 */
private const val MAX_SCREENSHOTS = 3
/**
 * The one request is reused for every launch and limits the picker to images.
 */
private val imageOnlyPickRequest = PickVisualMediaRequest(
    mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly
)

@Composable
fun FeedbackDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Kept as a state object as well as a delegate, because selectedTopicContent receives the
    // state itself.
    val selectedTopicState = remember { mutableStateOf("") }
    var selectedTopic by selectedTopicState
    var showTopicDialog by remember { mutableStateOf(false) }
    var description by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    var selectedImages by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Passed as a state object to submitButtonContent, like selectedTopicState.
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState

    // Rebuilt on every composition, but it only seeds remoteTopics because remember keeps its
    // first value.
    val defaultTopics = listOf(
        stringResource(R.string.topic_metro_map),
        stringResource(R.string.topic_route),
        stringResource(R.string.topic_station_info),
        stringResource(R.string.topic_comfort_cars),
        stringResource(R.string.topic_exits_transport),
        stringResource(R.string.topic_card_link),
        stringResource(R.string.topic_card_error),
        stringResource(R.string.topic_other)
    )
    var remoteTopics by remember { mutableStateOf(defaultTopics) }

    // Runs once while the dialog stays composed. A timeout gives null, and a null or empty result
    // leaves the defaults in place.
    LaunchedEffect(Unit) {
        try {
            val topics = withTimeoutOrNull(5000) { FeedbackRemoteTopics.load() }
            if (!topics.isNullOrEmpty()) remoteTopics = topics
        } catch (_: Exception) { /* keep defaults on any error or timeout */ }
    }

    val pickImage = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(
            maxItems = MAX_SCREENSHOTS
        )
    ) { uris ->
        if (uris.isNotEmpty()) {
            // New picks are appended, duplicates are dropped, and the first three are kept, so
            // earlier picks win. For example, 2 selected plus 3 picked with one repeat gives 4
            // distinct items, and take keeps both old ones plus the first new one.
            selectedImages = (selectedImages + uris).distinct().take(MAX_SCREENSHOTS)
        }
    }

    val descLength = description.length
    // Recomputed on every composition, and it also drives the submit button's enabled flag.
    val canSubmit = selectedTopic.isNotBlank()
            && descLength >= DESCRIPTION_MIN_LENGTH
            && descLength <= DESCRIPTION_MAX_LENGTH
            && !isSubmitting

    fun submit() {
        // canSubmit is the value from the composition that built this function; isSubmitting is
        // read now, so a second tap before the next composition sends nothing.
        if (!canSubmit || isSubmitting) return
        // Set before launching so the next composition disables the controls and blocks dismissal.
        isSubmitting = true
        scope.launch {
            try {
                // Images that fail to compress are dropped. Each index is the image's position in
                // the selection, so file names can skip numbers.
                val screenshotPaths = withContext(Dispatchers.IO) {
                    selectedImages
                        .take(MAX_SCREENSHOTS)
                        .mapIndexedNotNull { index, uri -> compressScreenshotToCache(context, uri, index) }
                }

                // Null when no log could be captured; the worker is still enqueued.
                val logPath = withContext(Dispatchers.IO) { captureLogToCache(context) }

                // A lookup failure gives "?". A null versionName is also mapped to "?" when
                // enqueuing.
                val appVersionName = try {
                    context.packageManager.getPackageInfo(context.packageName, 0).versionName
                } catch (_: Exception) { "?" }

                // All three values are null when no user is signed in.
                val (uid, userName, userEmail) = withContext(Dispatchers.IO) { resolveCurrentUserIdentity() }

                FeedbackLogger.log(context, "FeedbackDialog", "Submitting feedback, topic=$selectedTopic")
                // Arguments are positional. A blank contact is sent as null.
                FeedbackUploadWorker.enqueue(
                    context,
                    selectedTopic,
                    description.trim(),
                    contact.trim().takeIf { it.isNotBlank() },
                    appVersionName ?: "?",
                    "${Build.MANUFACTURER} ${Build.MODEL}",
                    "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                    uid,
                    userName,
                    userEmail,
                    screenshotPaths,
                    logPath
                )
                FeedbackSnackbarController.show(context.getString(R.string.feedback_sending))
                // Reached only after enqueue succeeds. isSubmitting stays true because the form is
                // closing.
                onDismiss()
            } catch (_: Exception) {
                // Any exception in the steps above lands here. Clearing the flag re-enables the
                // form so the user can retry.
                isSubmitting = false
                FeedbackSnackbarController.show(context.getString(R.string.feedback_error_network))
            }
        }
    }

    // Disabling the platform width lets the surface below fill the whole screen.
    Dialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                OutlinedButton(
                    onClick = { showTopicDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    content = selectedTopicContent(selectedTopicState)
                )
                // weight(1f) gives the description all vertical space left over by the other rows.
                // The counter shows the raw length.
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    label = { Text(stringResource(R.string.feedback_description)) },
                    supportingText = { Text("$descLength / $DESCRIPTION_MAX_LENGTH") }
                )
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.feedback_contact_label)) },
                    singleLine = true
                )
                OutlinedButton(
                    onClick = { pickImage.launch(imageOnlyPickRequest) },
                    enabled = !isSubmitting
                ) {
                    Text("${stringResource(R.string.feedback_add_screenshots)} (${selectedImages.size} / $MAX_SCREENSHOTS)")
                }
                // The selection holds distinct URIs, so removing by value drops exactly the tapped
                // entry.
                selectedImages.forEach { uri ->
                    // Tapping a screenshot entry removes it from the selection
                    TextButton(
                        onClick = { selectedImages = selectedImages - uri },
                        enabled = !isSubmitting
                    ) {
                        // Falls back to the whole URI string when it has no last path segment.
                        Text("✕ ${uri.lastPathSegment ?: uri}")
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Unlike the form's dismiss request, this calls onDismiss directly; its
                    // enabled flag is what keeps it inactive during submission.
                    TextButton(onClick = onDismiss, enabled = !isSubmitting) {
                        Text(stringResource(android.R.string.cancel))
                    }
                    Button(
                        onClick = { submit() },
                        enabled = canSubmit,
                        modifier = Modifier.weight(1f),
                        content = submitButtonContent(isSubmittingState)
                    )
                }
            }
        }

        // Composed inside the main Dialog's content, so it opens on top of the form.
        if (showTopicDialog) {
            FeedbackTopicDialog(
                topics = remoteTopics,
                selected = selectedTopic,
                onDismiss = { showTopicDialog = false },
                onApply = { selectedTopic = it; showTopicDialog = false }
            )
        }
    }
}

@Composable
private fun FeedbackTopicDialog(topics: List<String>, selected: String, onDismiss: () -> Unit, onApply: (String) -> Unit) {
    // The pending pick is reset whenever the applied topic changes. Taps here change only this
    // copy until OK.
    var sel by remember(selected) { mutableStateOf(selected) }
    val flatRadius = 6.dp
    val roundedRadius = 24.dp
    val gap = 3.dp
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            TopicList(gap, topics, roundedRadius, flatRadius, sel, { sel = it }, onDismiss, onApply)
        }
    }
}

@Composable
private fun TopicList(gap: Dp, topics: List<String>, roundedRadius: Dp, flatRadius: Dp, sel: String, onSelect: (String) -> Unit, onDismiss: () -> Unit, onApply: (String) -> Unit) {
    Column(
        modifier = Modifier
            .padding(top = 24.dp, bottom = 0.dp, start = 24.dp, end = 24.dp)
            .fillMaxSize(),
    ) {
        Spacer(Modifier.height(8.dp))
        Spacer(Modifier.height(20.dp))
        // Falls back to 0 when sel is not in the list, for example before any topic is chosen. The
        // second item then counts as a neighbour and gets rounded corners.
        val selectedIdx = topics.indexOf(sel).coerceAtLeast(0)
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(gap)
        ) {
            itemsIndexed(topics) { index, topic ->
                val isSel = topic == sel
                val isFirst = index == 0
                val isLast = index == topics.lastIndex
                val nearSelected = abs(index - selectedIdx) == 1
                // An item's top corners are rounded if it is selected, a neighbour of the
                // selection, or first; its bottom corners if selected, a neighbour, or last. With
                // five topics and index 2 selected, item 0 is rounded on top and flat below. Items
                // 1–3 are fully rounded, and item 4 is flat on top and rounded below.
                val topRadius = if (isSel || nearSelected || isFirst) roundedRadius else flatRadius
                val bottomRadius = if (isSel || nearSelected || isLast) roundedRadius else flatRadius

                OutlinedButton(
                    onClick = { onSelect(topic) },
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(
                        topStart = topRadius, topEnd = topRadius,
                        bottomStart = bottomRadius, bottomEnd = bottomRadius
                    ),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = if (isSel) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                        contentColor = if (isSel) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
                    ),
                    contentPadding = PaddingValues(horizontal = 20.dp)
                ) {
                    Text(topic)
                    Spacer(Modifier.weight(1f))
                    if (isSel) {
                        Text("✔", color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
            // Applies the pending value even if unchanged. That can be an empty string, which
            // keeps canSubmit false.
            TextButton(onClick = { onApply(sel) }) {
                Text(stringResource(android.R.string.ok))
            }
        }
    }
}

/**
 * Decodes the image, scales it so its longer side is at most 2000 px while keeping the aspect
 * ratio, and writes a quality-80 JPEG to the cache. For example, 4000x3000 gives ratio 0.5 and
 * 2000x1500. It returns null if the stream cannot be opened or decoded, or on any exception.
 */
internal fun compressScreenshotToCache(context: Context, uri: Uri, index: Int): String? {
    return try {
        val inputStream = context.contentResolver.openInputStream(uri) ?: return null
        val bitmap = inputStream.use { BitmapFactory.decodeStream(it) } ?: return null

        val maxDim = 2000
        val scaled = if (bitmap.width > maxDim || bitmap.height > maxDim) {
            val ratio = maxDim.toFloat() / maxOf(bitmap.width, bitmap.height)
            // coerceAtLeast(1) keeps thin images from getting a zero dimension. For example,
            // 10000x3 gives ratio 0.2, and 3×0.2 = 0.6 truncates to 0, so the height becomes 1.
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt().coerceAtLeast(1), (bitmap.height * ratio).toInt().coerceAtLeast(1), true)
        } else bitmap

        // The index keeps names distinct when several screenshots are written in the same
        // millisecond.
        val out = File(context.cacheDir, "feedback_screenshot_${System.currentTimeMillis()}_$index.jpg")
        out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        out.absolutePath
    } catch (_: Exception) {
        null
    }
}

/**
 * Copies the snapshot from FeedbackLogger into a new timestamped cache file and returns its path.
 * It returns null when the snapshot is missing or empty, or on any exception.
 */
internal fun captureLogToCache(context: Context): String? {
    return try {
        val source = FeedbackLogger.captureLogcatSnapshot(context)
        if (!source.exists() || source.length() == 0L) return null
        val dest = File(context.cacheDir, "feedback_log_${System.currentTimeMillis()}.txt")
        source.copyTo(dest, overwrite = true)
        dest.absolutePath
    } catch (_: Exception) {
        null
    }
}

/**
 * Returns uid, name and email, all null when signed out. The name prefers the "name" field of
 * users/{uid} in Firestore if fetched within 3 seconds. Otherwise it uses the auth display name,
 * and a blank value from either source counts as absent.
 */
internal suspend fun resolveCurrentUserIdentity(): Triple<String?, String?, String?> {
    val user = FirebaseAuth.getInstance().currentUser ?: return Triple(null, null, null)
    val uid = user.uid
    val email = user.email
    val uname: String? = try {
        withTimeoutOrNull(3000) {
            FirebaseFirestore.getInstance().collection("users").document(uid).get().await().getString("name")
        }
    } catch (_: Exception) { null }
    val name = uname?.takeIf { it.isNotBlank() } ?: user.displayName?.takeIf { it.isNotBlank() }
    return Triple(uid, name, email)
}
