/*
 * Adapts an (index, item) key function to the index-only form lazy lists expect.
 */
package fr.zalvalia.foldio.ui.search


internal class ItemsIndexedKey(
    val key: (Int, SearchResult) -> Any,
    val items: List<SearchResult>
) : (Int) -> Any {

    override operator fun invoke(it: Int): Any {
        val item = items[it]
        return key(it, item)
    }
}
