package com.belvetec.ang.ui.main

// Maps a list index to the content type of the item at that index.
class ItemContentTypeFunction(private val contentType: (Pair<String, String>) -> Any?, private val items: List<Pair<String, String>>) : (Int) -> Any? {
    /**
     * Throws for an index outside items; null is an allowed content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
