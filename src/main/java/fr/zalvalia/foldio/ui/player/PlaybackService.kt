/*
 * A Media3 service that builds one ExoPlayer and one MediaSession in onCreate, then hands that
 * same session to every controller that connects. onDestroy releases the player before the session
 * and then clears the field, so any later onGetSession call returns null.
 */
package fr.zalvalia.foldio.ui.player

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Holds the app's one ExoPlayer and its MediaSession; PlayerViewModel's MediaController drives
 * it.
 */
class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // With handleAudioFocus set to true, ExoPlayer requests and gives up audio focus itself.
        // The media usage and music content type are the attributes it uses for that request.
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .build()
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    override fun onDestroy() {
        // The session's player is the ExoPlayer built in onCreate, so both are released here
        // together.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
