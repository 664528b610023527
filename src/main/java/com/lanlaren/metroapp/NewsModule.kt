/*
 * Renders a scrolling news feed with two jobs: a header progress bar that tracks how many distinct
 * feed images have finished loading, and cards that turn a small inline markup into bold, colored
 * and tappable text. NewsScreen collects the news list from the view model and derives the
 * normalized image URLs. It also owns loadedMap, a snapshot map from normalized URL to a loaded
 * flag, and passes it to each NewsListItemContent. NewsItemCard takes such a map and hands it,
 * with its painter and its own normalized URL, to NewsItemImageLoadedEffect. The screen counts the
 * true entries to drive the animated bar. Screen and card keys line up only because both run
 * normalizeDriveImageUrl on the same imgUrl.
 */
package com.lanlaren.metroapp

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Patterns
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Size
import kotlinx.coroutines.delay

// Markup: *bold*, /r...\r in the error color, //link\\ as an underlined "URL" annotation.
fun parseFormattedText(
    input: String,
    errorColor: Color,
    urlDefaultScheme: String = "https://"
): AnnotatedString = buildAnnotatedString {
    // Makes a single left-to-right scan. Each branch that finds a closing marker appends the inner
    // text as one styled span and jumps past the closer; otherwise the character falls through and
    // is copied as is. Inner text is not scanned again, so markup does not nest. Example: "a *b*
    // c" yields "a ", then bold "b", then " c".
    var i = 0
    while (i < input.length) {
        if (input[i] == '*') {
            val end = input.indexOf('*', startIndex = i + 1)
            // Needs at least one character between the stars. For "**", end is i + 1, so the first
            // star is copied literally; the second finds no partner and is copied too. An
            // unmatched star is likewise kept as text.
            if (end > i + 1) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    append(input.substring(i + 1, end))
                }
                i = end + 1
                continue
            }
        }

        if (i + 1 < input.length && input[i] == '/' && input[i + 1] == 'r') {
            // The closer is a backslash followed by r, two characters, hence the jump to end + 2.
            // An opener directly followed by the closer gives an empty span with no visible text.
            val end = input.indexOf("\\r", startIndex = i + 2)
            if (end >= 0) {
                withStyle(SpanStyle(color = errorColor)) {
                    append(input.substring(i + 2, end))
                }
                i = end + 2
                continue
            }
        }

        if (i + 1 < input.length && input[i] == '/' && input[i + 1] == '/') {
            // The link closer is two backslashes. Without one, the opening slashes fall through
            // and are copied as plain text one at a time.
            val end = input.indexOf("\\\\", startIndex = i + 2)
            if (end >= 0) {
                val raw = input.substring(i + 2, end)
                // Captures the builder's current output length, not the input index, because
                // earlier markers have already been stripped and the annotation must cover the
                // appended characters. Example: for "*A* //x.io" plus the closer, the output is "A
                // x.io", so the annotation spans 2 to 6.
                val startIndex = length
                withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                    append(raw)
                }
                // Stores the raw link text, with no scheme added, under the "URL" tag. The card
                // click handlers later decide whether it is an email or a web address.
                addStringAnnotation(
                    tag = "URL",
                    annotation = raw,
                    start = startIndex,
                    end = length
                )
                i = end + 2
                continue
            }
        }

        // Ordinary characters and unclosed markers are copied here one at a time.
        append(input[i])
        i += 1
    }
}

fun String.isEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

// Turns Google Drive share links into direct download links; other URLs are returned trimmed.
fun normalizeDriveImageUrl(rawUrl: String?): String? {
    // Null or blank input gives null, which makes the screen's mapNotNull drop the entry and the
    // card skip the image.
    if (rawUrl.isNullOrBlank()) return null
    return try {
        val url = rawUrl.trim()
        // The /file/d/ path form is recognized on any host; the id= query form is used only when
        // the URL contains drive.google.com. Example: ".../file/d/ABC/view?usp=sharing" gives ABC
        // and ".../open?id=XYZ&x=1" gives XYZ, and both become the uc?export=download link.
        val fileIdFromPathMatch = Regex("/file/d/([^/]+)").find(url)
        val fileId = fileIdFromPathMatch?.groups?.get(1)?.value
            ?: Regex("[?&]id=([^&]+)").find(url)?.takeIf { url.contains("drive.google.com") }?.groups?.get(1)?.value
        // Any URL with no Drive id is returned trimmed but otherwise unchanged.
        if (!fileId.isNullOrBlank()) {
            "https://drive.google.com/uc?export=download&id=$fileId"
        } else {
            url
        }
    } catch (_: Throwable) {
        // On any exception the untrimmed original is returned rather than null, so the image is
        // still attempted.
        rawUrl
    }
}

