package com.belvetec.ang.dto

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo

/** A group of servers: the servers imported by hand, or one subscription (its url). */
data class GroupMapItem(
    val id: String,
    val remarks: String,
    val usageInfo: SubscriptionUsageInfo? = null,
    val url: String = "",
)
