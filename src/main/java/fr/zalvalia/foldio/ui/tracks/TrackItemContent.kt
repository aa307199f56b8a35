package fr.zalvalia.foldio.ui.tracks

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import fr.zalvalia.foldio.ui.player.PlayerUiState
import fr.zalvalia.foldio.ui.player.PlayerViewModel

// Item de la liste des pistes : le contenu est enveloppé dans un SwipeToDismissBox
// pour permettre la suppression par balayage.
class TrackItemContent(
    private val items: List<Uri>,
    private val playerViewModel: PlayerViewModel,
    private val displayedUris: List<Uri>,
    private val playerUiState: State<PlayerUiState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val item = items[index]
        // Keyed on the item so the callback is rebuilt when this row shows another Uri; a stale
        // lambda would remove the previous one.
        val onDismissed = remember(playerViewModel, item) {
            { value: SwipeToDismissBoxValue ->
                if (value == SwipeToDismissBoxValue.EndToStart) playerViewModel.removeTrack(item)
                // A start-to-end swipe removes nothing, so it is refused and the row settles back.
                // Only end-to-start calls removeTrack.
                value != SwipeToDismissBoxValue.StartToEnd
            }
        }
        val dismissState = rememberSwipeToDismissBoxState(confirmValueChange = onDismissed)
        SwipeToDismissBox(
            state = dismissState,
            backgroundContent = { TrackItemSwipeBackground(dismissState) },
            content = {
                TrackItemSwipeContent(
                    index = index,
                    item = item,
                    playerViewModel = playerViewModel,
                    displayedUris = displayedUris,
                    playerUiState = playerUiState,
                )
            },
        )
    }
}