@Composable
fun NewsScreen(
    viewModel: NewsViewModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val news by viewModel.newsFlow.collectAsState()

    // Recomputed only when the news list changes. Entries without a usable URL are dropped, and
    // distinct makes two articles with the same image count once, so totalToLoad counts images,
    // not articles.
    val imgList = remember(news) {
        news.mapNotNull { normalizeDriveImageUrl(it.imgUrl) }.distinct()
    }

    // Remembered for the screen's lifetime and shared with every card, keyed by normalized URL.
    val loadedMap = remember { mutableStateMapOf<String, Boolean>() }

    LaunchedEffect(imgList) {
        // Images that are gone are dropped and new ones start as not loaded; a loaded image keeps
        // its mark, since its card does not report it again.
        loadedMap.keys.retainAll(imgList.toSet())
        // getOrPut leaves any existing entry as it is, so an image already marked true stays true.
        imgList.forEach { loadedMap.getOrPut(it) { false } }
    }

    val totalToLoad = imgList.size
    // derivedStateOf reads the snapshot map, so the count updates whenever an entry flips. The map
    // instance itself never changes, so remember needs no key.
    val loadedCount by remember { derivedStateOf { loadedMap.count { it.value } } }
    // Example: 4 distinct images with 1 marked loaded gives 0.25. An empty list gives 0 rather
    // than dividing by zero.
    val realProgress = if (totalToLoad == 0) 0f else loadedCount.toFloat() / totalToLoad.toFloat()

    val progressAnim = remember { Animatable(0f) }

    // Runs once, on first composition. If images are already known, it shows a small sliver at
    // once so the bar becomes visible before any image loads.
    LaunchedEffect(Unit) {
        if (totalToLoad > 0) {
            progressAnim.snapTo(0.02f)
        }
    }

    // Progress creeps toward the real value (capped below 1 until all images are loaded),
    // then finishes quickly and resets.
    LaunchedEffect(realProgress, totalToLoad) {
        // With no images, the bar is reset to 0 and so hidden.
        if (totalToLoad == 0) {
            progressAnim.snapTo(0f)
            return@LaunchedEffect
        }

        // Compose cancels and restarts this block whenever realProgress or totalToLoad changes. A
        // running animation therefore stops where it is, and the next one starts from that value.
        // Partial progress is held at or below 0.95.
        val slowCap = 0.95f
        val target = if (realProgress >= 1f) 1f else minOf(realProgress, slowCap)

        val remain = (target - progressAnim.value).coerceAtLeast(0f)
        if (remain > 0f) {
            // Duration scales with distance, at 3000 ms for the full bar: going from 0.02 to 0.25
            // takes 690 ms, and short moves take at least 200 ms. If the target is below the
            // current value, remain is clamped to 0 and nothing animates.
            val dur = (3000 * remain).toInt().coerceAtLeast(200)
            progressAnim.animateTo(target, animationSpec = tween(dur))
        }

        if (realProgress >= 1f) {
            val remainingToFull = (1f - progressAnim.value).coerceAtLeast(0f)
            if (remainingToFull > 0f) {
                val baseDur = 400
                // Allows 400 ms per 0.05 of bar left: 0.05 left gives 400 ms, while 0.01 gives 80,
                // raised to the 120 minimum.
                val adaptive = (baseDur * remainingToFull / 0.05f).toInt()
                val finishDur = adaptive.coerceAtLeast(120)
                progressAnim.animateTo(1f, animationSpec = tween(finishDur))
            }

            // Holds the full bar briefly. Snapping to 0 then makes showProgress false, hiding the
            // bar until the keys change again.
            delay(300)
            progressAnim.snapTo(0f)
        }
    }

    // Reading progressAnim.value here makes this composable recompose on each animation frame.
    val showProgress = totalToLoad > 0 && progressAnim.value > 0f

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // The header receives the visibility flag and the Animatable itself, not a snapshot of
            // its value.
            with(NewsHeaderItem(showProgress, progressAnim)) { Content() }
        }

        // Each row receives the whole list, the shared loadedMap and its index.
        items(news.size) { index ->
            with(NewsListItemContent(
                items = news,
                viewModel = viewModel,
                ctx = context,
                loadedMap = loadedMap
            )) { Content(index) }
        }
    }
}


