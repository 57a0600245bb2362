/*
 * Draws a brand header as a full-width column. A row at the top holds a 28dp logo and a fixed
 * white title. Below it are two optional parts: a gold rounded badge with the section name and a
 * grey caption. The function keeps no state, so the output depends only on its arguments.
 */
package io.nekohasekai.sfa.compose.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.nekohasekai.sfa.R

/**
 * Badge fill colour, shared only with the section badge below.
 */
private val Gold = Color(0xFFFEE030)

/**
 * Мини-логотип [R.drawable.serega_logo], заголовок SEREGA VPN, жёлтая плашка
 * с названием раздела и подпись; плашка и подпись не показываются, если их текст пустой.
 */
@Composable
fun SeregaBrandHeader(section: String, caption: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes before fillMaxWidth, so caller-supplied padding or constraints
    // apply first and the column then fills the width left over.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A null description lets accessibility services skip the logo, because the title next
            // to it already names the brand.
            Image(
                painter = painterResource(R.drawable.serega_logo),
                contentDescription = null,
                modifier = Modifier.size(28.dp),
            )
            Text(
                text = "SEREGA VPN",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Black,
            )
        }
        // isNotBlank also hides whitespace-only text such as " ". The 10dp spacer is inside this
        // branch, so no stray gap is left.
        if (section.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            // The order of the modifiers matters. clip comes before background, so the gold has
            // rounded corners. padding comes after background, so the padding sits inside the gold
            // area.
            Text(
                text = section,
                color = Color(0xFF17170C),
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Gold)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            )
        }
        // The caption's gap is its own 8dp top padding, not a Spacer. With the badge hidden, the
        // caption sits 8dp below the title row.
        if (caption.isNotBlank()) {
            Text(
                text = caption,
                color = Color(0xFF9A9AA1),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
