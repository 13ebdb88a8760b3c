/*
 * Callback that opens a password reset for one user, storing the user and clearing the typed
 * password and the error so earlier input never carries over.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.AppUser

internal class ResetPasswordAction(private val user: AppUser, private val resetUser: MutableState<AppUser?>, private val resetPassword: MutableState<String>, private val resetError: MutableState<String>) : () -> Unit {
    override operator fun invoke() {
        resetUser.value = user
        resetPassword.value = ""
        resetError.value = ""
    }
}
