/*
 * Renders one managed server account as a card with its name, contact line, role, an active-status
 * chip, four action buttons and a collapsible panel of identifiers. All mutable UI state arrives
 * as MutableState holders owned by the caller. The buttons hand those holders to top-level action
 * functions. Enablement is decided from the current values when the card recomposes. The busy flag
 * gates every action button, and the session's userId gates deletion.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own: every value it reads or hands on is owned by the caller. So the card
 * shows whatever the caller's holders contain at recomposition time.
 */
class CentralUsersAccountContent(
    private val showTechnicalIds: MutableState<Boolean>,
    private val account: QaShopApi.ManagedAccount,
    private val scope: CoroutineScope,
    private val api: QaShopApi,
    private val session: QaShopApi.Session,
    private val localUsers: List<AppUser>,
    private val onLocalUsers: (List<AppUser>) -> Unit,
    private val editing: MutableState<QaShopApi.ManagedAccount?>,
    private val editUsername: MutableState<String>,
    private val editEmail: MutableState<String>,
    private val editName: MutableState<String>,
    private val editRole: MutableState<AppUserRole>,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val accounts: MutableState<List<QaShopApi.ManagedAccount>>,
    private val resetTarget: MutableState<QaShopApi.ManagedAccount?>,
    private val mapping: MutableState<QaShopApi.ManagedAccount?>,
    private val linked: AppUser?
) {
    /**
     * Declared as an operator so an instance can be called like a composable function. The card
     * lays itself out in its own Column rather than in the supplied scope.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    val displayName = account.displayName
                    // A blank display name, including one made only of spaces, falls back to the
                    // username, so the first line is never empty when a username exists.
                    val name = if (displayName.isBlank()) account.username else displayName
                    Text(text = name, fontWeight = FontWeight.SemiBold)
                    // The username and email are joined by a middle dot. A blank email still
                    // leaves the separator at the end of the line.
                    Text(text = account.username + " · " + account.email, color = OfficeMuted, fontSize = 13.sp)
                    // Unknown role names fall back to the generic user label
                    val roleLabel = runCatching { AppUserRole.valueOf(account.role).label() }.getOrDefault(L("Benutzer"))
                    Text(text = L(roleLabel), color = OfficeMuted, fontSize = 12.sp)
                }
                Surface(
                    shape = RoundedCornerShape(ChipRadius),
                    color = (if (account.active) Green else Amber).copy(alpha = 0.12f)
                ) {
                    chipContent(account)
                }
            }
            Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = { editAccountAction(account, editing, editUsername, editEmail, editName, editRole, message) },
                    enabled = !busy.value,
                    content = { editLabel() }
                )
                OutlinedButton(
                    onClick = { deleteAccountAction(scope, busy, api, session, account, localUsers, onLocalUsers, accounts, message) },
                    enabled = !busy.value && account.userId != session.userId,
                    content = { deleteLabel(account) }
                )
                OutlinedButton(
                    onClick = { resetAccountAction(account, resetTarget) },
                    enabled = !busy.value && account.email.isNotBlank(),
                    content = { resetLabel() }
                )
                OutlinedButton(
                    onClick = { mappingAccountAction(account, mapping) },
                    enabled = !busy.value,
                    content = { mappingLabel(linked) }
                )
            }
            // Unlike the action buttons, this toggle ignores busy, since it only changes what the
            // card displays.
            TextButton(
                onClick = { toggleTechnicalIds(showTechnicalIds) },
                content = { technicalToggleLabel(showTechnicalIds) }
            )
            // The identifier panel is built only while the flag is true and disappears on the next
            // recomposition after it is cleared.
            if (showTechnicalIds.value) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(PanelSoft, RoundedCornerShape(10.dp))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(text = LF("Serverkennung: {0}", account.userId), color = OfficeMuted, fontSize = 11.sp)
                    // The server and shop identifiers always appear, but the customer identifier
                    // row is omitted when blank.
                    if (account.customerId.isNotBlank()) {
                        Text(text = LF("Kundenkennung: {0}", account.customerId), color = OfficeMuted, fontSize = 11.sp)
                    }
                    Text(text = LF("Betriebskennung: {0}", account.shopId), color = OfficeMuted, fontSize = 11.sp)
                    // The local identifier row appears only when a linked local user was supplied;
                    // linked is a non-null val after this check, so id is read directly.
                    if (linked != null) {
                        Text(text = LF("Lokale Kennung: {0}", linked.id), color = OfficeMuted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}
