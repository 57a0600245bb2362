/*
 * Draws the dashboard's hero block: a status headline, a round logo button whose ring, shadow and
 * glow follow the VPN status, and two traffic tiles for receive and send. The public composable
 * turns the status and whether a profile name exists into a few flags. Those flags pick the labels
 * and colours, and they decide whether a tap goes to onToggleVpn, to onNeedAccess or nowhere.
 * While connected, one infinite transition gives a breathing value that drives the button's scale,
 * shadow, glow and dot together, and a second transition moves two halo rings half a cycle apart.
 * The tiles show the given speeds and icons only while connected; otherwise they show a zero rate
 * and no icon.
 */
package io.nekohasekai.sfa.compose.screen.dashboard

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Status

/**
 * Gold colours the ring and headline in every state except connected. Ink fills the button and
 * outlines the connected dot.
 */
private val Gold = Color(0xFFFEE030)
private val Ink = Color(0xFF121214)
private val ConnectedGreen = Color(0xFF3DDC84)
private val ConnectedMint = Color(0xFF9DFFC8)

@Composable
fun SeregaBrandHero(
    status: Status,
    profileName: String?,
    downlink: String = "0 B/s",
    uplink: String = "0 B/s",
    onToggleVpn: () -> Unit,
    onNeedAccess: () -> Unit = {},
    downloadIcon: ImageBitmap? = null,
    uploadIcon: ImageBitmap? = null,
    onTrafficClick: () -> Unit = {},
) {
    // canToggle and openAccess never hold together: canToggle needs Started, or Stopped with a
    // profile, while openAccess needs Stopped with no profile. The click handler can therefore
    // pick one by testing canToggle first. In Starting or Stopping both are false, so the button
    // cannot be tapped. Example: Stopped with a null profileName gives canToggle false and
    // openAccess true, so a tap calls onNeedAccess.
    val connected = status == Status.Started
    val busy = status == Status.Starting || status == Status.Stopping
    val canToggle = !busy && (status == Status.Started || (status == Status.Stopped && profileName != null))
    val openAccess = status == Status.Stopped && profileName == null

    // Only Stopped splits on profileName, matching the openAccess case above.
    val statusLabel = when (status) {
        Status.Started -> "Подключено"
        Status.Starting -> "Подключаемся…"
        Status.Stopping -> "Отключаем VPN…"
        Status.Stopped -> if (profileName == null) "Личный доступ не активирован" else "Готово к подключению"
    }
    val actionLabel = when (status) {
        Status.Started -> "Отключить"
        Status.Starting -> "Подключение"
        Status.Stopping -> "Отключение"
        Status.Stopped -> if (profileName == null) "Активировать" else "Подключить"
    }
    val ring = if (connected) ConnectedGreen else Gold
    // Every use of breathe below sits inside a connected check, so the fixed value returned while
    // disconnected does not change the drawing.
    val breathe = connectedBreath(connected)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 2.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = statusLabel,
            color = if (connected) ConnectedGreen else Gold,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(6.dp))
        // The halos fill this 220 dp box and are drawn before the 176 dp button, so they sit
        // behind it and spread past its edge.
        Box(
            modifier = Modifier.size(220.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (connected) {
                ConnectedHalos()
            }
            // The order of the modifiers matters here. graphicsLayer scales everything after it,
            // and shadow comes before clip so the clip does not cut off the shadow. The glow is
            // drawn over the Ink fill and under the border, and clickable comes after clip, so the
            // tap area and ripple stay circular.
            Box(
                modifier = Modifier
                    .size(176.dp)
                    .graphicsLayer {
                        if (connected) {
                            // As breathe runs from 0.15 to 1, the scale goes from about 0.989 to
                            // 1.013, the elevation from 20.4 to 34 dp, and the ambient alpha from
                            // 0.355 to 0.78.
                            val scale = 0.985f + breathe * 0.028f
                            scaleX = scale
                            scaleY = scale
                        }
                    }
                    .shadow(
                        elevation = if (connected) (18f + breathe * 16f).dp else 28.dp,
                        shape = CircleShape,
                        ambientColor = ring.copy(alpha = if (connected) 0.28f + breathe * 0.5f else 0.55f),
                        spotColor = ring,
                    )
                    .clip(CircleShape)
                    .background(Ink)
                    .drawBehind {
                        if (connected) {
                            // The gradient centres on the button and fades to transparent at 46%
                            // of its smaller side. Its inner alpha breathes between about 0.133
                            // and 0.32.
                            drawCircle(
                                brush = Brush.radialGradient(
                                    listOf(ConnectedGreen.copy(alpha = 0.10f + 0.22f * breathe), Color.Transparent),
                                ),
                                radius = size.minDimension * 0.46f,
                            )
                        }
                    }
                    .border(7.dp, ring, CircleShape)
                    .semantics { contentDescription = actionLabel }
                    .clickable(enabled = canToggle || openAccess) {
                        // The click is enabled only when one of the two flags holds, so the else
                        // branch runs only in the openAccess case.
                        if (canToggle) onToggleVpn() else onNeedAccess()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.serega_logo),
                    contentDescription = null,
                    modifier = Modifier.size(122.dp),
                )
                if (busy) {
                    // At 146 dp the spinner falls between the 122 dp logo and the 176 dp border.
                    CircularProgressIndicator(
                        modifier = Modifier.size(146.dp),
                        color = ring,
                        strokeWidth = 3.dp,
                    )
                }
                if (connected) {
                    // The dot sits 32 dp in from the bottom-right corner. Its alpha breathes
                    // between about 0.70 and 1.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(32.dp)
                            .size(18.dp)
                            .graphicsLayer { alpha = 0.65f + breathe * 0.35f }
                            .background(ConnectedGreen, CircleShape)
                            .border(2.dp, Ink, CircleShape),
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TrafficIndicator(
                arrow = "↓",
                label = "ПРИЁМ",
                speed = if (connected) downlink else "0 B/s",
                appIcon = if (connected) downloadIcon else null,
                onClick = onTrafficClick,
                modifier = Modifier.weight(1f),
            )
            TrafficIndicator(
                arrow = "↑",
                label = "ОТДАЧА",
                speed = if (connected) uplink else "0 B/s",
                appIcon = if (connected) uploadIcon else null,
                onClick = onTrafficClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun connectedBreath(active: Boolean): Float {
    // The early return skips the transition entirely, so it exists only while active. Each new
    // connection builds it again, and the breathing starts again from 0.15.
    if (!active) return 0.45f
    val t = rememberInfiniteTransition(label = "serega-breath")
    // The value goes 0.15 to 1 over 1700 ms, then back, so one full breath takes 3.4 s.
    val v by t.animateFloat(
        initialValue = 0.15f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breath",
    )
    return v
}

/** Два плавных "пульса" сигнала вокруг логотипа, фазы в противофазе */
@Composable
private fun ConnectedHalos() {
    // wave rises linearly from 0 to 1 over 2200 ms and then jumps back to 0.
    val t = rememberInfiniteTransition(label = "serega-halos")
    val wave by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "wave",
    )
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Halo(wave, ConnectedGreen)
        // The second ring runs half a cycle ahead. For example, wave 0.7 gives this halo a
        // progress of 0.2, so one ring is always fading while the other is fresh.
        Halo((wave + 0.5f) % 1f, ConnectedMint)
    }
}

@Composable
private fun Halo(progress: Float, color: Color) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // At progress 0 the scale of 0.8 makes the ring 176 dp, the button's own size,
                // with alpha 0.72. At 0.5 it is 198 dp with alpha 0.18. At 1 it fills the full 220
                // dp with alpha 0. Because the ring is invisible by then, the restart jump does
                // not show.
                val scale = 0.8f + progress * 0.2f
                scaleX = scale
                scaleY = scale
                alpha = (1f - progress) * (1f - progress) * 0.72f
            }
            .border(2.dp, color, CircleShape),
    )
}

@Composable
private fun TrafficIndicator(
    arrow: String,
    label: String,
    speed: String,
    appIcon: ImageBitmap?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background and clickable, so the fill and ripple keep the rounded shape.
    // Padding comes after clickable, so the whole tile takes taps.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF1B1C20))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = arrow,
            color = Gold,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.padding(end = 8.dp),
        )
        // The weighted column takes the width left over, which pushes the optional icon to the
        // tile's end edge. maxLines keeps a long speed string on one line.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = Color(0xFF9A9AA1),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = speed,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        if (appIcon != null) {
            Image(
                bitmap = appIcon,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .size(28.dp)
                    .clip(RoundedCornerShape(8.dp)),
            )
        }
    }
}
