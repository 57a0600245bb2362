/*
 * Keeps three composable lambdas as object fields: a back arrow, an add icon and an empty-list
 * message. Each is built once and shared by reference wherever a composable slot is expected.
 */
package io.nekohasekai.sfa.compose.screen.usbip

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.nekohasekai.sfa.R

object ComposableSingletonsUSBIPServerScreen {

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back),
        )
    }

    /**
     * Reuses the connect-device string as its content description, so screen readers announce the
     * action rather than the icon's shape.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = stringResource(R.string.usbip_connect_device),
        )
    }

    /**
     * Shows plain text only, with no icon or styling beyond the Text defaults.
     */
    internal val noUsbDevicesText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.usbip_no_usb_devices))
    }
}
