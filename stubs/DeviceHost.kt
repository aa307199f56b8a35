// Stand-in for the part of the device that Robolectric lacks, done before the app's activity
// starts: the `media` provider (MediaStoreStandIn) and the system's binding of PlaybackService,
// which media3's MediaController needs (Robolectric only binds services that are handed to it).
package fr.zalvalia.foldio.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import fr.zalvalia.foldio.ui.player.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object DeviceHost {
    /** Returns the service's controller, so that the host can destroy the service again. */
    fun install(): ServiceController<PlaybackService> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        val component = ComponentName(app, PlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
        return service
    }
}
