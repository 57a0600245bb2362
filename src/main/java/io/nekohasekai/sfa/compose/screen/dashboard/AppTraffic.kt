package io.nekohasekai.sfa.compose.screen.dashboard

import androidx.compose.ui.graphics.ImageBitmap

/** One app's share of the connections: bytes per second and connection count. */
data class AppTraffic(
    val key: String,
    val packageName: String?,
    val download: Long,
    val upload: Long,
    val count: Int,
)

data class AppFace(val icon: ImageBitmap, val label: String)
