package com.selnotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.L

private val Ink = Color(0xFF111827)
private val Blue = Color(0xFFEA580C)

/**
 * Full-window drop target. The fill and headline follow hovering, and a click anywhere calls
 * onPick as the alternative to dropping a file.
 */
@Composable
private fun FullScreenCadDrop(hovering: Boolean, onPick: () -> Unit) {
  val fill = if (hovering) Blue else Ink
  // Background and clickable come before padding, so the 28dp margin is still filled and still
  // reacts to clicks.
  Box(
    Modifier
      .fillMaxSize()
      .background(fill)
      .clickable(onClick = onPick)
      .padding(28.dp),
    contentAlignment = Alignment.Center,
  ) {
    // The border is drawn inside that margin, leaving a 28dp band of fill around the rounded
    // frame.
    Box(
      Modifier
        .fillMaxSize()
        .border(4.dp, Color.White.copy(alpha = 0.55f), RoundedCornerShape(28.dp)),
      contentAlignment = Alignment.Center,
    ) {
      // Caps the text width at 920dp on wide windows. Narrower windows use their full inner width.
      Column(
        Modifier
          .widthIn(max = 920.dp)
          .padding(36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(
          "SelnoTra",
          color = Color.White.copy(alpha = 0.7f),
          fontSize = 18.sp,
          fontWeight = FontWeight.Medium,
        )
        // lineHeight 50sp spaces the lines of a wrapped 44sp headline.
        Text(
          if (hovering) L("Jetzt loslassen") else L("STEP oder DXF hierher ziehen"),
          color = Color.White,
          fontSize = 44.sp,
          fontWeight = FontWeight.Black,
          textAlign = TextAlign.Center,
          lineHeight = 50.sp,
        )
        Text(
          L("Aus Inventor oder AutoCAD exportieren und hier ablegen. SelnoTra liest die Datei ein und pr\u00fcft sie."),
          color = Color.White.copy(alpha = 0.88f),
          fontSize = 20.sp,
          textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
          L("Oder klicken und Datei w\u00e4hlen"),
          color = Color.White,
          fontSize = 18.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}
