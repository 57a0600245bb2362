// Stand-in for libghostty's native terminal renderer view (native code that can't be had here):
// a plain focusable View that draws nothing.
package io.github.mitano.libghostty

import android.content.Context
import android.view.View

class GhosttyTerminalView(context: Context) : View(context) {
    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }
}
