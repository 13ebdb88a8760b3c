/*
 * Builds one users-list row from the user at the given index: four action objects are created and
 * remembered, each holding that user plus the caller's MutableState holders or list callback, and
 * are passed to UserAccountCard.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole

/** Renders one row of the users list as a [UserAccountCard]. */
class UsersItemContent(
    private val items: List<AppUser>,
    private val onUsers: (List<AppUser>) -> Unit,
    private val users: List<AppUser>,
    private val editingUser: MutableState<AppUser?>,
    private val editDisplayName: MutableState<String>,
    private val editUsername: MutableState<String>,
    private val editEmail: MutableState<String>,
    private val editRole: MutableState<AppUserRole>,
    private val editError: MutableState<String>,
    private val resetUser: MutableState<AppUser?>,
    private val resetPassword: MutableState<String>,
    private val resetError: MutableState<String>,
    private val deleteUser: MutableState<AppUser?>,
) {
    @Composable
    public operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val u: AppUser = items[index]
        // Keyed only on the user, so recompositions of the same row reuse this action and a
        // different user at this index gets a new one.
        val onEdit: () -> Unit = remember(u) {
            BeginEditUserAction(u, editingUser, editDisplayName, editUsername, editEmail, editRole, editError)
        }
        // Also keyed on onUsers and users because the action captures both; a new list or callback
        // replaces it.
        val onToggleActive: () -> Unit = remember(onUsers, users, u) { ToggleUserActiveAction(onUsers, users, u) }
        val onReset: () -> Unit = remember(u) { ResetPasswordAction(u, resetUser, resetPassword, resetError) }
        val onDelete: () -> Unit = remember(u) { DeleteUserAction(u, deleteUser) }
        UserAccountCard(u, onEdit, onToggleActive, onReset, onDelete)
    }
}
