package com.belvetec.ang.dto.entities

/** Traffic in bytes and the expiry in Unix seconds (0: no end date). */
data class SubscriptionUsageInfo(
    val upload: Long = 0,
    val download: Long = 0,
    val total: Long = 0,
    val expire: Long = 0,
) {
    companion object {
        /** Reads `upload=…; download=…; total=…; expire=…`; null when no field is given. */
        fun fromHeader(header: String?): SubscriptionUsageInfo? {
            val fields = header.orEmpty().split(';').mapNotNull { part ->
                val (key, value) = part.split('=', limit = 2).takeIf { it.size == 2 } ?: return@mapNotNull null
                value.trim().toDoubleOrNull()?.let { key.trim().lowercase() to it.toLong() }
            }.toMap()
            if (fields.keys.none { it in setOf("upload", "download", "total", "expire") }) return null
            return SubscriptionUsageInfo(fields["upload"] ?: 0, fields["download"] ?: 0,
                fields["total"] ?: 0, fields["expire"] ?: 0)
        }
    }
}
