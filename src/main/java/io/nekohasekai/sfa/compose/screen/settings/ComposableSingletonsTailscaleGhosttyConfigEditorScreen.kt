/*
 * Holds fixed composable lambdas for a settings screen: a back arrow, an overflow icon, an
 * import-config label and a file-open icon. Each lambda is created once with this object and
 * reused, and looks up its text through stringResource only when composed, so the labels follow
 * the current locale.
 */
package io.nekohasekai.sfa.compose.screen.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.nekohasekai.sfa.R

object ComposableSingletonsTailscaleGhosttyConfigEditorScreen {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.content_description_back))
    }

    internal val moreOptionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = stringResource(R.string.content_description_more_options))
    }

    internal val importConfigText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.tailscale_terminal_import_config))
    }

    /**
     * A null contentDescription marks this icon as decorative, so accessibility services skip it.
     */
    internal val fileOpenIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.FileOpen,
            contentDescription = null,
        )
    }
}
