/*
 * Draws the top bar's back button and passes taps straight to the supplied callback. The
 * auto-mirrored arrow flips direction in right-to-left layouts.
 */
package fr.zalvalia.foldio.ui.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NavigateBackIconLambda(
    val onNavigateBack: () -> Unit
) {

    @Composable
    operator fun invoke() {
        IconButton(
          onClick = onNavigateBack
        ) {
          Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back"
          )
        }
    }
}
