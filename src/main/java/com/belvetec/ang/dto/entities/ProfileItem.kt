package com.belvetec.ang.dto.entities

/** One server, as its share link gives it: the remarks are the shown name. */
data class ProfileItem(
    val protocol: String,
    val remarks: String,
    val address: String,
    val port: Int,
    val credential: String = "",
    val params: Map<String, String> = emptyMap(),
)
