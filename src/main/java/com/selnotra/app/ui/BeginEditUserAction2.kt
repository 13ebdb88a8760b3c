/*
 * Wraps one user and the edit-form states in a no-argument callback, so a click can start editing
 * that user by passing everything to beginEdit.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole

internal class BeginEditUserAction2(private val user: AppUser, private val editingUser: MutableState<AppUser?>, private val editDisplayName: MutableState<String>, private val editUsername: MutableState<String>, private val editEmail: MutableState<String>, private val editRole: MutableState<AppUserRole>, private val editError: MutableState<String>) : () -> Unit {
    /**
     * beginEdit takes the user last, after the six states, unlike this constructor.
     */
    override operator fun invoke() = beginEdit(editingUser, editDisplayName, editUsername, editEmail, editRole, editError, user)
}
