package fr.zalvalia.foldio.ui.search

import kotlin.jvm.functions.Function1

internal class ItemsIndexedKey(

    val key: (Int, SearchResult) -> Any,

    val items: List<SearchResult>
) : Function1<Int, Any> {

    /**
     * Index must lie within items, or get throws.
     */
    override operator fun invoke(it: Int): Any {
        val item: SearchResult = items.get(it)
        return key(it, item)
    }
}
