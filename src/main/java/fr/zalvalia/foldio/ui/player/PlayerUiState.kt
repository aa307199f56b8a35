/*
 * Immutable playback snapshot; every field has a default, so PlayerUiState() describes a stopped
 * player with no track, queue or position.
 */
package fr.zalvalia.foldio.ui.player

import android.net.Uri

data class PlayerUiState(
    val isPlaying: Boolean = false,
    val currentTitle: String? = null,
    val currentUri: Uri? = null,
    val currentQueue: List<Uri> = emptyList(),
    val hasPlaylist: Boolean = false,
    val shuffleVersion: Int = 0,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L
)
