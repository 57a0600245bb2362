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
internal object ComposableSingletonsCrashReportDetailScreenKt {
    /**
     * Held as vals in an object, so each lambda is created once and the same instance is passed on
     * every use. A null contentDescription gives the icon no accessibility label of its own.
     */
    internal val lambda446353293: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }

    internal val lambda789136703: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
        )
    }

    /**
     * The only icon here with a tint: the theme's error color.
     */
    internal val lambda1417312440: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * The label is resolved from resources during composition, so it follows the current locale.
     */
    internal val lambda623557903: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.report_metadata),
        )
    }

    /**
     * Same content as the other back-arrow lambdas, but a separate instance.
     */
    internal val lambda293203537: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }

    internal val lambda197335716: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = null,
        )
    }
}
