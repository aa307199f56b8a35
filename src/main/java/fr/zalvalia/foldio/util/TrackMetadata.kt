/*
 * Holds a track's title and optional artist, and builds its display label.
 */
package fr.zalvalia.foldio.util

data class TrackMetadata(val title: String, val artist: String?) {
    /**
     * A null artist gives just the title; an empty artist still gets the " — " separator.
     */
    val displayName: String get() = if (artist != null) "$artist — $title" else title
}
