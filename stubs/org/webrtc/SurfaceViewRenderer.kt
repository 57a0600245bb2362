// Stand-in for org.webrtc's SurfaceViewRenderer, written from the app's calls for JVM builds that
// lack the native library. A plain View that takes a track's sink; no frames arrive, so it draws
// nothing (a renderer is not rebuilt).
package org.webrtc

import android.content.Context
import android.view.View

class SurfaceViewRenderer(context: Context) : View(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, events: Any?) {}

    fun release() {}
}
