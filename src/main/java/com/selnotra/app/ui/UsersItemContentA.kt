/*
 * Renders one row of a lazy AppUser list: invoke reads the user at the row index, reuses or builds
 * four click handlers, and passes them with the user to UserAccountCard. The handlers capture the
 * MutableState holders given to the constructor, so card actions write into state shared with
 * whoever created this object. The whole row is skipped when the change flags allow it. Otherwise
 * the handlers live in composer slots that are read in a fixed order.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.selnotra.app.domain.AppUser

class `SelnoTraAppKt$UsersScreen$lambda$57$0$$inlined$items$default$4`(
    private val items: List<AppUser>,
    private val onUsers: (List<AppUser>) -> Unit,
    private val users: List<AppUser>,
    private val editingUserDelegate: MutableState<AppUser?>,
    private val editDisplayNameDelegate: MutableState<String>,
    private val editUsernameDelegate: MutableState<String>,
    private val editEmailDelegate: MutableState<String>,
    private val editRoleDelegate: MutableState<UserRole>,
    private val editErrorDelegate: MutableState<String?>,
    private val resetUserDelegate: MutableState<AppUser?>,
    private val resetPasswordDelegate: MutableState<String>,
    private val resetErrorDelegate: MutableState<String?>,
    private val deleteUserDelegate: MutableState<AppUser?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // Bits 0x6 describe itemScope and bits 0x30 describe index. When the caller left a pair at
        // 0, the composer is asked: 4 or 32 means changed, 2 or 16 means unchanged.
        var `$dirty` = `$changed`
        sourceInformation(`$composer`, "C178@8826L22:LazyDsl.kt#428nma")
        if (`$changed` and 6 == 0) {
            `$dirty` =
                `$dirty` or
                        (if (`$composer`.changed(itemScope)) 4
                        else 2)
        }
        if (`$changed` and 0x30 == 0) {
            `$dirty` =
                `$dirty` or
                        (if (`$composer`.changed(index)) 32
                        else 16)
        }
        // Skipping needs the masked flags to equal 146 and a skipping composer. With $changed 0
        // and nothing changed, $dirty is 2 plus 16 = 18, and 18 and 0x93 gives 18, not 146, so the
        // row is still composed.
        if (`$dirty` and 0x93 == 146 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws for an index outside items, so index must stay below items.size.
            val user = items[index]
            val itemChanged = 0xe and `$dirty`
            // Must be closed by endReplaceGroup on the same path. The remember slots inside are
            // matched by position, so adding or reordering remember blocks changes which cached
            // value each one reads.
            `$composer`.startReplaceGroup(-2084312197)
            sourceInformation(
                `$composer`,
                "C*7890@513936L19,7891@513984L89,7892@514101L57,7893@514187L21,7888@513872L350:SelnoTraApp.kt#tsq0ql",
            )

            // Each callback is remembered and only rebuilt when its inputs change.
            sourceInformationMarkerStart(`$composer`, 1456786493, "CC(remember):SelnoTraApp.kt#9igjgp")
            // itemChanged keeps only bits within 0xe, so itemChanged and 0x70 is 0, and 0 xor 0x30
            // is 48, which is greater than 32; the final test is false. The check therefore
            // reduces to whether the composer finds user changed by equals.
            val editInvalid =
                (itemChanged and 0x70 xor 0x30) > 32 && `$composer`.changed(user) || itemChanged and 0x30 == 32
            // Composer.Empty marks a slot never filled, as on first composition, which forces a
            // new handler even when nothing is invalid.
            val cachedEdit = `$composer`.rememberedValue()
            // Only user decides reuse; the six edit state holders are captured when the handler is
            // built and never compared.
            val onEdit =
                (if (!editInvalid && cachedEdit !== Composer.Empty) {
                    cachedEdit
                } else {
                    `SelnoTraAppKt$UsersScreen$1$1$12$1$1`(
                        user,
                        editingUserDelegate,
                        editDisplayNameDelegate,
                        editUsernameDelegate,
                        editEmailDelegate,
                        editRoleDelegate,
                        editErrorDelegate,
                    ).also { `$composer`.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, 1456788099, "CC(remember):SelnoTraApp.kt#9igjgp")
            // Also rebuilt when onUsers changes or users is another instance: changedInstance
            // compares by reference, so a freshly built but equal list still counts as changed.
            val toggleInvalid =
                `$composer`.changed(onUsers) or `$composer`.changedInstance(users) or
                        ((itemChanged and 0x70 xor 0x30) > 32 && `$composer`.changed(user) || itemChanged and 0x30 == 32)
            val cachedToggle = `$composer`.rememberedValue()
            val onToggleDisabled =
                (if (!toggleInvalid && cachedToggle !== Composer.Empty) {
                    cachedToggle
                } else {
                    `SelnoTraAppKt$UsersScreen$1$1$12$2$1`(onUsers, users, user)
                        .also { `$composer`.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, 1456791811, "CC(remember):SelnoTraApp.kt#9igjgp")
            val resetInvalid =
                (itemChanged and 0x70 xor 0x30) > 32 && `$composer`.changed(user) || itemChanged and 0x30 == 32
            val cachedReset = `$composer`.rememberedValue()
            val onResetPassword =
                (if (!resetInvalid && cachedReset !== Composer.Empty) {
                    cachedReset
                } else {
                    `SelnoTraAppKt$UsersScreen$1$1$12$3$1`(
                        user,
                        resetUserDelegate,
                        resetPasswordDelegate,
                        resetErrorDelegate,
                    ).also { `$composer`.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, 1456794527, "CC(remember):SelnoTraApp.kt#9igjgp")
            val deleteInvalid =
                (itemChanged and 0x70 xor 0x30) > 32 && `$composer`.changed(user) || itemChanged and 0x30 == 32
            val cachedDelete = `$composer`.rememberedValue()
            val onDelete =
                (if (!deleteInvalid && cachedDelete !== Composer.Empty) {
                    cachedDelete
                } else {
                    `SelnoTraAppKt$UsersScreen$1$1$12$4$1`(user, deleteUserDelegate)
                        .also { `$composer`.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            // For the first int argument, itemChanged is at most 0xe, so shifting by 3 leaves 0 or
            // 1 and masking with 0xe gives 0; UserAccountCard gets 0 as its change flags here.
            UserAccountCard(
                user,
                onEdit,
                onToggleDisabled,
                onResetPassword,
                onDelete,
                `$composer`,
                0xe and (itemChanged shr 3),
                0,
            )
            // Closes the group opened before the handlers; the trace end runs only while tracing,
            // pairing with the start above.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
