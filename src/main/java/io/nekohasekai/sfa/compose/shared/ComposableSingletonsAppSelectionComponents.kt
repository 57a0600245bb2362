/*
 * Supplies composable lambdas for copy actions: text labels for copying, a profile name, a package
 * name and a UID, plus ContentCopy icons tinted with the theme's primary color. Each is an object
 * field built once and shared by reference wherever a slot takes a composable. Every icon passes a
 * null content description, so accessibility services treat it as decorative.
 */
package io.nekohasekai.sfa.compose.shared

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.nekohasekai.sfa.R

object ComposableSingletonsAppSelectionComponents {

    internal val copyText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.per_app_proxy_action_copy))
    }

    /**
     * Unpadded variant of the icon; the padded fields below differ from it only by a 24 dp start
     * inset.
     */
    internal val copyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Has no matching icon field, unlike the other labels here.
     */
    internal val profileNameText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.profile_name))
    }

    internal val copyIconPadded: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.padding(start = 24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val copyPackageNameText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.per_app_proxy_action_copy_package_name))
    }

    /**
     * Draws the same padded icon as copyIconPadded and copyUidIconPadded; the three are separate
     * instances with equal content.
     */
    internal val copyPackageNameIconPadded: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.padding(start = 24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val copyUidText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.per_app_proxy_action_copy_uid))
    }

    internal val copyUidIconPadded: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.padding(start = 24.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }
}
