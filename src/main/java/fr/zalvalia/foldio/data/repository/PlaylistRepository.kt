/*
 * Contract for building the playlist list from a root URI in a suspending call.
 */
package fr.zalvalia.foldio.data.repository

import android.net.Uri
import fr.zalvalia.foldio.data.model.Playlist

interface PlaylistRepository {
    suspend fun getPlaylists(rootUri: Uri): List<Playlist>
}
