/*
 * Draws the playback bar from a PlayerUiState snapshot and sends every user action out through its
 * callbacks; it holds no player of its own. Its only local state is the pending drag fraction.
 * While that fraction is set, the slider shows it; otherwise the slider shows the fraction derived
 * from position and duration. onSeek therefore receives a value from 0 to 1, not a time, so its
 * receiver must map that fraction onto the track's length.
 */
package fr.zalvalia.foldio.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.zalvalia.foldio.R

/** The bar under every screen while a queue is loaded: title, seek bar and transport buttons. */
@Composable
fun NowPlayingBar(
    uiState: PlayerUiState,
    onTogglePlayPause: () -> Unit,
    onSkipPrevious: () -> Unit,
    onSkipNext: () -> Unit,
    onShuffle: () -> Unit,
    onSeek: (Float) -> Unit,
) {
    // While the thumb is dragged it shows the drag, and the seek is sent once on release.
    var dragFraction by remember { mutableStateOf<Float?>(null) }
    // Position over duration, clamped to 0..1. For example, 30 000 ms into a 120 000 ms track
    // gives 0.25, and a position past the end gives 1. A duration of 0 or less gives 0 rather than
    // dividing by zero.
    val fraction = if (uiState.durationMs > 0) {
        (uiState.currentPositionMs.toFloat() / uiState.durationMs).coerceIn(0f, 1f)
    } else 0f
    Surface(tonalElevation = 3.dp) {
        // navigationBarsPadding lifts the column clear of the system navigation bar, so the
        // buttons stay reachable when the bar sits at the screen bottom.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 4.dp)) {
            // orEmpty turns a null title into an empty line, so the Text still takes its place in
            // the column.
            Text(
                uiState.currentTitle.orEmpty(),
                style = MaterialTheme.typography.titleSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The slider's default range is 0..1, the same scale as fraction. On release, the last
            // dragged value is sent and cleared, and the thumb then follows the player's position
            // again. If no value was recorded, nothing is sent.
            Slider(
                value = dragFraction ?: fraction,
                onValueChange = { dragFraction = it },
                onValueChangeFinished = {
                    dragFraction?.let(onSeek)
                    dragFraction = null
                },
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onShuffle) {
                    Icon(Icons.Default.Shuffle, contentDescription = stringResource(R.string.shuffle_cd))
                }
                IconButton(onClick = onSkipPrevious) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = stringResource(R.string.previous_cd))
                }
                IconButton(onClick = onTogglePlayPause) {
                    // One button serves both actions. Only its icon and content description follow
                    // isPlaying; the callback is the same either way.
                    if (uiState.isPlaying) {
                        Icon(Icons.Default.Pause, contentDescription = stringResource(R.string.pause_cd))
                    } else {
                        Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.play_cd))
                    }
                }
                IconButton(onClick = onSkipNext) {
                    Icon(Icons.Default.SkipNext, contentDescription = stringResource(R.string.next_cd))
                }
            }
        }
    }
}
