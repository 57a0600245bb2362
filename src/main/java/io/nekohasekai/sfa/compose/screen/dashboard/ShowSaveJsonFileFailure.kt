/*
 * Pops a short toast with the failed-profile-save text, formatted with the exception's message.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import android.content.Context
import android.widget.Toast
import io.nekohasekai.sfa.R

private fun showSaveJsonFileFailure(context: Context, error: Exception) {
    Toast.makeText(context, context.getString(R.string.failed_save_profile, error.message), Toast.LENGTH_SHORT).show()
}
