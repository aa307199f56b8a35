/*
 * Renders one playlist group's header as a lazy list item; the item scope is unused.
 */
package fr.zalvalia.foldio.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GroupHeaderItemLambda(
    val group: PlaylistGroup
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope
    ) {
        PlaylistGroupHeader(group = group)
    }
}
