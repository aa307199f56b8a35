/*
 * Renders one search result as a track row in a lazy list. Its tap, long-press, play-now and
 * play-next actions are passed to the callbacks it is given, each with this result's URI or
 * playlist ID.
 */
package fr.zalvalia.foldio.ui.search

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ItemsIndexedItem(
    val items: List<SearchResult>,
    val currentTrackUri: Uri?,
    val hasPlaylist: Boolean,
    val onPlayTrack: (List<Uri>, Int) -> Unit,
    val allTrackUris: List<Uri>,
    val groupStartIndex: Int,
    val onLongPressTrack: (String, Uri) -> Unit,
    val onPlayNow: (Uri) -> Unit,
    val onPlayNext: (Uri) -> Unit
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // A tap plays all of allTrackUris, starting from this track. The index within the group is
        // shifted by groupStartIndex: for example, a start of 5 and an index of 2 play from entry
        // 7.
        TrackChildRow(
            result = item,
            isCurrentTrack = item.trackUri == currentTrackUri,
            hasPlaylist = hasPlaylist,
            onClick = { onPlayTrack(allTrackUris, groupStartIndex + index) },
            onLongClick = { onLongPressTrack(item.playlistId, item.trackUri) },
            onPlayNow = { onPlayNow(item.trackUri) },
            onPlayNext = { onPlayNext(item.trackUri) }
        )
    }
}
