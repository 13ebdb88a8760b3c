/*
 * Composes a single row of the lazy AppUser list in the same way as the row class in
 * UsersItemContentA, but under its own group key and with its own handler classes. invoke takes
 * the user at the given index, reuses or creates edit, toggle, reset and delete handlers, and
 * passes them with the user to UserAccountCard. Handlers hold the constructor's MutableState
 * holders, so clicks update state shared with the code that built this object. Cached handlers sit
 * in composer slots read in a fixed order.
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

class `SelnoTraAppKt$UsersScreen$lambda$57$0$$inlined$items$default$8`(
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
        // A zero in bits 0x6 or 0x30 of $changed means the caller did not report itemScope or
        // index. The composer then decides, adding 4 or 32 when changed and 2 or 16 when not.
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
        // The row is skipped only if $dirty and 0x93 equals 146 while the composer is skipping.
        // For example, if itemScope changed and index did not, with $changed 0, $dirty is 4 plus
        // 16 = 20, and 20 and 0x93 = 16, so the row is composed.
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
            // Fails for an out-of-range index, so index must stay below items.size.
            val user = items[index]
            val itemChanged = 0xe and `$dirty`
            // Paired with endReplaceGroup at the end of this branch. Remember blocks inside it are
            // matched by their position, so their order must stay fixed between compositions.
            `$composer`.startReplaceGroup(1425787108)
            sourceInformation(
                `$composer`,
                "C*7903@514600L19,7904@514648L89,7905@514765L57,7906@514851L21,7901@514536L350:SelnoTraApp.kt#tsq0ql",
            )

            // Each callback is remembered and only rebuilt when its inputs change.
            sourceInformationMarkerStart(`$composer`, -1478025804, "CC(remember):SelnoTraApp.kt#9igjgp")
            // With itemChanged limited to bits of 0xe, the and with 0x70 is 0, and 0 xor 0x30 = 48
            // passes the > 32 test, while the and with 0x30 never equals 32. So only
            // composer.changed(user), an equals check, can invalidate.
            val editInvalid =
                (itemChanged and 0x70 xor 0x30) > 32 && `$composer`.changed(user) || itemChanged and 0x30 == 32
            // A slot holding Composer.Empty has no value yet, so a handler is created and stored
            // even though no input changed.
            val cachedEdit = `$composer`.rememberedValue()
            // Edit state holders are captured when the handler is created; replacing them without
            // a user change keeps the old handler.
            val onEdit =
                (if (!editInvalid && cachedEdit !== Composer.Empty) {
                    cachedEdit
                } else {
                    `SelnoTraAppKt$UsersScreen$1$1$15$1$1`(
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

            sourceInformationMarkerStart(`$composer`, -1478024198, "CC(remember):SelnoTraApp.kt#9igjgp")
            // Adds two inputs to the user check: onUsers is compared by equals and users by
            // identity through changedInstance, so a new list with equal content rebuilds the
            // toggle handler.
            val toggleInvalid =
                `$composer`.changed(onUsers) or `$composer`.changedInstance(users) or
                        ((itemChanged and 0x70 xor 0x30) > 32 && `$composer`.changed(user) || itemChanged and 0x30 == 32)
            val cachedToggle = `$composer`.rememberedValue()
            val onToggleDisabled =
                (if (!toggleInvalid && cachedToggle !== Composer.Empty) {
                    cachedToggle
                } else {
                    `SelnoTraAppKt$UsersScreen$1$1$15$2$1`(onUsers, users, user)
                        .also { `$composer`.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, -1478020486, "CC(remember):SelnoTraApp.kt#9igjgp")
            val resetInvalid =
                (itemChanged and 0x70 xor 0x30) > 32 && `$composer`.changed(user) || itemChanged and 0x30 == 32
            val cachedReset = `$composer`.rememberedValue()
            val onResetPassword =
                (if (!resetInvalid && cachedReset !== Composer.Empty) {
                    cachedReset
                } else {
                    `SelnoTraAppKt$UsersScreen$1$1$15$3$1`(
                        user,
                        resetUserDelegate,
                        resetPasswordDelegate,
                        resetErrorDelegate,
                    ).also { `$composer`.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            sourceInformationMarkerStart(`$composer`, -1478017770, "CC(remember):SelnoTraApp.kt#9igjgp")
            val deleteInvalid =
                (itemChanged and 0x70 xor 0x30) > 32 && `$composer`.changed(user) || itemChanged and 0x30 == 32
            val cachedDelete = `$composer`.rememberedValue()
            // deleteUserDelegate is captured once, and only a change to user rebuilds this
            // handler.
            val onDelete =
                (if (!deleteInvalid && cachedDelete !== Composer.Empty) {
                    cachedDelete
                } else {
                    `SelnoTraAppKt$UsersScreen$1$1$15$4$1`(user, deleteUserDelegate)
                        .also { `$composer`.updateRememberedValue(it) }
                }) as () -> Unit
            sourceInformationMarkerEnd(`$composer`)

            // The first flags argument is 0xe and (itemChanged shr 3). Since itemChanged is at
            // most 0xe, the shift gives 0 or 1 and the mask gives 0, so no change bits reach
            // UserAccountCard.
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
            // Ends the replace group; traceEventEnd runs only while tracing, matching
            // traceEventStart.
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
