/*
 * Runs the app-wide dependency setup once, when the application process is created.
 */
package fr.zalvalia.foldio

import android.app.Application
import fr.zalvalia.foldio.di.AppModule

class FoldioApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppModule.init(this)
    }
}
