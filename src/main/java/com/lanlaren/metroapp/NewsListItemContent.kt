/*
 * Composes one news row. It picks the item by index, gets its formatted publish time from the view
 * model, and hands both to NewsItemCard along with a shared click handler for action links. The
 * handler routes email addresses to a mail app and everything else to a viewer.
 */
package com.lanlaren.metroapp

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class NewsListItemContent(
    private val items: List<FirestoreNews>,
    private val viewModel: NewsViewModel,
    private val ctx: Context,
    private val loadedMap: SnapshotStateMap<String, Boolean>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // index must lie within items, or this throws.
        val item = items[index]
        val dateText = viewModel.formatPublishedAt(item)

        // remember(ctx) keeps one handler across recompositions and rebuilds it only when ctx
        // changes. It captures nothing item-specific, so the row can reuse it whatever item it
        // shows.
        val onActionClick: (String?) -> Unit = remember(ctx) {
            onClick@{ url: String? ->
                if (url == null || url.isBlank()) return@onClick

                // Null or blank urls return above. An address for which isEmail() holds opens a
                // mail composer through ACTION_SENDTO with a mailto: URI.
                if(url.isEmail()){
                    val intent = Intent(
                        Intent.ACTION_SENDTO,
                        Uri.parse("mailto:$url")
                    )
                    // The flag lets startActivity launch from a Context that is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        ctx.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        // When no app handles the intent, a short toast is shown in place of a
                        // crash.
                        Toast.makeText(ctx, R.string.cant_open_link, Toast.LENGTH_SHORT).show()
                    }
                    return@onClick
                }else {
                    val finalUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        "https://$url"
                    } else {
                        url
                    }
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(finalUrl)
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        ctx.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        Toast.makeText(ctx, R.string.cant_open_link, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        NewsItemCard(
            item = item,
            formattedTime = dateText,
            loadedMap = loadedMap,
            onActionClick = onActionClick
        )
    }
}
