package fr.zalvalia.foldio.ui.search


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
