/*
 * Holds fixed composable slot contents as top-level lambda values, so each icon or label is one
 * shared instance rather than a new lambda built at every call site.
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

/**
 * contentDescription is null here and in the other icons, so screen readers skip them and any
 * spoken label must come from the surrounding control.
 */
internal val arrowBackIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }

internal val shareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, contentDescription = null) }

/**
 * The tint is read from the theme's error color each time the lambda runs inside composition.
 */
internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error,
    )
}

internal val reportMetadataText: @Composable () -> Unit = { Text(stringResource(R.string.report_metadata)) }

internal val arrowBackIcon2: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }

internal val arrowBackIcon3: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
