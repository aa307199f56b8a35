/*
 * Builds the single-line search field bound to the shared query state. The focus requester is
 * attached so that the caller can move focus into the field, for example to open the keyboard.
 */
package fr.zalvalia.foldio.ui.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction

// Search text field shown in the top bar; edits update both the local query and the view model.
internal class SearchFieldLambda(
    val focusRequester: FocusRequester,
    val viewModel: SearchViewModel,
    val query: MutableState<String>
) {

    /**
     * Every container and indicator colour is transparent, so the field draws no background or
     * underline and blends into the top bar. ImeAction.Search only sets the keyboard's action key,
     * because no keyboardActions handler is given here.
     */
    @Composable
    operator fun invoke() {
        // The field always displays query.value. Writing each edit back to that state is what lets
        // typed text appear at all, and it keeps the clear button in step with the field.
        TextField(
          value = query.value,
          onValueChange = { newQuery ->
            query.value = newQuery
            viewModel.onQueryChanged(newQuery)
          },
          modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
          placeholder = { Text("Search") },
          keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
          singleLine = true,
          colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
          )
        )
    }
}
