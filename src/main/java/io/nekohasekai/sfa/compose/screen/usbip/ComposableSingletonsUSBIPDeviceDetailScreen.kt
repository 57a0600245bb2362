/*
 * Holds one composable lambda that draws the auto-mirrored back arrow with a localized content
 * description, for use as an icon slot.
 */
package io.nekohasekai.sfa.compose.screen.usbip

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.nekohasekai.sfa.R

object ComposableSingletonsUSBIPDeviceDetailScreen {

    /**
     * Built once when the object initializes, so every caller reuses the same lambda instance.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back),
        )
    }
}
