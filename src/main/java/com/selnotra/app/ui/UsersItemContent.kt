package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selnotra.app.domain.AppUser

/** Renders one row of the users list as a [UserAccountCard]. */
class UsersItemContent(
    @JvmField private val `$items`: List<AppUser>,
    @JvmField private val `$onUsers`: (List<AppUser>) -> Unit,
    @JvmField private val `$users`: List<AppUser>,
    @JvmField private val `$editingUser`: MutableState<AppUser?>,
    @JvmField private val `$editDisplayName`: MutableState<String>,
    @JvmField private val `$editUsername`: MutableState<String>,
    @JvmField private val `$editEmail`: MutableState<String>,
    @JvmField private val `$editRole`: MutableState<String>,
    @JvmField private val `$editError`: MutableState<String>,
    @JvmField private val `$resetUser`: MutableState<AppUser?>,
    @JvmField private val `$resetPassword`: MutableState<String>,
    @JvmField private val `$resetError`: MutableState<String>,
    @JvmField private val `$deleteUser`: MutableState<AppUser?>,
) {
    @Composable
    public operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        val u: AppUser = `$items`[index]
        // Keyed on u so a reused row never edits a previous user.
        val onEdit: () -> Unit = remember(u) {
            {
                `$editingUser`.value = u
                // A blank display name falls back to the username.
                `$editDisplayName`.value = u.displayName.ifBlank { u.username }
                `$editUsername`.value = u.username
                // A null email becomes empty text.
                `$editEmail`.value = u.email.orEmpty()
                `$editRole`.value = u.role
                `$editError`.value = ""
            }
        }
        // Also keyed on the users list and callback, so a rebuild never emits a stale list.
        val onReload: () -> Unit = remember(`$onUsers`, `$users`, u) {
            {
                `$onUsers`(
                    `$users`.map { x ->
                        if (x.id == u.id) AppUser(u.id, u.username, u.role, u.status, u.displayName, u.email) else x
                    }
                )
            }
        }
        val onReset: () -> Unit = remember(u) {
            {
                `$resetUser`.value = u
                // The reset form starts with no password and no error.
                `$resetPassword`.value = ""
                `$resetError`.value = ""
            }
        }
        val onDelete: () -> Unit = remember(u) {
            { `$deleteUser`.value = u }
        }
        UserAccountCard(u, onEdit, onReload, onReset, onDelete)
    }
}
