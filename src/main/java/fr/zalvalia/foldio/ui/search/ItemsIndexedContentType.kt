package fr.zalvalia.foldio.ui.search


// No content type is used; the item is still looked up for the given index.
internal class ItemsIndexedContentType(
    val items: List<SearchResult>
) : (Int) -> Any? {

    /**
     * Every index gets the same null content type. get still throws for an index outside items.
     */
    override operator fun invoke(it: Int): Any? {
        items[it]
        return null
    }
}
