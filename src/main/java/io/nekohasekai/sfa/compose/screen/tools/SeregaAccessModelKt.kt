package io.nekohasekai.sfa.compose.screen.tools

import android.content.ContextWrapper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun rememberSeregaAccessModel(): SeregaAccessModel {
    val context = LocalContext.current
    // Walk the ContextWrapper chain to the hosting activity so the model is activity-scoped.
    val activity = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<ComponentActivity>()
            .first()
    }
    // Every composable in that activity gets the same model instance.
    return viewModel(viewModelStoreOwner = activity)
}