@Composable
fun NewsItemCard(
    item: FirestoreNews,
    formattedTime : String,
    onActionClick: (String) -> Unit,
    loadedMap: SnapshotStateMap<String, Boolean>
) {
    val context = LocalContext.current
    val errorColor = MaterialTheme.colorScheme.error



    // animateContentSize smooths any change in the card's size.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            item.imgUrl?.let { imgUrl ->
                val imgUrlNormalized = normalizeDriveImageUrl(imgUrl)
                // When normalization gives null or blank, the image is skipped entirely, and this
                // card passes nothing to loadedMap.
                if (!imgUrlNormalized.isNullOrBlank()) {
                    // Size.ORIGINAL asks Coil for the full-resolution image rather than one sized
                    // to the layout; crossfade fades it in.
                    val painter = rememberAsyncImagePainter(
                        model = ImageRequest.Builder(LocalContext.current)
                            .data(imgUrlNormalized)
                            .crossfade(true)
                            .size(Size.ORIGINAL)
                            .build()
                    )

                    // Keyed on painter.state, so the effect reruns on each painter state change.
                    // It receives the shared map and the same normalized URL the screen uses as a
                    // key.
                    LaunchedEffect(painter.state) {
                        NewsItemImageLoadedEffect(painter, loadedMap, imgUrlNormalized)()
                    }

                    // Height stays between 120 and 300 dp, with Crop filling that box. Only the
                    // top corners are rounded, matching the card's shape.
                    Image(
                        painter = painter,
                        contentDescription = item.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 120.dp, max = 300.dp)
                            .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                        contentScale = ContentScale.Crop
                    )
                }
            }

            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp)) {

                // Parsing is cached and redone only when the title or the theme's error color
                // changes.
                val titleAnnotated = remember(item.title, errorColor) { parseFormattedText(item.title, errorColor) }

                ClickableText(
                    text = titleAnnotated,
                    style = MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    onClick = { offset ->
                        val anns = titleAnnotated.getStringAnnotations("URL", offset, offset)
                        if (anns.isNotEmpty()) {
                            // Uses the first URL annotation at the tapped offset; taps outside a
                            // link do nothing.
                            val urlOrEmail = anns.first().item
                            // A bare email address opens a mail composer through a mailto SENDTO
                            // intent.
                            if (urlOrEmail.isEmail()) {
                                val mailIntent = Intent(
                                    Intent.ACTION_SENDTO,
                                    Uri.parse("mailto:${urlOrEmail}")
                                ).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                try {
                                    context.startActivity(mailIntent)
                                } catch (_: ActivityNotFoundException) {
                                    // If no app handles the intent, a short toast is shown instead
                                    // of an uncaught exception.
                                    Toast.makeText(context, R.string.cant_open_link, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                val finalUrl = if (!urlOrEmail.startsWith("http")) "https://$urlOrEmail" else urlOrEmail
                                val intent =
                                    Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)).apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                try {
                                    context.startActivity(intent)
                                } catch (_: ActivityNotFoundException) {
                                    Toast.makeText(context, R.string.cant_open_link, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Uses the same caching and tap handling as the title, but with no maxLines, so
                // the description is not cut to a fixed number of lines.
                val descriptionAnnotated = remember(item.description, errorColor) { parseFormattedText(item.description, errorColor) }
                ClickableText(
                    text = descriptionAnnotated,
                    style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
                    overflow = TextOverflow.Ellipsis,
                    onClick = { offset ->
                        val anns = descriptionAnnotated.getStringAnnotations("URL", offset, offset)
                        if (anns.isNotEmpty()) {
                            val urlOrEmail = anns.first().item
                            if (urlOrEmail.isEmail()) {
                                val mailIntent = Intent(
                                    Intent.ACTION_SENDTO,
                                    Uri.parse("mailto:${urlOrEmail}")
                                ).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                try {
                                    context.startActivity(mailIntent)
                                } catch (_: ActivityNotFoundException) {
                                    Toast.makeText(context, R.string.cant_open_link, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                val finalUrl = if (!urlOrEmail.startsWith("http")) "https://$urlOrEmail" else urlOrEmail
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                                try {
                                    context.startActivity(intent)
                                } catch (_: ActivityNotFoundException) {
                                    Toast.makeText(context, R.string.cant_open_link, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    })
                Spacer(modifier = Modifier.height(12.dp))

                // The button appears only when both the URL and its label are non-blank. Its click
                // hands the URL to the caller instead of opening it here.
                if (!item.actionUrl.isNullOrBlank() && !item.actionTitle.isNullOrBlank()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        Button(
                            onClick = { onActionClick(item.actionUrl) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp)
                        ) {
                            with(NewsItemActionTitle(item)) { Content() }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // formattedTime is shown exactly as passed in.
                    Text(formattedTime, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
