/*
 * Holds fixed composable lambdas for the crash report detail screen: three back-arrow icons, a
 * share icon, a delete icon and a metadata label. Each lambda is built once as a property of the
 * object, so the same instance can be passed as slot content on every recomposition.
 */
package io.nekohasekai.sfa.compose.screen.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.nekohasekai.sfa.R

// Shared composable content for the crash report detail screen.
internal object ComposableSingletonsCrashReportDetailScreen {
    /**
     * The null content description gives screen readers no label from the icon itself.
     */
    internal val arrowBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
        )
    }

    /**
     * The error tint is read from the current theme during composition, so it follows theme
     * changes.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The string resource is resolved at composition time and follows the current locale.
     */
    internal val reportMetadataText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.report_metadata),
        )
    }

    /**
     * Draws the same icon as arrowBackIcon but is a separate lambda instance.
     */
    internal val arrowBackIcon2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }

    internal val arrowBackIcon3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }
}
