package com.selnotra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.L

@Composable
private fun LicenseScreen(ui: LicenseUi, onClose: (() -> Unit)?) {
    val status = ui.status
    val scope = rememberCoroutineScope()
    // Starts as null, so no message shows until one is set. It survives recomposition but resets
    // when the screen leaves composition.
    var error by remember { mutableStateOf<String?>(null) }
    var showTerms by remember { mutableStateOf(false) }
    var confirmRelease by remember { mutableStateOf(false) }
    // Shown as an overlay (transparent) when it can be closed, otherwise as a full screen on paper.
    Box(
        Modifier.fillMaxSize().background(if (onClose == null) gatePaper else Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        // The 620dp cap comes before the 20dp padding, so the padding acts as an outer margin: on
        // a wide screen the visible card is 580dp.
        Card(
            modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(20.dp),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = gateCard)
        ) {
            // The 12dp spacing goes only between children, not around the edges.
            Column(
                Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // A null error adds no Text, so no empty gap appears.
                error?.let { Text(it, fontSize = 14.sp) }
                KeepsData()
            }
        }
    }
}

@Composable
private fun KeepsData() {
    Text(
        L("Ihre Auftr\u00e4ge, Entw\u00fcrfe und Einstellungen bleiben gespeichert und sind nach dem Freischalten wieder da."),
        color = gateMuted,
        fontSize = 14.sp
    )
}
