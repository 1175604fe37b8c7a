package com.belvetec.ang.ui.main

// Default content type for lazy list items: none.
object NoContentType : (Any) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any): Any? = null
}
