/*
 * Callback that marks one user as pending deletion by storing it in shared state; it removes
 * nothing itself.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.AppUser

internal class DeleteUserAction2(private val user: AppUser, private val deleteUser: MutableState<AppUser?>) : () -> Unit {
    override operator fun invoke() {
        deleteUser.value = user
    }
}
