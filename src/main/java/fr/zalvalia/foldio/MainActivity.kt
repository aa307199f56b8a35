/*
 * Single activity that hosts the whole UI: it turns on edge-to-edge drawing, then sets Compose
 * content where the app theme wraps the navigation graph.
 */
package fr.zalvalia.foldio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import fr.zalvalia.foldio.ui.navigation.AppNavigation
import fr.zalvalia.foldio.ui.theme.FoldioTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window already draws behind the system bars when the
        // first composition runs.
        enableEdgeToEdge()
        setContent {
            FoldioTheme {
                AppNavigation()
            }
        }
    }
}
