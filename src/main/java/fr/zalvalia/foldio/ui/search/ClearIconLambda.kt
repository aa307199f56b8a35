/*
 * Draws a clear button in the top bar's action row. Clicking it empties the shared query state and
 * sends the empty query to the view model, so the field and the results reset together.
 */
package fr.zalvalia.foldio.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Top bar action that clears the query; shown only while the query is not empty.
internal class ClearIconLambda(
    val viewModel: SearchViewModel,
    val query: MutableState<String>
) {

    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        // Reading query.value here makes the button recompose as the text changes, so it appears
        // when the first character is typed.
        if (query.value.isNotEmpty()) {
            IconButton(
                onClick = {
                    query.value = ""
                    viewModel.onQueryChanged("")
                }
            ) {
                Icon(
                    imageVector = Icons.Default.Clear,
                    contentDescription = "Clear search"
                )
            }
        }
    }
}
