/*
 * Callback that flips one user's active flag, matching by id, and hands the new list to onUsers.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.AppUser

internal class ToggleUserActiveAction2(private val onUsers: (List<AppUser>) -> Unit, private val users: List<AppUser>, private val user: AppUser) : () -> Unit {
    /**
     * The copy comes from the captured user, not the list entry with that id.
     */
    override operator fun invoke() = onUsers(users.map { item -> if (item.id == user.id) user.copy(active = !user.active) else item })
}
