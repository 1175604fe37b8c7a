package com.belvetec.ang.ui.main

// Maps a list index to the key of the item at that index.
class ItemKeyFunction(private val key: (Pair<String, String>) -> Any, private val items: List<Pair<String, String>>) : (Int) -> Any {
    /**
     * Throws for an index outside items; lazy lists need each key unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
