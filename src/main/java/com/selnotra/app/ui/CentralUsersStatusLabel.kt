/*
 * Draws a small status badge for one managed account, using a green active label or an amber
 * blocked label.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.L

internal class CentralUsersStatusLabel(
    private val account: QaShopApi.ManagedAccount,
) {
    @Composable
    operator fun invoke() {
        // Label and color are both chosen from account.active alone, so they always match, and
        // both label strings pass through L before display.
        val label = if (account.active) L("AKTIV") else L("GESPERRT")
        val color = if (account.active) Green else Amber
        // The padding sits on the Text itself, giving 12 dp on each side and 7 dp above and below
        // the 11 sp text.
        Text(
            text = label,
            color = color,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp)
        )
    }
}
