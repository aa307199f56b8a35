/*
 * Names where a cover image comes from: the first track's embedded art, a separate image URI, or
 * none.
 */
package fr.zalvalia.foldio.data.model

import android.net.Uri

sealed interface ArtworkSource {
    data class Embedded(val firstTrackUri: Uri) : ArtworkSource
    data class Custom(val imageUri: Uri) : ArtworkSource
    object None : ArtworkSource
}
